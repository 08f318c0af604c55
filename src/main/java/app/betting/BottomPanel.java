package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile strip that sits on the bottom bar: the own avatar, the name, and the coins and credits
 * rows with their add buttons. It is built once (MainMenuScreen) and moved onto every stage that
 * shows it; refresh() re-reads the values from the connection.
 */
public class BottomPanel extends Group {

    CardGameApp app;
    /**
     * The panel's background image; screens size their title rows and tab bars from its height.
     */
    public Image header;
    Image avatarImage;
    Label nameLabel;
    Image delimiter;
    Button coinsButton, pointsButton;
    Button addCoinsButton, addPointsButton;
    Image coinIcon, pointsIcon;
    Label coinsLabel, pointsLabel;

    public BottomPanel(float width, float height) {
        app = (CardGameApp) Gdx.app.getApplicationListener();

        header = new Image(app.getAppController().getUiAtlas().findRegion("top_panel"));
        addActor(header);

        avatarImage = new Image(app.getAppController().getUiAtlas().findRegion("ava_default"));
        avatarImage.setName("avatarImage");
        avatarImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Tapping the own avatar asks for the own user info; the user_info handler shows
                // the profile when the reply arrives.
                JSONObject params = new JSONObject();
                try {
                    params.put("id", app.getConnection().userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                app.getConnection().sendMessage("get_user_info", params);
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                return true;
            }
        });
        addActor(avatarImage);

        nameLabel = new Label(app.getConnection().userName, app.getAppController().getGrayStyle());
        nameLabel.setAlignment(Align.center);
        // The old top panel's scales were for a font generated at 15% of the screen height; the
        // label fonts are smaller now, so the scales are taken relative to their base (as ScaledLabel does).
        nameLabel.setFontScale(0.2f * app.getTextStyles().fontScale);
        nameLabel.setName("titleLabel");
        addActor(nameLabel);

        delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
        delimiter.setColor(Color.GRAY);
        addActor(delimiter);

        coinsButton = new Button(new Button.ButtonStyle());
        addCoinsButton = new Button(new Button.ButtonStyle(
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add_press")), null));
        // Looked up by name by screens that hide one of the two add buttons.
        addCoinsButton.setName("addCoinsButton");
        coinsButton.addActor(addCoinsButton);
        coinIcon = new Image(app.getAppController().getUiAtlas().findRegion("coin"));
        coinsButton.addActor(coinIcon);
        coinsLabel = new Label("", app.getAppController().getRedStyle());
        coinsLabel.setFontScale(0.26666665f * app.getTextStyles().fontScale);
        coinsLabel.setAlignment(Align.right);
        coinsLabel.setName("coins");
        coinsButton.addActor(coinsLabel);
        coinsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                app.setScreen(app.coinsShopScreen);
            }
        });
        addActor(coinsButton);

        pointsButton = new Button(new Button.ButtonStyle());
        addPointsButton = new Button(new Button.ButtonStyle(
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add")),
                new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_add_press")), null));
        addPointsButton.setName("addPointButton");
        pointsButton.addActor(addPointsButton);
        pointsIcon = new Image(app.getAppController().getUiAtlas().findRegion("dollar"));
        pointsButton.addActor(pointsIcon);
        pointsLabel = new Label("", app.getAppController().getRedStyle());
        pointsLabel.setFontScale(0.26666665f * app.getTextStyles().fontScale);
        pointsLabel.setAlignment(Align.right);
        pointsLabel.setName("points");
        pointsButton.addActor(pointsLabel);
        pointsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
                // The credits shop starts from an empty list and asks for the prices again.
                app.pointsShopScreen.prepare();
                app.setScreen(app.pointsShopScreen);
            }
        });
        addActor(pointsButton);

        layout(width, height, app.getAppController().getScreenHeight());
        refresh();
    }

    /**
     * Puts the panel back in its default state before a screen adds it: both add buttons shown
     * and usable, laid out for the current screen size. Screens that hide a button do so after.
     */
    public void reset() {
        addCoinsButton.setVisible(true);
        addPointsButton.setVisible(true);
        coinsButton.setTouchable(Touchable.enabled);
        pointsButton.setTouchable(Touchable.enabled);
        layout(getWidth(), getHeight(), app.getAppController().getScreenHeight());
    }

    /**
     * Re-reads the name, coins, credits and the own avatar. Call it before the panel is shown.
     */
    public void refresh() {
        // The table fades the panel out (CardGameApp.fadeBalanceButton); the screens that add it
        // again after the table show it whole.
        clearActions();
        setVisible(true);
        getColor().a = 1f;
        nameLabel.setText(app.getConnection().userName);
        coinsLabel.setText(app.formatThousands(String.valueOf(app.getConnection().coins)));
        pointsLabel.setText(app.formatThousands(String.valueOf(app.getConnection().points)));
        if (app.getAppController().isLoaded()) {
            // Built the same way StartScreen builds its avatar image.
            avatarImage.setDrawable(new Image(app.getAppController().getTexture()).getDrawable());
        }
    }

    /**
     * Lays the panel out for a new size. It rests on the bottom bar, which overlaps it by 14/112 of
     * the bar height, and is lowered if its top would pass screenHeight.
     */
    public void layout(float width, float height, float screenHeight) {
        setSize(width, height);
        float y = app.getAppController().getBottomBar().getHeight() * 98f / 112f;
        if (y + height > screenHeight) y = screenHeight - height;
        setPosition(0, y);

        header.setBounds(0, 0, width, height);

        // The same proportions as the old top panel: the avatar is 179/250 of the panel height
        // and 14/302 above its bottom edge.
        avatarImage.setPosition(0, height * 14f / 302f);
        avatarImage.setSize(height * 179f / 250f, height * 179f / 250f);

        float h = height - avatarImage.getHeight();
        nameLabel.setPosition(0, avatarImage.getY() + avatarImage.getHeight());
        nameLabel.setSize(width, h);

        delimiter.setWidth(width);
        delimiter.setHeight(delimiter.getPrefHeight() * 0.5f);
        delimiter.setPosition(0, avatarImage.getY() + avatarImage.getHeight());

        // Coins are the upper half right of the avatar, credits the lower half.
        layoutRow(coinsButton, addCoinsButton, coinIcon, coinsLabel, width - avatarImage.getWidth(), avatarImage.getHeight() / 2f);
        coinsButton.setPosition(avatarImage.getWidth(), avatarImage.getY() + avatarImage.getHeight() / 2f);
        layoutRow(pointsButton, addPointsButton, pointsIcon, pointsLabel, width - avatarImage.getWidth(), avatarImage.getHeight() / 2f);
        pointsButton.setPosition(avatarImage.getWidth(), avatarImage.getY());
    }

    /**
     * The label leaves twice the row height on its right for the icon and the add button.
     */
    void layoutRow(Button row, Button add, Image icon, Label label, float w, float h) {
        row.setSize(w, h);
        add.setSize(h * 0.8f, h * 0.8f);
        add.setPosition(w - h * 0.9f, 0.1f * h);
        icon.setSize(add.getWidth() * 1.25f, add.getHeight() * 1.25f);
        icon.setPosition(w - h * 1.9f, 0);
        label.setSize(w - 2 * h, h * 0.8f);
        label.setPosition(0, 0.1f * h);
    }
}
