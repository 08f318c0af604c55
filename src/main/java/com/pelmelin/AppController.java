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
    /**
     * The player's own avatar picture (StartActivity after picking one, RemoteImageLoader after
     * downloading it); loaded tells StartScreen and BottomPanel that it is there to show.
     */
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
    /**
     * StartActivity passes whether the display is small (short side under 780 pixels). Small
     * displays take their packs from packs/small_textures/, others from packs/big_textures/; the
     * splash pack path starts with getTimerType().
     */
    private final boolean smallTextures;
    /** Regions of both general packs (8888 first), built on first use after setAtlas. */
    private TextureAtlas atlas;
    /** The shade laid over the background image, drawn with the background drawable. */
    private Image backgroundOverlay;
    /**
     * Heights kept clear at the bottom of the screen: by the bottom bar alone, and by the bottom
     * bar together with the bottom panel. MainMenuScreen sets both once both are built.
     */
    private float bottomBarOffset, bottomPanelOffset;
    /** Height of one list row, set by FriendsScreen from the screen height. */
    private float rowHeight;
    /** Font scale of the main menu item titles, set by MainMenuScreen from its row height. */
    private float fontScale;
    /** Set when the player picked an own picture, so registration does not send the Google one. */
    public boolean customAvatar = false;
    /** The code typed into the captcha field; cleared when it is sent or reloaded. */
    private String captchaText = "";
    private Drawable captchaDrawable;

    public AppController(boolean smallTextures) {
        this.smallTextures = smallTextures;
        timerType = smallTextures ? "packs/small_textures/" : "packs/big_textures/";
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
        // The joined atlas is rebuilt on its next use.
        this.atlas = null;
    }

    /**
     * The app's regions: those of the 8888 pack, then those of the 4444 pack, so a name found in
     * both comes from the 8888 pack. Built on first use, after SplashScreen has set both packs;
     * the regions still belong to (and are disposed with) their own packs.
     */
    public TextureAtlas getUiAtlas() {
        if (atlas == null) {
            atlas = new TextureAtlas();
            if (atlas8888 != null) {
                atlas.getRegions().addAll(atlas8888.getRegions());
            }
            if (atlas4444 != null) {
                atlas.getRegions().addAll(atlas4444.getRegions());
            }
        }
        return atlas;
    }

    public boolean isLowRes() {
        return smallTextures;
    }

    /**
     * offsetX and offsetY hold the display size StartActivity measured: the long side in offsetX
     * and the short side in offsetY (tablets add the navigation bar to one of them).
     * SplashScreen sizes the full-screen background images from them.
     */
    public float getLongSide() {
        return Math.max(offsetX, offsetY);
    }

    public float getBaseSize() {
        return Math.min(offsetX, offsetY);
    }

    /**
     * The display's horizontal extent in the current orientation: the long side while the window
     * is wider than tall, the short side otherwise (phones are held in portrait).
     */
    public float getScreenWidth() {
        return isLandscape() ? getLongSide() : getBaseSize();
    }

    /**
     * The display's vertical extent in the current orientation, the other side of getScreenWidth.
     */
    public float getScreenHeight() {
        return isLandscape() ? getBaseSize() : getLongSide();
    }

    private boolean isLandscape() {
        return Gdx.graphics.getWidth() > Gdx.graphics.getHeight();
    }

    public float getBottomBarOffset() {
        return bottomBarOffset;
    }

    public void setBottomBarOffset(float bottomBarOffset) {
        this.bottomBarOffset = bottomBarOffset;
    }

    public float getBottomPanelOffset() {
        return bottomPanelOffset;
    }

    public void setBottomPanelOffset(float bottomPanelOffset) {
        this.bottomPanelOffset = bottomPanelOffset;
    }

    public float getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(float rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public float getFontScale() {
        return fontScale;
    }

    /**
     * The player's name as the preferences hold it under "name". StartScreen writes it on every
     * key and flushes once the name is accepted.
     */
    public String getName() {
        return preferences.getString("name", "");
    }

    public void setName(String name) {
        preferences.putString("name", name);
    }

    public String getCaptchaText() {
        return captchaText;
    }

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    /**
     * The captcha picture the server sent; null until the registration handler has set one.
     */
    public Drawable getCaptchaDrawable() {
        return captchaDrawable;
    }

    public void setCaptchaDrawable(Drawable captchaDrawable) {
        this.captchaDrawable = captchaDrawable;
    }

    public TextureAtlas getAtlas4444() {
        return atlas4444;
    }

    public TextureAtlas getAtlas8888() {
        return atlas8888;
    }

    /**
     * Needs the app's text styles to have their fonts loaded, because each style takes the font
     * reference as it is at this moment. The compact branch draws every style with the Arial font.
     */
    public void initStyles(boolean useSmallerFont) {
        CardGameApp cardGameApp = (CardGameApp) Gdx.app.getApplicationListener();
        if (useSmallerFont){
            whiteStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.WHITE);
            blackStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.BLACK);
            darkGrayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.DARK_GRAY);
            yellowStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.YELLOW);
            whiteAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.WHITE);
            grayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.GRAY);
            darkGrayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.DARK_GRAY);
            redAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.RED);
            // Both branches use the same cyan: full green and blue, no red.
            cyanStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, new Color(0,1,1,1));
            blackAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.BLACK);
            // Bronze comes from the 8-bit values 177 and 102, about (0.69, 0.40, 0) in 0..1
            // channels.
            bronzeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, new Color(177f/255f,102f/255f,0,1));
            redStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.RED);
            grayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.GRAY);
            orangeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.ORANGE);
            goldStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, new Color(1,236f/255f,0,1));
            greenStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.GREEN);
            purpleStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.PURPLE);
            brownStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.BROWN);
        } else {
            whiteStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.WHITE);
            blackStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.BLACK);
            darkGrayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.DARK_GRAY);
            yellowStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.YELLOW);
            redStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.RED);
            grayStyle = new Label.LabelStyle(cardGameApp.getTextStyles().arialFont, Color.GRAY);

            whiteAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.WHITE);
            grayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.GRAY);
            darkGrayAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.DARK_GRAY);
            redAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.RED);
            orangeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.ORANGE);
            // Gold is full red with green at 236/255, about 0.93, and no blue.
            goldStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, new Color(1,236f/255f,0,1));
            greenStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.GREEN);
            cyanStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, new Color(0,1,1,1));
            purpleStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.PURPLE);
            brownStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.BROWN);
            blackAltStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, Color.BLACK);
            bronzeStyle = new Label.LabelStyle(cardGameApp.getTextStyles().lobsterFont, new Color(177f/255f,102f/255f,0,1));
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
        if (backgroundOverlay != null) {
            backgroundOverlay.setDrawable(background);
        }
    }

    public TextureRegionDrawable getBackground() {
        return background;
    }

    /**
     * One shared actor, so screens can take it off the stage and put it back: the background
     * drawable (SplashScreen sets a half-transparent white) stretched over the whole screen.
     * Screens keep it just above the background image.
     */
    public Image getBackgroundOverlay() {
        if (backgroundOverlay == null) {
            backgroundOverlay = new Image(background);
        }
        backgroundOverlay.setBounds(0, 0, getScreenWidth(), getScreenHeight());
        return backgroundOverlay;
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
