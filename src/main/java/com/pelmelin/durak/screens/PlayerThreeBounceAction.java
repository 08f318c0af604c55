/*
 * Ends a 3-player shake by copying player4Image's y onto player3Image, so the bounce settles on
 * the row's line.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.scenes.scene2d.Action;

class PlayerThreeBounceAction extends Action {
    final OptionClickListener listener;

    PlayerThreeBounceAction(OptionClickListener optionClickListener) {
        listener = optionClickListener;
    }

    @Override
    public boolean act(float delta) {
        listener.screen.player3Image.setY(listener.screen.player4Image.getY());
        return true;
    }
}
