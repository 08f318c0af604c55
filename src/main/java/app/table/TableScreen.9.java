package app.table;

import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.game.model.SeatSlot;
import app.net.JsonCallback;
import round.RoundState;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;
import java.util.Random;
import org.json.JSONObject;

/**
 * Screen for one card table. It owns the card actors and the listeners that reset the table and
 * deal hands. Card actors named from a seat index plus a running position, such as "23", belong to
 * that seat's hand.
 */
public class TableScreen implements Screen {

    Group playerGroup;
    Group deckGroup;
    Image discardImage, highlightImage, deckImage, deckImage2;
    public Image avatarImage;
    Image[] playerShirts;
    Group cardGroup, handGroup, handGroup2, discardGroup, discardGroup2;
    Group attackGroup;
    Group sideGroup;
    public Card[] cards;
    public Random random;
    float animDuration = 0.6f, flipDuration = 1.5f;
    String draggedKey = "";
    Card selectedCard = null;
    InfoPanel chatBox, atlasCache;
    public BottomBar actionPanel;
    ScaledLabel[] players;
    Timer actionTimer = new Timer(), actionTimer2 = new Timer(), timer, pauseTimer;
    Timer.Task resetTask, clearTask;
    ScaledLabel attackLabel, bannerLabel, bonusLabel, confirmButton;
    public ScaledLabel rightSeat;
    Group overlayGroup2;
    RSTGamePlace[] places;
    public GameController controller;
    int selectedIndex = 0;
    boolean animating = false, attackEnded = false, defenseEnded = false;
    boolean paused, busy;
    RoundState gameState;
    int dealCount = 0;
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    /**
     * Clears the table for a new round. The listener reads the old round's indices and card lists
     * right away. It resets them only in delayed actions, once the 0.6 s card flights have used
     * them.
     */
    JsonCallback resetListener = new JsonCallback() {
        @Override
        public void onResponse(String status, JSONObject message) {
            // The reset task runs after 0.9 s (0.6 × 1.5), once every card has finished flying
            // back to the deck.
            busy = true;
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, animDuration * 1.5f);
            controller.state = GameController.GAME_STATE.RESET;
            controller.table.removeCard("sw", false);
            actionPanel.bettingPanel.actionName.setChecked(false);
            actionPanel.bettingPanel.actionName.setTouchable(Touchable.disabled);
            gameState.suitsReady = false;
            for (int i = 0; i < controller.playerCount; i++) {
                int place = indexOfPlace(i);
                places[place].hideBubbles();
                places[place].greenTimer.attachFrame(places[place].greenFrame, true);
                places[place].redTimer.attachFrame(places[place].redFrame, true);
                places[place].hatGroup.setVisible(false);
                places[place].dollarGroup.setVisible(false);
                places[place].banditIcon.setVisible(false);
            }
            dealCount = 0;
            // This runs at 0.55 s. The trump-card block below has already looked up trumpSuit and
            // attackIndex synchronously, so clearing them here does not change which card flies
            // back.
            app.stage.addAction(Actions.delay(animDuration - 0.05f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    attackLabel.setText("" + controller.deckSize);
                    attackLabel.setVisible(true);
                    deckImage.setVisible(true);
                    if (discardImage != null) {
                        discardImage.remove();
                        discardImage = null;
                    }
                    gameState.trumpSuit = "";
                    gameState.attackIndex = controller.deckSize;
                }
            })));


            try {
                if (app.getSocialController().soundOn) {
                    // Sound plays only while this screen is shown and some discard pile existed.
                    // nextInt(3) + 1 picks sound 1, 2 or 3.
                    if (app.getScreen().equals(app.tableScreen)) {
                        if (gameState.defenderIndex > 0)
                            app.getSocialController().sounds.get(app.tableScreen.random.nextInt(3) + 1).play();
                    }
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < cards.length; i++) {
                cards[i].selected = false;
            }

            // A null discardGroup means the face-up trump card was already dealt into a hand (see
            // the deal listener), so there is nothing to return.
            if (gameState.attackIndex > 0 && discardGroup != null) {
                final Card card = cards[indexOfCard(gameState.trumpSuit)];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                // The card is reparented to the stage root, so the group offset is added first to
                // keep it in the same place on screen.
                card.setPosition(sideGroup.getX() + card.getX(), sideGroup.getY() + card.getY());
                app.stage.addActor(card);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                // State 0 marks the card as idle for the next round.
                card.state = 0;

            }
            try {
                if (app.getSocialController().soundOn) {
                    if (gameState.defenderIndex > 0)
                        app.getSocialController().sounds.get(app.tableScreen.random.nextInt(3) + 1).play();
                }
            } catch (Exception e) {
            }

            // defenderIndex is the number of entries used in discardCards. Both are reset only
            // after the flight, at 153.
            for (int i = 0; i < gameState.defenderIndex; i++) {

                final Card card = cards[indexOfCard(gameState.discardCards[i])];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.setPosition(sideGroup.getX() + card.getX(), sideGroup.getY() + card.getY());
                app.stage.addActor(card);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                card.state = 0;
            }

            sideGroup.addAction(Actions.delay(animDuration, Actions.run(new Runnable() {
                @Override
                public void run() {
                    gameState.defenderIndex = 0;
                    gameState.discardCards = null;
                    gameState.discardCards = new String[52];
                    sideGroup.clearChildren();
                }
            })));

            // This seat's own shown cards stay in their group and are not reparented, so their
            // position is left as is.
            for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                final Card card = cards[indexOfCard(gameState.shownCards[i])];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                card.state = 0;

            }
            if (selectedCard != null) {
                selectedCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                selectedCard.clearListeners();
                selectedCard.clearActions();
                selectedCard.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The field is checked again because it may have changed before the
                        // animation ended.
                        if (selectedCard != null) {
                            selectedCard.state = 0;
                            selectedCard.hideCardImage();
                            selectedCard = null;

                            draggedKey = "";
                            selectedIndex = 0;
                            animating = false;
                        }
                    }
                })));
            }

            // This runs at 0.61 s, just after the 0.6 s flights. The per-seat card lists are
            // dropped only once the loops above have read them.
            actionPanel.addAction(Actions.delay(animDuration + 0.01f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    gameState.counts[controller.selectedCount] = 0;
                    gameState.shownCards = new String[52];
                    gameState.cards = new String[52];
                    gameState.savedCards = new String[52];
                    gameState.cardCount = 0;
                    gameState.json = null;
                    gameState.selectedIndex = 0;
                    gameState.turnIndex = 0;
                }
            })));


            // Collect the other seats' cards back onto the deck
            for (int i = 1; i < 6; i++) {
                final int placeValue = getPlaceValue(i);
                if (placeValue != -1) {
                    for (int k = 0; k < gameState.counts[placeValue]; k++) {
                        // The lookup follows the naming used when dealing: player index, then
                        // position in hand.
                        final Card card = (Card) places[i].findActor(placeValue + "" + k);
                        if (card != null) {
                            card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            card.setPosition(places[i].getX() + card.getX(), places[i].getY() + card.getY());
                            app.stage.addActor(card);
                            card.clearListeners();
                            card.clearActions();
                            card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                    Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                    Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Cards with an empty code are throwaway face-down actors made
                                    // during dealing, so they are removed. Cards from the shared
                                    // array are only hidden for reuse.
                                    if (card.code.isEmpty()) {
                                        card.remove();
                                    } else {
                                        card.hideCardImage();
                                    }
                                }
                            })));
                            card.state = 0;

                        }
                    }
                    places[i].addAction(Actions.delay(animDuration, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            gameState.counts[placeValue] = 0;

                            // Card backs are revealed only when more than one levelled player is
                            // seated.
                            int levelPlayerCount = countLevelledPlayers();
                            if (levelPlayerCount > 1) {
                                int winnerCount = 0;
                                if (!playerShirts[0].getName().isEmpty() && !"shirt_classic".equals(playerShirts[0].getName())) {
                                    playerShirts[0].setVisible(true);
                                    winnerCount++;
                                }
                                // Slide in the hidden non-classic card backs of the other seats
                                for (int k = 1; k < 6; k++) {
                                    if (!playerShirts[k].getName().isEmpty() && !playerShirts[k].isVisible() && !"shirt_classic".equals(playerShirts[k].getName())) {
                                        Actor actor = playerShirts[k];
                                        // The first moveTo has no duration, so it jumps the back
                                        // to just below the seat. The second slides it up to its
                                        // resting place over 0.2 s.
                                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX(), places[k].getY() - playerShirts[k].getHeight()),
                                                Actions.moveTo(playerShirts[k].getX(), playerShirts[k].getY(), 0.2f)));
                                        playerShirts[k].setVisible(true);
                                        winnerCount++;
                                    }
                                }
                                if (winnerCount > 0) highlightImage.setVisible(true);

                            }
                            updateShirt(false);
                        }
                    })));

                }
            }
            // Return both cards of every table slot to the deck
            if (controller.table.cardCount > 0) {
                for (int i = 0; i < controller.table.cardCount; i++) {
                    SeatSlot cardSlot = controller.table.cards.get(i);
                    int valueCard = indexOfCard(cardSlot.title);
                    if (valueCard != -1) {
                        final Card card = cards[valueCard];
                        card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                        card.setPosition(controller.table.getX() + cardSlot.getX() + card.getX(), controller.table.getY() + cardSlot.getY() + card.getY());
                        app.stage.addActor(card);
                        card.clearListeners();
                        card.clearActions();
                        card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (card.code.isEmpty()) {
                                    card.remove();
                                } else {
                                    card.hideCardImage();
                                }
                            }
                        })));
                        card.state = 0;

                    }
                    int valueSide = indexOfCard(cardSlot.subtitle);
                    if (valueSide != -1) {
                        final Card card = cards[valueSide];
                        card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                        card.setPosition(controller.table.getX() + cardSlot.getX() + card.getX(), controller.table.getY() + cardSlot.getY() + card.getY());
                        app.stage.addActor(card);
                        card.clearListeners();
                        card.clearActions();
                        card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (card.code.isEmpty()) {
                                    card.remove();
                                } else {
                                    card.hideCardImage();
                                }
                            }
                        })));
                        card.state = 0;

                    }
                }
            }
            // This runs at 0.7 s, after every flight above. The loop touches cards[0] through
            // cards[deckSize], so the array must hold at least deckSize + 1 entries.
            controller.table.addAction(Actions.delay(animDuration + 0.1f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    controller.table.removeAllCards();
                    for (int i = 0; i < controller.deckSize + 1; i++) {
                        cards[i].setName("");
                        cards[i].state = 0;
                        cards[i].highlight.setVisible(false);
                        cards[i].hideCardImage();
                        cards[i].clearListeners();
                        cards[i].clearActions();
                    }
                }
            })));

            attackEnded = false;
            defenseEnded = false;
            if (controller.showAttackGroup) attackGroup.setVisible(true);
            if (bannerLabel != null && controller.isAttacking)
                bannerLabel.setVisible(true);
            // atlasCache is shown only while at least one seat is empty.
            if (atlasCache != null && countEmptySeats() > 0) atlasCache.setVisible(true);

        }
    };


    JsonCallback gameStatusHandler = new RoundStartListener(this);
    /**
     * Deals face-down hands to the other players. The JSON maps a player index ("0", "1", …) to
     * that player's card count. Deals are only handled at round start or after this player's win.
     */
    JsonCallback dealListener = new JsonCallback() {
        @Override
        public void onResponse(String s, JSONObject jsonObject) {
            if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                // The key count is used as the player count, so keys are expected to be
                // consecutive indices from 0.
                for (int i = 0; i < jsonObject.length(); i++) {
                    if (i != controller.selectedCount) {
                        gameState.counts[i] = 0;
                    }
                }
                // Rebuild every opponent's face-down hand from the received counts
                for (int i = 0; i < controller.playerCount; i++) {
                    if (i != controller.selectedCount) {
                        int place = indexOfPlace(i);
                        for (int k = 0; k < places[place].getChildren().size; k++) {
                            try {
                                if (places[place].getChildren().get(k).getClass().equals(Card.class))
                                    places[place].getChildren().get(k).remove();
                                // Hand cards are named with the player index as their first
                                // character.
                                if (places[place].getChildren().get(k).getName() != null)
                                    if (places[place].getChildren().get(k).getName().substring(0, 1).equals(i + ""))
                                        places[place].getChildren().get(k).remove();
                            } catch (IndexOutOfBoundsException e) {

                            }
                        }
                        // Cards moved to the stage root during a reset are no longer under the
                        // seat, so they are searched for by name across the stage. Positions 0 to
                        // 51 cover a full deck.
                        for (int l = 0; l < 52; l++) {
                            if (app.stage.getRoot().findActor(i + "" + l) != null) {
                                app.stage.getRoot().findActor(i + "" + l).remove();
                            }
                        }

                        // optInt gives 0 for a missing key, so that player gets no cards.
                        int count = jsonObject.optInt(i + "");
                        for (int k = 0; k < count; k++) {
                            final Card card;
                            // When the deck counter shows 1 and attackIndex is 0, the last card
                            // dealt is the face-up trump card. Its actor is reused, and
                            // discardGroup is cleared so a later reset does not fly it back a
                            // second time.
                            if (gameState.attackIndex == 0 && Integer.parseInt(attackLabel.getText().toString()) == 1 && indexOfCard(gameState.trumpSuit) != -1) {
                                card = cards[indexOfCard(gameState.trumpSuit)];
                                discardGroup = null;
                            } else {
                                card = new Card("", controller);
                            }
                            card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            // The name uses the count before it is incremented, so the first card
                            // gets position 0, for example "20", "21", … for player 2.
                            card.setName(i + "" + gameState.counts[i]);
                            gameState.counts[i]++;
                            // The origin is at the card's top edge, so fan rotation pivots there.
                            card.setOrigin(card.getWidth() * 0.5f, card.getHeight());
                            // The deck image is hidden once the last card leaves it.
                            if (Integer.parseInt(attackLabel.getText().toString()) == 1) {
                                deckImage.setVisible(false);
                            }
                            places[place].setZIndex(1000);
                            // Each card restarts the 2.5 s clear task, so it fires 2.5 s after the
                            // final card of the deal.
                            actionTimer.clear();
                            actionTimer.scheduleTask(clearTask, 2.5f);
                            // The z-index is the position parsed from the name after its first
                            // character. Later cards draw on top, which assumes single-digit
                            // player indices.
                            card.setZIndex(Integer.parseInt(card.getName().substring(1, card.getName().length())));
                            card.setScale(controller.bigScale);
                            card.setPosition(places[place].getWidth() * 0.5f - card.getWidth() * 0.5f, computeCardY(i, gameState.counts[i], gameState.counts[i]) - card.getHeight());
                            animateHandFan(card, i, gameState.counts[i], 0, 0);
                            places[place].addActor(card);
                        }
                    }
                }
            }

        }
    };
}
