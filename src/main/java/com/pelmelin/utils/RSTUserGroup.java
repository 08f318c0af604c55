package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import app.betting.ConfirmCallback;
import app.betting.UserProfileDialog;
import app.model.Friend;
import com.pelmelin.CardGameApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the friend list, named by the friend id so FriendsScreen can find it. Like a
 * leaderboard row, sizes are fractions of the row height: the avatar on the left (a tap opens the
 * profile), the name and rating beside it, and the buttons on the right. A friend gets the mail
 * button (opens the chat) and the cancel button (asks, then removes the friend); a user who is not
 * a friend gets the add button instead, when the caller gave its pictures. A request from the
 * user (REQUEST) gets add (accept) and cancel (refuse), a request sent to the user (INVITE) gets
 * cancel (withdraw); both are marked under the name. Offline users are drawn dimmed.
 */
public class RSTUserGroup extends Group {

    public enum USER_TYPE {
        NOT_FRIEND, FRIEND, REQUEST, INVITE
    }

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

    Friend friend;
    Image delimiter;
    Group avatarGroup;
    Image avatar, levelBadge;
    Label nameLabel, ratingLabel, markLabel;
    Button addButton, cancelButton, mailButton;

    public RSTUserGroup(float width, float height, final Friend friend, Drawable delimiterDrawable,
                        Drawable addDrawable, Drawable addPressDrawable,
                        Drawable cancelDrawable, Drawable cancelPressDrawable,
                        Drawable mailDrawable, Drawable mailPressDrawable) {
        this.friend = friend;
        setSize(width, height);
        setName("" + friend.id);

        delimiter = new Image(delimiterDrawable);
        delimiter.setWidth(width);
        addActor(delimiter);

        avatarGroup = new Group();
        avatarGroup.setBounds(height * 0.07f, height * 0.08f, height * 0.85f, height * 0.85f);
        String url = friend.avatarUrl;
        // A cached avatar is shown at once, an empty or "null" address gets the default picture,
        // and any other waits in FriendsScreen.pendingAvatars until its download has finished.
        if (app.getAvatarCache().hasAvatar(url, true))
            avatar = new Image(app.getAvatarCache().getAvatar(url, true).getDrawable());
        else if (url.isEmpty() || url.equals("null"))
            avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
        else {
            avatar = new Image();
            app.friendsScreen.pendingAvatars.put(url, avatar);
        }
        avatar.setBounds(avatarGroup.getWidth() * 0.0875f, avatarGroup.getHeight() * 0.0875f,
                avatarGroup.getWidth() * 0.825f, avatarGroup.getHeight() * 0.825f);
        levelBadge = new Image(app.getAppController().getUiAtlas().findRegion("pw_light_7_"));
        levelBadge.setSize(avatar.getWidth() * 0.8f, avatar.getWidth() * 0.8f);
        levelBadge.setPosition(avatar.getRight() - levelBadge.getWidth() * 0.64453125f, avatar.getTop() - levelBadge.getHeight() * 0.64453125f);
        levelBadge.setVisible(false);
        // The badge is added first so the avatar draws over it.
        avatarGroup.addActor(levelBadge);
        avatarGroup.addActor(avatar);
        avatarGroup.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                UserProfileDialog dialog = app.getAppController().getGameSession();
                dialog.showOwnProfile(friend.id, friend);
                app.overlay.addActor(dialog);
                JSONObject data = new JSONObject();
                try {
                    data.put("id", friend.id);
                    app.getConnection().sendMessage("get_user_info", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        addActor(avatarGroup);

        nameLabel = new Label(friend.name, app.getAppController().getWhiteStyle());
        nameLabel.setHeight(height * 0.45f);
        nameLabel.setPosition(avatarGroup.getRight() + height * 0.07f, height * 0.2f);
        addActor(nameLabel);

        ratingLabel = new Label("", app.getAppController().getWhiteStyle());
        ratingLabel.setFontScale(app.getTextStyles().fontScale * 0.18f);
        ratingLabel.setHeight(height * 0.2f);
        ratingLabel.setPosition(avatarGroup.getRight() + height * 0.07f, height * 0.65f);
        addActor(ratingLabel);

        markLabel = new Label("", app.getAppController().getYellowStyle());
        markLabel.setFontScale(app.getTextStyles().fontScale * 0.16f);
        markLabel.setHeight(height * 0.2f);
        markLabel.setPosition(avatarGroup.getRight() + height * 0.07f, height * 0.05f);
        addActor(markLabel);

        // Rows of the friend list get no add pictures: a request row (accept) takes the plain ones.
        if (addDrawable == null && friend.userType.equals(USER_TYPE.REQUEST)) {
            addDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add"));
            addPressDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add_press"));
        }
        if (addDrawable != null) {
            addButton = new Button(addDrawable, addPressDrawable);
            addButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", friend.id);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    app.getConnection().sendMessage("friend_request", data);
                }
            });
            addActor(addButton);
        }

        cancelButton = new Button(cancelDrawable, cancelPressDrawable);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                app.getMenuHandler().openDialog(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        JSONObject data = new JSONObject();
                        try {
                            data.put("id", friend.id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().sendMessage("friend_delete", data);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, app.getTexts().translateFormat("Remove friend", friend.name),
                        app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
            }
        });
        addActor(cancelButton);

        mailButton = new Button(mailDrawable, mailPressDrawable);
        mailButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                app.chatScreen.setPartner(friend);
                app.setScreen(app.chatScreen);
            }
        });
        addActor(mailButton);

        updateStats(friend.rating, friend.level);
        setUserState(friend.userType, friend.online);
        setRowWidth(width);
    }

    /**
     * The separator under the row; the list hides it on its bottom row.
     */
    public void setDelimiterVisible(boolean visible) {
        delimiter.setVisible(visible);
    }

    /**
     * Friends get mail and cancel, others the add button; a request gets add and cancel, an invite
     * cancel, each with its mark. Offline users are dimmed.
     */
    public void setUserState(USER_TYPE type, boolean online) {
        boolean isFriend = type.equals(USER_TYPE.FRIEND);
        mailButton.setVisible(isFriend);
        cancelButton.setVisible(!type.equals(USER_TYPE.NOT_FRIEND));
        if (addButton != null)
            addButton.setVisible(type.equals(USER_TYPE.NOT_FRIEND) || type.equals(USER_TYPE.REQUEST));
        markLabel.setText(type.equals(USER_TYPE.REQUEST) ? app.getTexts().translate("Friend request")
                : type.equals(USER_TYPE.INVITE) ? app.getTexts().translate("Request sent") : "");
        nameLabel.setColor(online ? Color.WHITE : Color.GRAY);
        avatar.setColor(1f, 1f, 1f, online ? 1f : 0.5f);
        Gdx.graphics.requestRendering();
    }

    /**
     * The rating above the name (hidden when negative) and, from a level of 7, the glow behind the
     * avatar: one picture each for 7-13, 14-20, 21-27 and 28 or more.
     */
    public void updateStats(long rating, int level) {
        ratingLabel.setText(app.formatThousands(Long.toString(rating)));
        ratingLabel.setWidth(ratingLabel.getPrefWidth());
        ratingLabel.setVisible(rating >= 0);
        if (level < 7)
            levelBadge.setVisible(false);
        else {
            String region = level < 14 ? "pw_light_7_" : level < 21 ? "pw_light_14_" : level < 28 ? "pw_light_21_" : "pw_light_28_";
            levelBadge.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion(region)));
            levelBadge.setVisible(true);
        }
        Gdx.graphics.requestRendering();
    }

    public void setDisplayName(String name) {
        nameLabel.setText(name);
        fitName();
        Gdx.graphics.requestRendering();
    }

    /**
     * Buttons are squares of 0.6 of the row height, placed from the right edge; the name takes the
     * width left between the avatar and the first button.
     */
    public void setRowWidth(float width) {
        setWidth(width);
        delimiter.setWidth(width);
        float size = getHeight() * 0.6f;
        float x = width - size * 1.3f;
        mailButton.setBounds(x, getHeight() * 0.2f, size, size);
        x -= size * 1.3f;
        cancelButton.setBounds(x, getHeight() * 0.2f, size, size);
        if (addButton != null)
            addButton.setBounds(width - size * 1.3f, getHeight() * 0.2f, size, size);
        fitName();
    }

    /**
     * The scale is reset before measuring, so a name shrunk once can grow back.
     */
    void fitName() {
        nameLabel.setFontScale(app.getTextStyles().fontScale * 0.2f);
        nameLabel.setWidth(cancelButton.getX() - nameLabel.getX() - getHeight() * 0.07f);
        if (nameLabel.getPrefWidth() > nameLabel.getWidth())
            nameLabel.setFontScale(nameLabel.getFontScaleX() * nameLabel.getWidth() * 0.9f / nameLabel.getPrefWidth());
    }
}
