/*
 * Reacts to the server's end-of-turn command by clearing the turn indicators for each seat and
 * then emptying the field slots. If the JSON carries an "id", that player takes every field card:
 * either into the local hand, with face-up cards and a relaid hand fan, or toward an opponent's
 * slot, where each card is swapped for a face-down copy and the opponent's fan is re-spread.
 * Without an "id" the cards are appended to the discard array and scattered near the right edge.
 * Card state lives in the status codes of cardsProperties, which the deferred actions re-check
 * before changing visuals.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.Random;
import org.json.JSONObject;

// End-of-turn handling: hides the players' timers and bubbles, then moves the cards
// on the field either to the taking player or to the discard pile.
public class GameScreen implements Screen {

    /**
     * Duration in seconds of the flight to an opponent slot and to the discard pile; the opponent
     * fan re-spread waits this long and then runs for half of it.
     */
    float animTime = 0.3f;
    /**
     * Duration of the two stages of taking into the local hand: the taken card flies first, and
     * the whole hand re-layout starts after this delay.
     */
    float animTimeCardHanding = 0.15f;
    DurakGame game;

    public Stage gameStage;

    /**
     * When true, the actor named "Discard" is raised to z-index 1000 after each turn so the moved
     * cards do not cover it; isSmilesShow does the same for "smilesGroup".
     */
    boolean isDiscardShow = false;
    boolean isSmilesShow = false;

    /**
     * Vertical band sizes used to keep discarded cards above the hand and below the player slots.
     */
    float handHeight, playersSlotsHeight;

    /**
     * Random source for the sound choice and the discard scatter; inside the local-take loop a
     * float named r shadows it.
     */
    public Random r;

    /**
     * Turn-end handler: indicators are reset first, then the field is emptied by exactly one of
     * the take or discard branches.
     */
    JsonCommandListener onEndTurnListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, final JSONObject obj) {
            // Actor names are built from the seat index returned by return_player_index, so each
            // seat owns its own timer and bubble actors.
            for (int i=0; i<game.gameController.playersNum; i++) {
                int pos = game.gameController.return_player_index(i);
                gameStage.getRoot().findActor("greenTimer"+ pos).setVisible(false);
                gameStage.getRoot().findActor("redTimer"+ pos).setVisible(false);
                gameStage.getRoot().findActor("passBubble"+ pos).setVisible(false);
                gameStage.getRoot().findActor("doneBubble"+ pos).setVisible(false);
                gameStage.getRoot().findActor("takeBubble"+ pos).setVisible(false);
                // A timer animation is stopped only when one exists and is still running, and it
                // is passed the Image it drives.
                if (game.gameController.players[pos].greenTimer != null && game.gameController.players[pos].greenTimer.isInProgress()) game.gameController.players[pos].greenTimer.stop_animation((Image) gameStage.getRoot().findActor("greenTimer"+ pos));
                if (game.gameController.players[pos].redTimer != null && game.gameController.players[pos].redTimer.isInProgress()) game.gameController.players[pos].redTimer.stop_animation((Image) gameStage.getRoot().findActor("redTimer"+ pos));
            }

            delete_switch_card();

            if (obj.has("id")) {
                // Holds every card from the field in slot order, taking the attack card before the
                // covering card of each slot; moveCardsIndex ends as the number of cards
                // collected.
                String[] moveCards = new String[24];

                int moveCardsIndex = 0;

                // Slots are emptied as they are read, and the count is reset to 0 afterwards, so
                // later field logic starts from a clear table.
                for (int i = 0; i < game.cardsController.numSlotOnField; i++) {
                    if (!game.cardsController.slotsOnField[i].cardOnSlot.equals("")) {
                        moveCards[moveCardsIndex++] = game.cardsController.slotsOnField[i].cardOnSlot;
                        game.cardsController.slotsOnField[i].cardOnSlot = "";
                    }
                    if (!game.cardsController.slotsOnField[i].bitCardOnSlot.equals("")) {
                        moveCards[moveCardsIndex++] = game.cardsController.slotsOnField[i].bitCardOnSlot;
                        game.cardsController.slotsOnField[i].bitCardOnSlot = "";
                    }
                }

                game.cardsController.numSlotOnField = 0;

                if (game.soundsController.soundOn) {
                    // nextInt(3)+1 selects sound key 1, 2 or 3.
                    game.soundsController.takeSounds.get(r.nextInt(3) + 1).play();
                }

                // Only the local player, players[0], gets face-up cards and input listeners; every
                // other id takes the opponent path.
                if (obj.optInt("id") == game.gameController.players[0].playerPosition) {
                    for (int i = 0; i < moveCardsIndex; i++) {
                        String name = moveCards[i];
                        // The card is inserted into the hand first, and its target x, y and
                        // rotation are then read from cardsProperties; k is the value used below
                        // to pick its scale.
                        int k = game.cardsController.insert_card_to_hand(name);
                        int index = game.cardsController.find_card_index(name);
                        float x = game.cardsController.cardsProperties[index].x;
                        float y = game.cardsController.cardsProperties[index].y;
                        game.cardsController.cardsProperties[index].status = 1;
                        float r = game.cardsController.cardsProperties[index].r;
                        Image image = (Image) gameStage.getRoot().findActor(name);
                        image.setDrawable(game.cardsController.cards.get(name));
                        Group group = (Group) gameStage.getRoot().findActor("gr_"+name);
                        group.setVisible(true);

                        // Z-indexes are reassigned from 10 upward in hand order, so later cards in
                        // the hand draw over earlier ones.
                        int zInd = 10;
                        for (int j = 0; j < game.cardsController.numCardsInHand; j++) {
                            gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[j]).setZIndex(zInd++);
                        }
                        // Scale grows linearly with position: with min 0.8, max 1.0, five cards
                        // and k = 2, sc = 0.8 + 0.2/5*2 = 0.88.
                        float sc = game.cardsController.minHandScale + (game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand*k;

                        group.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(x,y,animTimeCardHanding),Actions.rotateTo(r,animTimeCardHanding),Actions.scaleTo(sc*game.cardsController.cardWidth/image.getWidth(),sc*game.cardsController.cardHeight/image.getHeight(),animTimeCardHanding))));
                        // Old listeners from the card's time on the field are dropped before the
                        // hand's click and capture listeners are attached.
                        group.clearListeners();
                        group.addListener(setClickListenerForCard(name,0));
                        group.addCaptureListener(setInputListenerForCard(name));

                        // After the taken card's flight delay, every hand card eases to its stored
                        // position and to the scale of its own index, so the fan settles around
                        // the new card.
                        for (int j = 0; j < game.cardsController.numCardsInHand; j++) {
                            int ind = game.cardsController.find_card_index(game.cardsController.cardsInHand[j]);
                            float _sc = game.cardsController.minHandScale + (game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand*j;

                            gameStage.getRoot().findActor("gr_"+game.cardsController.cardsInHand[j]).addAction(Actions.sequence(Actions.delay(animTimeCardHanding),Actions.parallel(Actions.scaleTo(_sc*game.cardsController.cardWidth/image.getWidth(),_sc*game.cardsController.cardHeight/image.getHeight(),animTimeCardHanding),Actions.rotateTo(game.cardsController.cardsProperties[ind].r),Actions.moveTo(game.cardsController.cardsProperties[ind].x,game.cardsController.cardsProperties[ind].y,animTimeCardHanding))));
                        }
                        // The panel is placed just above the highest hand card.
                        gameStage.getRoot().findActor("myPanel").setZIndex(zInd);
                    }
                } else {
                    int ind = game.gameController.return_player_index(obj.optInt("id"));
                    int place = game.gameController.players[ind].place;
                    for (int i = 0; i < moveCardsIndex; i++) {
                        final int index = game.cardsController.find_card_index(moveCards[i]);
                        // Status becomes 40 plus the seat index, for example 42 for seat 2; the
                        // completion action below tests status >= 40 to detect a card still held
                        // by an opponent.
                        game.cardsController.cardsProperties[index].status = Integer.parseInt("4" + ind);
                        final Image nothingImage = new Image(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
                        final Image tmp_img = (Image) gameStage.getRoot().findActor(moveCards[i]);
                        final Group tmp_gr = (Group) gameStage.getRoot().findActor("gr_"+moveCards[i]);
                        nothingImage.setBounds(tmp_img.getX(), tmp_img.getY(), tmp_img.getWidth(), tmp_img.getHeight());
                        nothingImage.setRotation(tmp_img.getRotation());
                        nothingImage.setVisible(false);
                        Group slotGroup = (Group)gameStage.getRoot().findActor("playerSlotGroup"+place);
                        // Shrinks the card to 60% of the slot group's width.
                        final float sc = 0.6f*slotGroup.getWidth()/tmp_img.getWidth();
                        float cardW = tmp_img.getWidth();
                        float cardH = tmp_img.getHeight();
                        nothingImage.setName(ind+""+game.gameController.players[ind].numCardsInHand);
                        game.gameController.players[ind].numCardsInHand += 1;
                        // Both origins go to bottom-centre so the fan rotations below pivot at the
                        // card's foot.
                        tmp_gr.setOrigin(tmp_img.getWidth()/2f, tmp_img.getHeight());
                        nothingImage.setOrigin(nothingImage.getWidth()/2f, nothingImage.getHeight());
                        gameStage.addActor(nothingImage);
                        // The real card flies horizontally centred on the slot and 0.4 card
                        // heights below its bottom, then is hidden only if its status still marks
                        // an opponent hand.
                        tmp_gr.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(sc,sc,animTime),Actions.rotateTo(0f,animTime),Actions.moveTo(slotGroup.getX()+slotGroup.getWidth()/2f - cardW/2f, slotGroup.getY()-0.4f*cardH, animTime,Interpolation.circle)),new Action() {
                            @Override
                            public boolean act(float delta) {
                                if (game.cardsController.cardsProperties[index].status >= 40) {
                                    tmp_gr.setVisible(false);
                                    tmp_gr.setOrigin(0,0);
                                }
                                return true;
                            }
                        }));
                        nothingImage.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(sc,sc,animTime),Actions.rotateTo(0f,animTime),Actions.moveTo(slotGroup.getX()+slotGroup.getWidth()/2f - cardW/2f, slotGroup.getY()-0.4f*cardH, animTime,Interpolation.circle)),new Action() {
                            @Override
                            public boolean act(float delta) {
                                nothingImage.setVisible(true);
                                return true;
                            }
                        }));
                        tmp_gr.setZIndex(1);
                        nothingImage.setZIndex(1);
                        /// handing animation
                        float angle = 10f;
                        // Each card is tilted 10 degrees apart, with the spread capped at 80
                        // degrees in total: ten cards get 8 degrees each.
                        if (game.gameController.players[ind].numCardsInHand * angle > 80f){
                            angle = 80f/game.gameController.players[ind].numCardsInHand;
                        }
                        // The fan starts at -5 degrees per extra card, clamped to -40: four cards
                        // give -15, -5, 5, 15.
                        int start = (game.gameController.players[ind].numCardsInHand-1)*(-5);
                        if (start < -40){ start = -40;}
                        for (int j = 0; j < game.gameController.players[ind].numCardsInHand; j++){
                            gameStage.getRoot().findActor(ind+""+j).addAction(Actions.sequence(Actions.delay(animTime),Actions.rotateTo(start + j*angle, 0.5f*animTime)));
                        }
                        //// end handing animation
                    }
                }
            }
            else {
                // Records where this turn's discards begin so only the newly added cards are
                // animated.
                int discardSize = game.cardsController.discardSize;
                for (int i = 0; i < game.cardsController.numSlotOnField; i++) {
                    if (!game.cardsController.slotsOnField[i].cardOnSlot.equals("")) {
                        game.cardsController.discard[game.cardsController.discardSize++] = game.cardsController.slotsOnField[i].cardOnSlot;
                        int index = game.cardsController.find_card_index(game.cardsController.slotsOnField[i].cardOnSlot);
                        game.cardsController.cardsProperties[index].status = 3;
                        game.cardsController.slotsOnField[i].cardOnSlot = "";
                    }
                    if (!game.cardsController.slotsOnField[i].bitCardOnSlot.equals("")) {
                        game.cardsController.discard[game.cardsController.discardSize++] = game.cardsController.slotsOnField[i].bitCardOnSlot;
                        int index = game.cardsController.find_card_index(game.cardsController.slotsOnField[i].bitCardOnSlot);
                        game.cardsController.cardsProperties[index].status = 3;
                        game.cardsController.slotsOnField[i].bitCardOnSlot = "";
                    }
                }
                game.cardsController.numSlotOnField = 0;

                // The discard sound plays only while this screen is the current one.
                if (game.soundsController.soundOn && game.currentScreen.equals(game.gameScreen)) {
                    game.soundsController.tableToDiscardSounds.get(game.gameScreen.r.nextInt(3)+1).play();
                }

                for (int i = discardSize; i < game.cardsController.discardSize; i++) {
                    // nextInt(71) gives a tilt from -45 to 25 degrees.
                    float dr = -45f + r.nextInt(71);
                    float coef = game.appController.appWidth/540f;
                    // Sideways offset follows the tilt's sign and scales with screen width against
                    // a 540-wide base, up to 29 units times coef.
                    float dx = dr > 0? r.nextInt(30)*coef : -r.nextInt(30)*coef;
                    float spanHeight = game.appController.appHeight - handHeight - 0.5f*playersSlotsHeight;

                    // The vertical offset is drawn from 0 up to spanHeight minus card height, so
                    // nextInt needs that difference to be at least one.
                    float dy = r.nextInt((int)(spanHeight - game.cardsController.cardHeight));
                    final int finalI = i;
                    // Cards land about 15 units left of the right edge plus dx, and above the hand
                    // by dy.
                    gameStage.getRoot().findActor("gr_"+game.cardsController.discard[i]).addAction(Actions.parallel(Actions.rotateTo(dr,animTime),Actions.moveTo(game.appController.appWidth - 15f + dx,handHeight + dy,animTime),new Action() {
                        @Override
                        public boolean act(float delta) {
                            // As a member of the parallel action this check runs on the first
                            // frame, so the card turns face-down as it starts moving, provided it
                            // still has discard status 3.
                            if (gameStage.getRoot().findActor("gr_"+game.cardsController.discard[finalI]) != null && game.cardsController.cardsProperties[game.cardsController.find_card_index(game.cardsController.discard[finalI])].status == 3) {
                                ((Image) gameStage.getRoot().findActor(game.cardsController.discard[finalI])).setDrawable(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());
                            }
                            return true;
                        }
                    }));
                }
            }

            // Overlays are lifted after all z-index changes above so they stay on top.
            if (isDiscardShow) gameStage.getRoot().findActor("Discard").setZIndex(1000);
            if (isSmilesShow) gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);

            for (int i=0; i<52; i++) {
            }
        }
    };

}
