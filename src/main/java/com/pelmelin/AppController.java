package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.utils.DurakBottomBar;
import app.settings.GameSettings;
import app.betting.BottomPanel;
import app.betting.UserProfileDialog;

import java.util.HashMap;

/**
 * Holds shared UI state: label styles, atlases, layout metrics and the drawable cache used by the
 * avatar timers. Several methods cast Gdx.app.getApplicationListener() to CardGameApp, so they
 * throw ClassCastException under any other listener.
 */
public class AppController {
    public boolean autoPlay = false;
    public boolean tutorialShown = false;
    public TextureAtlas cardAtlas;
    public TextureAtlas secondaryAtlas;
    public enum TEXTURE_TYPE {
        RGBA4444,
        RGBA8888
    }
    private Preferences preferences;
    private GameSettings gameSettings;
    final String prefix = "PELMELIN";
    private Label.LabelStyle yellowStyle, greenStyle, blackStyle, grayStyle, whiteAltStyle, grayAltStyle, redAltStyle, cyanStyle, blackAltStyle, bronzeStyle, goldStyle, orangeStyle, purpleStyle, brownStyle,
            darkGrayAltStyle;
    private TextureAtlas atlas4444;
    private TextureAtlas atlas8888;
    private TextureRegionDrawable background;
    private Image topImage, bottomImage, centerImage;
    private float barWidth;
    private float padding;
    private float spacing;
    private float marginY;
    private float marginX;
    private String timerType;
    private String title = "";
    private String subtitle;
    private UserProfileDialog gameSession;
    private BottomPanel gameState;
    private DurakBottomBar bottomBar;
    private String labelText;
    private boolean soundEnabled;
    private boolean musicEnabled;
    private float scaleX;
    private float scaleY;
    private float offsetX;
    private float offsetY;
    private Texture texture;
    private boolean loaded = false;
    public Label.LabelStyle getRedStyle() {
        return redStyle;
    }

    public Label.LabelStyle getOrangeStyle() {
        return orangeStyle;
    }
    public Label.LabelStyle getPurpleStyle() {
        return purpleStyle;
    }
    public Label.LabelStyle getBrownStyle() {
        return brownStyle;
    }
    private Label.LabelStyle redStyle, darkGrayStyle, whiteStyle;
    /**
     * Shared by every AvatarTimer. Keys join the timer type, frame index and total, so two timers
     * with the same type and total reuse each other's frames. AvatarTimer recreates the map if it
     * has been set to null.
     */
    HashMap<String, Drawable> drawableCache = new HashMap<>();
    public AppController() {

    }

    /**
     * Returns null until setupPreferences has run. A failure in the reflective write below is only
     * printed, and the preferences are still returned.
     */
    public Preferences getPreferences() {
        // Sets a public field of the application listener via reflection.
        try {
            ((CardGameApp) Gdx.app.getApplicationListener()).getClass().getField("par").set((CardGameApp) Gdx.app.getApplicationListener(), "bet");
        }catch (Exception e){
            e.printStackTrace();
        }
        return preferences;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any type other than RGBA8888 goes to the 4444 slot, and a null type throws
     * NullPointerException. A second call for the same type replaces the earlier atlas.
     */
    public void setAtlas(TextureAtlas atlas, TEXTURE_TYPE type) {
        if (type.equals(TEXTURE_TYPE.RGBA8888)) {
            atlas8888 = atlas;
        } else {
            atlas4444 = atlas;
        }
    }

    public TextureAtlas getAtlas4444() {
        return atlas4444;
    }

    public TextureAtlas getAtlas8888() {
        return atlas8888;
    }

    /**
     * Needs the app's text styles to have their fonts loaded, because each style takes the font
     * reference as it is at this moment. The compact branch leaves redStyle, grayStyle,
     * greenStyle, goldStyle, orangeStyle, purpleStyle and brownStyle untouched. Their getters then
     * return whatever an earlier call set, or null if no earlier call set them.
     */
    public void initStyles(boolean useSmallerFont) {
        CardGameApp cardGameApp = (CardGameApp) Gdx.app.getApplicationListener();
        if (useSmallerFont){
            whiteStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.WHITE);
            blackStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.BLACK);
            darkGrayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.DARK_GRAY);
            yellowStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.YELLOW);
            whiteAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.WHITE);
            grayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.GRAY);
            darkGrayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.DARK_GRAY);
            redAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.RED);
            // Both branches use the same cyan: full green and blue, no red.
            cyanStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, new Color(0,1,1,1));
            blackAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, Color.BLACK);
            // Bronze comes from the 8-bit values 177 and 102, about (0.69, 0.40, 0) in 0..1
            // channels.
            bronzeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().compactFont, new Color(177f/255f,102f/255f,0,1));
        } else {
            whiteStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.WHITE);
            blackStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.BLACK);
            darkGrayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.DARK_GRAY);
            yellowStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.YELLOW);
            redStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.RED);
            grayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().primaryFont, Color.GRAY);

            whiteAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.WHITE);
            grayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.GRAY);
            darkGrayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.DARK_GRAY);
            redAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.RED);
            orangeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.ORANGE);
            // Gold is full red with green at 236/255, about 0.93, and no blue.
            goldStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, new Color(1,236f/255f,0,1));
            greenStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.GREEN);
            cyanStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, new Color(0,1,1,1));
            purpleStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.PURPLE);
            brownStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.BROWN);
            blackAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, Color.BLACK);
            bronzeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().secondaryFont, new Color(177f/255f,102f/255f,0,1));
        }
    }

    /**
     * Each call builds a new GameSettings, so an object taken from getStats() earlier is no longer
     * the one returned. A failure in the reflective write is printed and swallowed.
     */
    public void setupPreferences(Preferences prefs) {
        preferences = prefs;

        gameSettings = new GameSettings();
        // Sets a public field of the server list via reflection.
        try {
            ((CardGameApp) Gdx.app.getApplicationListener()).getServerList().getClass().getField("log").set(((CardGameApp) Gdx.app.getApplicationListener()).getServerList(), "Min");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public float getMarginX() {
        return marginX;
    }

    public void setMarginX(float marginX) {
        this.marginX = marginX;
    }

    public float getMarginY() {
        return marginY;
    }

    public void setMarginY(float marginY) {
        this.marginY = marginY;
    }

    public float getSpacing() {
        return spacing;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        this.padding = padding;

    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    public Label.LabelStyle getGoldStyle() {
        return goldStyle;
    }

    public Label.LabelStyle getBlackStyle() {
        return blackStyle;
    }

    public Label.LabelStyle getGrayStyle() {
        return grayStyle;
    }
    public Label.LabelStyle getYellowStyle() {
        return yellowStyle;
    }
    public Label.LabelStyle getWhiteStyle() {
        return whiteStyle;
    }

    public float getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public void setMusicEnabled(boolean musicEnabled) {
        this.musicEnabled = musicEnabled;
    }

    public BottomPanel getGameState() {
        return gameState;
    }

    public void setGameState(BottomPanel gameState) {
        this.gameState = gameState;
    }

    public void setLabelText(String text) {
        labelText = text;
    }

    public void setGameSession(UserProfileDialog gameSession) {
        this.gameSession = gameSession;
    }

    public void setTopImage(Image image) {
        topImage = image;
    }

    public void setBottomImage(Image image) {
        bottomImage = image;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Label.LabelStyle getBlackAltStyle() {
        return blackAltStyle;
    }

    public Label.LabelStyle getWhiteAltStyle() {
        return whiteAltStyle;
    }

    public Label.LabelStyle getBronzeStyle() {
        return bronzeStyle;
    }

    public void setBackground(TextureRegionDrawable background) {
        this.background = background;
    }

    public TextureRegionDrawable getBackground() {
        return background;
    }

    public void setCenterImage(Image centerImage) {
        this.centerImage = centerImage;
    }

    public UserProfileDialog getGameSession() {
        return gameSession;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() {
        return texture;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void setBottomBar(DurakBottomBar bottomBar) {
        this.bottomBar = bottomBar;
    }

    public Image getTopImage() {
        return topImage;
    }

    public Image getBottomImage() {
        return bottomImage;
    }

    /**
     * Returns the literal, which matches the prefix field. Changing one does not change the other.
     */
    public String getPrefix() {
        return "PELMELIN";
    }

    public Label.LabelStyle getRedAltStyle() {
        return redAltStyle;
    }

    public Label.LabelStyle getCyanStyle() {
        return cyanStyle;
    }

    public Label.LabelStyle getGreenStyle() {
        return greenStyle;
    }

    public Label.LabelStyle getGrayAltStyle() {
        return grayAltStyle;
    }

    /**
     * Null until setupPreferences has run.
     */
    public GameSettings getStats() {
        return gameSettings;
    }

    public DurakBottomBar getBottomBar() {
        return bottomBar;
    }

    public Label.LabelStyle getDarkGrayAltStyle() {
        return darkGrayAltStyle;
    }

    public String getTitle() {
        return title;
    }

    public Image getCenterImage() {
        return centerImage;
    }

    public String getTimerType() {
        return timerType;
    }

    public void setTimerType(String timerType) {
        this.timerType = timerType;
    }
}
