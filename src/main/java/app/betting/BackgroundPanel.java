package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

import org.json.JSONException;
import org.json.JSONObject;

import app.table.TableScreen;

/**
 * Full-screen PIN pad for private games: a blocking layer with a centred dialog holding the
 * title, four digit slots, the digits 1-9 and 0, OK and backspace. It takes every touch, so the
 * rows beneath it cannot be tapped, and a touch outside the dialog closes it.
 * <p>
 * Opened with open(id) from the private games list, the PIN joins that game: the fourth digit, or
 * OK with at least one digit, sends "join" {id, password}. Added to the stage without open, as the
 * create screen does when "Private game" is ticked, the PIN becomes the new game's password
 * instead, and closing the pad without one unticks "Private game" again.
 */
public class BackgroundPanel extends Group {
    CardGameApp app;
    /**
     * Game the PIN is for, or NO_GAME while the pad collects the password for a game to create.
     */
    long gameId = NO_GAME;
    static final long NO_GAME = -1;
    static final int PIN_LENGTH = 4;
    /**
     * The digits typed so far, at most PIN_LENGTH. They survive a resize, which rebuilds the
     * actors.
     */
    String pin = "";
    Group dialog;
    Label[] digitLabels = new Label[PIN_LENGTH];

    public BackgroundPanel() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        // The whole layer catches touches; only those on the layer itself, outside the dialog and
        // its keys, do something (a key's touch comes here too, on its way up).
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (event.getTarget() == BackgroundPanel.this) {
                    close();
                }
                return true;
            }
        });
        resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
    }

    /**
     * Prepares the pad for joining the given game with an empty PIN. The caller adds the panel to
     * the stage.
     */
    public void open(long id) {
        gameId = id;
        pin = "";
        showPin();
    }

    /**
     * Rebuilds the layer for a new screen size, keeping the digits typed so far.
     */
    public void resize(float width, float height) {
        clearChildren();
        setBounds(0, 0, width, height);
        setTouchable(Touchable.enabled);

        dialog = new Group();
        Image dialogBackground = new Image(app.getAppController().getUiAtlas().findRegion("overlay_password"));
        // The dialog texture is fitted into 90% of the screen with its aspect ratio kept. Example: a
        // 300x400 texture on a 1000x1600 screen gives 900x1200, under the 1440 limit.
        float dialogWidth = 0.9f * width;
        float dialogHeight = dialogBackground.getHeight() * dialogWidth / dialogBackground.getWidth();
        if (dialogHeight > 0.9f * height) {
            dialogHeight = 0.9f * height;
            dialogWidth = dialogBackground.getWidth() * dialogHeight / dialogBackground.getHeight();
        }
        dialog.setBounds(width / 2 - dialogWidth / 2, height / 2 - dialogHeight / 2, dialogWidth, dialogHeight);
        dialogBackground.setBounds(0, 0, dialogWidth, dialogHeight);
        dialog.addActor(dialogBackground);
        addActor(dialog);

        BitmapFont font = app.getTextStyles().arialFont;
        float gap = 0.029411765f * dialogWidth;

        final Drawable cancel = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        final Drawable cancelPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        final Image cancelImage = new Image(cancel);
        cancelImage.setSize(0.06535948f * dialogWidth, 0.06535948f * dialogWidth);
        cancelImage.setPosition(0.10784314f * dialogWidth, dialogHeight - 0.06776181f * dialogHeight - cancelImage.getHeight());
        cancelImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancelPress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancel);
            }
        });
        cancelImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();
                close();
            }
        });
        dialog.addActor(cancelImage);

        Label title = new Label(app.getTexts().translate("Input password"), new Label.LabelStyle(font, Color.GRAY));
        title.setTouchable(Touchable.disabled);
        title.setFontScale(0.04f * height / font.getLineHeight());
        title.setHeight(0.04f * height);
        title.setPosition(dialogWidth / 2 - title.getPrefWidth() / 2, cancelImage.getY());
        dialog.addActor(title);

        Drawable number = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button"));
        Drawable numberPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_press"));
        // Rows from top to bottom: 1-3, 4-6, 7-9, then OK (-1), 0 and backspace (-2). Backspace
        // wears the cancel look and no text.
        int[][] keys = {{1, 2, 3}, {4, 5, 6}, {7, 8, 9}, {-1, 0, -2}};
        Group zeroKey = null;
        for (int row = 0; row < keys.length; row++) {
            for (int column = 0; column < 3; column++) {
                int key = keys[row][column];
                Group keyGroup = key == -2 ? buildKey(key, cancel, cancelPress, dialogWidth, height) : buildKey(key, number, numberPress, dialogWidth, height);
                keyGroup.setPosition(dialogWidth / 2 + (column - 1.5f) * keyGroup.getWidth() + (column - 1) * gap,
                        0.55f * dialogHeight - keyGroup.getHeight() + (keyGroup.getHeight() + gap) * (1 - row));
                dialog.addActor(keyGroup);
                if (key == 0)
                    zeroKey = keyGroup;
            }
        }

        Image pinBackground = new Image(app.getAppController().getUiAtlas().findRegion("password_back"));
        float pinHeight = 0.5f * (title.getY() - (dialogHeight / 2 + zeroKey.getHeight() + gap));
        pinBackground.setSize(pinBackground.getWidth() * pinHeight / pinBackground.getHeight(), pinHeight);
        pinBackground.setPosition(dialogWidth / 2 - pinBackground.getWidth() / 2, 0.55f * dialogHeight + zeroKey.getHeight() + gap + 0.25f * pinHeight);
        dialog.addActor(pinBackground);

        // The four slots sit at 1/8, 3/8, 5/8 and 7/8 of the PIN background.
        Label.LabelStyle digitStyle = new Label.LabelStyle(font, Color.RED);
        for (int i = 0; i < PIN_LENGTH; i++) {
            Label digit = new Label(" ", digitStyle);
            digit.setTouchable(Touchable.disabled);
            digit.setFontScale(0.05f * height / font.getLineHeight());
            digit.setHeight(0.05f * height);
            digit.setPosition(pinBackground.getX() + (0.125f + 0.25f * i) * pinBackground.getWidth() - digit.getPrefWidth(),
                    pinBackground.getY() + pinBackground.getHeight() / 2 - digit.getHeight() / 2);
            digitLabels[i] = digit;
            dialog.addActor(digit);
        }
        showPin();
    }

    /**
     * One round key of the pad. key 0-9 types a digit, -1 is OK and -2 is backspace. Each key is
     * 0.23856209 of the dialog width.
     */
    Group buildKey(final int key, final Drawable up, final Drawable down, float dialogWidth, float height) {
        final Group keyGroup = new Group();
        final Image keyImage = new Image(up);
        keyGroup.setSize(0.23856209f * dialogWidth, 0.23856209f * dialogWidth);
        keyImage.setSize(keyGroup.getWidth(), keyGroup.getHeight());
        keyGroup.addActor(keyImage);
        BitmapFont font = app.getTextStyles().arialFont;
        // Each key has its own style, so tinting it while pressed changes only this key's text.
        final Label.LabelStyle style = new Label.LabelStyle(font, Color.RED);
        keyGroup.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().button.play();
                keyImage.setDrawable(down);
                style.fontColor = Color.WHITE;
                if (key == -1) {
                    // OK with at least one digit uses the digits typed so far; with none it just
                    // closes the pad.
                    if (pin.length() > 0)
                        submit();
                    else
                        close();
                } else if (key == -2) {
                    // Backspace clears the last digit; once the PIN is empty it closes the pad.
                    if (pin.length() > 0) {
                        pin = pin.substring(0, pin.length() - 1);
                        showPin();
                    } else {
                        close();
                    }
                } else {
                    pin = pin + key;
                    showPin();
                    // The fourth digit submits straight away, so a fifth can never be typed.
                    if (pin.length() == PIN_LENGTH)
                        submit();
                }
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                keyImage.setDrawable(up);
                style.fontColor = Color.RED;
            }
        });
        String text;
        if (key == -1)
            text = "OK";
        else if (key == -2)
            text = "";
        else
            text = "" + key;
        Label label = new Label(text, style);
        label.setTouchable(Touchable.disabled);
        label.setFontScale(0.35f * keyImage.getHeight() / font.getLineHeight());
        label.setHeight(0.35f * keyImage.getHeight());
        label.setPosition(keyImage.getWidth() / 2 - label.getPrefWidth() / 2, keyImage.getHeight() / 2 - label.getHeight() / 2);
        keyGroup.addActor(label);
        return keyGroup;
    }

    /**
     * Writes the typed digits into the slots; empty slots show nothing.
     */
    void showPin() {
        for (int i = 0; i < PIN_LENGTH; i++) {
            if (digitLabels[i] != null)
                digitLabels[i].setText(i < pin.length() ? pin.substring(i, i + 1) : "");
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Uses the typed PIN: joins the opened game with it, or makes it the password of the game
     * being created. The pad closes with an empty PIN either way.
     */
    void submit() {
        String password = pin;
        pin = "";
        showPin();
        remove();
        if (gameId == NO_GAME) {
            app.createGameScreen.setPassword(password);
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("id", gameId);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The table is up before the join is sent; leaving the list screen stops its lookup.
        app.tableScreen = new TableScreen();
        app.tableScreen.gameId = gameId;
        app.setScreen(app.tableScreen);
        app.getConnection().sendMessage("join", params);
    }

    /**
     * Closes the pad and discards the digits. Closed without a password, the game to create is
     * no longer private.
     */
    void close() {
        pin = "";
        showPin();
        remove();
        if (gameId == NO_GAME)
            app.createGameScreen.resetPrivate();
    }
}
