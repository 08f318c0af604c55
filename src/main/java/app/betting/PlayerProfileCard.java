/*
 * Draws one account row for a list of saved accounts. The row shows the avatar with a rank badge,
 * crown and optional frame and achievement overlays, plus the name, three stats and a choice
 * marker. A cancel button asks for the account to be deleted. When the user data carries a "dtdel"
 * date, the button is hidden and a timer writes the time left into a small label each minute. Once
 * that time has passed, the timer asks for the account list again. Taps go to
 * ProfileClickListener, and a capture listener dims the row while it is pressed. The frame and
 * achievement textures are disposed when the row leaves the stage and loaded again when it
 * returns.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import com.pelmelin.CardGameApp;

public class PlayerProfileCard extends Group {
    Group avatarGroup, scoreGroup, statsGroup;
    public Image delimiter;
    CardGameApp app;
    Image choiceImage, crownIcon, dimOverlay, avatarFrame, progressSpinner, avatarImage, frameImage, achieveImage;
    ScaledLabel nameLabel, deleteLabel;
    Button cancelButton;
    JSONObject userData;
    String userId;
    /**
     * Set in the constructor from the presence of "dtdel"; ProfileClickListener reads it to choose
     * between the recovery dialog and switching accounts.
     */
    boolean deleteScheduled = false;

    /**
     * Holds either the per-minute countdown or the one-shot reload from scheduleLogout, never
     * both; cancelTimer stops whichever is active.
     */
    Timer countdownTimer;
    Texture frameTexture, achieveTexture;

    public PlayerProfileCard(String userId, JSONObject userData, float width, float height) {
        this.userId = userId;
        this.userData = userData;
        this.app = (CardGameApp) Gdx.app.getApplicationListener();
        setSize(width, height);
        // Press highlight spanning the whole row, hidden until a touch starts outside the cancel
        // button.
        dimOverlay = new Image(app.getAppController().getBackground());
        dimOverlay.setSize(width, height);
        dimOverlay.setVisible(false);
        addActor(dimOverlay);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setWidth(getWidth());
        addActor(delimiter);

        avatarGroup = new Group();
        // The avatar area is a square 85% of the row height, inset 7% from the left and 8% from
        // the bottom.
        avatarGroup.setBounds(getHeight() * 0.07f, getHeight() * 0.08f, getHeight() * 0.85f, getHeight() * 0.85f);

        avatarFrame = new Image(app.getAppController().getUiAtlas().findRegion("ava_frame"));
        // Inset 8.75% on each side so that 0.0875 + 0.825 + 0.0875 fills the group.
        avatarFrame.setBounds(avatarGroup.getWidth() * 0.0875f, avatarGroup.getHeight() * 0.0875f, avatarGroup.getWidth() * 0.825f, avatarGroup.getHeight() * 0.825f);
        progressSpinner = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        // A 30% square centered in the frame: 0.35 + 0.3 + 0.35 = 1 on each axis.
        progressSpinner.setBounds(
                avatarFrame.getX()+avatarFrame.getWidth()*0.35f,
                avatarFrame.getY()+avatarFrame.getHeight()*0.35f,
                avatarFrame.getWidth()*0.3f,
                avatarFrame.getHeight()*0.3f);
        avatarGroup.addActor(progressSpinner);
        progressSpinner.setOrigin(progressSpinner.getWidth()*0.5f, progressSpinner.getHeight()*0.5f);
        // 1200 turns over 1200 seconds spins the placeholder once per second for twenty minutes.
        progressSpinner.addAction(Actions.rotateTo( 1200.0f*360, 1200.0f));

        avatarImage = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        avatarImage.setBounds(avatarFrame.getX(), avatarFrame.getY(), avatarFrame.getWidth(), avatarFrame.getHeight());
        String avaString = userData.optString("avatar");
        // Keeps the bundled default picture when the avatar is missing, empty or the literal text
        // "null".
        if (avaString != null && !avaString.isEmpty() && !avaString.equals("null")) {
            RemoteImageLoader avaLoader = new RemoteImageLoader(avatarImage, true, false);
            avatarImage.setName(avaString);
            avaLoader.loadImage(avaString);
        }
        avatarGroup.addActor(avatarImage);

        scoreGroup = app.createRankBadge(userData.optLong("score"), avatarImage);
        // Moves the badge left and down by a fifth of its width, off the avatar's corner.
        scoreGroup.setPosition(scoreGroup.getX()-scoreGroup.getWidth()*0.2f, scoreGroup.getY()-scoreGroup.getWidth()*0.2f);
        avatarGroup.addActor(scoreGroup);

        //Crown depending on the "dtp" date
        crownIcon = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        // The crown is square, as wide as the badge, and sits on top of the frame directly above
        // the badge.
        crownIcon.setBounds(scoreGroup.getX(), avatarFrame.getTop(),
                scoreGroup.getWidth(), scoreGroup.getWidth());
        crownIcon.setVisible(false);
        if (app.isAfterServerTime(userData.optString("dtp"))) {
            crownIcon.setVisible(true);
        }
        avatarGroup.addActor(crownIcon);

        avatarGroup.addActor(avatarFrame);

        //Add frame to avatar
        if (!userData.optString("frame").equals("frame_classic")) {
            // Any overlay other than "frame_classic" is loaded from its own folder; if loading
            // fails, the trace is printed and the row shows without a frame, leaving frameImage
            // null.
            Texture frameTex = null;
            try {
                frameTex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+userData.optString("frame")+"/frame.png"), true);
                frameTex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                frameTexture = frameTex;
                frameImage = new Image(frameTex);
                frameImage.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
                avatarGroup.addActor(frameImage);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }

        //Add achieve to avatar
        if (!userData.optString("achieve").equals("no_achive")) {
            // Same loading as the frame, using the achievement folder and skipping "no_achive";
            // the result goes into achieveTexture and achieveImage.
            Texture frameTex = null;
            try {
                frameTex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+userData.optString("achieve")+"/frame.png"), true);
                frameTex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                achieveTexture = frameTex;
                achieveImage = new Image(frameTex);
                achieveImage.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
                avatarGroup.addActor(achieveImage);
            } catch (Exception eee) {
                eee.printStackTrace();
            }
        }

        addActor(avatarGroup);

        // Name and delete labels start 7% of the row height to the right of the avatar and stretch
        // to the row's right edge.
        nameLabel = new ScaledLabel(userData.optString("name"), app.getAppController().getWhiteStyle(), 0.18f, Touchable.disabled,
                width - avatarGroup.getRight() - getHeight() * 0.07f,
                getHeight() * 0.4f, Align.left, avatarGroup.getRight() + getHeight() * 0.07f,
                getHeight() * 0.6f);
        nameLabel.setEllipsis(true);
        addActor(nameLabel);

        deleteLabel = new ScaledLabel("", app.getAppController().getWhiteStyle(), 0.1f, Touchable.disabled,
                width - avatarGroup.getRight() - getHeight() * 0.07f,
                getHeight() * 0.08f, Align.left, avatarGroup.getRight() + getHeight() * 0.07f,
                getHeight() * 0.15f);
        deleteLabel.setEllipsis(true);
        addActor(deleteLabel);

        choiceImage = new Image(app.getAppController().getUiAtlas().findRegion("button_choise"));
        choiceImage.setSize(height * 0.5f, height * 0.5f);
        // The choice marker is half the row height, centered vertically, with half its width free
        // on its right.
        choiceImage.setPosition(width - choiceImage.getWidth() * 1.5f, height * 0.25f);
        addActor(choiceImage);

        cancelButton = new Button(
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_cancel")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_cancel_press")));
        cancelButton.setSize(height * 0.5f, height * 0.5f);
        // Placed three button widths in from the right edge, to the left of the choice marker.
        cancelButton.setPosition(width - cancelButton.getWidth() * 3.0f, height * 0.25f);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                app.requestDeleteNotice(userId);
            }
        });
        addActor(cancelButton);

        // Stores whether a deletion is pending and, if so, hides the delete button and starts the
        // countdown in the same step.
        if (deleteScheduled = userData.has("dtdel")) {
            cancelButton.setVisible(false);
            startDeleteCountdown();
        }

        addListener(new ProfileClickListener(this, userId, userData));

        // As a capture listener, it sees the touch before child actors do, so the dimming shows
        // even when a child handles the touch. Returning true keeps touchUp coming, which hides
        // the overlay again.
        addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (!isInCancelArea(x, y))
                    dimOverlay.setVisible(true);
                return true;

            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                dimOverlay.setVisible(false);
            }
        });

        statsGroup = new Group();
        // The stats strip is half the screen wide and 30% of the row tall, starting at the
        // avatar's right edge.
        statsGroup.setSize(app.getAppController().getScreenWidth()*0.5f, getHeight() * 0.3f);
        statsGroup.setPosition(avatarGroup.getRight(), getHeight() * 0.25f);

        Image gobletImg = new Image(app.getAppController().getUiAtlas().findRegion("icon_goblet"));
        // Each icon is scaled to the strip height, keeping its aspect, and right-aligned to a
        // third of the strip: the goblet to its full width.
        gobletImg.setBounds(statsGroup.getWidth()-(gobletImg.getWidth()*statsGroup.getHeight()/gobletImg.getHeight()), 0, (gobletImg.getWidth()*statsGroup.getHeight()/gobletImg.getHeight()), statsGroup.getHeight());
        statsGroup.addActor(gobletImg);

        Image moneyImg = new Image(app.getAppController().getUiAtlas().findRegion("dollar"));
        // The dollar icon ends at two thirds of the strip width.
        moneyImg.setBounds(statsGroup.getWidth()*0.6666666666667f-(moneyImg.getWidth()*statsGroup.getHeight()/moneyImg.getHeight()), 0, (moneyImg.getWidth()*statsGroup.getHeight()/moneyImg.getHeight()), statsGroup.getHeight());
        statsGroup.addActor(moneyImg);

        Image bottleCapImg = new Image(app.getAppController().getUiAtlas().findRegion("coin"));
        // The coin icon ends at one third of the strip width.
        bottleCapImg.setBounds(statsGroup.getWidth()/3.0f-(bottleCapImg.getWidth()*statsGroup.getHeight()/bottleCapImg.getHeight()), 0, (bottleCapImg.getWidth()*statsGroup.getHeight()/bottleCapImg.getHeight()), statsGroup.getHeight());
        statsGroup.addActor(bottleCapImg);

        // Each count is right-aligned in the gap before its icon: wins between the dollar and the
        // goblet, points between the coin and the dollar, and coins from the strip's left edge up
        // to the coin.
        ScaledLabel winsLabel = new ScaledLabel(app.formatCompactNumber(userData.optLong("wins", 0)), app.getAppController().getWhiteStyle(), 0.12f, Touchable.disabled, gobletImg.getX()-moneyImg.getRight(), gobletImg.getHeight(), Align.right, moneyImg.getRight(), 0);
        statsGroup.addActor(winsLabel);
        ScaledLabel pointsLabel = new ScaledLabel(app.formatCompactNumber(userData.optLong("points", 0)), app.getAppController().getWhiteStyle(), 0.12f, Touchable.disabled, moneyImg.getX()-bottleCapImg.getRight(), moneyImg.getHeight(), Align.right, bottleCapImg.getRight(), 0);
        statsGroup.addActor(pointsLabel);
        ScaledLabel coinsLabel = new ScaledLabel(app.formatCompactNumber(userData.optLong("coins", 0)), app.getAppController().getWhiteStyle(), 0.12f, Touchable.disabled, bottleCapImg.getX(), bottleCapImg.getHeight(), Align.right, 0, 0);
        statsGroup.addActor(coinsLabel);

        addActor(statsGroup);
    }

    // Updates the remaining time until deletion once a minute
    private void startDeleteCountdown() {
        // Stops any earlier timer first so that only one task updates this row.
        cancelTimer();
        countdownTimer = new Timer();
        countdownTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                try {
                    // The deletion date is parsed with this zone-less pattern. When the server
                    // time is not known yet, the device clock is used instead.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    Date serverDate;
                    if (app.getConnection().serverTime != null)
                        serverDate = app.getConnection().serverTime;
                    else
                        serverDate = new Date();
                    Date deleteDate = df.parse(userData.optString("dtdel"));
                    // Whole seconds left; for example, 90061 splits into 1 day, 1 hour and 1
                    // minute, giving "1 d. 1 h. 1 m.".
                    long diff = (deleteDate.getTime() - serverDate.getTime()) / 1000;
                    long days = diff / 86400;
                    long hours = (diff - days * 86400) / 3600;
                    long minutes = (diff - days * 86400 - hours * 3600) / 60;
                    String timeStr = "";
                    if (days > 0)
                        timeStr += days + " " + app.getTexts().translate("d.") + " ";
                    // Hours also show as zero between days and minutes, so 1 day and 5 minutes
                    // reads "1 d. 0 h. 5 m.".
                    if (hours > 0 || (days > 0 && minutes > 0))
                        timeStr += hours + " " + app.getTexts().translate("h.") + " ";
                    if (minutes > 0)
                        timeStr += minutes + " " + app.getTexts().translate("m.");

                    // Under a minute left, or exactly at the deadline, prints the "less than a
                    // minute" text in place of an empty string.
                    if (days == 0 && hours == 0 && minutes == 0)
                        timeStr = "< " + app.getTexts().translate("Less min");

                    deleteLabel.setText(app.getTexts().translate("Delete time") + timeStr);

                    // Once the deletion time has passed, the account list is asked for again.
                    if (diff <= 0)
                        scheduleLogout();

                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 60);
    }

    /**
     * Replaces the countdown with a single task that asks for the account list again after 10
     * seconds.
     */
    public void scheduleLogout() {
        cancelTimer();
        countdownTimer = new Timer();
        countdownTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                app.requestUsersByTokens();
            }
        }, 10);
    }

    /**
     * Swaps between the pressed and normal choice drawables; a new drawable is made from the UI
     * atlas on each call.
     */
    public void setChoiceSelected (boolean active) {
        if (active) {
            choiceImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_choise_press")));
        } else {
            choiceImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_choise")));
        }
    }

    /**
     * Stops and empties the timer and clears the field; does nothing when no timer is active.
     */
    public void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.stop();
            countdownTimer.clear();
            countdownTimer = null;
        }
    }

    /**
     * Applies the same right-anchored formulas as the constructor so that the marker and button
     * follow a new width; heights are unchanged.
     */
    public void setPanelWidth(float width) {
        this.setWidth(width);
        dimOverlay.setWidth(width);
        delimiter.setWidth(width);
        choiceImage.setX(width - choiceImage.getWidth() * 1.5f);
        cancelButton.setX(width - cancelButton.getWidth() * 3.0f);
        statsGroup.setX(avatarGroup.getRight());
    }

    /**
     * Inclusive bounds test in this row's own coordinates. It is used by the dimming listener and
     * ProfileClickListener so that taps on the delete button neither dim the row nor switch
     * accounts.
     */
    final boolean isInCancelArea(float x, float y) {
        if (x >= cancelButton.getX() && x <= cancelButton.getRight() &&
                y >= cancelButton.getY() && y <= cancelButton.getTop()) {
            return true;
        }
        return false;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // Detaching from a stage frees both overlay textures; the images keep their drawables
        // until the row is attached again.
        if (stage == null) {
            if (frameTexture != null) {
                frameTexture.dispose();
                frameTexture = null;
            }
            if (achieveTexture != null) {
                achieveTexture.dispose();
                achieveTexture = null;
            }
        } else {
            // Only images built by the constructor are reloaded, and only after their texture was
            // freed, so a first attach does not load a second copy.
            if (frameImage != null && frameTexture == null) {
                frameTexture = loadOverlayTexture(userData.optString("frame"));
                frameImage.setDrawable(new TextureRegionDrawable(new TextureRegion(frameTexture)));
            }
            if (achieveImage != null && achieveTexture == null) {
                achieveTexture = loadOverlayTexture(userData.optString("achieve"));
                achieveImage.setDrawable(new TextureRegionDrawable(new TextureRegion(achieveTexture)));
            }
        }
    }

    /**
     * Loads an overlay with mipmaps and the same filter as the constructor, from the folder named
     * in the user data.
     */
    private Texture loadOverlayTexture(String folder) {
        Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+folder+"/frame.png"), true);
        tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
        return tex;
    }

}
