/*
 * Builds one leaderboard row as a scene2d group: a highlight for the connected user's own row, a
 * background, an avatar cluster (spinner, level badge, rank badge, crown, frame overlays), then
 * name, tag status, rating and score. Almost every size and position is derived from the row
 * height, so the row scales with it. An avatar with no cached picture is left empty and queued in
 * the leaders screen's pendingImages map, and frame textures go into the app-wide rowTextures map
 * so rows share them. refreshStatus restyles the status label from the tag storage, and resize
 * reflows the horizontal layout for a new width.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.ArrayList;
import java.util.List;

import app.betting.UserProfileDialog;
import com.pelmelin.CardGameApp;
import app.model.LeaderboardEntry;

import org.json.JSONException;
import org.json.JSONObject;

public class RSTLeaderboardPosition extends Group {

    /**
     * Field initializers run before the constructor body, so the application listener must already
     * be a CardGameApp when a row is created, or the cast throws ClassCastException.
     */
    CardGameApp app = ((CardGameApp) Gdx.app.getApplicationListener());

    public enum LEADERBOARD_TYPE {
        POINTS_WIN, SCORE, NONE
    }

    LeaderboardEntry player;
    Image highlight;
    public Image backgroundImage;
    Group avatarGroup;
    Image avatarFrame, spinner, avatar, levelBadge;
    Group badgeGroup;
    Image crownIcon;
    Image customFrame, achieveFrame;
    Label nameLabel, statusLabel, idLabel;
    Image trophyIcon;
    Label scoreLabel;

    // creates a leaderboard position for a specified format and player
    public RSTLeaderboardPosition(float width, float height, LEADERBOARD_TYPE type, LeaderboardEntry player, TextureRegionDrawable backgroundImg, TextureRegionDrawable avatarFrameImg, TextureRegionDrawable trophyImg){

        this.player = player;

        // The size must be set first: every following child reads getWidth() and getHeight().
        this.setSize(width, height);


        // highlight of user's own position
        highlight = new Image(app.getAppController().getBackground());
        // The highlight is added before the background so that it draws beneath it. It stays
        // visible only when the row's userId matches the connection's userId.
        highlight.setSize(getWidth(), height);
        if (player.userId != app.getConnection().userId)
            highlight.setVisible(false);
        addActor(highlight);


        // table background
        backgroundImage = new Image(backgroundImg);
        // Only the width is set, so the background keeps the height that Image takes from the
        // drawable's preferred size.
        backgroundImage.setWidth(getWidth());
        addActor(backgroundImage);


        // avatar with frame, badge etc
        avatarGroup = new Group();
        // The avatar group is a square 0.85 of the row height, at x 0.07h and y 0.08h. For a
        // height of 100 it is 85 wide at (7, 8).
        avatarGroup.setBounds(height * 0.07f, height * 0.08f, height * 0.85f, height * 0.85f);

        avatarFrame = new Image(avatarFrameImg);
        // The inset of 0.0875 on each side plus the 0.825 size adds up to 1, which centers the
        // frame. For a group of 85 the frame is about 70.1 wide at about 7.4.
        avatarFrame.setBounds(avatarGroup.getWidth() * 0.0875f, avatarGroup.getHeight() * 0.0875f, avatarGroup.getWidth() * 0.825f, avatarGroup.getHeight() * 0.825f);

        spinner = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        spinner.setBounds(avatarFrame.getX() + avatarFrame.getWidth() * 0.35f, avatarFrame.getY() + avatarFrame.getHeight() * 0.35f, avatarFrame.getWidth() * 0.3f, avatarFrame.getHeight() * 0.3f);
        avatarGroup.addActor(spinner);
        spinner.setOrigin(spinner.getWidth() * 0.5f, spinner.getHeight() * 0.5f);
        // The spinner turns 360 × 1200 degrees over 1200 seconds, which is one turn per second for
        // twenty minutes. It is added before the avatar, so a loaded avatar, which takes the
        // frame's bounds, draws over it.
        spinner.addAction(Actions.rotateTo(360f * 1200f, 1200f));

        // The avatar comes from the cache, or is the default for an empty or literal "null" url.
        // Otherwise it is an empty image registered in pendingImages under the url, and rows with
        // the same url share one list.
        if (app.getAvatarCache().hasAvatar(player.avatarUrl, true))
            avatar = new Image(app.getAvatarCache().getAvatar(player.avatarUrl, true).getDrawable());
        else if (player.avatarUrl.isEmpty() || player.avatarUrl.equals("null")) {
            avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        }
        else {
            // the image gets its drawable once the avatar has been loaded
            avatar = new Image();
            List<Image> images = app.leadersScreen.pendingImages.get(player.avatarUrl);
            if (images == null) {
                images = new ArrayList<>();
                app.leadersScreen.pendingImages.put(player.avatarUrl, images);
            }
            images.add(avatar);
        }
        avatar.setBounds(avatarFrame.getX(), avatarFrame.getY(), avatarFrame.getWidth(), avatarFrame.getHeight());

        levelBadge = new Image(app.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        // The badge is a square 0.8 of the avatar's width, and its position overlaps the avatar's
        // top-right corner. It is added before the avatar, so the avatar covers the overlapping
        // part.
        levelBadge.setSize(avatar.getWidth() * 0.8f, avatar.getWidth() * 0.8f);
        levelBadge.setPosition(avatar.getRight() - levelBadge.getWidth() * 0.64453125f, avatar.getTop() - levelBadge.getHeight() * 0.64453125f);
        levelBadge.setVisible(false);
        avatarGroup.addActor(levelBadge);
        // setLevel decides the badge's visibility and region from the player's level.
        setLevel(player.level);

        // Children draw in the order they are added: level badge, avatar, rank badge, crown,
        // classic frame, then any custom and achievement frames on top.
        avatarGroup.addActor(avatar);
        badgeGroup = app.createRankBadge(player.rank, avatar);
        // The rank badge is moved left and down by 20% of its own width. Both offsets use the
        // width.
        badgeGroup.setPosition(badgeGroup.getX() - badgeGroup.getWidth() * 0.2f, badgeGroup.getY() - badgeGroup.getWidth() * 0.2f);
        avatarGroup.addActor(badgeGroup);

        crownIcon = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        crownIcon.setBounds(badgeGroup.getX(), avatarFrame.getTop(), badgeGroup.getWidth(), badgeGroup.getWidth());
        crownIcon.setVisible(false);
        // The crown is a square the width of the rank badge, sitting on top of the frame. It is
        // shown only when isAfterServerTime(crownUntil) returns true.
        if (app.isAfterServerTime(player.crownUntil))
            crownIcon.setVisible(true);
        avatarGroup.addActor(crownIcon);


        avatarGroup.addActor(avatarFrame);

        // A custom frame covers the whole avatar group. If the texture fails to load, the
        // exception is printed and the row is built without the frame.
        if (!player.frameName.equals("frame_classic")) {
            try {
                // Loaded once for all rows: the lists build new rows on every refresh.
                String frameFile = "data/general_textures/achieves_and_assets/" + player.frameName + "/frame.png";
                if (!app.rowTextures.containsKey(frameFile)) {
                    // The true argument builds mipmaps, which the MipMap minifying filter on the
                    // next line needs.
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + player.frameName + "/frame.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    app.rowTextures.put(frameFile, texture);
                }
                Texture texture = app.rowTextures.get(frameFile);

                customFrame = new Image(texture);
                customFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
                avatarGroup.addActor(customFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!player.achieveName.equals("no_achive")) {
            try {
                // Loaded once for all rows: the lists build new rows on every refresh.
                String achieveFile = "data/general_textures/achieves_and_assets/" + player.achieveName + "/frame.png";
                // This uses the same rowTextures map as the custom frame, so a frame name and an
                // achievement name that give the same path share one texture.
                if (!app.rowTextures.containsKey(achieveFile)) {
                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + player.achieveName + "/frame.png"), true);
                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    app.rowTextures.put(achieveFile, texture);
                }
                Texture texture = app.rowTextures.get(achieveFile);

                achieveFrame = new Image(texture);
                achieveFrame.setBounds(0, 0, avatarGroup.getWidth(), avatarGroup.getHeight());
                avatarGroup.addActor(achieveFrame);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is a capture listener, so it fires for a touch on any child of the avatar group
        // before the child's own listeners do.
        avatarGroup.addCaptureListener(new InputListener(){
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                UserProfileDialog upDialog = app.getAppController().getGameSession();
                upDialog.showNamedUserActions(player.userId, player.name);
                // The dialog is added to the overlay before the request is sent. If building the
                // JSON fails, the dialog still shows, but get_user_info is not sent.
                app.overlay.addActor(app.getAppController().getGameSession());
                JSONObject data = new JSONObject();
                try {
                    data.put("id", player.userId);
                    app.getConnection().sendMessage("get_user_info", data);
                }
                catch (JSONException e) { e.printStackTrace();}
                // Returning true handles the touch, so this listener also receives the rest of the
                // gesture.
                return true;
            }
        });
        this.addActor(avatarGroup);


        nameLabel = new Label(player.name, app.getAppController().getWhiteStyle());
        nameLabel.setFontScale(app.getTextStyles().fontScale * 0.2f);
        nameLabel.setHeight(getHeight() * 0.45f);
        nameLabel.setWidth(width - avatarGroup.getRight() - getHeight() * 0.07f);
        // This multiplies the font scale by width * 0.9 / minWidth. For example, width 300 and min
        // width 400 multiply the font scale by 0.675.
        if (nameLabel.getMinWidth() > nameLabel.getWidth())
            nameLabel.setFontScale(nameLabel.getFontScaleX() * nameLabel.getWidth() * 0.9f / nameLabel.getMinWidth());
        nameLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.2f);
        this.addActor(nameLabel);


        Label.LabelStyle statusStyle;

        // Tag colors map to label styles. BLUE uses the cyan style, and any other or unknown value
        // falls back to white. refreshStatus repeats this mapping.
        String sColor = app.getTagStorage().getTagColor(player.userId);
        if (sColor.equals("ORANGE"))
            statusStyle = app.getAppController().getOrangeStyle();
        else if (sColor.equals("YELLOW"))
            statusStyle = app.getAppController().getYellowStyle();
        else if (sColor.equals("GREEN"))
            statusStyle = app.getAppController().getGreenStyle();
        else if (sColor.equals("BLUE"))
            statusStyle = app.getAppController().getCyanStyle();
        else if (sColor.equals("PURPLE"))
            statusStyle = app.getAppController().getPurpleStyle();
        else if (sColor.equals("BROWN"))
            statusStyle = app.getAppController().getBrownStyle();
        else if (sColor.equals("BLACK"))
            statusStyle = app.getAppController().getBlackStyle();
        else
            statusStyle = app.getAppController().getWhiteStyle();


        // Here the status label stays visible even when the tag text is empty. refreshStatus hides
        // it in that case.
        statusLabel = new Label(app.getTagStorage().getTagText(player.userId), statusStyle);
        statusLabel.setFontScale(app.getTextStyles().fontScale * 0.1f);
        statusLabel.setHeight(getHeight() * 0.16f);
        statusLabel.setWidth(width - avatarGroup.getRight() - getHeight() * 0.07f);
        if (statusLabel.getMinWidth() > statusLabel.getWidth())
            statusLabel.setFontScale(statusLabel.getFontScaleX() * statusLabel.getWidth() * 0.9f / statusLabel.getMinWidth());
        statusLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.04f);
        this.addActor(statusLabel);


        // This label shows the player's rating with thousands separators. Its width equals its
        // minimum width, so it is never scaled down to fit, and it is hidden when the rating is
        // negative.
        idLabel = new Label(app.formatThousands(Long.toString(player.rating)), app.getAppController().getWhiteStyle());
        idLabel.setFontScale(app.getTextStyles().fontScale * 0.18f);
        idLabel.setHeight(getHeight() * 0.2f);
        idLabel.setWidth(idLabel.getMinWidth());
        idLabel.setPosition(avatarGroup.getRight() + getHeight() * 0.07f, getHeight() * 0.65f);
        this.addActor(idLabel);
        if (player.rating < 0)
            idLabel.setVisible(false);


        trophyIcon = new Image(trophyImg);
        trophyIcon.setSize(getHeight() * 0.55f, getHeight() * 0.5f);
        trophyIcon.setPosition(getWidth() - getHeight() * 0.6f, getHeight() * 0.4f);
        this.addActor(trophyIcon);


        scoreLabel = new Label(app.formatThousands(Long.toString(player.score)), app.getAppController().getWhiteStyle());
        scoreLabel.setTouchable(Touchable.disabled);
        scoreLabel.setFontScale(app.getTextStyles().fontScale * 0.2f);
        scoreLabel.setHeight(getHeight() * 0.5f);
        // The score's right edge meets the trophy's left edge. For a width of 800 and a height of
        // 100, the trophy sits at x 740 and the label ends at 740.
        scoreLabel.setPosition(getWidth() - getHeight() * 0.6f - scoreLabel.getMinWidth(), getHeight() * 0.4f);
        this.addActor(scoreLabel);

        // A negative score hides both the score and its trophy.
        if (player.score < 0) {
            scoreLabel.setVisible(false);
            trophyIcon.setVisible(false);
        }
    }

    /**
     * Levels below 7 hide the badge. Otherwise each band of 7 levels picks a region: 7 to 13 uses
     * pw_light_7_, 14 to 20 uses pw_light_14_, 21 to 27 uses pw_light_21_, and 28 or more uses
     * pw_light_28_. For example, level 15 shows pw_light_14_.
     */
    public void setLevel(int l) {
        if (l < 7)
            levelBadge.setVisible(false);
        else {
            if (l < 14)
                levelBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_7_")));
            else if (l < 21)
                levelBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_14_")));
            else if (l < 28)
                levelBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_21_")));
            else levelBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_28_")));
            levelBadge.setVisible(true);
        }
    }

    /**
     * This re-reads the tag color and text from the tag storage. The style is applied even when
     * the label then gets hidden for empty text.
     */
    public void refreshStatus() {
        Label.LabelStyle statusStyle;

        String sColor = app.getTagStorage().getTagColor(player.userId);
        if (sColor.equals("ORANGE"))
            statusStyle = app.getAppController().getOrangeStyle();
        else if (sColor.equals("YELLOW"))
            statusStyle = app.getAppController().getYellowStyle();
        else if (sColor.equals("GREEN"))
            statusStyle = app.getAppController().getGreenStyle();
        else if (sColor.equals("BLUE"))
            statusStyle = app.getAppController().getCyanStyle();
        else if (sColor.equals("PURPLE"))
            statusStyle = app.getAppController().getPurpleStyle();
        else if (sColor.equals("BROWN"))
            statusStyle = app.getAppController().getBrownStyle();
        else if (sColor.equals("BLACK"))
            statusStyle = app.getAppController().getBlackStyle();
        else
            statusStyle = app.getAppController().getWhiteStyle();
        statusLabel.setStyle(statusStyle);

        String status = app.getTagStorage().getTagText(player.userId);
        if (!status.isEmpty()) {
            statusLabel.setText(status);
            statusLabel.setVisible(true);
        }
        else statusLabel.setVisible(false);
    }

    public long getPlayerId() {
        // This returns the entry's rating field.
        return player.rating;
    }

    /**
     * Only horizontal layout changes here. The height and the avatar group stay as the constructor
     * set them.
     */
    public void resize(float width) {
        this.setWidth(width);
        backgroundImage.setWidth(width);
        trophyIcon.setX(width - getHeight() * 0.6f);
        scoreLabel.setX(width - getHeight() * 0.6f - scoreLabel.getMinWidth());
        // The font scale is reset to its base before it is fitted again, because the fit
        // multiplies the current scale. Without the reset, repeated resizes would keep shrinking
        // the text.
        nameLabel.setFontScale(app.getTextStyles().fontScale * 0.2f);
        nameLabel.setWidth(width - avatarGroup.getRight() - getHeight() * 0.07f);
        if (nameLabel.getMinWidth() > nameLabel.getWidth())
            nameLabel.setFontScale(nameLabel.getFontScaleX() * nameLabel.getWidth() * 0.9f / nameLabel.getMinWidth());
        statusLabel.setFontScale(app.getTextStyles().fontScale * 0.1f);
        statusLabel.setWidth(width - avatarGroup.getRight() - getHeight() * 0.07f);
        if (statusLabel.getMinWidth() > statusLabel.getWidth())
            statusLabel.setFontScale(statusLabel.getFontScaleX() * statusLabel.getWidth() * 0.9f / statusLabel.getMinWidth());
    }
}
