/*
 * The GameScreen class is a libGDX Screen. Its code here is three JSON command listeners that turn
 * server commands into scene2d card animations on gameStage. onBListener takes the last face-down
 * card from an opponent's hand and swaps it for the face-up card named in "b". It flies that card
 * onto the field slot of card "c", re-fans the opponent's hand and moves every field card back to
 * its slot. onRBListener returns the local player's card "b" from the field to the hand and lays
 * out the hand again. onRctListener moves a field card into an opponent's hand, or passes the
 * command to onRTListener when the player in "p" is the local one. All of them find actors by name
 * on the stage root, and they share the controllers in game and the flags below.
 */
package com.pelmelin.durak.screens;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.*;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;
import java.util.HashMap;
import java.util.Random;
import org.json.JSONObject;

public class GameScreen implements Screen {


    /**
     * Length in seconds of most moves, turns and scalings. It is also the delay before hands are
     * re-fanned, so the re-fan starts once the moving card has landed.
     */
    float animTime = 0.3f;

    /**
     * onBListener takes half of this, 0.075 s, to re-fan an opponent's hand. onRctListener uses
     * half of animTime instead.
     */
    float animTimeCardHanding = 0.15f;
    
    /**
     * When true, every listener lifts the "Discard" actor to z-index 1000 after it reorders cards,
     * so the discard view stays on top.
     */
    boolean isDiscardShow = false;

    /**
     * When true, "smilesGroup" is likewise lifted to z-index 1000 after card changes.
     */
    boolean isSmilesShow = false;

    /**
     * When true, a card returned to the hand by onRBListener is drawn with its grey texture unless
     * it is in highlightCards.
     */
    boolean isHighlight = false;

    DurakGame game;

    /**
     * Shared random source for the field offsets of a beating card and for picking its sound.
     * Inside onRBListener a local float r hides this field.
     */
    public Random r;

    /**
     * Every actor is looked up by name on this stage's root. A card image is named by its card
     * code, and its group by "gr_" plus the code. An opponent's face-down card is named by the
     * player index followed by its position in that hand.
     */
    public Stage gameStage;

    /**
     * Handles an opponent beating a card. "id" names the player, "c" the card being beaten and "b"
     * the card that beats it.
     */
    JsonCommandListener onBListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {

            //находим разыгрывающего карту игрока и карты в его руке
            int id = obj.optInt("id");

            //последняя карта в руке игрока (рубашкой вверх), потом ее уберем
            Actor cardActor = gameStage.getRoot().findActor(
                    String.valueOf(game.gameController.return_player_index(id))
                            + String.valueOf(
                            game.gameController.players[
                                    game.gameController.return_player_index(id)].numCardsInHand
                                    - 1
                    )
            );

            // The count is lowered only after the face-down actor was looked up with count - 1.
            // Lowering it first would pick the wrong actor. Example: player index 2 holding 5
            // cards gives actor "24", and the count becomes 4.
            game.gameController.players[
                    game.gameController.return_player_index(id)].numCardsInHand--;

            //код карты, которую бьют
            String card = obj.optString("c");
            //в какой слот идет

            int pos = game.cardsController.find_slot(card);

            //находим отбившую карту в контроллере, задаем ей статус и добавляем в слот
            String bCard = obj.optString("b");

            // The beating card's entry in cardsProperties, found through find_card_index, gets
            // status 2.
            game.cardsController.cardsProperties[game.cardsController.find_card_index(bCard)].status = 2;

            Group bCardParentActor = (Group) gameStage.getRoot().findActor("gr_" + bCard);

            // The face-up group takes the size, place and turn of the face-down card, so the
            // beating card looks as if it leaves the opponent's hand.
            bCardParentActor.setSize(cardActor.getWidth(), cardActor.getHeight());
            bCardParentActor.setPosition(cardActor.getX(), cardActor.getY());
            bCardParentActor.setRotation(cardActor.getRotation());

            ((Image) gameStage.getRoot().findActor(bCard)).setDrawable(game.cardsController.cards.get(bCard));

            //отбивающая карта выходит на поле

            bCardParentActor.clearListeners();
            // The click listener is bound to the beaten card code with argument 1. The capture
            // listener is bound to the beating card itself.
            bCardParentActor.addListener(setClickListenerForCard(card, 1));
            bCardParentActor.addCaptureListener(setInputListenerForCard(bCard));

            game.cardsController.move_card_to_field(bCard, false, pos);

            //случайное смещение и поворот карты на поле
            float dx = (3 + r.nextInt(41) / 10f) * (game.appController.appWidth/480f);
            // nextInt(41) yields 0..40, so the term divided by 10 runs from 0.0 to 4.0. dx is
            // therefore 3..7 units scaled by appWidth/480, and dy is -3..-7 units scaled by
            // appHeight/640. Example: a draw of 20 gives 2.0, so dx = 5 * 960/480 = 10 px on a
            // 960-wide screen.
            float dy = (-3 - r.nextInt(41) / 10f) * (game.appController.appHeight/640f);
            // The turn has no screen scaling, so it runs from -5 to -9 degrees.
            float dr = -5 - r.nextInt(41) / 10f;

            bCardParentActor.setVisible(true);
            // Z-index 500 draws the beating card above the lower children. Discard is then lifted
            // back above it.
            bCardParentActor.setZIndex(500);

            if (isDiscardShow) gameStage.getRoot().findActor("Discard").setZIndex(1000);

            // The flight takes animTime, and the final custom action plays the sound once it
            // lands. The scale is the table card size divided by the beaten card's image size.
            // Example: cardWidth 100, cardTableScale 0.8 and image width 200 give scaleX 0.4.
            bCardParentActor.addAction(sequence(
                    delay(0.0f),
                    parallel(
                            rotateTo(dr, animTime),
                            moveTo(
                                    game.cardsController.slotsOnField[pos].xCard + dx,
                                    game.cardsController.slotsOnField[pos].yCard + dy,
                                    animTime
                            ),
                            scaleTo(
                                    game.cardsController.cardWidth * game.cardsController.cardTableScale / gameStage.getRoot().findActor(card).getWidth(),
                                    game.cardsController.cardHeight * game.cardsController.cardTableScale / gameStage.getRoot().findActor(card).getHeight(),
                                    animTime
                            )
                    ),
                    new Action() {
                        @Override
                        public boolean act(float delta) {
                            // r.nextInt(3) + 1 picks key 1, 2 or 3 in throwBeatSounds. Returning
                            // true ends the action, so the sound plays once.
                            if (game.soundsController.soundOn)
                                game.soundsController.throwBeatSounds.get(r.nextInt(3) + 1).play();
                            return true;
                        }
                    }
                )
            );

            // The reflow loop below moves every beating card to xCard plus dxb, so the random
            // offset is written to the slot the card went to. Otherwise the loop would use
            // whatever offset that slot held before.
            game.cardsController.slotsOnField[pos].dxb = dx;
            game.cardsController.slotsOnField[pos].dyb = dy;

            //potom soperniki povorachivajut svoi karty

            int index = game.gameController.return_player_index(id);

            // Fan spacing is 10 degrees, cut to 80/count when count * 10 would pass 80, so the
            // spread stays bounded. Example: 12 cards give 80/12 ≈ 6.67 degrees.
            float dAngle = 10f;
            if (game.gameController.players[index].numCardsInHand * dAngle > 80) {
                dAngle = 80f / game.gameController.players[index].numCardsInHand;
            }

            // The fan starts at -5 * (count - 1), clamped at -40. Example: 4 cards start at -15
            // and give -15, -5, 5, 15. With 12 cards the start is clamped to -40 and the angles
            // run to about 33.3.
            int startAngle = (game.gameController.players[index].numCardsInHand - 1) * -5;
            if (startAngle < -40) startAngle = -40;

            // The count is already lowered, so the face-down actor being removed below is not in
            // this loop. Each rotation waits animTime for the flight to finish.
            for (int i = 0; i < game.gameController.players[index].numCardsInHand; i++) {
                gameStage.getRoot().findActor(
                        String.valueOf(index) + String.valueOf(i)
                )
                        .addAction(sequence(
                                delay(animTime),
                                rotateTo(startAngle + i * dAngle, 0.5f * animTimeCardHanding)
                        ));
            }

            // Every occupied slot is moved again. The attacking card goes to xCard + dx and the
            // beating card to xCard + dxb. An empty string means the slot has no card there.
            for (int i = 0; i < game.cardsController.numSlotOnField; i++) {

                if (!game.cardsController.slotsOnField[i].cardOnSlot.equals(""))
                    gameStage.getRoot().findActor(
                            "gr_" + game.cardsController.slotsOnField[i].cardOnSlot
                    )
                            .addAction(sequence(
                                    delay(0.0f),
                                    moveTo(
                                            game.cardsController.slotsOnField[i].xCard + game.cardsController.slotsOnField[i].dx,
                                            game.cardsController.slotsOnField[i].yCard + game.cardsController.slotsOnField[i].dy,
                                            animTime
                                    )
                            ));

                if (!game.cardsController.slotsOnField[i].bitCardOnSlot.equals(""))
                    gameStage.getRoot().findActor(
                            "gr_" + game.cardsController.slotsOnField[i].bitCardOnSlot
                    )
                            .addAction(sequence(
                                    delay(0.0f),
                                    moveTo(
                                            game.cardsController.slotsOnField[i].xCard + game.cardsController.slotsOnField[i].dxb,
                                            game.cardsController.slotsOnField[i].yCard + game.cardsController.slotsOnField[i].dyb,
                                            animTime
                                    )
                            ));

            }

            // The face-down actor is hidden and detached from the stage, since the face-up group
            // now stands for that card.
            cardActor.setVisible(false);
            cardActor.remove();

            // After the z-index changes above, the overlays are raised again so they stay above
            // the field.
            if (isDiscardShow) gameStage.getRoot().findActor("Discard").setZIndex(1000);

            if (isSmilesShow) gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);

            // overlayGroup may not exist, so it is null-checked. It is raised only while visible.
            if (gameStage.getRoot().findActor("overlayGroup") != null) {
                if (gameStage.getRoot().findActor("overlayGroup").isVisible()) {
                    gameStage.getRoot().findActor("overlayGroup").setZIndex(1000);
                }
            }
        }
    };

    /**
     * Handles the local player's own card coming back from the field. The card code is in "b", and
     * an optional error code is in "e".
     */
    JsonCommandListener onRBListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {

            //возвращаем в руку свою карту
            final String card = obj.optString("b");
            // When the card is already in the hand, the whole command does nothing, so a repeated
            // command has no effect.
            if (!game.cardsController.contain_card_in_hand(card)) {
                //находим ее слот на поле и убираем ее оттуда
                int curSlot = game.cardsController.find_slot(card);
                // The slot is cleared before change_slots_areas_sizes and insert_card_to_hand run,
                // so both see the field without this card.
                game.cardsController.slotsOnField[curSlot].bitCardOnSlot = "";
                //пересчитываем области слотов и добавляем карту в руку
                game.cardsController.change_slots_areas_sizes();
                // pos is the card's new place in the hand. It sets the card's scale below.
                final int pos = game.cardsController.insert_card_to_hand(card);

                final int index = game.cardsController.find_card_index(card);

                //возвращаем карту на начальные координаты и приводим ее параметры к исходным
                float x = game.cardsController.cardsProperties[index].x;
                float y = game.cardsController.cardsProperties[index].y;
                game.cardsController.cardsProperties[index].h = game.cardsController.cardHeight;
                game.cardsController.cardsProperties[index].w = game.cardsController.cardWidth;
                float r = game.cardsController.cardsProperties[index].r;

                Image tempImg = (Image) gameStage.getRoot().findActor(card);
                Group tempGr = (Group) gameStage.getRoot().findActor("gr_" + card);

                tempImg.setDrawable(game.cardsController.cards.get(card));

                // With highlighting on, a card outside highlightCards swaps its normal texture for
                // the grey one.
                if (isHighlight && !isInclude(card, game.cardsController.highlightCards)) {
                    tempImg.setDrawable(game.cardsController.cardsGrey.get(card));
                }

                // Scale grows linearly from minHandScale with the hand position. Example: min 0.8,
                // max 1.0, 5 cards and pos 2 give 0.2/5*2 + 0.8 = 0.88. Since pos stays below
                // numCardsInHand, the scale stays below maxHandScale.
                float scale = (game.cardsController.maxHandScale - game.cardsController.minHandScale)
                        / game.cardsController.numCardsInHand
                        * pos +
                        game.cardsController.minHandScale;

                // The card moves, turns and scales over animTime. The closing action then sets its
                // status to 1.
                tempGr.addAction(sequence(
                        parallel(
                                moveTo(x, y, animTime),
                                rotateTo(r, animTime),
                                scaleTo(
                                        game.cardsController.cardWidth * scale / tempImg.getWidth(),
                                        game.cardsController.cardHeight * scale / tempImg.getHeight(),
                                        animTime)
                        ),
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                game.cardsController.cardsProperties[index].status = 1;
                                return true;
                            }
                        }
                ));

                // The field listeners are replaced by hand listeners: a click listener with
                // argument 0 and a capture listener for the card.
                tempGr.clearListeners();
                tempGr.addListener(setClickListenerForCard(card, 0));
                tempGr.addCaptureListener(setInputListenerForCard(card));

                //переставляем все карты в руке
                for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
                    // Each hand card is re-scaled by the same linear formula as above, using its
                    // own index. Every card divides by the returned card's image size.
                    int cardIndex = game.cardsController.find_card_index(game.cardsController.cardsInHand[i]);

                    float scaleOfCard = (game.cardsController.maxHandScale - game.cardsController.minHandScale)
                            / game.cardsController.numCardsInHand
                            * i +
                            game.cardsController.minHandScale;

                    gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[i]).addAction(sequence(
                            parallel(
                                    scaleTo(
                                            game.cardsController.cardWidth * scaleOfCard / tempImg.getWidth(),
                                            game.cardsController.cardHeight * scaleOfCard / tempImg.getHeight(),
                                            animTime
                                    ),
                                    rotateTo(
                                            game.cardsController.cardsProperties[cardIndex].r,
                                            animTime
                                    ),
                                    moveTo(
                                            game.cardsController.cardsProperties[cardIndex].x,
                                            game.cardsController.cardsProperties[cardIndex].y,
                                            animTime
                                    )
                            )
                    ));
                }

                //после анимации выстраиваем карты в руке по порядку z-index, панель поверх них
                gameStage.addAction(sequence(
                        delay(1.1f * animTime),
                        new Action() {
                            @Override
                            public boolean act(float delta) {

                                // Runs after 1.1 * animTime, just after the moves above end. Hand
                                // cards get z-indexes 10, 11, 12 and so on in hand order, and
                                // myPanel takes the next value. Example: 6 cards get 10 to 15 and
                                // the panel gets 16.
                                int fzInd = 10;

                                for (int i=0; i<game.cardsController.numCardsInHand; i++) {

                                    int cardIndex = game.cardsController.find_card_index(game.cardsController.cardsInHand[i]);

                                    Actor cardActor = (gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[i]));

                                    cardActor.setZIndex(fzInd++);

                                    // Status 1 is set again for each hand card, including any
                                    // still moving when this runs.
                                    game.cardsController.cardsProperties[cardIndex].status = 1;

                                }
                                gameStage.getRoot().findActor("myPanel").setZIndex(fzInd);

                                return true;
                            }
                        }
                ));

                add_switch_card("rb");

                //показ ошибки
                if (obj.has("e")) {
                    // Any error code is shown. For code 5, the card and every hand card are sent
                    // as "hand 0", "hand 1" and so on in a WRONG_CARD report through
                    // nativeUIelems.
                    show_error(obj.optInt("e"));
                    if (obj.optInt("e") == 5) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("wrong card", card);
                        for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
                            params.put("hand " + i, game.cardsController.cardsInHand[i]);
                        }
                        game.appController.nativeUIelems.report_to_flurry("WRONG_CARD", params);
                    }
                }

                if (isDiscardShow) gameStage.getRoot().findActor("Discard").setZIndex(1000);

                if (isSmilesShow) gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);
            }
        }
    };

    /**
     * "p" is compared with the local player's playerPosition. Another player's take is animated
     * here, while the local player's take goes to onRTListener. delete_switch_card runs only in
     * the first branch, and add_switch_card(cmd) runs after both.
     */
    public JsonCommandListener onRctListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {

            int id = obj.optInt("p");

            if (id != game.gameController.players[0].playerPosition) {

                delete_switch_card();

                String card = obj.optString("c");

                int index = game.gameController.return_player_index(id);

                // The status is "4" followed by the player index, parsed as a number. Example:
                // index 2 gives 42. The same value is set again below.
                game.cardsController.cardsProperties[
                        game.cardsController.find_card_index(card)
                        ].status = Integer.parseInt("4" + index);


                // place picks the target group "playerSlotGroup" + place.
                int place = game.gameController.players[index].place;


                int i = game.cardsController.find_card_index(card);

                game.cardsController.cardsProperties[i].status = Integer.parseInt("4" + index);

                // The new Image reuses the deck's drawable and becomes the face-down card in that
                // hand.
                final Image deckImage = new Image(((Image) gameStage.getRoot().findActor("deckImage")).getDrawable());

                final Image cardImage = (Image) gameStage.getRoot().findActor(card);
                final Group cardActor = (Group) gameStage.getRoot().findActor("gr_" + card);

                deckImage.setBounds(cardImage.getX(), cardImage.getY(), cardImage.getWidth(), cardImage.getHeight());
                deckImage.setRotation(cardImage.getRotation());

                // The face-down copy starts hidden and flies beside the face-up card. At the end
                // the face-up card hides and the copy shows, so the card looks as if it turned
                // over on arrival.
                deckImage.setVisible(false);

                Group playerSlotGroup = (Group) gameStage.getRoot().findActor("playerSlotGroup" + place);

                // The card ends at 0.6 of the slot's width.
                float scale = 0.6f * playerSlotGroup.getWidth() / cardImage.getWidth();

                float w = cardImage.getWidth();
                float h = cardImage.getHeight();

                //добавим в руку соперника одну карту рубашкой вверх
                deckImage.setName(String.valueOf(index)
                        + String.valueOf(game.gameController.players[index].numCardsInHand));

                // The copy was named with the count before it was raised. Example: 3 cards give
                // index 1 the name "13", and the count becomes 4.
                game.gameController.players[index].numCardsInHand++;

                // Both origins sit at the top center, so scaling and turning pivot there. The
                // face-up card's origin is reset to 0,0 when it hides.
                cardActor.setOrigin(cardImage.getWidth() / 2, cardImage.getHeight());
                deckImage.setOrigin(deckImage.getWidth() / 2, deckImage.getHeight());

                gameStage.addActor(deckImage);

                // The target is centered on the slot horizontally and 0.4 card heights below its
                // y, with circular easing.
                cardActor.addAction(sequence(
                        parallel(
                                scaleTo(scale, scale, animTime),
                                rotateTo(0, animTime),
                                moveTo(
                                        playerSlotGroup.getX() + playerSlotGroup.getWidth() / 2f - w / 2f,
                                        (playerSlotGroup.getY()) - 0.4f * h,
                                        animTime, Interpolation.circle)
                        ),
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                cardActor.setVisible(false);
                                cardActor.setOrigin(0, 0);
                                return true;
                            }
                        }
                ));

                deckImage.addAction(sequence(
                        parallel(
                                scaleTo(scale, scale, animTime),
                                rotateTo(0, animTime),
                                moveTo(
                                        playerSlotGroup.getX() + playerSlotGroup.getWidth() / 2f - w / 2f,
                                        playerSlotGroup.getY() - 0.4f * h,
                                        animTime, Interpolation.circle)
                        ),
                        new Action() {
                            @Override
                            public boolean act(float delta) {
                                deckImage.setVisible(true);
                                return true;
                            }
                        }
                ));


                // Z-index 1 puts both actors near the bottom of the root's children while they
                // fly.
                cardActor.setZIndex(1);
                deckImage.setZIndex(1);

                //поворот карт в зависимости от их количества

                float dAngle = 10f;
                // The same fan formula as in onBListener runs on the raised count, so the new card
                // gets its angle too. Rotation waits animTime and takes 0.5 * animTime.
                if (game.gameController.players[index].numCardsInHand * dAngle > 80) {
                    dAngle = 80f / game.gameController.players[index].numCardsInHand;
                }

                int startAngle = (game.gameController.players[index].numCardsInHand - 1) * -5;
                if (startAngle < -40) startAngle = -40;

                for (int j = 0; j < game.gameController.players[index].numCardsInHand; j++) {
                    gameStage.getRoot().findActor(
                            String.valueOf(index) + String.valueOf(j)
                    )
                            .addAction(sequence(
                                    delay(animTime),
                                    rotateTo(startAngle + j * dAngle, 0.5f * animTime)
                            ));
                }

                // This is called with the last slot index, numSlotOnField - 1, before the loop
                // below reads the slots and moves each remaining card back to its offset.
                game.cardsController.remove_card_from_table(game.cardsController.numSlotOnField - 1);

                for (int j = 0; j < game.cardsController.numSlotOnField; j++) {

                    if (!game.cardsController.slotsOnField[j].cardOnSlot.equals(""))
                        gameStage.getRoot().findActor(
                                "gr_" + game.cardsController.slotsOnField[j].cardOnSlot
                        )
                                .addAction(
                                        moveTo(
                                                game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dx,
                                                game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dy,
                                                animTime)
                                );

                    if (!game.cardsController.slotsOnField[j].bitCardOnSlot.equals(""))
                        gameStage.getRoot().findActor(
                                "gr_" + game.cardsController.slotsOnField[j].bitCardOnSlot
                        )
                                .addAction(
                                        moveTo(
                                                game.cardsController.slotsOnField[j].xCard + game.cardsController.slotsOnField[j].dxb,
                                                game.cardsController.slotsOnField[j].yCard + game.cardsController.slotsOnField[j].dyb,
                                                animTime)
                                );

                }

            } else {
                //если карту забираем мы - обрабатываем как команду rt
                onRTListener.onCommand("rt", obj);
            }

            // Runs for both branches with the incoming command name.
            add_switch_card(cmd);

            if (isDiscardShow) gameStage.getRoot().findActor("Discard").setZIndex(1000);

            if (isSmilesShow) gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);

        }

        ;
    };

}
