/*
 * Ends a 2-player shake by copying player4Image's y onto player2Image, so the bounce settles on
 * the row's line.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.scenes.scene2d.Action;

class PlayerTwoBounceAction extends Action {
    final OptionClickListener listener;

    PlayerTwoBounceAction(OptionClickListener optionClickListener) {
        listener = optionClickListener;
    }

    @Override
    public boolean act(float delta) {
        listener.screen.player2Image.setY(listener.screen.player4Image.getY());
        return true;
    }
}
