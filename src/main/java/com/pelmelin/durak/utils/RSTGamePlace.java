/*
 * A scene2d Group that draws one seat at the card table. Every visual layer is built once in the
 * constructor: frames, avatar, power glow, crown, name plate, icons, speech bubbles, dollar and
 * hat overlays, and a status label. Later calls only show, hide or restyle those layers. placeType
 * records the mode: setEmpty shows the waiting graphics, setMy prepares the local player's seat,
 * and setPlayer fills in another player's name, avatar, frames and badge. PlaceClickListener reads
 * placeType, seatIndex, userId and nameLabel to decide what a tap does. Frame textures loaded from
 * files are kept so the previous one can be disposed when it is replaced. The rank badge is
 * recreated by setPlayer and setLevel, and the other layers are restacked around it.
 */
package com.pelmelin.durak.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;
import com.pelmelin.AvatarTimer;

import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;

public class RSTGamePlace extends Group {
    /**
     * Sent as "id" in "player_swap" requests; it stays -1 until it is assigned from outside.
     */
    public int seatIndex = -1;
    /**
     * -1 means no player. setEmpty restores it, and updateStatus shows no status while it holds.
     */
    public long userId = -1;
    /**
     * Resolved from the running application listener when the seat is constructed, so a
     * CardGameApp must already be that listener.
     */
    CardGameApp app = ((CardGameApp)Gdx.app.getApplicationListener());
    public AvatarTimer greenTimer;
    public AvatarTimer redTimer;
    public enum PLACE_TYPE {
        EMPTY,
        MY,
        PLAYER
    }
    public PLACE_TYPE placeType;
    Image expectedPlayer;
    Image clockButton;
    public Image greenFrame;
    public Image redFrame;
    Image avatarShadow;
    Image progress;
    public Image avatar;
    Image powerLight;
    /**
     * Starts as an empty Group that is never added, so the badge.remove() calls in setEmpty,
     * setPlayer and setLevel are valid before the first real badge exists.
     */
    public Group badge;
    public long level;
    RemoteImageLoader avatarLoader;
    public Image crown;
    Image namePlate;
    public ScaledLabel nameLabel;
    Image frameStyle;
    /**
     * The texture now shown by frameStyle, kept so it can be disposed once a replacement has
     * loaded; null until the first custom frame.
     */
    private Texture frameStyleTex;
    Image achieveFrame;
    private Texture achieveFrameTex;
    /**
     * The last achievement frame requested; it is reset to "" in the constructor and in setEmpty.
     */
    public String achieveId;
    Image checkMark;
    public Image disconnectIcon;
    public Image banditIcon;
    public Image sheriffIcon;
    public Group passBubble;
    public Group doneBubble;
    public Group takeBubble;
    public Group dollarGroup;
    public ScaledLabel plusLabel;
    public Group hatGroup;
    Image hatImage;
    public ScaledLabel minusLabel;
    public ScaledLabel statusLabel;
    public int slot;

    /**
     * Children are added in drawing order, with later ones on top, so each addActor position below
     * sets that layer's stacking. The size must be set first because createBubble reads
     * getWidth().
     */
    public RSTGamePlace(float width, float height) {
        setSize(width, height);
        placeType = PLACE_TYPE.EMPTY;

        expectedPlayer = new Image(app.getAppController().getUiAtlas().findRegion("expected_player"));
        expectedPlayer.setBounds(0, 0, width, height);
        addActor(expectedPlayer);

        clockButton = new Image(app.getAppController().getUiAtlas().findRegion("button_clock"));
        clockButton.setBounds(width*0.375f, height*0.375f, width*0.25f, height*0.25f);
        addActor(clockButton);

        greenFrame = new Image(app.getAppController().getUiAtlas().findRegion("ava_green_frame"));
        redFrame = new Image(app.getAppController().getUiAtlas().findRegion("ava_red_frame"));
        // The frames are 0.4% larger than the seat and shifted back by half of that. For width 100
        // the bounds start at -0.207 and span 100.41. Both offsets use width.
        greenFrame.setBounds(-0.0020661354f*width, -0.0020661354f*width, 1.0041323f*width, 1.0041323f*height);
        redFrame.setBounds(-0.0020661354f*width, -0.0020661354f*width, 1.0041323f*width, 1.0041323f*height);
        addActor(greenFrame);
        addActor(redFrame);

        avatarShadow = new Image(app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
        avatarShadow.setBounds(0.0090909f*width, 0.0090909f*width, 0.9818182f*width, 0.9818182f*height);
        addActor(avatarShadow);

        progress = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        progress.setBounds(width*0.35f, height*0.35f, width*0.3f, height*0.3f);
        addActor(progress);

        avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        // The avatar fills the middle 80% of the seat: for a 100x100 seat its bounds are (10, 10,
        // 80, 80).
        avatar.setBounds(width*0.1f, height*0.1f, width*0.8f, height*0.8f);
        // An empty name never equals an avatar URL, so the first setPlayer with a URL always
        // starts a load.
        avatar.setName("");

        powerLight = new Image(app.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        // The glow is a square as wide as the avatar, shifted so 64.45% of it lies left of and
        // below the avatar's top-right corner. For an avatar whose right edge is at 90 and whose
        // width is 80, x = 90 - 51.56 = 38.44.
        powerLight.setSize(avatar.getWidth(), avatar.getWidth());
        powerLight.setPosition(avatar.getRight() - powerLight.getWidth()*0.64453125f,
                avatar.getTop() - powerLight.getHeight()*0.64453125f);
        powerLight.setVisible(false);
        addActor(powerLight);

        // The avatar is added after powerLight so it draws over the glow.
        addActor(avatar);

        // The badge is not added here; setPlayer and setLevel create and add the real one.
        badge = new Group();

        crown = new Image(app.getAppController().getUiAtlas().findRegion("crown_small"));
        // The crown is a square 20% of the seat height, resting on the avatar's top edge flush
        // with its right side.
        crown.setBounds(avatar.getRight() - height*0.2f, avatar.getTop(), height*0.2f, height*0.2f);
        crown.setVisible(false);
        addActor(crown);

        namePlate = new Image(app.getAppController().getUiAtlas().findRegion("ava_place_for_name"));
        namePlate.setBounds(width*0.1f, height*0.1f, width*0.8f, height*0.8f);
        addActor(namePlate);

        nameLabel = new ScaledLabel("", app.getAppController().getWhiteStyle(), 0.13f, Touchable.disabled,
                width*0.8f, height*0.16f, Align.center, width*0.1f, height*0.1f);
        nameLabel.setEllipsis(true);
        addActor(nameLabel);

        frameStyle = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        // 80% x 1.2121212 is about 97% of the seat, centred. For width 100 the frame is 96.97 wide
        // at offset 1.52. Both x and y offsets use width.
        frameStyle.setBounds((width-width*0.8f*1.2121212f)*0.5f, (width-width*0.8f*1.2121212f)*0.5f,
                width*0.8f*1.2121212f, height*0.8f*1.2121212f);
        frameStyle.setVisible(false);
        addActor(frameStyle);

        achieveFrame = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        achieveFrame.setBounds((width-width*0.8f*1.2121212f)*0.5f, (width-width*0.8f*1.2121212f)*0.5f,
                width*0.8f*1.2121212f, height*0.8f*1.2121212f);
        achieveFrame.setVisible(false);
        addActor(achieveFrame);
        achieveId = "";

        checkMark = new Image(app.getAppController().getUiAtlas().findRegion("game_check"));
        // Avatar-sized, but raised by half the avatar height.
        checkMark.setBounds(avatar.getX(), avatar.getY() + avatar.getHeight()*0.5f,
                avatar.getWidth(), avatar.getHeight());
        addActor(checkMark);

        disconnectIcon = new Image(app.getAppController().getUiAtlas().findRegion("disconnect"));
        // Keeps the icon's aspect ratio at 26% of the seat height. It is centred, nudged right by
        // 4.5% of its own width, and placed so its top meets the avatar's bottom edge at
        // height*0.1.
        disconnectIcon.setSize(disconnectIcon.getWidth()*(0.26f*height)/disconnectIcon.getHeight(), 0.26f*height);
        disconnectIcon.setPosition((width-disconnectIcon.getWidth())*0.5f + disconnectIcon.getWidth()*0.045454547f,
                height*0.1f - disconnectIcon.getHeight());
        addActor(disconnectIcon);

        banditIcon = new Image(app.getAppController().getUiAtlas().findRegion("bandit"));
        banditIcon.setBounds(avatar.getX(), avatar.getY() + avatar.getHeight()*0.65f,
                avatar.getWidth()*0.35f, avatar.getHeight()*0.35f);
        addActor(banditIcon);

        sheriffIcon = new Image(app.getAppController().getUiAtlas().findRegion("icon_sheriff_star"));
        sheriffIcon.setBounds(avatar.getX(), avatar.getY() + avatar.getHeight()*0.65f,
                avatar.getWidth()*0.35f, avatar.getHeight()*0.35f);
        addActor(sheriffIcon);

        // Each bubble is centred horizontally, with its vertical middle on the seat's top edge.
        passBubble = createBubble(app.getTexts().translate("Pass"), false);
        passBubble.setPosition((width - passBubble.getWidth())*0.5f, height - passBubble.getHeight()*0.5f);
        addActor(passBubble);

        doneBubble = createBubble(app.getTexts().translate("Done"), false);
        doneBubble.setPosition((width - doneBubble.getWidth())*0.5f, height - doneBubble.getHeight()*0.5f);
        addActor(doneBubble);

        takeBubble = createBubble(app.getTexts().translate("Take"), true);
        takeBubble.setPosition((width - takeBubble.getWidth())*0.5f, height - takeBubble.getHeight()*0.5f);
        addActor(takeBubble);

        dollarGroup = new Group();
        Image dollarImage = new Image(app.getAppController().getUiAtlas().findRegion("dollar_above_the_avatar"));
        // With k = width x image aspect, the group is 0.9k tall and starts at height - 0.6k, so
        // its top is 0.3k above the seat. For width 100 and a 2:1 image (k = 50), it is 45 tall
        // and rises 15 above the seat.
        dollarGroup.setBounds(0, height - 0.6f*width*dollarImage.getHeight()/dollarImage.getWidth(), width,
                (0.9f*width*dollarImage.getHeight()/dollarImage.getWidth()));
        dollarImage.setSize(dollarGroup.getWidth(), dollarGroup.getHeight());
        dollarGroup.addActor(dollarImage);
        plusLabel = new ScaledLabel("+100", app.getAppController().getBlackStyle(),
                0.20f, Touchable.disabled, width, dollarImage.getHeight(), Align.center, dollarImage.getHeight() * 0.05f, 0);
        dollarGroup.addActor(plusLabel);
        addActor(dollarGroup);

        hatGroup = new Group();
        hatImage = new Image(app.getAppController().getUiAtlas().findRegion("hat_fool"));
        // The hat is 1.77 times the avatar width, keeps its image aspect ratio, is centred
        // horizontally, and is vertically centred on the seat's top edge.
        hatGroup.setSize(1.7716049f*avatar.getWidth(),
                1.7716049f*avatar.getWidth()*hatImage.getHeight()/hatImage.getWidth());
        hatGroup.setPosition((width-hatGroup.getWidth())*0.5f, height-hatGroup.getHeight()*0.5f);
        hatImage.setSize(hatGroup.getWidth(), hatGroup.getHeight());
        hatGroup.addActor(hatImage);
        minusLabel = new ScaledLabel("-100", app.getAppController().getBlackStyle(),
                0.20f, Touchable.disabled, hatImage.getWidth()*0.3815331f, hatImage.getHeight(),
                Align.center, 0, hatImage.getHeight()*-0.06f);
        // the amount is drawn on the hat's band, tilted to follow it
        Group minusGroup = new Group();
        // Coordinates are inside hatGroup, where hatImage sits at 0. The label starts 28% across
        // the hat and is about 38% of the hat's width.
        minusGroup.setBounds(hatImage.getX() + hatImage.getWidth()*0.2804878f, 0, minusLabel.getWidth(), minusLabel.getHeight());
        minusGroup.addActor(minusLabel);
        minusGroup.setOrigin(Align.center);
        // The group turns 12 degrees about its centre, set on the line above, so the amount
        // rotates in place.
        minusGroup.setRotation(12);
        hatGroup.addActor(minusGroup);
        addActor(hatGroup);

        statusLabel = new ScaledLabel("", app.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled,
                getWidth(), getHeight()*0.1f, Align.center, 0, getHeight()*-0.55f);
        statusLabel.setEllipsis(true);
        statusLabel.setVisible(false);
        addActor(statusLabel);

        // One listener per seat; it reads this seat's fields each time it fires.
        addListener(new PlaceClickListener(this));
    }

    /**
     * Builds a bubble that cannot be touched, so taps on it reach the seat's listener. The seat's
     * size must already be set, because the bubble is 93% of getWidth() and keeps its image aspect
     * ratio.
     */
    public Group createBubble(String text, boolean highlight) {
        Group resultGroup = new Group();
        resultGroup.setTouchable(Touchable.disabled);
        Image bubble;
        if (!highlight) {
            bubble = new Image(app.getAppController().getUiAtlas().findRegion("bubble"));
        } else {
            bubble = new Image(app.getAppController().getUiAtlas().findRegion("bubble_highlight"));
        }
        bubble.setSize(getWidth()*0.93f, getWidth()*0.93f*bubble.getHeight()/bubble.getWidth());
        resultGroup.setSize(bubble.getWidth(), bubble.getHeight());
        Label label = new Label(text, app.getAppController().getBlackStyle());
        if (app.getMenuHandler().isTablet()) {
            // Tablets get a smaller base text scale (0.16) than phones (0.18), both multiplied by
            // the app-wide fontScale.
            label.setFontScale(app.getTextStyles().fontScale * 0.16f);
        } else {
            label.setFontScale(app.getTextStyles().fontScale * 0.18f);
        }
        // The text box is inset inside the bubble image by fixed fractions of a 102x54 layout: 12
        // from the left, 13 from the bottom, 80 wide and 35 tall.
        label.setBounds(bubble.getWidth()*12f/102f, bubble.getHeight()*13f/54f,
                bubble.getWidth()*80f/102f, bubble.getHeight()*35f/54f);
        label.setAlignment(Align.center, Align.center);
        // shrink the text so it fits inside the bubble
        if (label.getMinWidth() > label.getWidth()) {
            // The scale is cut by the overflow ratio. For a 80-wide box and a 100-wide minimum,
            // the scale drops to 0.8 of its value. Text that already fits is unchanged.
            label.setFontScale(label.getFontScaleX() * label.getWidth() / label.getMinWidth());
        }
        resultGroup.addActor(bubble);
        resultGroup.addActor(label);
        return resultGroup;
    }

    public void setHatFool() {
       // Only the drawable changes; whether the hat shows still depends on hatGroup's visibility.
       hatImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("hat_fool")));
    }

    /**
     * Hides every layer built in the constructor but leaves the badge, which is a separate,
     * replaceable child. Callers then show the layers their mode needs.
     */
    public void hideAll() {
        expectedPlayer.setVisible(false);
        clockButton.setVisible(false);
        progress.setVisible(false);
        greenFrame.setVisible(false);
        redFrame.setVisible(false);
        avatarShadow.setVisible(false);
        avatar.setVisible(false);
        crown.setVisible(false);
        powerLight.setVisible(false);
        frameStyle.setVisible(false);
        achieveFrame.setVisible(false);
        namePlate.setVisible(false);
        nameLabel.setVisible(false);
        checkMark.setVisible(false);
        disconnectIcon.setVisible(false);
        banditIcon.setVisible(false);
        sheriffIcon.setVisible(false);
        passBubble.setVisible(false);
        takeBubble.setVisible(false);
        doneBubble.setVisible(false);
        dollarGroup.setVisible(false);
        hatGroup.setVisible(false);
        statusLabel.setVisible(false);
    }

    public void clearPlayer() {
        // Acts only for a user in the app's complained list. It swaps in the default avatar and
        // blanks the name but keeps the seat's mode and ids.
        if (app.complainedIds.contains(userId)) {
            avatar.setDrawable(new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")).getDrawable());
            avatar.setName("noplayer");
            avatar.setVisible(true);
            nameLabel.setText("");
        }
    }

    public void hideBubbles() {
        passBubble.setVisible(false);
        takeBubble.setVisible(false);
        doneBubble.setVisible(false);
    }

    public void setDisconnected(boolean value) {
        if (value) {
            disconnectIcon.setVisible(true);
        } else {
            disconnectIcon.setVisible(false);
        }
    }

    /**
     * hideAll runs first, so only the waiting graphics (the expected-player image and clock) end
     * up visible.
     */
    public void setEmpty() {
        hideAll();
        badge.remove();
        expectedPlayer.setVisible(true);
        clockButton.setVisible(true);
        placeType = PLACE_TYPE.EMPTY;
        achieveId = "";
        userId = -1;
        // "noplayer" never matches a URL, so the next setPlayer reloads the avatar.
        avatar.setName("noplayer");
        statusLabel.setText("");
        statusLabel.setStyle(app.getAppController().getWhiteStyle());
        // A power of 0 is below the first step of 7, so the glow is hidden.
        setPowerLight(0);
    }

    /**
     * Fills the seat with a player. The check mark and green frame visibility are saved before
     * hideAll and restored at the end, so a player update does not clear them.
     */
    public void setPlayer(String name, String ava, String ava_style, String achieve_style,
                          final long userId, long level, int power, boolean crown_on, Group badge, Image levelPic) {
        this.level = level;
        boolean checkVisible = checkMark.isVisible();
        boolean greenFrameVisible = greenFrame.isVisible();
        hideAll();
        // This must be set before updateStatus, which looks up the tag for this id.
        this.userId = userId;
        updateStatus();
        setPowerLight(power);
        progress.setVisible(true);
        avatarShadow.setVisible(true);
        achieveId = achieve_style;
        // A URL is used only when it is non-empty, is not the literal "null", and the user is not
        // in the complained list; otherwise the default avatar is drawn.
        if (ava != null && !ava.isEmpty() && !ava.equals("null") && !app.complainedIds.contains(userId)) {
            if (!avatar.getName().equals(ava)) {
                avatar.setName(ava);
                // spin the progress indicator while the avatar is being loaded
                progress.setOrigin(Align.center);
                // rotateTo(43200, 120) spins the indicator 120 turns in 120 seconds, one per
                // second, then hides it.
                progress.addAction(Actions.sequence(Actions.rotateTo(120*360, 120), Actions.hide()));
                avatarLoader = new RemoteImageLoader(avatar, true, false);
                avatarLoader.loadImage(ava);
            } else {
                // The same URL is already on the avatar, so it is only made visible. The name is
                // still set to "noplayer", so the next call with this URL loads it again.
                avatar.setName("noplayer");
                avatar.setVisible(true);
            }
        } else {
            avatar.setDrawable(new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded")).getDrawable());
            avatar.setName("noplayer");
            avatar.setVisible(true);
        }
        this.badge.remove();
        this.badge = app.createRankBadge(level, avatar);
        // The badge sits inside the avatar's top-right corner, inset by 7% of its own height.
        this.badge.setPosition(avatar.getRight() - this.badge.getWidth() - this.badge.getHeight()*0.07f,
                avatar.getTop() - this.badge.getHeight() - this.badge.getHeight()*0.07f);
        addActor(this.badge);
        // "frame_classic" means no custom frame, so frameStyle stays hidden after hideAll. Other
        // styles load frame.png from the style's folder with mipmaps.
        if (!ava_style.equals("frame_classic")) {
            try {
                Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + ava_style + "/frame.png"), true);
                tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                frameStyle.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
                // The old texture is disposed only after the new one has loaded. A failed load is
                // caught and leaves the previous drawable and texture in place.
                if (frameStyleTex != null) frameStyleTex.dispose();
                frameStyleTex = tex;
                frameStyle.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // "no_achive" means no achievement frame. Other values follow the same load, swap and
        // dispose steps as the style frame.
        if (!achieve_style.equals("no_achive")) {
            try {
                Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achieve_style + "/frame.png"), true);
                tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                achieveFrame.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
                if (achieveFrameTex != null) achieveFrameTex.dispose();
                achieveFrameTex = tex;
                achieveFrame.setVisible(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // keep icons, bubbles and hats above the badge
        sheriffIcon.setZIndex(this.badge.getZIndex());
        banditIcon.setZIndex(sheriffIcon.getZIndex());
        doneBubble.setZIndex(banditIcon.getZIndex() + 1);
        passBubble.setZIndex(doneBubble.getZIndex() + 1);
        takeBubble.setZIndex(passBubble.getZIndex() + 1);
        dollarGroup.setZIndex(takeBubble.getZIndex() + 1);
        hatGroup.setZIndex(takeBubble.getZIndex() + 1);
        // then the badge alone goes down, just above the avatar and under the frames and name plate
        this.badge.setZIndex(avatar.getZIndex() + 1);
        if (crown_on) {
            crown.setVisible(true);
        }
        namePlate.setVisible(true);
        if (app.complainedIds.contains(userId)) {
            nameLabel.setText("");
        } else {
            nameLabel.setText(name);
        }
        nameLabel.setVisible(true);
        if (checkVisible) {
            checkMark.setVisible(true);
        }
        if (greenFrameVisible) {
            greenFrame.setVisible(true);
        }
        // Only an EMPTY seat becomes PLAYER; a seat in MY mode keeps MY.
        if (placeType == PLACE_TYPE.EMPTY) {
            placeType = PLACE_TYPE.PLAYER;
        }
    }

    public void setCheckVisible(boolean value) {
        if (value) {
            checkMark.setVisible(true);
        } else {
            checkMark.setVisible(false);
        }
    }

    public void initTimers(long time) {
        // Each call creates two new textures and timers; the timers are not added to this group
        // here.
        greenTimer = new AvatarTimer(app, new Texture("data/general_textures/ava_green_frame.png"), time, "grtim");
        redTimer = new AvatarTimer(app, new Texture("data/general_textures/ava_red_frame.png"), time, "redtim");
        // The total is the given milliseconds in seconds minus 2: for 30000 it is 28.
        greenTimer.setTotal(time/1000-2);
        redTimer.setTotal(time/1000-2);
    }

    /**
     * Shows only the shadow, progress indicator and name plate. The avatar and name stay hidden
     * until other code fills them.
     */
    public void setMy() {
        hideAll();
        progress.setVisible(true);
        avatarShadow.setVisible(true);
        namePlate.setVisible(true);
        placeType = PLACE_TYPE.MY;
    }

    public void showDone() {
        // The origin is centred so the bubble shrinks toward its centre. It starts 1.7 times
        // larger and at alpha 0, then fades in while scaling to 1 over half a second.
        doneBubble.setOrigin(Align.center);
        doneBubble.setScale(1.7f);
        doneBubble.setVisible(true);
        doneBubble.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.parallel(
                        Actions.fadeIn(0.5f),
                        Actions.scaleTo(1,1, 0.5f))
        ));
    }

    public void showPass() {
        passBubble.setOrigin(Align.center);
        passBubble.setScale(1.7f);
        passBubble.setVisible(true);
        passBubble.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.parallel(
                        Actions.fadeIn(0.5f),
                        Actions.scaleTo(1,1, 0.5f))
        ));
    }

    /**
     * Same animation as showDone; index picks the sound from bubbleTake and must be a valid
     * position in that list.
     */
    public void showTake(final int index) {
        takeBubble.setOrigin(Align.center);
        takeBubble.setScale(1.7f);
        takeBubble.setVisible(true);
        takeBubble.addAction(Actions.sequence(
                Actions.alpha(0),
                Actions.parallel(
                        Actions.fadeIn(0.5f),
                        Actions.scaleTo(1,1, 0.5f))
        ));
        if (app.getSoundBank().sfxEnabled) {
            app.getSoundBank().bubbleTake.get(index).play();
        }
    }

    /**
     * Always loads the frame, with no "no_achive" check. achieveId is updated even when the load
     * fails and is caught.
     */
    public void setAchieveFrame(String achieve) {
        achieveId = achieve;
        try {
            Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achieve + "/frame.png"), true);
            tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
            achieveFrame.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
            if (achieveFrameTex != null) achieveFrameTex.dispose();
            achieveFrameTex = tex;
            achieveFrame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHatChamp() {
        hatImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("hat_champ")));
    }

    public void setHatChampSurrender() {
        hatImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("hat_champ_sur")));
    }

    public void setHatFoolDraw() {
        hatImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("hat_fool_draw")));
    }

    public void setHatFoolSurrender() {
        hatImage.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("hat_fool_surrender")));
    }

    // picks the glow around the avatar by power, in steps of 7
    public void setPowerLight(int power) {
        // For example, a power of 15 selects pw_light_14_; 28 and above all use pw_light_28_.
        if (power < 7) {
            powerLight.setVisible(false);
        } else {
            if (power < 14) {
                powerLight.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_7_")));
            } else if (power < 21) {
                powerLight.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_14_")));
            } else if (power < 28) {
                powerLight.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_21_")));
            } else {
                powerLight.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("pw_light_28_")));
            }
            powerLight.setVisible(true);
        }
    }

    /**
     * Rebuilds the badge for the new level and restacks the layers like setPlayer. The corner
     * inset here is 20% of the badge width rather than 7% of its height.
     */
    public void setLevel(long level) {
        this.level = level;
        badge.remove();
        badge = app.createRankBadge(level, avatar);
        badge.setPosition(avatar.getRight() - badge.getWidth() - badge.getWidth()*0.2f,
                avatar.getTop() - badge.getHeight() - badge.getWidth()*0.2f);
        addActor(badge);
        sheriffIcon.setZIndex(badge.getZIndex());
        banditIcon.setZIndex(badge.getZIndex());
        doneBubble.setZIndex(badge.getZIndex() + 1);
        passBubble.setZIndex(badge.getZIndex() + 1);
        takeBubble.setZIndex(badge.getZIndex() + 1);
        dollarGroup.setZIndex(takeBubble.getZIndex() + 1);
        hatGroup.setZIndex(takeBubble.getZIndex() + 1);
        // Done last so the badge drops to just above the avatar, below the layers restacked above
        // it.
        badge.setZIndex(avatar.getZIndex() + 1);
    }

    /**
     * The tag colour must be non-null, since equals is called on it. "BLUE" maps to the cyan
     * style, and any unknown colour falls back to white.
     */
    public void updateStatus() {
        if (userId != -1) {
            String color = app.getTagStorage().getTagColor(userId);
            Label.LabelStyle st;
            if (color.equals("ORANGE")) st = app.getAppController().getOrangeStyle();
            else if (color.equals("YELLOW")) st = app.getAppController().getYellowStyle();
            else if (color.equals("GREEN")) st = app.getAppController().getGreenStyle();
            else if (color.equals("BLUE")) st = app.getAppController().getCyanStyle();
            else if (color.equals("PURPLE")) st = app.getAppController().getPurpleStyle();
            else if (color.equals("BROWN")) st = app.getAppController().getBrownStyle();
            else if (color.equals("BLACK")) st = app.getAppController().getBlackStyle();
            else st = app.getAppController().getWhiteStyle();
            statusLabel.setStyle(st);
            String status = app.getTagStorage().getTagText(userId);
            // An empty tag text hides the label, so the style set above is only seen when there is
            // text.
            if (!status.isEmpty()) {
                statusLabel.setText(status);
                statusLabel.setVisible(true);
            } else {
                statusLabel.setVisible(false);
            }
        } else {
            statusLabel.setVisible(false);
        }
    }
}
