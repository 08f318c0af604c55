/*
 * Builds one chat row, a scene2d group for a message the local user sent. The content depends on
 * the message JSON's "kind": plain text, "present" (gold text), "image", "asset" or "coll_item".
 * The constructor puts a bubble, a delete button and content into a right-aligned content group,
 * with a date label above it. An image message shows a spinning progress icon until showImage
 * replaces it; a cached copy reaches showImage on the render thread, otherwise a "get_img" request
 * goes to the server. showImage and resize share the overlay fields: tapping the image opens a
 * full-screen preview, and resize rebuilds it while it is open.
 */
package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.CardGameApp;
import app.betting.ConfirmCallback;

/**
 * The row spans the full screen width, and its height is always the content group's height plus
 * 1.5 times the date label's min height. That height is recomputed each time the content changes
 * size.
 */
public class RSTChatMyMessage extends Group{

    CardGameApp app;

    MESSAGE_TYPE type;
    /**
     * Keys read from this object are "msg", "kind", "dtc", "id" and "payload"; optString gives ""
     * and optLong gives 0 when a key is absent.
     */
    JSONObject message;
    Label messageLabel;
    Image bubble;
    /**
     * The nine-patch's natural size, read before the bubble is resized; an image placeholder is
     * 1.5 times this.
     */
    float baseWidth;
    float baseHeight;
    Label dateLabel;
    Group contentGroup;
    Image deleteButton;
    /**
     * Set only for "image" messages; showImage stops its rotation and detaches it, but leaves the
     * field set.
     */
    public Image progressIcon;
    /**
     * Set for "asset" messages and by showImage; the preview overlay reads its drawable when it is
     * opened or rebuilt.
     */
    Image contentImage;


    /**
     * Exists only while overlayShown is true, between a tap on the image and a tap on the preview
     * that closes it.
     */
    Group overlayGroup;
    Image overlayBackground;
    boolean overlayShown;

    /**
     * Set by a long press on the image and cleared by the next click, so the click that ends a
     * long press does not also open the preview.
     */
    boolean longPressed;

    /**
     * normalDrawable and pressedDrawable are the delete button's idle and pressed looks.
     */
    public RSTChatMyMessage (MESSAGE_TYPE t, JSONObject m, final TextureRegionDrawable normalDrawable, final TextureRegionDrawable pressedDrawable) {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        type = t;
        message = m;
        messageLabel = new Label(m.optString("msg"), app.getAppController().getWhiteStyle());
        messageLabel.setFontScale(app.getTextStyles().fontScale * 0.19f);
        messageLabel.setTouchable(Touchable.disabled);
        if (m.optString("kind").equals("present")) messageLabel.setStyle(app.getAppController().getGoldStyle());
        // Caps the text at 85% of the base size and lets longer text wrap. Example with base size
        // 1000: a label 900 wide becomes 850 and wraps, while one 300 wide keeps 300.
        if (messageLabel.getMinWidth() > app.getAppController().getBaseSize() * 0.85f) {
            messageLabel.setWidth(app.getAppController().getBaseSize() * 0.85f);
        } else {
            messageLabel.setWidth(messageLabel.getPrefWidth());
        }
        messageLabel.setWrap(true);
        messageLabel.setAlignment(Align.bottom | Align.left);
        bubble = new Image(app.getAppController().getUiAtlas().createPatch("message_my"));
        baseWidth = bubble.getWidth();
        baseHeight = bubble.getHeight();
        // The bubble is the label plus padding. With base size 1000 and a label 300 by 40, the
        // bubble is 300+7+16 = 323 wide and 40+13 = 53 tall.
        bubble.setSize(messageLabel.getWidth() + 7f + app.getAppController().getBaseSize() * 0.016f, messageLabel.getMinHeight() + app.getAppController().getBaseSize() * 0.013f);
        // An image placeholder ignores the label's size, since the real size is only known once
        // showImage runs.
        if (m.optString("kind").equals("image")) {
            bubble.setWidth(baseWidth * 1.5f);
            bubble.setHeight(baseHeight * 1.5f);
        }
        dateLabel = new Label(app.formatDateShort(m.optString("dtc")), app.getAppController().getGrayStyle());
        dateLabel.setFontScale(app.getTextStyles().fontScale * 0.12f);
        dateLabel.setTouchable(Touchable.disabled);
        // The label spans the whole row and aligns right, so the date sits over the right-aligned
        // bubble.
        dateLabel.setWidth(app.getAppController().getScreenWidth());
        dateLabel.setAlignment(Align.right | Align.bottom);
        // The delete button's top half rises above the bubble. A blank background with that much
        // bottom padding lifts the date clear of it: the date's place and the row height below
        // follow the label's min height, which includes the padding.
        Label.LabelStyle dateStyle = new Label.LabelStyle(dateLabel.getStyle());
        dateStyle.background = new BaseDrawable();
        dateStyle.background.setBottomHeight(app.getAppController().getScreenHeight() * 0.016f);
        dateLabel.setStyle(dateStyle);

        contentGroup = new Group();
        contentGroup.setHeight(bubble.getHeight());
        contentGroup.setWidth(bubble.getWidth());
        // Pins the content group's right edge to the screen's right edge at the row's bottom.
        contentGroup.setPosition(app.getAppController().getScreenWidth() - contentGroup.getWidth(), 0f);
        // The name carries the message id as text, and both delete handlers parse it back. An id
        // beyond int range makes parseInt throw; that exception is caught and printed, and no
        // delete is sent.
        contentGroup.setName("" + m.optLong("id"));

        messageLabel.setPosition(app.getAppController().getBaseSize() * 0.008f, app.getAppController().getBaseSize() * 0.008f);
        contentGroup.addActor(bubble);
        contentGroup.addActor(messageLabel);

        deleteButton = new Image(normalDrawable);
        deleteButton.setSize(app.getAppController().getScreenHeight() * 0.032f, app.getAppController().getScreenHeight() * 0.032f);
        // Centres the button on the bubble's top-left corner. This line is repeated after every
        // change to the bubble's size.
        deleteButton.setPosition(bubble.getX() - deleteButton.getWidth() * 0.5f, bubble.getTop() - deleteButton.getHeight() * 0.5f);
        // The dialog opens on press rather than release. touchDown returns true so that touchUp
        // reaches this listener and restores the idle look.
        deleteButton.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                deleteButton.setDrawable(pressedDrawable);
                try {
                    app.getMenuHandler().openDialog(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject delete = new JSONObject();
                            try {
                                // Confirming only sends "delete_msg"; this row is not removed
                                // here.
                                delete.put("msg_id", Integer.parseInt(contentGroup.getName()));
                                app.getConnection().sendMessage("delete_msg", delete);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, app.getTexts().translate("Delete message?"), app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                deleteButton.setDrawable(normalDrawable);
            }
        });
        contentGroup.addActor(deleteButton);

        // A long press anywhere on the content group opens the same confirmation, using the name
        // of the actor it is given as the id.
        contentGroup.addCaptureListener(new ActorGestureListener() {
            @Override
            public boolean longPress(final Actor target, float x, float y) {
                try {
                    app.getMenuHandler().openDialog(new ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            JSONObject delete = new JSONObject();
                            try {
                                delete.put("msg_id", Integer.parseInt(target.getName()));
                                app.getConnection().sendMessage("delete_msg", delete);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, app.getTexts().translate("Delete message?"), app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Example: a content group 53 tall with a date min height of 30 gives a row of 53 + 45 =
        // 98.
        setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
        setWidth(app.getAppController().getScreenWidth());
        addActor(contentGroup);

        if (m.optString("kind").equals("image")) {
            // Records the payload against this message's id in the chat screen's pending-image
            // map.
            app.chatScreen.pendingImages.put(m.optString("payload"), m.optLong("id"));
            progressIcon = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
            progressIcon.setSize(bubble.getWidth() * 0.7f, bubble.getWidth() * 0.7f);
            progressIcon.setPosition(bubble.getX(), bubble.getY() + (bubble.getHeight() - bubble.getWidth() * 0.7f) * 0.5f);
            contentGroup.addActor(progressIcon);
            progressIcon.setOrigin(progressIcon.getWidth() * 0.5f, progressIcon.getHeight() * 0.5f);
            // 1200 full turns over 1200 seconds, one turn per second, keeps the icon spinning
            // while it waits.
            progressIcon.addAction(Actions.rotateTo(1200f * 360f, 1200f));
            if (app.getMenuHandler().hasCachedAvatar(m.optString("payload"), false)) {
                 // The cached image is read and turned into a texture in a runnable posted to the
                 // render thread, which runs after this constructor has returned.
                 Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        File dir = new File(app.getMenuHandler().getCacheDirPath(message.optString("payload")));
                        // The cache file is named from the payload's String.hashCode plus ".cim",
                        // in the directory getCacheDirPath returns for that payload.
                        File output = new File(dir, "" + message.optString("payload").hashCode() + ".cim");
                        Pixmap pixmap = PixmapIO.readCIM(new FileHandle(output));
                        float height = pixmap.getHeight();
                        float width = pixmap.getWidth();
                        // Keeps the aspect ratio and caps the width at 75% of the base size. With
                        // base 1000, a 1000 by 600 pixmap becomes 750 by 450.
                        if (width > app.getAppController().getBaseSize() * 0.75f) {
                            height *= app.getAppController().getBaseSize() * 0.75f / width;
                            width = app.getAppController().getBaseSize() * 0.75f;
                        }
                        showImage(width, height, pixmap);
                        // showImage has already built a Texture from the pixmap, so the pixmap can
                        // be freed.
                        pixmap.dispose();
                    }
                });
            } else {
                JSONObject request = new JSONObject();
                try {
                    request.put("id", m.optString("payload"));
                    app.getConnection().sendMessage("get_img", request);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (m.optString("kind").equals("asset")) {
            messageLabel.setVisible(false);
            try {
                Image icon = new Image(app.getAppController().getUiAtlas().findRegion("present_chat"));
                icon.setSize(app.getAppController().getBaseSize() * 0.25f, app.getAppController().getBaseSize() * 0.25f);
                Texture t_contentImage = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                        + m.optString("payload") + "/icon.png"), true);
                t_contentImage.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                contentImage = new Image(t_contentImage);
                // The asset picture is 0.704 of the frame icon, centred horizontally and
                // bottom-aligned with it.
                contentImage.setSize(icon.getWidth() * 0.704f, icon.getHeight() * 0.704f);

                // The frame sits at (4, 7), leaving 5 above and 11 to the right. With base 1000
                // the icon is 250, so the group is 265 wide and 262 tall.
                contentGroup.setHeight(icon.getHeight() + 12f);
                contentGroup.setWidth(icon.getWidth() + 15f);
                setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
                bubble.setSize(contentGroup.getWidth(), contentGroup.getHeight());
                deleteButton.setPosition(bubble.getX() - deleteButton.getWidth() * 0.5f, bubble.getTop() - deleteButton.getHeight() * 0.5f);
                icon.setPosition(4f, 7f);
                contentGroup.addActor(icon);
                contentImage.setPosition(icon.getX() + (icon.getWidth() - contentImage.getWidth()) * 0.5f, icon.getY());
                contentGroup.addActor(contentImage);
                // Re-pins to the right edge, since the width just changed.
                contentGroup.setPosition(app.getAppController().getScreenWidth() - contentGroup.getWidth(), 0f);
                dateLabel.setPosition(0f, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
                // Whether the pane was scrolled exactly to the bottom is read before the relayout.
                // validate then recomputes the content height, and the pane is scrolled back to
                // the bottom only if it was there before.
                boolean isAtBottom = true;
                if (app.chatScreen.scrollPane.getScrollPercentY() != 1.0f) isAtBottom = false;
                app.chatScreen.messagesTable.invalidate();
                app.chatScreen.scrollPane.validate();
                if (isAtBottom) {
                    app.chatScreen.scrollPane.setScrollPercentY(1.0f);
                }
                app.chatScreen.scrollPane.invalidate();
            } catch (Exception e) {
                messageLabel.setVisible(true);
                e.printStackTrace();
            }
        } else if (m.optString("kind").equals("coll_item")) {
            messageLabel.setVisible(false);
            try {
                Image icon = new Image(app.getAppController().getUiAtlas().findRegion("present_chat"));
                icon.setSize(app.getAppController().getBaseSize() * 0.25f, app.getAppController().getBaseSize() * 0.25f);
                // The payload is itself JSON text carrying "group", "coll_id" and "item_id".
                JSONObject item = new JSONObject(m.optString("payload"));

                Group innerGroup = new Group();
                innerGroup.setSize(icon.getWidth() * 0.704f, icon.getHeight() * 0.704f);

                // The group defaults to the first five characters of coll_id. The substring is
                // evaluated even when "group" is present, so a coll_id shorter than five
                // characters throws, and the catch brings the text label back.
                if (item.optString("group", item.optString("coll_id").substring(0, 5)).equals("shirt")) {
                    Texture t_contentImage = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                            + item.optString("coll_id") + "/" + app.cardName(item.optInt("item_id")) + ".png"), true);
                    t_contentImage.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image cardImage = new Image(t_contentImage);

                    Texture t_shirtTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                            + item.optString("coll_id") + "/shirt.png"), true);
                    t_shirtTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image shirtImage = new Image(t_shirtTexture);
                    // Card back and card face share one size: 80% of the inner group's height,
                    // with the width taken from the face's aspect ratio.
                    shirtImage.setSize(innerGroup.getHeight() * 0.8f * cardImage.getWidth() / cardImage.getHeight(), innerGroup.getHeight() * 0.8f);
                    cardImage.setSize(shirtImage.getWidth(), shirtImage.getHeight());

                    // The back is shifted left and up and the face right and down, so the two
                    // overlap like a fanned pair with the face on top.
                    shirtImage.setPosition(innerGroup.getWidth() * 0.5f - shirtImage.getWidth() * 0.65f,
                                innerGroup.getHeight() * 0.5f - shirtImage.getHeight() * 0.4f);
                    cardImage.setPosition(innerGroup.getWidth() * 0.5f - cardImage.getWidth() * 0.35f,
                            innerGroup.getHeight() * 0.5f - cardImage.getHeight() * 0.6f);
                    innerGroup.addActor(shirtImage);
                    innerGroup.addActor(cardImage);
                } else if (item.optString("group", item.optString("coll_id").substring(0, 5)).equals("smile")) {
                    // Item numbers below 10 get a leading zero: item 7 gives "smile_07.png", item
                    // 12 gives "smile_12.png".
                    String file = item.optString("group", item.optString("coll_id").substring(0, 5))
                            + (item.optInt("item_id") < 10 ? "_0" : "_") + item.optInt("item_id") + ".png";
                    Texture t_contentImage = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"
                            + item.optString("coll_id") + "/" + file), true);
                    t_contentImage.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    Image cardImage = new Image(t_contentImage);
                    // Fills the inner group's height at the picture's aspect ratio, centred both
                    // ways. If the group is neither value, the inner group stays empty and only
                    // the frame icon shows.
                    cardImage.setSize(innerGroup.getHeight() * cardImage.getWidth() / cardImage.getHeight(), innerGroup.getHeight());
                    cardImage.setPosition((innerGroup.getWidth() - cardImage.getWidth()) * 0.5f,
                            (innerGroup.getHeight() - cardImage.getHeight()) * 0.5f);
                    innerGroup.addActor(cardImage);
                }

                // Same frame layout as the asset case: the icon at (4, 7), inside a group 15 wider
                // and 12 taller than the icon.
                contentGroup.setHeight(icon.getHeight() + 12f);
                contentGroup.setWidth(icon.getWidth() + 15f);
                setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
                bubble.setSize(contentGroup.getWidth(), contentGroup.getHeight());
                deleteButton.setPosition(bubble.getX() - deleteButton.getWidth() * 0.5f, bubble.getTop() - deleteButton.getHeight() * 0.5f);
                icon.setPosition(4f, 7f);
                contentGroup.addActor(icon);
                innerGroup.setPosition(icon.getX() + (icon.getWidth() - innerGroup.getWidth()) * 0.5f, icon.getY());
                contentGroup.addActor(innerGroup);
                contentGroup.setPosition(app.getAppController().getScreenWidth() - contentGroup.getWidth(), 0f);
                dateLabel.setPosition(0f, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
                boolean isAtBottom = true;
                if (app.chatScreen.scrollPane.getScrollPercentY() != 1.0f) isAtBottom = false;
                app.chatScreen.messagesTable.invalidate();
                app.chatScreen.scrollPane.validate();
                if (isAtBottom) {
                    app.chatScreen.scrollPane.setScrollPercentY(1.0f);
                }
                app.chatScreen.scrollPane.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                messageLabel.setVisible(true);
            }
        }

        // Runs for every kind and sets the date 20% of its min height above the content group's
        // final top.
        dateLabel.setPosition(0f, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        dateLabel.setName("date" + m.optLong("id"));
        // The "cell" and "date" prefixes give the row and its date label distinct names built on
        // the same id.
        setName("cell" + m.optLong("id"));
        addActor(dateLabel);
    }

    /**
     * Re-pins the content to a new row width. height is used only to rebuild an open preview.
     */
    public void resize(float width, float height) {
        contentGroup.setPosition(width - contentGroup.getWidth(), 0f);
        setWidth(width);
        dateLabel.setWidth(width);
        dateLabel.setPosition(0f, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        if (overlayShown) {
            // rebuild the full-screen image preview for the new size
            overlayGroup.remove();
            overlayGroup = new Group();
            overlayGroup.setSize(width, height);
            overlayBackground = new Image(app.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
            overlayBackground.setSize(overlayGroup.getWidth(), overlayGroup.getHeight());
            overlayGroup.addActor(overlayBackground);
            Image image = new Image(contentImage.getDrawable());
            // Fits the preview to 90% of the height, then caps it at 90% of the width. On a 1000
            // by 2000 screen, a 400 by 300 image gives 2400 by 1800, which is capped to 900 by
            // 675.
            float imgHeight = height * 0.9f;
            float imgWidth = image.getWidth() * (imgHeight / image.getHeight());
            if (imgWidth > width * 0.9f) {
                imgHeight *= width * 0.9f / imgWidth;
                imgWidth = width * 0.9f;
            }
            // A tap anywhere on the overlay, background included, closes it and clears
            // overlayShown.
            overlayGroup.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    overlayShown = false;
                    overlayGroup.remove();
                }
            });
            image.setSize(imgWidth, imgHeight);
            image.setPosition((overlayGroup.getWidth() - image.getWidth()) * 0.5f, (overlayGroup.getHeight() - image.getHeight()) * 0.5f);
            overlayGroup.addActor(image);
            app.overlay.addActor(overlayGroup);
        }
    }
    /**
     * width and height are the bubble's and content group's size. The picture is 15 narrower and
     * 12 shorter, and sits at (4, 7) inside the bubble's frame.
     */
    public void showImage(float width, float height, Pixmap pixmap) {
        if (progressIcon != null) {
            progressIcon.clearActions();
            progressIcon.remove();
        }
        // The texture copies the pixmap's pixels now, which is why the caller may dispose the
        // pixmap right after this returns.
        Texture t_contentImage = new Texture(pixmap);
        t_contentImage.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        contentImage = new Image(t_contentImage);
        contentImage.setHeight(height - 12f);
        contentImage.setWidth(width - 15f);

        contentImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // When a long press came first, this click only resets the flag and no preview
                // opens.
                if (!longPressed) {
                    overlayShown = true;
                    overlayGroup = new Group();
                    // The preview covers the current screen size; resize later rebuilds it with
                    // new dimensions while it stays open.
                    overlayGroup.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
                    overlayBackground = new Image(app.getAppController().getUiAtlas().findRegion("background_reconnect_layer"));
                    overlayBackground.setSize(overlayGroup.getWidth(), overlayGroup.getHeight());
                    overlayGroup.addActor(overlayBackground);
                    Image image = new Image(contentImage.getDrawable());
                    float imgHeight = app.getAppController().getScreenHeight() * 0.9f;
                    float imgWidth = image.getWidth() * (imgHeight / image.getHeight());
                    if (imgWidth > app.getAppController().getScreenWidth() * 0.9f) {
                        imgHeight *= app.getAppController().getScreenWidth() * 0.9f / imgWidth;
                        imgWidth = app.getAppController().getScreenWidth() * 0.9f;
                    }
                    overlayGroup.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            overlayShown = false;
                            overlayGroup.remove();
                        }
                    });
                    image.setSize(imgWidth, imgHeight);
                    image.setPosition((overlayGroup.getWidth() - image.getWidth()) * 0.5f, (overlayGroup.getHeight() - image.getHeight()) * 0.5f);
                    overlayGroup.addActor(image);
                    app.overlay.addActor(overlayGroup);
                } else {
                    longPressed = false;
                }
            }
        });

        // This is a capture listener, so the flag is set before the click reaches the image's own
        // listener.
        contentImage.addCaptureListener(new ActorGestureListener() {
            @Override
            public boolean longPress(Actor actor, float x, float y) {
                longPressed = true;
                return true;
            }
        });

        setHeight(height + dateLabel.getMinHeight() * 1.5f);
        contentGroup.setHeight(height);
        contentGroup.setWidth(width);

        // The bubble takes the full given size, and the delete button is recentred on its new
        // top-left corner.
        bubble.setSize(width, height);
        deleteButton.setPosition(bubble.getX() - deleteButton.getWidth() * 0.5f, bubble.getTop() - deleteButton.getHeight() * 0.5f);

        contentImage.setPosition(4f, 7f);
        contentGroup.addActor(contentImage);
        // Re-pins the content group to the right edge, since its width changed.
        contentGroup.setPosition(app.getAppController().getScreenWidth() - contentGroup.getWidth(), 0f);
        dateLabel.setPosition(0f, contentGroup.getTop() + dateLabel.getMinHeight() * 0.2f);
        setHeight(contentGroup.getHeight() + dateLabel.getMinHeight() * 1.5f);
        // As in the constructor, the pane is kept at the bottom after the row grows only if it was
        // exactly at the bottom before.
        boolean isAtBottom = true;
        if (app.chatScreen.scrollPane.getScrollPercentY() != 1.0f) isAtBottom = false;
        app.chatScreen.messagesTable.invalidate();
        app.chatScreen.scrollPane.validate();
        if (isAtBottom) {
            app.chatScreen.scrollPane.setScrollPercentY(1.0f);
        }
        app.chatScreen.scrollPane.invalidate();
    }

    public enum MESSAGE_TYPE {
        TEXT, IMAGE
    }

}
