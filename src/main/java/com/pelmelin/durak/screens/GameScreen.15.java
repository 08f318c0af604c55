/*
 * Deals cards from the deck to the players by animating stage actors, reading the deal order and
 * the cards to give from game.cardsController. card_handing walks orderArray once, and each dealt
 * card starts j*animTimeCardHanding seconds after the first. A card for another player is a
 * face-down copy of the deck image that flies to that player's slot, and the cards in that hand
 * then fan out. A card for players[0] is inserted into cardsController's hand, its existing "gr_"
 * group flies to its hand position, and every hand card is then re-laid out. After scheduling all
 * of this, the method clears the pending list of the local player's cards.
 */
package com.pelmelin.durak.screens;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.DurakGame;
import java.util.Random;

public class GameScreen implements Screen {

    DurakGame game;
    /**
     * Picks one of the three short deal sounds at random when a card lands.
     */
    public Random r;
    public Stage gameStage;

    /**
     * Delay between the starts of consecutive dealt cards, in seconds.
     */
    float animTimeCardHanding = 0.15f;
    /**
     * Flight time of another player's card, in seconds; the local player's cards fly for twice
     * this long.
     */
    float animTimeHand = 0.25f;

    public void card_handing() {
        // When there is nothing to deal, nothing runs, and cardsToHanding is not cleared either.
        if (game.cardsController.numCardToOrder != 0) {
            int orderInd = 0;
            // numCard starts at the deck size before this deal and is decremented once per card.
            // With 10 cards left and 3 to deal, it starts at 13 and the label shows 12, 11 and 10.
            int numCard = game.cardsController.numCardInDeck + game.cardsController.numCardToOrder;
            for (int j = 0; j < game.cardsController.numCardToOrder; j++) {
                int gamerToOrder = game.cardsController.orderArray.optInt(j); // отдаём карты игроку с этой позицией
                // Cards are split by whether the receiving position equals players[0]'s
                // playerPosition.
                if (gamerToOrder != game.gameController.players[0].playerPosition) {
                    // карту получает другой игрок
                    final int n = --numCard;
                    int gamerInd = game.gameController.return_player_index(gamerToOrder); // индекс массива
                    int playerInd = game.gameController.players[gamerInd].place;
                    Image flyCardImage = new Image(((Image)gameStage.getRoot().findActor("deckImage")).getDrawable());
                    flyCardImage.setSize(gameStage.getRoot().findActor("deckImage").getWidth(), gameStage.getRoot().findActor("deckImage").getHeight());
                    flyCardImage.setPosition(gameStage.getRoot().findActor("deckGroup").getX() + gameStage.getRoot().findActor("deckImage").getX() - flyCardImage.getWidth()/2, gameStage.getRoot().findActor("deckGroup").getY() + gameStage.getRoot().findActor("deckImage").getY() - flyCardImage.getHeight());
                    flyCardImage.setRotation(gameStage.getRoot().findActor("deckImage").getRotation());
                    gameStage.addActor(flyCardImage);
                    // Names the card by player index plus hand count before the post-increment.
                    // Player 2 holding 4 cards gets "24", and the count becomes 5.
                    flyCardImage.setName(String.valueOf(gamerInd) + String.valueOf(game.gameController.players[gamerInd].numCardsInHand++));
                    Group playerGroup = (Group)gameStage.getRoot().findActor("playerSlotGroup" + playerInd);
                    // Scales the card to 60% of the player's slot width.
                    float scl = 0.6f * playerGroup.getWidth() / flyCardImage.getWidth();
                    float flyCardImageWidth = flyCardImage.getWidth();
                    float flyCardImageHeight = flyCardImage.getHeight();
                    // Sets the origin at the top centre, so scaling and rotation pivot on that
                    // edge.
                    flyCardImage.setOrigin(flyCardImage.getWidth()/2, flyCardImage.getHeight());
                    // Order: wait for this card's turn, then fly, shrink and straighten at once,
                    // then play the sound.
                    flyCardImage.addAction(Actions.sequence(Actions.delay(j * animTimeCardHanding), Actions.parallel(Actions.scaleTo(scl, scl, animTimeHand), Actions.rotateTo(0, animTimeHand),
                            Actions.moveTo(playerGroup.getX() + playerGroup.getWidth()/2 - 0.5f * flyCardImageWidth,  playerGroup.getY() - 0.4f * flyCardImageHeight, animTimeHand, Interpolation.circle)), new Action() {
                        @Override
                        public boolean act(float delta) {
                            // nextInt(3)+1 gives 1, 2 or 3, so index 0 of dealShortSounds is never
                            // used here.
                            if (game.soundsController.soundOn) game.soundsController.dealShortSounds.get(r.nextInt(3) + 1).play();
                            return true;
                        }
                    }));

                    flyCardImage.setZIndex(1);
                    // Fans the hand in 10-degree steps centred on zero. With 3 cards the angles
                    // are -10, 0 and 10.
                    int center_hand_cards_shift = - 5 * (game.gameController.players[gamerInd].numCardsInHand - 1);
                    int angle_add = 10;
                    // Finds each card by the names built when it was dealt, and rotates them just
                    // after this card lands (0.05 s after its flight ends).
                    for (int k = 0; k < game.gameController.players[gamerInd].numCardsInHand; k++)
                        gameStage.getRoot().findActor(String.valueOf(gamerInd) + k).addAction(Actions.sequence(Actions.delay(j * animTimeCardHanding + animTimeHand + 0.05f),
                                Actions.rotateTo(center_hand_cards_shift + k * angle_add, 0.5f * animTimeCardHanding)));

                    // Updates the deck counter when this card starts its flight, not when the
                    // method runs.
                    gameStage.getRoot().findActor("deckSizeLabel").addAction(Actions.sequence(Actions.delay(j * animTimeCardHanding), new Action() {

                        @Override
                        public boolean act(float delta) {
                            // Hides the counter once fewer than 2 cards remain.
                            if (n < 2) gameStage.getRoot().findActor("deckSizeLabel").setVisible(false);
                            ((Label)gameStage.getRoot().findActor("deckSizeLabel")).setText("" + n);
                            return true;
                        }
                    }));
                    // Runs immediately, not when the card flies. numCardInDeck is already the
                    // count after this deal, so the deck is hidden before the last cards visibly
                    // leave.
                    if (game.cardsController.numCardInDeck == 0) {
                        // Checks for null because no group for the trump card may exist.
                        if (gameStage.getRoot().findActor("gr_" + game.cardsController.trumpCard) != null)
                            gameStage.getRoot().findActor("gr_" + game.cardsController.trumpCard).setVisible(false);
                        gameStage.getRoot().findActor("deckImage").setVisible(false); // hide the deck
                    } else if (game.cardsController.numCardInDeck < 2) {
                        gameStage.getRoot().findActor("deckImage").setVisible(false); // hide the deck
                    }
                } else {
                    final int n = --numCard;
                    // orderInd advances only for the local player's cards, so cardsToHanding holds
                    // just those cards, in deal order.
                    final String s = game.cardsController.cardsToHanding[orderInd++];
                    // Schedules the whole insertion on the stage, so the hand changes only when
                    // this card's turn arrives.
                    gameStage.addAction(Actions.sequence(Actions.delay(j * animTimeCardHanding), new Action() {

                        @Override
                        public boolean act(float delta) {

                            // заносим в руку
                            int pos = game.cardsController.insert_card_to_hand(s); // вставляем карточку в руку (положение в массиве)
                            // получаем координаты в руке этой карты
                            int ind = game.cardsController.find_card_index(s);
                            // Reads the target position after insert_card_to_hand, so it reflects
                            // the hand with the new card included.
                            float xi = game.cardsController.cardsProperties[ind].x;
                            float yi = game.cardsController.cardsProperties[ind].y;

                            // Status 1 marks the card as in hand. The re-layout loop below moves
                            // only cards with this status.
                            game.cardsController.cardsProperties[ind].status = 1;
                            game.cardsController.cardsProperties[ind].h = game.cardsController.cardHeight;
                            game.cardsController.cardsProperties[ind].w = game.cardsController.cardWidth;
                            float ri = game.cardsController.cardsProperties[ind].r;

                            Group gr = (Group)gameStage.getRoot().findActor("gr_" + s);
                            Image im = (Image)gameStage.getRoot().findActor(s);
                            // Turns the card face up by swapping in its own drawable.
                            im.setDrawable(game.cardsController.cards.get(s));

                            // Drops any actions still pending on the group before the new flight
                            // is added.
                            gr.clearActions();
                            gr.setVisible(true);
                            // увеличить zindex крышки колоды
                            gameStage.getRoot().findActor("deckImage").setZIndex(100);

                            // Restacks the hand from z-index 10 upward in cardsInHand order, so
                            // later cards draw over earlier ones.
                            int z_index = 10;
                            for (int k = 0; k < game.cardsController.numCardsInHand; k++) {
                                gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[k]).setZIndex(z_index++);
                            }

                            if (game.cardsController.numCardInDeck < 2) {
                                gameStage.getRoot().findActor("deckImage").setVisible(false); // hide the deck
                            }

                            // The scale grows linearly with the hand position. With min 0.8, max
                            // 1.0, 5 cards and pos 2, the scale is 0.2/5*2+0.8 = 0.88.
                            float handCardScale = ((game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand)*pos + game.cardsController.minHandScale;
                            // Moves, rotates and scales for 2*animTimeHand, then plays a deal
                            // sound.
                            gr.addAction(Actions.sequence(Actions.parallel(
                                    Actions.moveTo(xi, yi, 2*animTimeHand, Interpolation.fade), Actions.rotateTo(ri, 2*animTimeHand), // перемещаем карту из колоды в руку
                                    Actions.scaleTo(handCardScale * game.cardsController.cardWidth/im.getWidth(), handCardScale * game.cardsController.cardHeight/im.getHeight(), 2*animTimeHand)), new Action() {
                                @Override
                                public boolean act(float delta) {
                                    if (game.soundsController.soundOn) game.soundsController.dealShortSounds.get(game.gameScreen.r.nextInt(3) + 1).play();
                                    return true;
                                }
                            }));

                            // Clears old listeners first, so a reused group does not stack
                            // duplicate handlers.
                            gr.clearListeners();
                            gr.addListener(setClickListenerForCard(s, 0));
                            gr.addCaptureListener(setInputListenerForCard(s));

                            // Every in-hand card is refitted to its new index, because the
                            // insertion shifted positions and scales.
                            for (int i = 0; i < game.cardsController.numCardsInHand; i++) {
                                int index = game.cardsController.find_card_index(game.cardsController.cardsInHand[i]);
                                if (game.cardsController.cardsProperties[index].status == 1) {
                                    float scl = (game.cardsController.maxHandScale - game.cardsController.minHandScale)/game.cardsController.numCardsInHand*(i) + game.cardsController.minHandScale;
                                    float final_scl = scl;
                                    String card = game.cardsController.cardsInHand[i];
                                    // Waits until the new card has landed, plus one deal step (0.5
                                    // + 0.15 = 0.65 s).
                                    gameStage.getRoot().findActor("gr_" + game.cardsController.cardsInHand[i]).addAction(Actions.sequence(Actions.delay(2*animTimeHand + animTimeCardHanding), new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            // By then the card may have left the hand, so only
                                            // cards still held are moved.
                                            if (game.cardsController.contain_card_in_hand(card)) {
                                                // скорректировать размер и положение карт
                                                gameStage.getRoot().findActor("gr_" + card).addAction(Actions.parallel(Actions.scaleTo(final_scl*game.cardsController.cardWidth/im.getWidth(), final_scl*game.cardsController.cardHeight/im.getHeight(), animTimeCardHanding),
                                                        Actions.rotateTo(game.cardsController.cardsProperties[index].r),
                                                        Actions.moveTo(game.cardsController.cardsProperties[index].x, game.cardsController.cardsProperties[index].y,
                                                                animTimeCardHanding, Interpolation.fade)));
                                            }
                                            return true;
                                        }
                                    }));
                                }
                            }
                            // Keeps the panel above every hand card just restacked.
                            gameStage.getRoot().findActor("myPanel").setZIndex(z_index);
                            // Here the counter changes when the card is actually inserted, since
                            // this code already runs after the turn's delay.
                            gameStage.getRoot().findActor("deckSizeLabel").addAction(Actions.sequence(new Action() {
                                @Override
                                public boolean act(float delta) {
                                    if (n < 2) gameStage.getRoot().findActor("deckSizeLabel").setVisible(false);
                                    ((Label)gameStage.getRoot().findActor("deckSizeLabel")).setText("" + n);
                                    return true;
                                }
                            }));
                            // Returning true finishes this one-shot action after its single run.
                            return true;
                        }
                    }));
                }
            }

            // защита от повторной отдачи карт
            for (int i = 0; i < game.cardsController.numCardsToHanding; i++) game.cardsController.cardsToHanding[i] = "";
            // The pending actions copied their card names into final locals, so wiping the list
            // here does not affect them.
            game.cardsController.numCardsToHanding = 0;
        }
    }
}
