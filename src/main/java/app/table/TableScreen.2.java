package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.betting.ConfirmCallback;
import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.net.JsonCallback;
import app.settings.CardHand;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Table screen: its fields and the three server-event listeners that handle
 * player updates, seat changes and swap requests.
 */
public class TableScreen implements Screen {

    Group backgroundGroup;
    Table friendsTable;
    public Group overlay;
    int selectedPlayerId;
    Group tableGroup;
    long selectedUserId;
    Image deckImage;
    ScaledLabel seatLabel;
    float anchorX;
    float anchorY;
    Group trumpGroup;
    Image highlightImage;
    Image[] playerShirts;
    public Random random;
    public CardHand cardHand;
    float elapsedTime;
    Timer timer;
    RSTGamePlace[] places;
    boolean busy;
    boolean paused;
    public Image backImage;
    public ScaledLabel attackLabel;
    Group bonusGroup;
    Group discardGroup2;
    Group discardGroup;
    ScaledLabel scoreLabel;
    InfoPanel chatBox;
    ScaledLabel bonusLabel;
    public GameController controller;
    BottomBar actionPanel;
    InfoPanel infoPanel;
    Group handGroup;
    float shortDelay = 0.2F;
    float longDelay = 1.2F;
    float fadeDuration = 0.3F;
    public float cardMoveDuration = 0.3F;
    float animDuration = 0.6F;
    float flipDuration = 1.5F;
    boolean shirtSelected = false;
    String cardBackStyle = "shirt_classic";
    public boolean hideBonus = false;
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    JsonCallback playerUpdateListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            // busy is true while this handler runs and is cleared at its end.
            busy = true;
            JSONObject userObjNew = response.optJSONObject("user");
            controller.cardInfoByIndex.put(response.optInt("id"), userObjNew);

            JSONObject userObjNew2 = response.optJSONObject("shirt");
            controller.cardInfoByOther.put(response.optInt("id"), userObjNew2);

            boolean isNew = false;
            // The pattern has no zone, so both dates parse in the same default zone and compare
            // consistently. On a ParseException, isNew stays false and the handler carries on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                // a player whose "dtp" is later than the connection's date counts as new
                if (sdf.parse(userObjNew.optString("dtp")).after(sdf.parse(app.getConnection().loginDate))) {
                    isNew = true;
                    // selectedIndex counts players whose "dtp" is after the login date.
                    controller.selectedIndex++;
                    bonusLabel.setText("+100%");
                    discardGroup2.setVisible(!hideBonus);
                    showMenu();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // This handler works on seat 0 and shirt slot 0 only. userid never changes below, so
            // every index into places and playerShirts here is 0.
            int userid = 0;
            if (places != null) {
                // Only the first differing field is applied. A changed score wins over a changed
                // achievement, which wins over a changed pw value. The full setPlayer call runs
                // only when the ids differ or none of the three fields changed.
                if (userObjNew.optLong("id") == places[userid].userId && userObjNew.optLong("score") != places[userid].level) { places[userid].setLevel(userObjNew.optLong("score")); }
                else if (userObjNew.optLong("id") == places[userid].userId && !userObjNew.optString("achieve").equals(places[userid].achieveId)) { places[userid].setAchieveFrame(userObjNew.optString("achieve")); }
                else if (userObjNew.optLong("id") == places[userid].userId && userObjNew.optInt("pw", 0) != places[userid].slot) { places[userid].setPowerLight(userObjNew.optInt("pw", 0)); }
                else {
                    places[userid].setPlayer(
                            userObjNew.optString("name"),
                            userObjNew.optString("avatar"),
                            userObjNew.optString("frame"),
                            userObjNew.optString("achieve"),
                            app.getConnection().userId,
                            userObjNew.optLong("score"),
                            userObjNew.optInt("pw", 0),
                            isNew,
                            null,
                            null
                    );
                }
            }

            // Without "shirt" data, the whole shirt block is skipped, including updateShirt.
            if (userObjNew2 != null) {
                // With "Always my shirt" set, this shirt becomes the deck back. Otherwise it
                // appears as a clickable icon on the seat.
                if (app.getAppController().getPreferences().getBoolean("Always my shirt", false)) {
                    // A lvl of 0 or less means no custom shirt, and the atlas "card_bg" back is
                    // used.
                    if (userObjNew2.optInt("lvl") > 0) {
                        cardBackStyle = userObjNew2.optString("id");
                        String isHighRes = "shirt";
                        if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                        try {
                            // The second argument makes the texture generate mipmaps, which the
                            // MipMap minification filter below relies on.
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            controller.cardBack = deckImage.getDrawable();
                        } catch (Exception ev) {
                            controller.cardBack = new TextureRegionDrawable(controller.atlas.findRegion("card_bg"));
                            deckImage.setDrawable(controller.cardBack);
                        }
                    } else {
                        controller.cardBack = new TextureRegionDrawable(controller.atlas.findRegion("card_bg"));
                        deckImage.setDrawable(controller.cardBack);
                    }
                } else {
                    if (userObjNew2.optInt("lvl") > 0) {
                        try {
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/icon.png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            playerShirts[userid].setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            playerShirts[userid].setName(userObjNew2.optString("id"));
                            playerShirts[userid].addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent e, float x, float y) {
                                    shirtSelected = true;
                                    cardBackStyle = userObjNew2.optString("id");
                                    selectedPlayerId = response.optInt("id");
                                    selectedUserId = userObjNew.optLong("id");
                                    highlightImage.setVisible(false);
                                    highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                    // The highlight's position is set half a shirt width left of
                                    // and half a height below the shirt's. For example, an 80x120
                                    // shirt at (200, 50) puts it at (160, -10).
                                    highlightImage.setPosition(playerShirts[userid].getX() - playerShirts[userid].getWidth() * 0.5f, playerShirts[userid].getY() - playerShirts[userid].getHeight() * 0.5f);
                                    highlightImage.setName("" + userid);
                                    // The highlight takes the shirt's z index and the shirt moves
                                    // one above it, so the highlight draws directly behind the
                                    // shirt.
                                    highlightImage.setZIndex(playerShirts[userid].getZIndex());
                                    playerShirts[userid].setZIndex(playerShirts[userid].getZIndex() + 1);
                                    highlightImage.setVisible(true);
                                    playerShirts[userid].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                    highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                    // Seats 1 to 5 shrink back to normal size while slot 0 grows.
                                    for (int k = 1; k < 6; k++) {
                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                    }
                                    String isHighRes = "shirt";
                                    if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                                    try {
                                        Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                        deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                        controller.cardBack = deckImage.getDrawable();
                                    } catch (Exception ev) {
                                        controller.cardBack = new TextureRegionDrawable(controller.atlas.findRegion("card_bg"));
                                        deckImage.setDrawable(controller.cardBack);
                                    }
                                }
                            });
                            // Other seats' shirts are revealed only when two or more players are
                            // levelled. Seat 0 just appears. Seats 1 to 5 jump below their place
                            // and slide back up in 0.2 s. An empty name marks an empty seat, and
                            // "shirt_classic" is never revealed.
                            if (countLevelledPlayers() > 1) {
                                if (!"shirt_classic".equals(playerShirts[0].getName())) playerShirts[0].setVisible(true);
                                for (int s = 1; s < 6; s++) {
                                    if (!playerShirts[s].getName().isEmpty() && !playerShirts[s].isVisible() && !"shirt_classic".equals(playerShirts[s].getName())) {
                                        playerShirts[s].addAction(Actions.sequence(Actions.moveTo(playerShirts[s].getX(), places[s].getY() - playerShirts[s].getHeight()), Actions.moveTo(playerShirts[s].getX(), playerShirts[s].getY(), 0.2f)));
                                        playerShirts[s].setVisible(true);
                                    }
                                }
                            }
                            // This re-applies the highlight after the reveal. Both loops keep the
                            // last match, and the second narrows it to the seat of the selected
                            // user. With no match, the seat stays 0.
                            if (shirtSelected) {
                                // find the seat that shows the selected shirt, preferring the selected user's seat
                                int seat = 0;
                                for (int k = 0; k < 6; k++) {
                                    if ((cardBackStyle.equals(playerShirts[k].getName()) && playerShirts[k].isVisible())) {
                                        seat = k;
                                    }
                                }
                                int usersSeat = seat;
                                for (int k = 0; k < 6; k++) {
                                    if ((cardBackStyle.equals(playerShirts[k].getName()) && playerShirts[k].isVisible()) && places[k].userId == selectedUserId) {
                                        usersSeat = k;
                                    }
                                }
                                // Effectively final copy of the seat, for use inside the Runnable.
                                int finalSeat = usersSeat;
                                for (int k = 0; k < 6; k++) {
                                    if (k == usersSeat) {
                                        highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                        highlightImage.setPosition(playerShirts[usersSeat].getX() - playerShirts[usersSeat].getWidth() * 0.5f, playerShirts[usersSeat].getY() - playerShirts[usersSeat].getHeight() * 0.5f);
                                        highlightImage.setName("" + usersSeat);
                                        highlightImage.setZIndex(playerShirts[usersSeat].getZIndex());
                                        playerShirts[usersSeat].setZIndex(playerShirts[usersSeat].getZIndex() + 1);
                                        // The 0.2 s delay matches the slide-in time of the reveal,
                                        // so the highlight shows once the shirt has arrived.
                                        playerShirts[k].addAction(Actions.sequence(Actions.delay(0.2f, Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                highlightImage.setVisible(true);
                                                playerShirts[finalSeat].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                            }
                                        }))));
                                    } else {
                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                    }
                                }
                            }
                        } catch (Exception e) { }
                    } else {
                        playerShirts[userid].setVisible(false);
                        playerShirts[userid].setName(userObjNew2.optString("id"));
                    }

                    // Passes on whether this update belongs to a swap.
                    updateShirt(response.has("swap"));
                }
            }

            // Runs after every update, so draw order reflects the changes above.
            updateZOrder();
            busy = false;
        }
    };

    JsonCallback positionListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            busy = true;

            // The response id is the local player's new position. It is stored and flushed at
            // once, so it is written before the seats are rebuilt.
            controller.selectedCount = response.optInt("id");
            app.getAppController().getPreferences().putInteger("currentPosition", controller.selectedCount);
            app.getAppController().getPreferences().flush();
            // Hands are reset before the seats are refilled.
            resetHands(response.optInt("id"));
            Iterator<Integer> iterator = controller.cardInfoByIndex.keySet().iterator();
            while (iterator.hasNext()) {
                Integer i = iterator.next();
                JSONObject userObjNew = controller.cardInfoByIndex.get(i);
                // The local player's own entry is skipped. Other entries are mapped from their
                // server index to a local seat by indexOfPlace.
                if (i != controller.selectedCount) {
                    boolean isNew = false;
                    int userid = indexOfPlace(i);
                    // A null entry stands for a vacated seat. The update handler stores
                    // optJSONObject("user") as is, so a response without "user" puts null here.
                    if (userObjNew != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            if (sdf.parse(userObjNew.optString("dtp")).after(sdf.parse(app.getConnection().loginDate))) {
                                isNew = true;
                                controller.selectedIndex++;
                                // bonusDisabled only suppresses the label; the late joiner is
                                // still counted in selectedIndex.
                                if (!app.getConnection().bonusDisabled) {
                                    bonusLabel.setText("+50%");
                                    discardGroup2.setVisible(!hideBonus);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (places != null) {
                            places[userid].setPlayer(
                                    userObjNew.optString("name"),
                                    userObjNew.optString("avatar"),
                                    userObjNew.optString("frame"),
                                    userObjNew.optString("achieve"),
                                    userObjNew.optLong("id"),
                                    userObjNew.optLong("score"),
                                    userObjNew.optInt("pw", 0),
                                    isNew,
                                    null,
                                    null
                            );
                            // Shirt data is looked up under the same server index as the user
                            // data.
                            JSONObject userObjNew2 = controller.cardInfoByOther.get(i);

                            // With "Always my shirt" set, seat shirts are left unchanged here.
                            if (!app.getAppController().getPreferences().getBoolean("Always my shirt", false) && userObjNew2 != null) {
                                if (userObjNew2.optInt("lvl") > 0) {
                                    try {
                                        Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/icon.png"), true);
                                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                        playerShirts[userid].setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                        playerShirts[userid].setName(userObjNew2.optString("id"));
                                        playerShirts[userid].addListener(new ClickListener() {
                                            @Override
                                            public void clicked(InputEvent e, float x, float y) {
                                                shirtSelected = true;
                                                cardBackStyle = userObjNew2.optString("id");
                                                // The map key of this entry is kept as the selected
                                                // player id.
                                                selectedPlayerId = i;
                                                selectedUserId = userObjNew.optLong("id");
                                                for (int k = 0; k < 6; k++) {
                                                    if (k == userid) {
                                                        highlightImage.setVisible(false);
                                                        highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                                        highlightImage.setPosition(playerShirts[userid].getX() - playerShirts[userid].getWidth() * 0.5f, playerShirts[userid].getY() - playerShirts[userid].getHeight() * 0.5f);
                                                        highlightImage.setName("" + userid);
                                                        highlightImage.setZIndex(playerShirts[userid].getZIndex());
                                                        playerShirts[userid].setZIndex(playerShirts[userid].getZIndex() + 1);
                                                        highlightImage.setVisible(true);
                                                        playerShirts[k].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                        highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                    } else {
                                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                                    }
                                                }
                                                String isHighRes = "shirt";
                                                if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                                                try {
                                                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                                                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                                    deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                                    controller.cardBack = deckImage.getDrawable();
                                                } catch (Exception ev) {
                                                    controller.cardBack = new TextureRegionDrawable(controller.atlas.findRegion("card_bg"));
                                                    deckImage.setDrawable(controller.cardBack);
                                                }
                                            }
                                        });
                                        if (countLevelledPlayers() > 1) {
                                            if (!"shirt_classic".equals(playerShirts[0].getName())) playerShirts[0].setVisible(true);
                                            for (int s = 1; s < 6; s++) {
                                                if (!playerShirts[s].getName().isEmpty() && !playerShirts[s].isVisible() && !"shirt_classic".equals(playerShirts[s].getName())) {
                                                    playerShirts[s].addAction(Actions.sequence(Actions.moveTo(playerShirts[s].getX(), places[s].getY() - playerShirts[s].getHeight()), Actions.moveTo(playerShirts[s].getX(), playerShirts[s].getY(), 0.2f)));
                                                    playerShirts[s].setVisible(true);
                                                }
                                            }
                                        }
                                    } catch (Exception e) { e.printStackTrace(); }
                                    // This skips the hide below, so a levelled shirt keeps its
                                    // visibility. Only shirts with lvl 0 or less are hidden and
                                    // renamed.
                                    continue;
                                }
                                playerShirts[userid].setVisible(false);
                                playerShirts[userid].setName(userObjNew2.optString("id"));
                            }
                        }
                    } else if (userid != 0) {
                        // the player left this seat
                        if (places != null) {
                            // A visible crown is taken to mean this player was counted in
                            // selectedIndex, so the count drops when the player leaves. For
                            // example, two late joiners give 2; after one leaves, 1 remains and
                            // the bonus stays shown.
                            if (places[userid].crown.isVisible()) {
                                controller.selectedIndex--;
                            }
                            // Below 1, no late joiner remains, so the bonus is hidden and its
                            // label is reset to "+50%".
                            if (controller.selectedIndex < 1) {
                                bonusLabel.setText("+50%");
                                discardGroup2.setVisible(false);
                            }
                            places[userid].setEmpty();
                            playerShirts[userid].setVisible(false);
                            playerShirts[userid].setName("");
                            // During a swap the other seats' shirts are left alone. Otherwise,
                            // once fewer than two levelled players remain, seats 1 to 5 and the
                            // highlight are hidden, and seat 0 is kept.
                            if (!response.has("swap")) {
                                if (countLevelledPlayers() < 2) {
                                    for (int k = 1; k < 6; k++) {
                                        playerShirts[k].setVisible(false);
                                    }
                                    highlightImage.setVisible(false);
                                }
                            }
                        }
                    }
                }
            }
            updateZOrder();
            busy = false;
        }
    };

    JsonCallback swapListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            busy = true;

            // Confirming sends "player_swap" with the requested id; cancelling sends nothing.
            app.getMenuHandler().showConfirm(new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    try {
                        // If building the JSON fails, nothing is sent.
                        JSONObject jo = new JSONObject();
                        jo.put("id", response.optInt("id"));
                        app.getConnection().send("player_swap", jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            }, app.getTexts().format("Player swap", controller.cardInfoByIndex.get(response.optInt("id")).optString("name")), app.getTexts().get("Yes"), app.getTexts().get("No"), true);

            updateZOrder();
            // busy is cleared when showConfirm returns; neither callback touches it.
            busy = false;
        }
    };
}
