/*
 * Final step of an option shake sequence: snaps the shaken choice image back to the main image's
 * x, then finishes at once.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.scenes.scene2d.Action;

class BetBounceAction extends Action {
    final OptionClickListener listener;

    BetBounceAction(OptionClickListener optionClickListener) {
        listener = optionClickListener;
    }

    @Override
    public boolean act(float delta) {
        listener.clickedImage.setX(listener.mainImage.getX());
        return true;
    }
}
