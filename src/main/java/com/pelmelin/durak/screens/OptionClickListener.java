/*
 * Handles a touch on the second, lower choice of a mode option column. It acts only when that
 * image shows clickedOn, the unselected look, then either swaps the pair's looks and label colours
 * and writes the stats flag, or, for the type option with fewer than 4 players, refuses and
 * shakes. Refusals end with BetBounceAction, LabelSlideAction and the player bounce actions, which
 * read this listener's fields to snap actors back onto their lines.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import app.betting.ScaledLabel;

/**
 * Holds the two images, two labels, their drawables and styles for one column, as passed by
 * buildOptionButton.
 */
class OptionClickListener extends InputListener {
    /**
     * Gives access to the app's stats and sounds and to the player images used in the shake.
     */
    final CreateGameScreen screen;
    /**
     * clickedImage and clickedLabel are the lower choice; mainImage and mainLabel the upper one,
     * which also supply the x the shake settles on.
     */
    final Image clickedImage;
    /**
     * clickedOn is the lower image's unselected look and clickedOff its selected look; mainOff is
     * the upper image's unselected look.
     */
    final Drawable clickedOn;
    final CreateGameScreen.GAME_OPTION option;
    final Image mainImage;
    final ScaledLabel clickedLabel;
    final ScaledLabel mainLabel;
    final Drawable clickedOff;
    final Drawable mainOff;
    /**
     * Per-button style copies; changing fontColor recolours only this column's labels.
     */
    final Label.LabelStyle clickedStyle;
    final Label.LabelStyle mainStyle;

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.app.getSoundBank().sfxEnabled)
            screen.app.getSoundBank().button.play();
        // When the lower choice is already selected the tap does nothing.
        if (clickedImage.getDrawable().equals(clickedOn)) {
            switch (option ) {
                case TYPE_OPTION:
                    // The second type choice is refused below 4 players: the highlighted player
                    // image shakes vertically and the clicked image and label shake sideways.
                    if (screen.app.getAppController().getStats().getPlayerCount() < 4) {
                        // A count of 2 shakes the 2-player image; any other count below 4 shakes
                        // the 3-player image.
                        if (screen.app.getAppController().getStats().getPlayerCount() == 2) {
                            screen.player2Image.clearActions();
                            screen.player2Image.addAction(Actions.sequence(Actions.moveTo(screen.player2Image.getX(), screen.player2Image.getY() + screen.player2Image.getHeight() * 0.1f, 0.02f), Actions.moveTo(screen.player2Image.getX(), screen.player2Image.getY() - screen.player2Image.getHeight() * 0.1f, 0.02f), Actions.moveTo(screen.player2Image.getX(), screen.player2Image.getY() + screen.player2Image.getHeight() * 0.05f, 0.02f), Actions.moveTo(screen.player2Image.getX(), screen.player2Image.getY() - screen.player2Image.getHeight() * 0.05f, 0.02f), Actions.moveTo(screen.player2Image.getX(), screen.player2Image.getY(), 0.02f), new PlayerTwoBounceAction(this)));
                        } else {
                            screen.player3Image.clearActions();
                            screen.player3Image.addAction(Actions.sequence(Actions.moveTo(screen.player3Image.getX(), screen.player3Image.getY() + screen.player3Image.getHeight() * 0.1f, 0.02f), Actions.moveTo(screen.player3Image.getX(), screen.player3Image.getY() - screen.player3Image.getHeight() * 0.1f, 0.02f), Actions.moveTo(screen.player3Image.getX(), screen.player3Image.getY() + screen.player3Image.getHeight() * 0.05f, 0.02f), Actions.moveTo(screen.player3Image.getX(), screen.player3Image.getY() - screen.player3Image.getHeight() * 0.05f, 0.02f), Actions.moveTo(screen.player3Image.getX(), screen.player3Image.getY(), 0.02f), new PlayerThreeBounceAction(this)));
                        }
                        // The sideways shake moves by 10%, 10%, 5% and 5% of the image width at
                        // 0.02 s a step, then the closing action restores the column's x.
                        clickedImage.clearActions();
                        clickedImage.addAction(Actions.sequence(Actions.moveTo(clickedImage.getX() + clickedImage.getWidth() * 0.1f, clickedImage.getY(), 0.02f), Actions.moveTo(clickedImage.getX() - clickedImage.getWidth() * 0.1f, clickedImage.getY(), 0.02f), Actions.moveTo(clickedImage.getX() + clickedImage.getWidth() * 0.05f, clickedImage.getY(), 0.02f), Actions.moveTo(clickedImage.getX() - clickedImage.getWidth() * 0.05f, clickedImage.getY(), 0.02f), Actions.moveTo(clickedImage.getX(), clickedImage.getY(), 0.02f), new BetBounceAction(this)));
                        // The label moves by the image's width fractions so it travels exactly
                        // with the image.
                        clickedLabel.clearActions();
                        clickedLabel.addAction(Actions.sequence(Actions.moveTo(clickedLabel.getX() + clickedImage.getWidth() * 0.1f, clickedLabel.getY(), 0.02f), Actions.moveTo(clickedLabel.getX() - clickedImage.getWidth() * 0.1f, clickedLabel.getY(), 0.02f), Actions.moveTo(clickedLabel.getX() + clickedImage.getWidth() * 0.05f, clickedLabel.getY(), 0.02f), Actions.moveTo(clickedLabel.getX() - clickedImage.getWidth() * 0.05f, clickedLabel.getY(), 0.02f), Actions.moveTo(clickedLabel.getX(), clickedLabel.getY(), 0.02f), new LabelSlideAction(this)));
                    } else {
                        // With 4 or more players the second type choice is accepted and gameType
                        // becomes false.
                        clickedImage.setDrawable(clickedOff);
                        mainImage.setDrawable(mainOff);
                        clickedStyle.fontColor = Color.RED;
                        mainStyle.fontColor = Color.WHITE;
                        screen.app.getAppController().getStats().setGameType(false);
                    }
                    break;
                // Variant, mode and draw have no cross-rule: the lower choice is selected and its
                // flag set to true.
                case VARIANT_OPTION:
                    clickedImage.setDrawable(clickedOff);
                    mainImage.setDrawable(mainOff);
                    clickedStyle.fontColor = Color.RED;
                    mainStyle.fontColor = Color.WHITE;
                    screen.app.getAppController().getStats().setAlternateVariant(true);
                    break;
                case MODE_OPTION:
                    clickedImage.setDrawable(clickedOff);
                    mainImage.setDrawable(mainOff);
                    clickedStyle.fontColor = Color.RED;
                    mainStyle.fontColor = Color.WHITE;
                    screen.app.getAppController().getStats().setPlayMode(true);
                    break;
                case DRAW_OPTION:
                    clickedImage.setDrawable(clickedOff);
                    mainImage.setDrawable(mainOff);
                    clickedStyle.fontColor = Color.RED;
                    mainStyle.fontColor = Color.WHITE;
                    screen.app.getAppController().getStats().setDrawGame(true);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Only stores references; nothing is read until the first touch.
     */
    OptionClickListener(CreateGameScreen createGameScreen, Image clickedImage, Drawable clickedOn, CreateGameScreen.GAME_OPTION gameOption, Image mainImage, ScaledLabel clickedLabel, ScaledLabel mainLabel, Drawable clickedOff, Drawable mainOff, Label.LabelStyle clickedStyle, Label.LabelStyle mainStyle) {
        this.screen = createGameScreen;
        this.clickedImage = clickedImage;
        this.clickedOn = clickedOn;
        this.option = gameOption;
        this.mainImage = mainImage;
        this.clickedLabel = clickedLabel;
        this.mainLabel = mainLabel;
        this.clickedOff = clickedOff;
        this.mainOff = mainOff;
        this.clickedStyle = clickedStyle;
        this.mainStyle = mainStyle;
    }
}
