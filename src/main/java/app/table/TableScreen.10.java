package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.betting.ScaledLabel;
import dialogs.GameDialog;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.net.JsonCallback;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card table screen. JSON callbacks turn server events into scene2d actions, and helpers lay out
 * six seats.
 */
public class TableScreen implements Screen {


    public GameController controller;

    Table friendsTable;
    public CardsOverlay discardPile;
    Group cardGroup, chatGroup, deckGroup, discardGroup, sideGroup;
    InfoPanel chatBox;
    ScrollPane handScroll;
    public BottomBar actionPanel;
    Group handGroup, handGroup2, discardGroup2;
    public Group overlay;
    Group overlayGroup2;
    Timer timer, pauseTimer;
    Image deckImage, deckImage2, highlightImage, discardImage;
    public Image avatarImage;
    ScaledLabel scoreLabel, avatar, attackLabel, rightSeat;
    public ScaledLabel confirmButton, scoreLabel2, bonusLabel;
    GameDialog gameDialog;

    Image[] playerShirts;
    RSTGamePlace[] places;
    ScaledLabel[] players;

    public Card cards[];
    Card selectedCard = null;

    public boolean hideBonus = false;

    Timer.Task resetTask;
    public Random random;
    float fadeTime;
    boolean hasDiscardPile, paused;
    boolean busy;
    Timer.Task clearTask;

    float fadeDuration = 0.3f;
    float longDelay = 1.2f;
    public float animDuration = 0.3f;
    float anchorX, anchorY;
    float dealDelay = 3;

    JsonCallback gameStartHandler = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            // Start data is used only in START or MY_WIN. In any other state it is ignored and
            // busy is left unchanged.
            if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                // move every table card from the deck position into its slot
                busy = true;
                JSONArray names = data.names();
                controller.table.removeAllCards();
                for (int i = 0; i < names.length(); i++) {
                    final String topName = names.optString(i);
                    final String titleName = data.optString(topName);
                    controller.table.lastIndex++;
                    final Card card = cards[indexOfCard(topName)];
                    final SeatSlot slot = controller.table.addCard(topName, "", false);
                    // Random offsets give the table a hand-laid look. nextInt(51)/10f is 0.0 to
                    // 5.0, so marginLeft spans -2 to -7 and marginRight 2 to 7, both times
                    // screenSize/480. A screen size of 960 doubles them to -4..-14 and 4..14.
                    // marginTop, 2 to 7, is a rotation in degrees, not a margin.
                    slot.marginLeft = (-2 - random.nextInt(51) / 10f) * (app.getAppController().getScreenSize() / 480f);
                    slot.marginRight = (2 + random.nextInt(51) / 10f) * (app.getAppController().getScreenSize() / 480f);
                    slot.marginTop = 2 + random.nextInt(51) / 10f;
                    card.state = 2;
                    card.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    card.setPosition(deckGroup.getX() + deckImage.getX(),
                            deckGroup.getY() + deckImage.getY());
                    card.setRotation(deckImage.getRotation());
                    app.gameLayer.addActor(card);
                    card.clearActions();
                    // Scale and rotation pivot on the bottom-left corner, which the centring in
                    // the run step relies on.
                    card.setOrigin(0, 0);
                    // Restarting the timer for every card means clearTask runs 2.5 s after the
                    // last card, not the first.
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    // The scale and rotate steps have zero duration, so they apply at once. The
                    // card jumps from the deck into its slot rather than sliding.
                    card.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, 0),
                                    Actions.rotateTo(slot.marginTop, 0)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Coordinates here are local to the slot, because the card is
                                    // added to it on the next line. The scaled card is centred in
                                    // the slot, then shifted by marginLeft in x and marginRight in
                                    // y. Example: cardWidth 100, card width 80, overlapRatio 0.5
                                    // gives (100 - 40) * 0.5 = 30, plus marginLeft.
                                    card.setPosition((slot.cardWidth - card.getWidth() *
                                            controller.overlapRatio) * 0.5f + slot.marginLeft,
                                            (slot.cardHeight - card.getHeight() *
                                                    controller.overlapRatio) * 0.5f + slot.marginRight);
                                    card.addListener(cardClickListener(topName, 1));
                                    card.setRotation(slot.marginTop);
                                    slot.addActor(card);
                                }
                            })));

                    // A covering card is placed only when the value for this name is neither the
                    // text "null" nor empty.
                    if (!titleName.equals("null") && !titleName.equals("") && data.optString(topName) != null) {
                        controller.table.lastIndex++;

                        final Card card2 = cards[indexOfCard(titleName)];

                        controller.table.addCard(topName, titleName, true);
                        // For the covering card, marginBottom and offsetLeft are its x and y
                        // offsets and offsetRight its rotation. Before the screen-size factor, the
                        // ranges are 3..7, -3..-7 and -5..-9 degrees.
                        slot.marginBottom = (3 + random.nextInt(41) / 10f) * (app.getAppController().getScreenSize() / 480f);
                        slot.offsetLeft = (-3 - random.nextInt(41) / 10f) * (app.getAppController().getScreenSize() / 640f);
                        slot.offsetRight = -5 - random.nextInt(41) / 10f;
                        card2.state = 2;
                        card2.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                        card2.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        card2.setRotation(deckImage.getRotation());
                        app.gameLayer.addActor(card2);

                        card2.clearActions();
                        card2.setOrigin(0, 0);
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        card2.addAction(Actions.sequence(Actions.parallel(
                                Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, 0),
                                Actions.rotateTo(slot.marginTop, 0)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        card2.setPosition((slot.cardWidth - card.getWidth() *
                                                controller.overlapRatio) * 0.5f + slot.marginBottom,
                                                (slot.cardHeight - card.getHeight() *
                                                        controller.overlapRatio) * 0.5f + slot.offsetLeft);
                                        card2.addListener(cardClickListener(titleName, 1));
                                        card2.setRotation(slot.offsetRight);
                                        slot.addActor(card2);
                                    }
                                })));
                    }
                    // Cards are added after the discard pile and overlay, so these are raised back
                    // to the top. An index past the child count puts the actor last.
                    if (hasDiscardPile) {
                        discardPile.setZIndex(1000);
                    }
                    if (overlay.isVisible()) {
                        overlay.setZIndex(1000);
                    }
                }

                // This runs on the next act of the game layer. busy stays true until then.
                app.gameLayer.addAction(Actions.sequence(Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        playSpecialCard();
                        updateZOrder();
                        busy = false;
                    }
                })));
            }
        }
    };

    JsonCallback moveListener = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            busy = true;
            final JSONObject movedCards = data.optJSONObject("c");
            int defender = data.optInt("ch");
            int attacker = data.optInt("sh");
            final int ch = indexOfPlace(defender);
            final int sh = indexOfPlace(attacker);

            // Icon size follows the table cards. Example: baseWidth 100 and overlapRatio 0.5 give
            // 40, so an 80-wide icon is scaled by 0.5.
            final float overlap = controller.baseWidth * 0.8f * controller.overlapRatio;
            places[ch].banditIcon.setScale(overlap / places[ch].banditIcon.getWidth());
            places[sh].sheriffIcon.setScale(overlap / places[ch].sheriffIcon.getWidth());

            // both icons start above the last moved card and then fly back to their seats
            int lastValue = movedCards.length() - 1;
            String topName = movedCards.names().optString(lastValue);
            Card topCard = cards[indexOfCard(topName)];
            // Table, slot and card positions are summed to get game-layer coordinates. The icons
            // start centred on the last moved card, at three quarters of its height.
            float xx = controller.table.getX() + controller.table.cards.get(controller.table.indexOfName(topName)).getX() + topCard.getX() + topCard.getWidth() * 0.5f - overlap * 0.6f;
            float yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
            float yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
            // The icon of the seat whose id equals controller.selectedCount is drawn one overlap
            // lower. That seat is lifted just above the table.
            if (attacker == controller.selectedCount) {
                yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
                yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 1.5f;
                places[sh].setZIndex(controller.table.getZIndex() + 1);
            }
            if (defender == controller.selectedCount) {
                yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
                yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 1.5f;
                places[ch].setZIndex(controller.table.getZIndex() + 1);
            }

            // Local positions are saved before the icons move to the game layer. They are used
            // both as the flight target, added to the seat position, and to restore the icon once
            // it is back in the seat.
            final float banditX = places[ch].banditIcon.getX();
            final float banditY = places[ch].banditIcon.getY();
            final float sheriffX = places[sh].sheriffIcon.getX();
            final float sheriffY = places[sh].sheriffIcon.getY();

            places[sh].sheriffIcon.setPosition(xx, yy1);
            app.gameLayer.addActor(places[sh].sheriffIcon);
            places[ch].banditIcon.setPosition(xx, yy2);
            app.gameLayer.addActor(places[ch].banditIcon);
            places[sh].sheriffIcon.setVisible(true);
            places[ch].banditIcon.setVisible(true);

            // Each icon waits 1 s over the card, then scales back to 1 while flying home in
            // animDuration.
            places[sh].sheriffIcon.addAction(Actions.sequence(
                    Actions.delay(1f),
                    Actions.parallel(Actions.scaleTo(1f, 1f, animDuration),
                            Actions.moveTo(places[sh].getX() + sheriffX, places[sh].getY() + sheriffY, animDuration)),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the bandit icon, the sheriff icon is hidden once back in its
                            // seat.
                            places[sh].sheriffIcon.setVisible(false);
                            places[sh].sheriffIcon.setPosition(sheriffX, sheriffY);
                            places[sh].addActor(places[sh].sheriffIcon);
                            // Putting the icon at the badge's index keeps the seat's drawing order
                            // as it was.
                            places[sh].sheriffIcon.setZIndex(places[sh].badge.getZIndex());
                        }
                    })));
            places[ch].banditIcon.addAction(Actions.sequence(
                    Actions.delay(1f),
                    Actions.parallel(Actions.scaleTo(1f, 1f, animDuration),
                            Actions.moveTo(places[ch].getX() + banditX, places[ch].getY() + banditY, animDuration)),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            places[ch].banditIcon.setPosition(banditX, banditY);
                            places[ch].addActor(places[ch].banditIcon);
                            places[ch].banditIcon.setZIndex(places[ch].badge.getZIndex());
                        }
                    })));

            // replay every moved card as an attack or a defence, one after another
            for (int i = 0; i < movedCards.length(); i++) {
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                final int index = i;
                // Cards replay one animDuration apart, after the icons' 1 s wait. With 0.3, three
                // cards start at 1.1, 1.4 and 1.7 s.
                app.gameLayer.addAction(Actions.sequence(Actions.delay(animDuration * i + 1.1f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        String name = movedCards.names().optString(index);
                        int p = movedCards.optInt(name);
                        boolean attack = false;
                        // A name already titling a table slot is replayed as "rct" with key "c".
                        // Any other name is replayed as "rcb" with key "b". The loop has no break,
                        // but the result is the same.
                        for (int j = 0; j < controller.table.cardCount; j++) {

                            if (controller.table.cards.get(j).title.equals(name)) {
                                attack = true;
                            }

                        }
                        JSONObject data2 = new JSONObject();
                        if (attack) {
                            try {
                                data2.put("p", p);
                                data2.put("c", name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            onOpponentAttack.onResponse("rct", data2);

                        } else {
                            try {
                                data2.put("p", p);
                                data2.put("b", name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            onOpponentDefend.onResponse("rcb", data2);

                        }

                    }
                })));
            }
            // resetTask runs one animDuration after the last replay starts. Three cards give 0.3 *
            // 3 + 1.1 = 2.0 s.
            float wait = animDuration * movedCards.length() + 1.1f;
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, wait);
        }
    };

    JsonCallback coinsListener = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            // Only replies carrying "feature" react. The notice hides after 2 s.
            if (data.has("feature")) {
                confirmButton.setText(app.getTexts().translate("Not enough coins!"));
                scoreLabel2.setText(app.getTexts().translate("Not enough coins!"));
                scoreLabel2.setVisible(true);
                confirmButton.setVisible(true);
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        scoreLabel2.setVisible(false);
                        confirmButton.setVisible(false);
                    }
                }, 2);

                if (data.optString("feature").equals("hl")) {
                    actionPanel.bettingPanel.toggleButton.setChecked(false);
                } else if (data.optString("feature").equals("dis")) {
                    if (discardPile != null) {
                        // The pile leaves the stage but the field still refers to it.
                        discardPile.remove();
                    }
                }
            }
        }
    };

    public JsonCallback refreshListener = new JsonCallback() {

        @Override
        public void onResponse(String method, JSONObject data) {
            loadSmilies();
        }

    };
    /**
     * Resolved when the screen is constructed, so Gdx.app must already be running.
     */
    com.pelmelin.CardGameApp app = (com.pelmelin.CardGameApp) Gdx.app.getApplicationListener();
    Timer actionTimer = new Timer();
    Timer actionTimer2 = new Timer();



    private void positionPlaces(boolean hideBonus, float w, float h) {
        float gap;
        if (places!=null) {
            places[0].setPosition((w - places[0].getWidth()) * 0.5f, places[0].getHeight() * 0.05f);
            if (!hideBonus) {
                gap = w / 5;
                for (int i = 1; i < 6; i++) {

                    // Five equal columns with centres at (i - 1) * gap + gap / 2; w = 1000 gives
                    // 100, 300 ... 900. The |3 - i| term lowers outer seats into an arc. Seats 1
                    // and 5 drop a quarter of a seat height, seats 2 and 4 an eighth, and seat 3
                    // none.
                    places[i].setPosition(-places[i].getWidth() / 2 + (i - 1) * gap + gap / 2,
                            h - places[i].getHeight() - handGroup2.getHeight() -
                                    (float) (Math.abs(3 - i) * 0.5 * places[i].getHeight() / 4) - handGroup2.getHeight() * 0.2f
                    );
                }
            } else {
                // Here the columns leave handGroup2's width free on both sides.
                gap = (w - handGroup2.getWidth() * 2) / 5f;
                for (int i = 1; i < 6; i++) {

                    places[i].setPosition(handGroup2.getWidth() + (-places[i].getWidth() / 2 + (i - 1) * gap + gap / 2),
                            h - places[i].getHeight() - handGroup2.getHeight() * 0.5f
                    );

                }
            }
            // fadeTime is the distance from the top edge down to seat 1.
            fadeTime = h - places[1].getY();
        }
    }

    private void createPlaces(int count, float aw) {
        // Six seats are always built, whatever the player count. Seat 0 lives on the action panel
        // and the rest on the game layer.
        places = new RSTGamePlace[6];
        places[0] = new RSTGamePlace(aw, aw);
        actionPanel.addActor(places[0]);
        for (int i = 1; i < 6; i++) {
            places[i] = new RSTGamePlace(aw, aw);
            app.gameLayer.addActor(places[i]);
        }

        for (int i = 1; i < 6; i++) {
                places[i].setEmpty();
        }
        places[0].setMy();

        // hide the seats that this number of players does not use
        switch (count) {
            case 5:
                places[3].setVisible(false);
                break;
            case 4:
                places[2].setVisible(false);
                places[4].setVisible(false);
                break;
            case 3:
                places[1].setVisible(false);
                places[3].setVisible(false);
                places[5].setVisible(false);
                break;
            case 2:
                places[1].setVisible(false);
                places[2].setVisible(false);
                places[4].setVisible(false);
                places[5].setVisible(false);
            default:
                break;
        }

        for (int i = 0; i < places.length; i++) {
            places[i].initTimers(controller.startTime);
        }
    }

    int getPlaceValue(int place) {
        if (places!=null) {
            // Returns -1 until the seats exist.
            return places[place].seatIndex;
        } else return -1;
    }

    public boolean containsValue(String name, JSONArray json) {
        boolean present = false;
        // Linear scan with no early exit. An empty array returns false.
        for (int i = 0; i < json.length(); i++) {
            if (json.optString(i).equals(name)) {
                present = true;
            }
        }
        return present;
    }

    void leaveTable() {
        app.getMenuHandler().setActive(false);
        // The tournament screen is returned to only when hideBonus is set and that screen exists.
        if (hideBonus && app.tournamentScreen!=null) {
            //back to tournament
            app.setScreen(app.tournamentScreen);
        } else {
            //back to main
            app.setScreen(app.mainScreen);
        }
        // Preferences are cleared after the screen switch, and flush writes them out at once.
        app.getAppController().getPreferences().putLong("currentGame", -1);
        app.getAppController().getPreferences().putInteger("currentPosition", -1);
        app.getAppController().getPreferences().putBoolean("inGame", false);
        app.getAppController().getPreferences().flush();
    }

    void resetHands(int count) {
        if (players!=null) {
            for (int i = 1; i < 6; i++) {
                // Labels 1 to 5 are removed. Index 0 is not touched.
                players[i].remove();
                players[i] = null;
            }
            players = null;
        }

        layoutSeats(count);
    }

    void updateDeckY(float w, float h) {
        if (app.getMenuHandler().isCompactLayout()) {
            // The compact layout puts the deck at 45% of the height instead of 50%. w is not used.
            deckGroup.setY(h * 0.45f );
        } else {
            deckGroup.setY(h * 0.5f );
        }
    }

    void updateSeatPositions(float w, float h) {
        for (int i = 1; i < 6; i++) {
            // Each label sits half a seat height below its seat. players must already be filled.
            players[i].setPosition(places[i].getX(),
                    places[i].getY()-
                            places[i].getHeight() * 0.5f);
        }
    }

    public void updateImagePositions() {
        if (playerShirts!=null && places!=null) {
            playerShirts[0].setPosition(deckGroup.getRight(), deckGroup.getY() + playerShirts[0].getWidth());
            playerShirts[1].setPosition(places[1].getRight() - playerShirts[1].getWidth(),
                    places[1].getY() - playerShirts[1].getWidth() * 2);
            playerShirts[2].setPosition(places[2].getRight() - playerShirts[2].getWidth(),
                    places[2].getY() - playerShirts[2].getWidth() * 2);
            playerShirts[3].setPosition(places[3].getX() + places[3].getWidth() * 0.5f - playerShirts[3].getWidth() * 0.5f,
                    places[3].getY() - playerShirts[3].getWidth() * 2);
            playerShirts[4].setPosition(places[4].getX(),
                    places[4].getY() - playerShirts[4].getWidth() * 2);
            playerShirts[5].setPosition(places[5].getX(),
                    places[5].getY() - playerShirts[4].getWidth() * 2);
            // the highlight's name holds the index of the shirt it marks
            if (highlightImage.getName()!=null) {
                // The highlight's name must parse as an int, or NumberFormatException is thrown.
                int ind = Integer.parseInt(highlightImage.getName());
                highlightImage.setPosition(playerShirts[ind].getX() - playerShirts[ind].getWidth() * 0.5f, playerShirts[ind].getY() - playerShirts[ind].getHeight() * 0.5f);
            }
        }
    }

    void layoutOverlay(float w, float h) {
        overlay.setSize(w, h);
        cardGroup.setPosition(w * 0.5f - cardGroup.getWidth() * 0.5f, actionPanel.getHeight() * 0.5f);

        // In landscape the card group is centred vertically instead of resting at half the panel
        // height.
        if (w > h) {
            cardGroup.setY(h * 0.5f - cardGroup.getHeight() * 0.5f);
        }
    }

    public void scheduleTurnEffect() {
        // The timer is created lazily and cleared, so only one check is ever pending.
        if (timer == null) {
            timer = new Timer();
        }
        timer.clear();
        // once half of the turn time has passed, play a sound, show the arrow hint and vibrate
        timer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                // The check fires once at half of redTimer.total, with one second of slack. A
                // total of 30 fires at 15 s and passes once current is at least 14.
                if ((places[0].redTimer.isRunning() && places[0].redTimer.current + 1 >= places[0].redTimer.total * 0.5f)
                        || (places[0].greenTimer.isRunning() && places[0].greenTimer.current + 1 >= places[0].greenTimer.total * 0.5f)) {
                    if (app.getSocialController().soundEnabled) {
                        app.getSocialController().alertSound.play(0.5f);
                    }
                    actionPanel.arrowHint.clearActions();
                    actionPanel.arrowHint.setVisible(false);
                    // The moveTo target is taken from this position when the action is added, so
                    // the arrow drops 20 px over longDelay.
                    actionPanel.arrowHint.setPosition(actionPanel.actionButton.getX() + (actionPanel.actionButton.getWidth() - actionPanel.arrowHint.getWidth()) * 0.5f, actionPanel.getTop() + 20);
                    actionPanel.arrowHint.addAction(Actions.sequence(
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    actionPanel.arrowHint.setPosition(actionPanel.actionButton.getX() + (actionPanel.actionButton.getWidth() - actionPanel.arrowHint.getWidth()) * 0.5f, actionPanel.getTop() + 20);

                                    actionPanel.arrowHint.setVisible(true);
                                    if (app.getSocialController().soundEnabled) {
                                        app.getSocialController().alertSound.play(0.5f);
                                    }
                                }
                            }),
                            Actions.parallel(Actions.moveTo(actionPanel.arrowHint.getX(), actionPanel.arrowHint.getY() - 20, longDelay, Interpolation.circle)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    actionPanel.arrowHint.setVisible(false);
                                }
                            })));

                    // Vibration lasts 500 ms.
                    if (app.getSocialController().vibrationEnabled) Gdx.input.vibrate(500);
                }
            }
        }, places[0].redTimer.total * 0.5f);

    }
}
