/*
 * Final step of an option label shake: returns the clicked label to the main label's x, the column
 * both share, and finishes at once.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.scenes.scene2d.Action;

class LabelSlideAction extends Action {
    final OptionClickListener listener;

    LabelSlideAction(OptionClickListener optionClickListener) {
        listener = optionClickListener;
    }

    @Override
    public boolean act(float delta) {
        listener.clickedLabel.setX(listener.mainLabel.getX());
        return true;
    }
}
