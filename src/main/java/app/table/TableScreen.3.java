package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.game.model.BottomBar;
import app.net.JsonCallback;
import app.betting.ScaledLabel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;

import org.json.JSONObject;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Table view driven by server events. Every handler except onSmile sets busy for the duration of
 * its work and ends with updateZOrder, so nothing reorders actors mid-update.
 */
public class TableScreen implements Screen {

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Group handGroup;
    Table friendsTable;
    Group playerGroup;

    Group attackGroup;

    Group cardGroup;

    Group rowGroup;
    Group deckGroup;

    Group discardGroup2;
    Group discardGroup;
    public Group overlay;
    public ScaledLabel scoreLabel2;

    public Image deckImage2;
    Image deckImage;
    Image discardImage;

    ScaledLabel bottomLabel;
    ScaledLabel attackLabel;
    ScaledLabel infoLabel;
    RSTGamePlace[] places;

    public GameController controller;

    float animDuration = .6f;
    float flipDuration = 1.5f;
    float shortDelay = 0.2f;
    float longDelay = 1.2f;
    float dealDelay = 3f;
    float fadeDuration = .3f;
    public float warningDelay = .3f;

    public Random random;

    Timer pauseTimer;

    public boolean hideBonus = false;
    // true while a server event is being applied
    boolean busy;
    boolean isSpectator = false;
    boolean shirtSelected = false;

    float elapsedTime;
    boolean paused;
    float anchorX;
    float anchorY;

    Timer timer;

    InfoPanel atlasCache;
    InfoPanel chatBox;

    ScaledLabel bonusLabel;
    public BottomBar actionPanel;
    Image avatarImage;
    Image highlightImage;
    Image[] playerShirts;

    long selectedUserId;
    int selectedPlayerId;
    String cardBackStyle = "shirt_classic";

    JsonCallback onPlayerJoin = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            int position = indexOfPlace(response.optInt("id"));
            final JSONObject userInfo = response.optJSONObject("user");
            controller.cardInfoByIndex.put(response.optInt("id"), userInfo);
            final JSONObject shirtLevel = response.optJSONObject("shirt");

            controller.cardInfoByOther.put(response.optInt("id"), shirtLevel);
            boolean jump = false;
            // A null "user" means the seat was vacated and is handled by the else branch below.
            if (userInfo != null) {

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    // Only a "dtp" strictly after bonusDate counts, so equal timestamps leave jump
                    // false. A missing "dtp" is read as "" and fails to parse. The ParseException
                    // is caught, jump stays false and the seat update below still runs.
                    if (df.parse(userInfo.optString("dtp")).after(df.parse(app.getConnection().bonusDate))) {
                        jump = true;
                        // Raised once per qualifying join. It is lowered in the vacate branch when
                        // the seat's crown is visible, and the bonus is hidden once it drops below
                        // 1.
                        controller.selectedIndex++;

                        if (!app.getConnection().bonusDisabled){
                            bonusLabel.setText("+50%");
                            discardGroup2.setVisible(!hideBonus);
                        }
                        showMenu();
                    } else {
                        jump = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (places != null) {

                    // For the same user, score, achieve and pw are checked in that order and only
                    // the first field that differs is refreshed on its own. A full setPlayer runs
                    // only for a new user id, or when all three fields match.
                    if (userInfo.optLong("id") != places[position].userId || userInfo.optLong("score") == places[position].level) {
                        if (userInfo.optLong("id") != places[position].userId || userInfo.optString("achieve").equals(places[position].achieveId)) {
                            if (userInfo.optLong("id") != places[position].userId || userInfo.optInt("pw", 0) == places[position].slot) {
                                places[position].setPlayer(userInfo.optString("name"),
                                        userInfo.optString("avatar"),
                                        userInfo.optString("frame"),
                                        userInfo.optString("achieve"),
                                        userInfo.optLong("id"),
                                        userInfo.optLong("score"), userInfo.optInt("pw", 0), jump, null, null);

                                // Joins flagged "swap" leave activeSeat unchanged. A missing
                                // "swap" key counts as false here.
                                if (!response.optBoolean("swap", false)) {
                                    activeSeat++;
                                }
                            } else {
                                places[position].setPowerLight(userInfo.optInt("pw", 0));
                            }
                        } else {
                            places[position].setAchieveFrame(userInfo.optString("achieve"));
                        }
                    } else {
                        places[position].setLevel(userInfo.optLong("score"));
                    }

                    if (!app.getAppController().getPreferences().getBoolean("Always my shirt", false) && shirtLevel != null) {
                        if (shirtLevel.optInt("lvl") > 0)
                        {
                            try {
                                // If this icon fails to load, the exception is caught below. The
                                // click listener and the visibility passes are then skipped for
                                // this join.
                                Texture picture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirtLevel.optString("id") + "/icon.png"), true);
                                picture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                playerShirts[position].setDrawable(new TextureRegionDrawable(new TextureRegion(picture)));
                                playerShirts[position].setName(shirtLevel.optString("id"));
                                final int ii = position;
                                playerShirts[position].addListener(new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {

                                        shirtSelected = true;
                                        cardBackStyle = shirtLevel.optString("id");
                                        selectedPlayerId = response.optInt("id");
                                        selectedUserId = userInfo.optLong("id");

                                        for (int i = 0; i < 6; i++) {
                                            if (i == ii) {
                                                highlightImage.setVisible(false);
                                                highlightImage.addAction(scaleTo(1, 1));
                                                // The highlight is offset half a shirt left and
                                                // down. For a shirt at x=100 with width 40 it sits
                                                // at x=80.
                                                highlightImage.setPosition(playerShirts[ii].getX() - 0.5f * playerShirts[ii].getWidth(), playerShirts[ii].getY() - 0.5f * playerShirts[ii].getHeight());
                                                // The seat index is stored as a decimal string and
                                                // read back with Integer.parseInt in the vacate
                                                // branch. Any non-numeric name there throws
                                                // NumberFormatException.
                                                highlightImage.setName(ii + "");
                                                // The highlight takes the shirt's z-index and the
                                                // shirt is bumped one above it, so the highlight
                                                // draws behind the shirt.
                                                highlightImage.setZIndex(playerShirts[ii].getZIndex());
                                                playerShirts[ii].setZIndex(playerShirts[ii].getZIndex() + 1);
                                                highlightImage.setVisible(true);

                                                playerShirts[i].addAction(scaleTo(1.1f, 1.1f, .1f));
                                                highlightImage.addAction(scaleTo(1.1f, 1.1f, .1f));
                                            } else {
                                                playerShirts[i].addAction(scaleTo(1, 1, .1f));
                                            }
                                        }

                                        String fileName = "shirt";

                                        boolean Simple = app.getAppController().isLowResolution();

                                        if (Simple) {
                                            fileName = "shirt@0_5x";
                                        }

                                        try {
                                            Texture textResource = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirtLevel.optString("id") + "/" + fileName + ".png"), true);
                                            textResource.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                            deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(textResource)));

                                            controller.cardBackDrawable = deckImage.getDrawable();
                                        } catch (Exception e) {
                                            controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                                            deckImage.setDrawable(controller.cardBackDrawable);
                                        }
                                    }
                                });
                                int bc = 0;

                                // Shirts appear only when more than one levelled player is seated,
                                // and "shirt_classic" is never shown. bc counts the shirts
                                // revealed in this pass.
                                if (countLevelledPlayers() > 1) {
                                    if (!playerShirts[0].getName().isEmpty() && !"shirt_classic".equals(playerShirts[0].getName())) {
                                        playerShirts[0].setVisible(true);
                                        bc++;
                                    }

                                    for (int i = 1; i < 6; i++) {
                                        if (!playerShirts[i].getName().isEmpty()) {
                                            if (!playerShirts[i].isVisible() && !"shirt_classic".equals(playerShirts[i].getName())) {
                                                // The shirt jumps to one shirt-height below its
                                                // place, then slides back to its own y over 0.2 s.
                                                playerShirts[i].addAction(sequence(moveTo(playerShirts[i].getX(), places[i].getY() - playerShirts[i].getHeight()), moveTo(playerShirts[i].getX(), playerShirts[i].getY(), .2f)));
                                                playerShirts[i].setVisible(true);
                                                bc++;
                                            }
                                        }
                                    }

                                    if (bc > 0) {
                                        highlightImage.setVisible(true);
                                    }
                                }
                                // The seat to highlight is the last visible seat showing the
                                // chosen style. A seat held by selectedUserId wins over that, and
                                // seat 0 is used when neither matches.
                                if (shirtSelected) {

                                    int defaultP = 0;

                                    for (int n = 0; n < 6; n++) {
                                        if (cardBackStyle.equals(playerShirts[n].getName()) && playerShirts[n].isVisible()) {
                                            defaultP = n;
                                        }
                                    }
                                    for (int i = 0; i < 6; i++) {
                                        if (cardBackStyle.equals(playerShirts[i].getName()) && playerShirts[i].isVisible()) {
                                            if (places[i].userId == selectedUserId) {
                                                defaultP = i;
                                            }
                                        }
                                    }

                                    for (int i = 0; i < 6; i++) {
                                        final int jj = i;
                                        if (i == defaultP) {
                                            highlightImage.addAction(scaleTo(1, 1));
                                            highlightImage.setPosition(playerShirts[defaultP].getX() - 0.5f * playerShirts[defaultP].getWidth(), playerShirts[defaultP].getY() - 0.5f * playerShirts[defaultP].getHeight());
                                            highlightImage.setName(defaultP + "");
                                            highlightImage.setZIndex(playerShirts[defaultP].getZIndex());
                                            playerShirts[defaultP].setZIndex(playerShirts[defaultP].getZIndex() + 1);

                                            // This waits the same 0.2 s as the slide-in above, so
                                            // the highlight grows only after the shirt has
                                            // arrived.
                                            playerShirts[i].addAction(sequence(delay(.2f, run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    highlightImage.setVisible(true);
                                                    playerShirts[jj].addAction(scaleTo(1.1f, 1.1f, .1f));
                                                    highlightImage.addAction(scaleTo(1.1f, 1.1f, .1f));
                                                }
                                            }))));
                                        } else {
                                            playerShirts[i].addAction(scaleTo(1, 1, .1f));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            playerShirts[position].setVisible(false);
                            playerShirts[position].setName(shirtLevel.optString("id"));
                        }
                        // This passes whether the "swap" key is present, not its value, so "swap":
                        // false still passes true.
                        updateShirt(response.has("swap"));
                    }
                }
            } else {
                activeSeat--;
                // Seat 0 is never cleared by this branch.
                if (position != 0 && places != null) {
                    if (places[position].crown.isVisible()) {
                        controller.selectedIndex--;
                    }
                    if(controller.selectedIndex < 1){
                        bonusLabel.setText("+50%");
                        discardGroup2.setVisible(false);
                        hideMenu();
                    }
                    places[position].setEmpty();
                    playerShirts[position].setVisible(false);
                    playerShirts[position].setName("");

                    if (highlightImage.getName() != null)
                        if (Integer.parseInt(highlightImage.getName()) == response.optInt("id"))
                            highlightImage.setVisible(false);
                    int levC = 0;

                    // On a swap the player is still at the table, so shirt counts and the chosen
                    // shirt are left alone.
                    if (!response.has("swap")) {
                        levC = countLevelledPlayers();

                        if (levC < 2) {
                            for (int i = 0; i < 6; i++) {
                                playerShirts[i].setVisible(false);
                            }
                            highlightImage.setVisible(false);
                        }

                        // If the leaver owned the chosen shirt, the card back reverts to classic
                        // and the selection returns to this client's own seat and user id.
                        if (selectedPlayerId == response.optInt("id")) {
                            highlightImage.setVisible(false);
                            shirtSelected = false;
                            cardBackStyle = "shirt_classic";
                            selectedPlayerId = controller.selectedCount;
                            selectedUserId = app.getConnection().userId;
                        }
                    }

                    updateShirt(response.has("swap"));
                }
            }

            updateZOrder();

            busy = false;
        }
    };

    JsonCallback onPlayerLeft = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                // The id must map to a valid seat, or the array index throws.
                places[indexOfPlace(response.optInt("id"))].setDisconnected(false);
            }

            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onPlayerActive = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setDisconnected(true);
            }

            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onSmile = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            if (app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
                final int id = response.optInt("p");
                final int index = response.optInt("id");
                final String town = response.optString("a");

                final int i = indexOfPlace(id);

                // The id must map to a seat, because places[i] is indexed before the i > -1 check
                // below.
                Image smilie;

                if (places != null) {
                    // This removes the previous smile of the same player so only one is shown at a
                    // time.
                    if (places[i].findActor("smile" + id) != null) {
                        places[i].findActor("smile" + id).remove();
                    }
                    TextureRegion tr = app.getAppController().getAtlas().findRegion("smilie_" + index + "_");

                    String q = "smile_" + index ;

                    // Indexes are zero-padded to two digits: 7 becomes "smile_07" and 12 stays
                    // "smile_12".
                    if(index < 10){
                        q = "smile_0" + index ;
                    }

                    // A file texture replaces the atlas region when it loads. On failure the atlas
                    // region is kept, and if that is also null no smile is shown.
                    try{
                        Texture textResource = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + town + "/" + q + ".png"), true);
                        textResource.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                        tr =  new TextureRegion(textResource);
                    }catch (Exception ignored){}


                    if (places != null) {
                        if (tr != null) {
                            if (i > -1) {
                                if (places[i].isVisible()) {
                                    smilie = new Image(tr);
                                    // The smile is inset by 1/8 of the place width and is 3/4
                                    // wide, with height scaled by 1.1153846. For a width of 80
                                    // this gives x=y=10, w=60 and h≈66.9.
                                    smilie.setBounds(places[i].getWidth() * .125f, places[i].getWidth() * .125f, places[i].getWidth() * .75f, places[i].getWidth() * .75f * 1.1153846f);
                                    final Image smile = smilie;
                                    smilie.setName("smile" + id);
                                    smilie.setZIndex(3000);
                                    // Scaling grows from the bottom-left corner, so the move keeps
                                    // it centred. With width 80, (80 - 60*1.6)/2 = -8. After
                                    // dealDelay the trailing action removes the actor and returns
                                    // true to finish.
                                    smilie.addAction(sequence(parallel(scaleTo(1.6f, 1.6f, dealDelay), moveTo((places[i].getWidth() - smile.getWidth() * 1.6f) * .5f, (places[i].getWidth() - smile.getWidth() * 1.6f) * .5f, dealDelay)), new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            actor.remove();
                                            actor = null;
                                            return true;
                                        }
                                    }));

                                    smilie.setTouchable(Touchable.disabled);
                                    places[i].addActor(smilie);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    JsonCallback onTableUpdate = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            updateZOrder();

            busy = false;
        }
    };

    JsonCallback gamePublicHandler = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            attackGroup.setVisible(false);
            controller.flagN = false;

            updateZOrder();

            busy = false;
        }
    };

    JsonCallback onRoundPrepare = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            int timeout = response.optInt("timeout");

            if (places != null) {
                for (int i = 0; i < 6; i++) {
                    if (places[i].seatIndex != -1) {
                        {
                            // Both timers are stopped before the green one restarts, so a previous
                            // round's countdown never overlaps.
                            places[i].greenTimer.stopAnimation(places[i].greenFrame, true);
                            places[i].redTimer.stopAnimation(places[i].redFrame, true);
                        }

                        {
                            // timeout is in milliseconds and uses integer division. 30000 gives a
                            // total of 28 and 1500 gives -1.
                            places[i].greenTimer.setTotal((timeout / 1000) - 2);
                            places[i].greenTimer.startAnimation(places[i].greenFrame);
                        }
                    }
                }
            }

            controller.state = GameController.GAME_STATE.READY_GAME;

            if (timer == null) {
                timer = new Timer();
            }

            // Clearing drops a warning task still pending from the previous round.
            timer.clear();
            // This fires at half the green total, for example 14 s for a total of 28. It warns
            // only if seat 0's timer is still running near its midpoint, and never for spectators.
            timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (places[0].greenTimer.isRunning()) {
                        if (places[0].greenTimer.current + 1 >= (places[0].greenTimer.total * .5f)) {
                            if (!isSpectator) {
                                setTimerWarning(true);
                            }
                        }
                    }
                }
            }, places[0].greenTimer.total * .5f);

            if (atlasCache != null) {
                atlasCache.setVisible(false);
            }
            updateZOrder();

            busy = false;
        }
    };

    JsonCallback onGameExit = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            resetLayout();

            // The stored game is cleared and flushed before leaving, so the next launch does not
            // try to resume this table.
            app.getAppController().getPreferences().putLong("currentGame", -1);
            app.getAppController().getPreferences().putInteger("currentPosition", -1);
            app.getAppController().getPreferences().putBoolean("inGame", false);
            app.getAppController().getPreferences().flush();

            app.setScreen(app.menuScreen);
            // This forces a frame in case continuous rendering is off, so the menu appears
            // immediately.
            Gdx.graphics.requestRendering();
            busy = false;
        }
    };

    JsonCallback onReadyPrompt = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            bottomLabel.setVisible(false);
            if (atlasCache != null) {
                atlasCache.setVisible(false);
            }

            actionPanel.setAction("Ready");
            setTimerWarning(false);
            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onWaitState = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            isSpectator = false;
            if (actionPanel != null) {
                actionPanel.reset();
            }
            if (places != null) {
                for (int i = 0; i < 6; i++) {
                    places[i].setCheckVisible(false);
                }

                for (int i = 0; i < 6; i++) {
                    if (places[i].seatIndex != -1) {
                        places[i].greenFrame.setVisible(false);
                        places[i].greenTimer.stopAnimation(places[i].greenFrame, true);
                    }
                }
            }

            // This is shown only while at least one seat is empty.
            if (atlasCache != null && countEmptySeats() > 0) {
                atlasCache.setVisible(true);
            }
            if (controller.flagL && countEmptySeats() > 0)
                bottomLabel.setVisible(true);

            controller.state = GameController.GAME_STATE.WAIT;

            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onPlayerReady = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setCheckVisible(true);
                places[indexOfPlace(response.optInt("id"))].greenFrame.setVisible(false);

                // selectedCount is compared as this client's own seat id. Only its own ready event
                // moves the state to I_READY.
                if (controller.selectedCount == response.optInt("id")) {
                    controller.state = GameController.GAME_STATE.I_READY;
                }
            }

            updateZOrder();
            busy = false;
        }
    };

    JsonCallback onPlayerUnready = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            isSpectator = false;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setCheckVisible(false);
            }
            updateZOrder();
            busy = false;
        }
    };

    /**
     * This starts at 1 and changes only in onPlayerJoin.
     */
    int activeSeat = 1;

}
