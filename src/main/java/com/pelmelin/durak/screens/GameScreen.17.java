/*
 * GameScreen holds the in-game stage and connects card clicks and server updates to the
 * controllers reached through the shared game object. Card listeners send a "cht" or "chb" command
 * through the connector when a card has status 2 and the gameCh flag is set. Helper methods build
 * speech-bubble groups, show the trump suit once the deck count is zero, refresh the points and
 * coins labels, and add or remove the "sw" card on the table while re-animating the other table
 * cards. Most of them look up actors on gameStage by name, so those named actors must already
 * exist.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class GameScreen implements Screen {

    /**
     * Shared game object that supplies the controllers, connector, font generator and texture
     * atlases used here.
     */
    DurakGame game;

    /**
     * Random source for the switch card's offset and rotation in add_switch_card.
     */
    public Random r;

    public Stage gameStage;

    /**
     * Drawable given to switchImage only when the add_switch_card animation finishes.
     */
    Drawable switchImageDrawable;


    /**
     * Delay in seconds before the switch card and the other table cards start moving in
     * add_switch_card.
     */
    float animTime = 0.3f;

    Image switchImage;


    /**
     * Actor that add_switch_card moves, rotates, scales and shows, and that delete_switch_card
     * hides.
     */
    Group switchImageGroup;



    /**
     * Only type 1 increments numClicks, so with any other type numClicks stays 0 and no command is
     * ever sent. If the slot has no beating card it sends "cht" with {"c": card}; otherwise it
     * sends "chb" with the slot's card and its beating card.
     */
    public ClickListener setClickListenerForCard(String card, int type) {
        return new ClickListener() {

            // Each listener has its own counter. It is reset before sending, so every qualifying
            // click sends exactly one command.
            int numClicks = 0;

            @Override
            public void clicked(InputEvent event, float x, float y) {

                if (type == 1) {
                    numClicks++;
                }

                // Looks up the card's properties by index, and only cards with status 2 go on.
                if (game.cardsController.cardsProperties[game.cardsController.find_card_index(card)].status == 2) {

                    if (game.gameController.gameCh) {

                        if (numClicks != 0) {

                            numClicks = 0;

                            // The slot index is used in both branches to read that slot's cards.
                            int slotPos = game.cardsController.find_slot(card);

                            //send cht with one card or chb with two cards

                            if (game.cardsController.slotsOnField[slotPos].bitCardOnSlot.equals("")) {

                                // If put throws, the stack trace is printed and the command is
                                // still sent with whatever the object holds.
                                JSONObject j = new JSONObject();

                                try {
                                    j.put("c", card);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                game.mConnector.sendCommand("cht", j);

                            } else {

                                JSONObject j = new JSONObject();

                                try {
                                    // Sends the slot's base card, which is not the clicked card
                                    // when the clicked card is the one beating it.
                                    j.put("c", game.cardsController.slotsOnField[slotPos].cardOnSlot);
                                    j.put("b", game.cardsController.slotsOnField[slotPos].bitCardOnSlot);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                game.mConnector.sendCommand("chb", j);

                            }
                        }
                    }

                }


            }
        };
    }


    /**
     * Type 0 uses the plain bubble region and any other type uses the highlight region. Height
     * follows the image's aspect ratio: a 200x100 image with bubbleWidth 300 gives a 300x150
     * label, image and group. Font size is 3% of app height, so 1080 becomes (int) 32.4 = 32.
     */
    public Group create_bubble(String tittle, int type, float bubbleWidth) {

        Group bubble = new Group();
        // Disabled so the bubble never takes touches meant for the actors beneath it.
        bubble.setTouchable(Touchable.disabled);

        Image bubbleImage;

        if (type == 0) {
            bubbleImage = new Image(game.appController.appTextureAtlas.findRegion("bubble"));
        } else {
            bubbleImage = new Image(game.appController.appTextureAtlas.findRegion("bubble_highlight"));
        }

        Label.LabelStyle labelStyle = new Label.LabelStyle(game.fontGenerator.create_font("Arial", (int) (0.03f * game.appController.appHeight)), Color.BLACK);

        Label label = new Label(tittle, labelStyle);
        label.setAlignment(Align.center, Align.center);
        label.setSize(bubbleWidth, bubbleImage.getHeight() * bubbleWidth / bubbleImage.getWidth());
        bubbleImage.setSize(label.getWidth(), label.getHeight());

        bubble.setSize(bubbleImage.getWidth(), bubbleImage.getHeight());
        bubble.addActor(bubbleImage);

        // The label is raised by 15% of the bubble height, for example 22.5 for a 150-high bubble.
        label.setY(0.15f*bubble.getHeight());
        bubble.addActor(label);

        return bubble;

    }


    /**
     * Does nothing to images unless numCardInDeck is 0. The first call creates trumpImage beside
     * the deck, and later calls only swap its drawable. Either way, numCardToOrder is reset to 0
     * at the end.
     */
    public void set_trump_image(String trump) {

        //set trump image to Image trumpImage or set trumpImage drawable

        if (game.cardsController.numCardInDeck == 0 && gameStage.getRoot().findActor("trumpImage") == null) {

            // Fallback prefix for any symbol not matched below, including unexpected input.
            String t = "bubni_";

            if (trump.equals("♥")) {
                t = "chervi_";
            } else if (trump.equals("♣")) {
                t = "kresti_";
            } else if (trump.equals("♠")) {
                t = "piki_";
            }

            Image trumpImage = new Image(game.cardsController.cardAtlas.findRegion(t));
            trumpImage.setName("trumpImage");

            // Placed left of the origin by 20% of the deck image width, at deckGroup's y, with the
            // deck image's size. The actors deckImage and deckGroup must exist, or findActor
            // returns null here.
            trumpImage.setBounds(-0.2f*gameStage.getRoot().findActor("deckImage").getWidth(), gameStage.getRoot().findActor("deckGroup").getY(), gameStage.getRoot().findActor("deckImage").getWidth(), gameStage.getRoot().findActor("deckImage").getHeight());

            gameStage.addActor(trumpImage);
            // Hidden until the stage next runs actions. Then the one-shot action shows it, and
            // returning true removes the action.
            trumpImage.setVisible(false);

            trumpImage.addAction(new Action() {
                @Override
                public boolean act(float delta) {
                    trumpImage.setVisible(true);
                    return true;
                }
            });

        } else if (game.cardsController.numCardInDeck == 0) {

            String t = "bubni_";

            if (trump.equals("♥")) {
                t = "chervi_";
            } else if (trump.equals("♣")) {
                t = "kresti_";
            } else if (trump.equals("♠")) {
                t = "piki_";
            }

            ((Image) gameStage.getRoot().findActor("trumpImage")).setDrawable(new TextureRegionDrawable(game.cardsController.cardAtlas.findRegion(t)));
            // Shown explicitly so the new face is visible even if the image had been hidden.
            gameStage.getRoot().findActor("trumpImage").setVisible(true);

        }

        game.cardsController.numCardToOrder = 0;

    }




    /**
     * Acts only on key "points" or "coins". A missing "v" is formatted as 0 because optLong falls
     * back to 0.
     */
    public void on_user_update(JSONObject obj) {

        if(obj.optString("k").equals("points")) {

            ((Label) gameStage.getRoot().findActor("pointsGameScreen")).setText(game.appController.propertyController.format_bet(obj.optLong("v")));

        }

        if(obj.optString("k").equals("coins")) {

            ((Label) gameStage.getRoot().findActor("coinsGameScreen")).setText(game.appController.propertyController.format_bet(obj.optLong("v")));

        }

    }


    /**
     * Removes the card only when gameSw is set and the last used slot holds "sw". The remaining
     * cards then glide over 0.1 s to their slot position plus stored offsets.
     */
    void delete_switch_card() {

        if (game.gameController.gameSw && game.cardsController.numSlotOnField > 0 && game.cardsController.slotsOnField[game.cardsController.numSlotOnField-1].cardOnSlot.equals("sw")) {

            //delete old switch_card from field if there is

            switchImageGroup.setVisible(false);

            int curSlot = game.cardsController.find_slot("sw");

            game.cardsController.remove_card_from_table(curSlot);

            //move remaining table cards to their slots

            for (int j = 0; j < game.cardsController.numSlotOnField; j++) {
                // Empty slots are skipped, and each card's actor is found by the name "gr_" plus
                // the card.
                if (!game.cardsController.slotsOnField[j].cardOnSlot.equals("")) {
                    gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].cardOnSlot)
                            .addAction(Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx, game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy, 0.1f));
                }
            }

        }

        // The group is hidden in every case, even when no switch card was on the table.
        switchImageGroup.setVisible(false);

    }


    /**
     * Requires gameSw, cards_not_beaten() and fewer than 4 used slots.
     */
    void add_switch_card(String cmd) {

        //add sw card to table

        if (game.gameController.gameSw && game.cardsController.cards_not_beaten() && game.cardsController.numSlotOnField < 4) {

            boolean eqTrump = false;

            // With 3 slots used and cards left in the deck, compares the trump card and the first
            // table card from their second character on. A match blocks the switch card.
            if (game.cardsController.numSlotOnField == 3 && game.cardsController.numCardInDeck > 0) {

                String vt = game.cardsController.trumpCard.substring(1);
                String vs = game.cardsController.slotsOnField[0].cardOnSlot.substring(1);

                if (vt.equals(vs)) {
                    eqTrump = true;
                }

            }

            // The local player's mode must be 8 or 9.
            if (!(eqTrump) && game.gameController.mode[game.gameController.players[0].playerPosition] > 7 && game.gameController.mode[game.gameController.players[0].playerPosition] < 10) {

                //add new switch_card and move other cards

                int j;

                // The "sw" card takes a new slot, so numSlotOnField - 1 points at it below.
                game.cardsController.move_card_to_field("sw", true, -1);

                // nextInt(51)/10 ranges over 0.0 to 5.0, giving dx in -7.0..-2.0 and dy and
                // rotation in 2.0..7.0. For example, a draw of 25 gives dx = -4.5.
                float dx = -2.0f - (float) r.nextInt(51) / 10.0f;
                float dy = 2.0f + (float) r.nextInt(51) / 10.0f;
                float dr = 2.0f + (float) r.nextInt(51) / 10.0f;

                // After animTime, the rotation, move and scale to table-card size happen at once
                // with no duration. Only then are the drawable set and the group shown.
                switchImageGroup.addAction(Actions.sequence(Actions.delay(animTime)
                        , Actions.parallel(
                                Actions.rotateTo(dr)
                                , Actions.moveTo(game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].xCard + dx
                                        , game.cardsController.slotsOnField[game.cardsController.numSlotOnField - 1].yCard + dy)
                                , Actions.scaleTo(game.cardsController.cardWidth * game.cardsController.cardTableScale / switchImage.getWidth()
                                        , game.cardsController.cardHeight * game.cardsController.cardTableScale / switchImage.getHeight()))
                        , new Action() {
                            @Override
                            public boolean act(float delta) {

                                switchImage.setDrawable(switchImageDrawable);
                                switchImageGroup.setVisible(true);

                                return true;
                            }
                        }
                ));


                // Skips the last slot, which now holds the switch card, and moves the other cards
                // after the same delay over 0.1 s.
                for (j = 0; j < game.cardsController.numSlotOnField - 1; j++) {
                    if (!game.cardsController.slotsOnField[j].cardOnSlot.equals("")) {
                        gameStage.getRoot().findActor("gr_" + game.cardsController.slotsOnField[j].cardOnSlot)
                                .addAction(Actions.sequence(
                                        Actions.delay(animTime),
                                        Actions.moveTo(game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx
                                                , game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy, 0.1f)));
                    }
                }

            }
        }


    }

}
