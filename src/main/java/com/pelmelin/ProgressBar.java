/*
 * Drives a spinner image that turns for a set time and then runs a follow-up step.
 * show_progress_bar resets the rotation, shows the image and queues a rotation followed by a
 * one-shot completion action. hide_progress_bar stops it early by clearing the actions, so the
 * completion step does not run. isInProgress tracks whether a spin is active.
 */
package com.pelmelin;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

public class ProgressBar {

    DurakGame game;
    public Image progressBarImage;

    public boolean isInProgress;

    public ProgressBar(DurakGame game, TextureRegion pbTextureRegion) {

        this.game = game;
        progressBarImage = new Image(pbTextureRegion);

        isInProgress = false;
        progressBarImage.setVisible(false);

    }

    public void show_progress_bar(float time, boolean loadAvatar) {

        isInProgress = true;

        progressBarImage.setVisible(true);

        // Centering the origin makes the image spin in place; resetting the rotation to 0 makes
        // rotateTo cover the full span each time.
        progressBarImage.setOrigin(progressBarImage.getWidth() / 2.0f, progressBarImage.getHeight() / 2.0f);
        progressBarImage.setRotation(0.0f);

        if(!loadAvatar) {

            // rotateTo(360*time) over time seconds is one turn per second, e.g. time 3 spins 1080
            // degrees over 3 seconds, after which the game screen's on_back(false) runs.
            progressBarImage.addAction(Actions.sequence(
                    Actions.rotateTo(360.0f * time, time),
                    new Action() {
                        @Override
                        public boolean act(float delta) {

                            isInProgress = false;
                            progressBarImage.setVisible(false);

                            progressBarImage.clearActions();

                            game.gameScreen.on_back(false);

                            return true;
                        }
                    }
            ));

        } else {

            progressBarImage.addAction(Actions.sequence(
                    Actions.rotateTo(360.0f * time, time),
                    new Action() {
                        @Override
                        public boolean act(float delta) {

                            isInProgress = false;
                            // The avatar image is revealed only if the spinner is still visible
                            // when the spin ends.
                            if(progressBarImage.isVisible()) {

                                progressBarImage.setVisible(false);
                                progressBarImage.clearActions();

                                ((Image) game.menuScreen.menuStage.getRoot().findActor("avatarImage")).setVisible(true);

                            }

                            return true;
                        }
                    }
            ));

        }

    }

    public void hide_progress_bar() {

        isInProgress = false;

        progressBarImage.setVisible(false);
        progressBarImage.clearActions();

    }

}
