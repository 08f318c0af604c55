package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.RSTGamePlace;

import app.game.model.BottomBar;
import app.net.JsonCallback;
import app.betting.ScaledLabel;
import java.util.Random;

import org.json.JSONObject;

public class TableScreen implements Screen {

    Timer.Task resetTask;
    Group cardGroup;
    Group handGroup;
    Image avatarImage;
    ScaledLabel attackLabel;
    float anchorY;
    public Random random;
    public BottomBar actionPanel;
    Timer timer;
    RSTGamePlace[] places;
    Timer effectTimer;
    boolean busy;
    boolean paused;
    public Image deckImage;
    public ScaledLabel scoreLabel;
    public ScaledLabel scoreLabel2;
    Group deckGroup;
    Group overlayGroup;
    Image deckImage2;
    public GameController controller;
    Group handGroup2;
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    Timer actionTimer2 = new Timer();

    /**
     * Handles one status message: each seat index from 0 to playerCount-1 is read under its
     * decimal string key, and the value is stored into controller.stackSizes as that seat's status
     * code.
     */
    JsonCallback statusListener = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject json) {

            busy = true;
            // Tasks still pending on timer are cancelled before the new statuses are applied.
            if (timer != null) timer.clear();
            for (int i = 0; i < controller.playerCount; i++) {

                // The previous code is kept so the pass, done and take bubbles show only when a
                // seat's code changes, not again when the same status repeats.
                int prev = controller.stackSizes[i];
                // optInt yields 0 for a missing or non-numeric key, so such a seat is treated as
                // code 0.
                controller.stackSizes[i] = json.optInt(String.valueOf(i));
                int place = indexOfPlace(i);

                // Seats with no place still get their code stored but are not drawn.
                if (place <= -1) continue;

                // Both timers start two seconds below startTime/1000; a startTime of 30000 gives
                // 28.
                places[place].greenTimer.setTime(controller.startTime / 1000 - 2);
                places[place].redTimer.setTime(controller.startTime / 1000 - 2);

                // per-seat status code sent by the server
                switch (controller.stackSizes[i]) {
                    case 0:
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.start(places[place].redFrame);
                        places[place].hideBubbles();

                        // Only place 0 changes the action panel or schedules the turn effect.
                        if (place == 0) {
                            actionPanel.setAction("Pass");
                            scheduleTurnEffect();
                        }
                        break;
                    case 1:
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.start(places[place].redFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            // Both checks keep piles.get(0) from being read when there are no
                            // piles. "Done" is offered only when the first pile already holds
                            // cards.
                            if (controller.battlefield.pileCount > 0) {
                                if (!controller.battlefield.piles.get(0).cards.isEmpty()) {
                                    actionPanel.setAction("Done");
                                } else {
                                    actionPanel.showTurnLabel();
                                }
                            } else {
                                actionPanel.showTurnLabel();
                            }
                            scheduleTurnEffect();
                        }
                        break;
                    case 2:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, false);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 3:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, false);
                        if (controller.stackSizes[i] != prev) places[place].showPass();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 4:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, false);
                        if (controller.stackSizes[i] != prev) places[place].showDone();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 5:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 6:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 7:
                        places[place].greenTimer.setFrame(places[place].greenFrame, false);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        // The take bubble variant is chosen at random, from 1 to 3.
                        if (controller.stackSizes[i] != prev) places[place].showTake(random.nextInt(3) + 1);
                        if (place == 0) actionPanel.reset();
                        break;
                    case 8:
                        places[place].greenTimer.setFrame(places[place].greenFrame, false);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 9:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].greenTimer.start(places[place].greenFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            actionPanel.setAction("Take");
                            scheduleTurnEffect();
                        }
                        break;
                    case 10:
                        places[place].greenTimer.setFrame(places[place].greenFrame, true);
                        places[place].redTimer.setFrame(places[place].redFrame, true);
                        places[place].greenTimer.start(places[place].greenFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            actionPanel.setAction("Confirm");
                            scheduleTurnEffect();
                        }
                        break;
                    // Unknown codes leave the place's timers and bubbles as they were, though the
                    // code is still stored.
                    default:
                        break;
                }
            }

            // Runs once per message, after every seat has been updated.
            playSpecialCard();

            // Clearing first keeps a single resetTask pending. Each new message restarts its 0.1
            // second delay, so a burst of messages triggers it only once.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, 0.1f);

        }
    };
}
