package app.table;

import app.betting.ScaledLabel;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import java.util.Random;
import app.net.JsonCallback;

import org.json.JSONArray;
import org.json.JSONObject;

// Table screen of the card game: the server-event listeners below update the cards,
// the score labels and the player places.
public class TableScreen implements Screen {

    float baseDelay = 0.5f;
    float fadeDuration = 0.3f;
    Card selectedCard = null;
    boolean attackEnded = false;
    boolean defenseEnded = false;

    RSTGamePlace[] places;

    public GameController controller;
    InfoPanel atlasCache;
    /**
     * Field initialisation needs Gdx.app to be running with a CardGameApp as its listener, or the
     * cast fails when the screen is built.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    Timer actionTimer2 = new Timer();
    Group handGroup;
    Group discardGroup2;
    public CardsOverlay discardPile;

    Image deckImage;
    Group deckGroup;
    Group overlay;
    public Group overlayGroup2;
    ScaledLabel confirmButton;
    ScaledLabel bottomLabel;
    public ScaledLabel headerLabel;

    public Card[] cards;
    Group cardGroup;
    Group playerGroup;
    Table friendsTable;
    ScaledLabel scoreLabel;
    ScaledLabel secondPlayerLabel;
    ScaledLabel infoButton;
    ScaledLabel firstPlayerLabel;

    public BottomBar actionPanel;

    public java.util.Random random;
    Timer timer;
    Timer pauseTimer;

    boolean isInitialized;
    boolean cardsDealt;
    boolean busy;
    boolean paused;

    public JsonCallback onHandUpdate = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            cardsDealt = true;
            // The confirm button is shown checked but cannot be touched while a hand update is
            // applied.
            actionPanel.buttons.confirmButton.setChecked(true);
            actionPanel.buttons.confirmButton.setTouchable(Touchable.disabled);

            // Every hand card (state 1) is reset to simple and unselected first, so when "c" is
            // absent the whole hand stays playable.
            for (int i = 0; i < cards.length; i++) {
                Card card = cards[i];
                if (card.state == 1) {
                    card.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    cards[i].selected = false;
                }
            }

            if (data.has("c")) {
                JSONArray allowedCards = data.optJSONArray("c");

                // Hand cards the server does not list are shown grey
                for (int i = 0; i < cards.length; i++) {
                    Card card = cards[i];
                    if (card.state == 1) {
                        if (!containsValue(card.code, allowedCards)) {
                            // A greyed card is marked selected = true, and a playable one selected
                            // = false.
                            cards[i].setViewType(Card.CARD_VIEW_TYPE.GREY);
                            cards[i].selected = true;
                        } else {
                            cards[i].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                            cards[i].selected = false;
                        }
                    }
                }
            }

            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onTableCards = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            discardPile.panel.setVisible(false);

            if (data != null) {
                discardPile.showHand(data.optJSONArray("c"), controller.deckSize);
                // Clearing first cancels a still-pending resetTask, so only one is queued at a
                // time; busy is not cleared in this branch.
                actionTimer2.clear();
                actionTimer2.scheduleTask(resetTask, 0.05f);
            } else {
                updateZOrder();
                busy = false;
            }
        }
    };

    Timer.Task resetTask;

    JsonCallback onAttackEnd = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            attackEnded = true;
            updateZOrder();
            busy = false;
        }
    };

    JsonCallback drawHandler = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            defenseEnded = true;
            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onPassTurn = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject data) {
            busy = true;
            isInitialized = true;
            bottomLabel.setVisible(false);
            busy = false;
        }

    };

    JsonCallback onRoundStart = new PlayCardListener(this);

    JsonCallback onResetPass = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject data) {
            busy = true;
            isInitialized = false;
            busy = false;
        }
    };

    JsonCallback onTimerStart = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject data) {
            busy = true;
            // A missing "timeout" reads as 0, so the timers and the delay below both run with 0 s.
            int time = data.optInt("timeout");

            if (places != null) {
                // Assumes places holds at least six entries; a seat with seatIndex -1 gets no
                // timer.
                for (int i = 0; i < 6; i++) {
                    RSTGamePlace place = places[i];

                    if (place.seatIndex != -1) {
                        place.greenTimer.show(place.greenFrame, true);
                        place.redTimer.show(place.redFrame, true);

                        // The timeout arrives in milliseconds, and time / 1000 is integer
                        // division, so 2500 gives a 2 s timer and anything under 1000 gives 0.
                        places[i].greenTimer.setDuration(time / 1000);
                        places[i].greenTimer.hide(places[i].greenFrame);
                    }
                }
            }

            controller.state = GameController.GAME_STATE.READY_GAME;

            if (app.getSocialController().soundOn) {
                app.getSocialController().sound.play(.5f);
            }

            // Stays busy until the timeout has run out
            app.stage.addAction(Actions.delay(time / 1000, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (app.getSocialController().soundOn) {
                        app.getSocialController().sound.play(.5f);
                    }

                    if (app.getSocialController().vibrationOn) {
                        Gdx.input.vibrate(500);
                    }

                    // Only this delayed action clears busy for a timer start, so busy stays true
                    // for about time / 1000 seconds after the handler returns.
                    TableScreen.this.busy = false;
                }
            })));

            updateZOrder();
        }
    };

    JsonCallback onScoreUpdate = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject json) {
            busy = true;

            // A missing score key reads as 0, for example " 3 : 0 ".
            scoreLabel.setText(" " + json.optInt("0") + " : " + json.optInt("1") + " ");
            firstPlayerLabel.setText(places[indexOfPlace(0)].nameLabel.getText());

            // A name wider than its slot gets an ellipsis; a shorter one shrinks to its text width
            // so the labels sit flush against the score.
            if (firstPlayerLabel.getPrefWidth() > firstPlayerLabel.getWidth()) {
                firstPlayerLabel.setEllipsis(true);
            } else {
                firstPlayerLabel.setWidth(firstPlayerLabel.getPrefWidth());
            }

            secondPlayerLabel.setText(places[indexOfPlace(1)].nameLabel.getText());

            if (secondPlayerLabel.getPrefWidth() > secondPlayerLabel.getWidth()) {
                secondPlayerLabel.setEllipsis(true);
            } else {
                secondPlayerLabel.setWidth(secondPlayerLabel.getPrefWidth());
            }

            scoreLabel.setAlignment(app.getMenuHandler().isRightToLeft() ? Align.right : Align.bottom);

            // Each label's x comes from one already placed, so the order matters: right to left
            // from infoButton's right edge in RTL, otherwise outward from the centred score.
            if (app.getMenuHandler().isRightToLeft()) {
                secondPlayerLabel.setPosition(infoButton.getRight() - secondPlayerLabel.getWidth(), app.getAppController().getTop() - app.getAppController().getHeight() * 0.1f);
                scoreLabel.setPosition(secondPlayerLabel.getX() - scoreLabel.getWidth(), secondPlayerLabel.getY());
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), secondPlayerLabel.getY());
            } else {
                // Centres the score: a width of 800 and a label 100 wide give x = 350, and y sits
                // 10% of the height below the top.
                scoreLabel.setPosition((app.getAppController().getWidth() - scoreLabel.getWidth()) * 0.5f, app.getAppController().getTop() - app.getAppController().getHeight() * 0.1f);
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), scoreLabel.getY());
                secondPlayerLabel.setPosition(scoreLabel.getRight(), scoreLabel.getY());
            }

            scoreLabel.setVisible(true);
            firstPlayerLabel.setVisible(true);
            secondPlayerLabel.setVisible(true);
            busy = false;
        }
    };

    JsonCallback onDefenseDone = new ScoreUpdateListener(this);

    JsonCallback onRoundEnd = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            controller.state = GameController.GAME_STATE.END_ROUND;
            setSeatsVisible(true);

            // At round end the confirm, check box and fold controls all stop taking touches, and
            // confirm is unchecked.
            actionPanel.buttons.confirmButton.setTouchable(Touchable.disabled);
            actionPanel.buttons.confirmButton.setChecked(false);
            actionPanel.buttons.checkBox.setTouchable(Touchable.disabled);
            actionPanel.buttons.foldButton.setTouchable(Touchable.disabled);

            updateZOrder();
            busy = false;
        }
    };
}
