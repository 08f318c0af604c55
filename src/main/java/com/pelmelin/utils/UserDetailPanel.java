package com.pelmelin.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.betting.ScaledLabel;
import app.betting.UserProfileDialog;
import com.pelmelin.CardGameApp;

import org.json.JSONException;

/**
 * Tag editor opened from a profile's "Add tag": a text field and a row of colours across the top
 * of the screen (above the on-screen keyboard), with Save and Cancel. Save stores the tag for this
 * user in the tag storage, shows it on the profile dialog it was opened from and refreshes the
 * status lines of the leaderboard rows. Both buttons close the panel.
 */
public class UserDetailPanel extends Group {

    /** The colour names the tag storage and the rows understand; RED is the no-tag colour. */
    static final String[] COLOR_NAMES = {"RED", "ORANGE", "YELLOW", "GREEN", "BLUE", "PURPLE", "BROWN", "BLACK"};
    static final Color[] COLORS = {Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, Color.PURPLE, Color.BROWN, Color.BLACK};

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    long userId;
    String color;

    Image background;
    ScaledLabel title;
    Image fieldBackground;
    TextField textField;
    Image[] swatches = new Image[COLORS.length];
    private Texture white;
    InfoPanel saveButton, cancelButton;

    public UserDetailPanel(long userId) {
        this.userId = userId;
        color = app.getTagStorage().getTagColor(userId);

        background = new Image(app.getAppController().getUiAtlas().findRegion("white"));
        background.setColor(0f, 0f, 0f, 0.85f);
        addActor(background);

        title = new ScaledLabel(app.getTexts().translate("Add tag"), app.getAppController().getWhiteStyle(), 0.2f,
                Touchable.disabled, 0, 0, Align.center, 0, 0);
        addActor(title);

        fieldBackground = new Image(app.getAppController().getUiAtlas().findRegion("center"));
        addActor(fieldBackground);
        TextField.TextFieldStyle style = new TextField.TextFieldStyle(app.getTextStyles().arialFont, Color.WHITE,
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("cursor")), null, null);
        textField = new TextField(app.getTagStorage().getTagText(userId), style);
        textField.setOnlyFontChars(false);
        textField.setMaxLength(20);
        textField.setMessageText(app.getTexts().translate("Tag"));
        addActor(textField);

        // The swatches tint a plain white picture (the atlas's "white" is the title bar's colour).
        white = new Texture("data/white.png");
        for (int i = 0; i < COLORS.length; i++) {
            final int index = i;
            swatches[i] = new Image(white);
            swatches[i].addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    color = COLOR_NAMES[index];
                    showSelection();
                }
            });
            addActor(swatches[i]);
        }

        // The buttons are built at their size on the current screen, so their captions are fitted
        // to it; resize only moves and stretches them.
        float line = app.getAppController().getScreenHeight() * 0.4f / 5f;
        float buttonWidth = app.getAppController().getScreenWidth() * 0.85f * 0.5f;
        Label saveLabel = new Label(app.getTexts().translate("Save"), app.getAppController().getWhiteStyle());
        saveButton = new InfoPanel(buttonWidth, line, 0, 0, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, app.getAppController().getUiAtlas(), saveLabel);
        addPressLook(saveButton);
        saveButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                save();
                close();
            }
        });
        addActor(saveButton);

        Label cancelLabel = new Label(app.getTexts().translate("Cancel"), app.getAppController().getWhiteStyle());
        cancelButton = new InfoPanel(buttonWidth, line, 0, 0, RSTCompositeButton.BUTTON_TYPE.WITHOUT_OUTLINE, app.getAppController().getUiAtlas(), cancelLabel);
        addPressLook(cancelButton);
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                close();
            }
        });
        addActor(cancelButton);

        showSelection();
        resize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
    }

    void addPressLook(final InfoPanel button) {
        button.addCaptureListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int b) {
                button.press();
                button.label.setColor(Color.GRAY);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int b) {
                button.release();
                button.label.setColor(Color.WHITE);
            }
        });
    }

    /**
     * The chosen colour is drawn opaque, the others faded.
     */
    void showSelection() {
        for (int i = 0; i < COLORS.length; i++) {
            swatches[i].setColor(COLORS[i].r, COLORS[i].g, COLORS[i].b, COLOR_NAMES[i].equals(color) ? 1f : 0.35f);
        }
        Gdx.graphics.requestRendering();
    }

    void save() {
        String text = textField.getText().trim();
        try {
            app.getTagStorage().saveTag(userId, text, color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (getParent() instanceof UserProfileDialog) {
            UserProfileDialog dialog = (UserProfileDialog) getParent();
            if (dialog.userId == userId) {
                // updateTag keeps the style for a non-empty tag, so the colour goes first.
                dialog.setTagColor(color);
                dialog.updateTag(text);
            }
        }
        if (app.leadersScreen != null)
            app.leadersScreen.refreshAvatars();
    }

    void close() {
        textField.getOnscreenKeyboard().show(false);
        if (getStage() != null)
            getStage().setKeyboardFocus(null);
        if (getParent() instanceof UserProfileDialog && ((UserProfileDialog) getParent()).t == this)
            ((UserProfileDialog) getParent()).t = null;
        remove();
        white.dispose();
        Gdx.graphics.requestRendering();
    }

    /**
     * The panel spans the screen width and the top 40% of its height. From the top down: the title,
     * the text field, the colour row and the two buttons, each a fifth of the panel.
     */
    public void resize(float width, float height) {
        float h = height * 0.4f;
        setBounds(0, height - h, width, h);
        float line = h / 5f;
        float margin = width * 0.05f;
        background.setBounds(0, 0, width, h);
        title.setBounds(0, line * 4, width, line);
        fieldBackground.setBounds(margin, line * 2.9f, width - 2 * margin, line);
        textField.setBounds(margin * 1.2f, line * 2.95f, width - 2.4f * margin, line * 0.9f);
        float size = Math.min(line * 0.9f, (width - 2 * margin) / COLORS.length * 0.8f);
        float step = (width - 2 * margin) / COLORS.length;
        for (int i = 0; i < COLORS.length; i++) {
            swatches[i].setBounds(margin + step * i + (step - size) * 0.5f, line * 1.6f, size, size);
        }
        float buttonWidth = (width - 3 * margin) * 0.5f;
        saveButton.setBounds(margin, line * 0.3f, buttonWidth, line);
        saveButton.layoutParts();
        saveButton.label.setBounds(0, 0, buttonWidth, line);
        cancelButton.setBounds(margin * 2 + buttonWidth, line * 0.3f, buttonWidth, line);
        cancelButton.layoutParts();
        cancelButton.label.setBounds(0, 0, buttonWidth, line);
    }
}
