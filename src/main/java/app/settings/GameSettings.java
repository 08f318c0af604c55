/*
 * Holds table and display options (bet limits, which player counts and deck sizes are enabled,
 * view and helper toggles, the chosen bet, player count and deck size, table privacy and game
 * variant flags) and mirrors them in the preferences store reached through the application
 * controller. The constructor reads every value from that store with its own fallback. Each setter
 * assigns one field, then calls saveSettings, which writes all fields and flushes. Getters only
 * read memory, so a new instance made after a save sees the saved values. No setter checks ranges
 * or combinations; every value is stored as given.
 */
package app.settings;

import com.badlogic.gdx.Gdx;
import com.pelmelin.CardGameApp;

public class GameSettings {
    // game settings bet
    private long betMin = 100;
    /**
     * This initializer never takes effect: the constructor overwrites every field, and for this
     * key a missing preference gives 10000, not 1000.
     */
    private long betMax = 1000;
    /**
     * betLeft and betRight are stored apart from betMin and betMax; no code here keeps betLeft at
     * or below betRight, or both inside betMin..betMax.
     */
    private long betLeft = 100;
    private long betRight = 1000;
    /**
     * Per-player-count flags saved under pl2 to pl6; each defaults to true on a first run.
     */
    private boolean twoPlayers = true;
    private boolean threePlayers = true;
    private boolean fourPlayers = true;
    private boolean fivePlayers = true;
    private boolean sixPlayers = true;

    /**
     * Per-deck flags saved under dS24, dS36 and dS52.
     */
    private boolean deck24 = true;
    private boolean deck36 = true;
    private boolean deck52 = true;

    /**
     * Saved under vP and vT.
     */
    private boolean showPot = true;
    private boolean showTimer = true;

    /**
     * Saved under tN and tA; the helper flags below use mH, mSh, sF and sNF.
     */
    private boolean showTips = true;
    private boolean showAnimations = true;
    private boolean moveHelp = true;
    /**
     * Initialized true, but the constructor's fallback for mSh is false, so a first run reads
     * false.
     */
    private boolean suitHighlight = true;
    /**
     * Same as suitHighlight: a first run reads false from the fallback for sF.
     */
    private boolean smartFlip = true;
    private boolean skipNoFlip = true;

    /**
     * dealOn and dealOff are independent booleans saved under dOn and dOff; both may be true at
     * once.
     */
    private boolean dealOn = true;
    private boolean dealOff = true;

    /**
     * Saved under bet, with 100 as the first-run value.
     */
    private long currentBet = 100;
    /**
     * Saved under playersNum; a first run reads 3, not this 2.
     */
    private int playerCount = 2;
    /**
     * Saved under deckSize; a first run reads 36, not this 24.
     */
    private int deckSize = 24;
    private boolean privateTable = false;
    /**
     * Saved under password; a first run reads the empty string.
     */
    private String password = "";
    private boolean drawGame = false;

    // game settings game
    private boolean gameType;
    private boolean alternateVariant;
    /**
     * playMode and gameType have no initializer and so start false here, yet the constructor's
     * fallback for mode and type is true.
     */
    private boolean playMode;
    private boolean fastMode;

    /**
     * Writes every field to the preferences under short keys and flushes once, so changing one
     * value rewrites all keys. Key names must stay equal to those read in the constructor, or a
     * saved value is lost on the next start. Each put casts the application listener to
     * CardGameApp, so the running listener must be one.
     */
    public void saveSettings() {
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putLong("betLeft", betLeft);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putLong("betRight", betRight);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putLong("betMin", betMin);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putLong("betMax", betMax);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("pl2", twoPlayers);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("pl3", threePlayers);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("pl4", fourPlayers);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("pl5", fivePlayers);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("pl6", sixPlayers);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("dS24", deck24);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("dS36", deck36);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("dS52", deck52);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("vP", showPot);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("vT", showTimer);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("tN", showTips);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("tA", showAnimations);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("mH", moveHelp);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("mSh", suitHighlight);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("sF", smartFlip);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("sNF", skipNoFlip);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("dOn", dealOn);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("dOff", dealOff);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putLong("bet", currentBet);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putInteger("playersNum", playerCount);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putInteger("deckSize", deckSize);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("type", gameType);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("variant", alternateVariant);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("mode", playMode);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("fast", fastMode);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("isPrivate", privateTable);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putString("password", password);
        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().putBoolean("isDrawGame", drawGame);

        ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().flush();
    }

    /**
     * Loads each field from the same store; the second argument of each get is what a first run,
     * with no saved key, receives.
     */
    public GameSettings() {
        betLeft = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getLong("betLeft", 100);
        betRight = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getLong("betRight", 1000);
        betMin = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getLong("betMin", 100);
        // A missing key gives 10000, ten times the field initializer.
        betMax = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getLong("betMax", 10000);

        twoPlayers = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("pl2", true);
        threePlayers = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("pl3", true);
        fourPlayers = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("pl4", true);
        fivePlayers = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("pl5", true);
        sixPlayers = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("pl6", true);

        deck24 = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("dS24", true);
        deck36 = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("dS36", true);
        deck52 = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("dS52", true);

        showPot = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("vP", true);
        showTimer = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("vT", true);

        showTips = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("tN", true);
        showAnimations = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("tA", true);

        moveHelp = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("mH", true);
        // suitHighlight and smartFlip fall back to false although their initializers are true.
        suitHighlight = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("mSh", false);
        smartFlip = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("sF", false);
        skipNoFlip = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("sNF", true);

        dealOn = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("dOn", true);
        dealOff = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("dOff", true);

        currentBet = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getLong("bet", 100);
        // playersNum falls back to 3 and deckSize to 36; neither is checked against the player and
        // deck flags, e.g. deckSize 36 stays even when dS36 is false.
        playerCount = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getInteger("playersNum", 3);
        deckSize = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getInteger("deckSize", 36);

        // type and mode fall back to true, while variant and fast fall back to false.
        gameType = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("type", true);
        alternateVariant = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("variant", false);
        playMode = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("mode", true);
        fastMode = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("fast", false);

        privateTable = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("isPrivate", false);
        // An absent key reads as the empty string.
        password = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getString("password", "");
        drawGame = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getPreferences().getBoolean("isDrawGame", false);

    }

    /**
     * Stores the bet as given, with no check against betMin..betMax or betLeft..betRight, and
     * persists all settings at once.
     */
    public void setCurrentBet(long newBet) {
        currentBet = newBet;
        saveSettings();
    }

    /**
     * No ordering is enforced: a betLeft above betRight is stored as is.
     */
    public void setBetLeft(long newBet) {
        betLeft = newBet;
        saveSettings();
    }

    /**
     * betMax and betMin are likewise stored unchecked; setting both costs two full saves and
     * flushes.
     */
    public void setBetMax(long newBet) {
        betMax = newBet;
        saveSettings();
    }

    public void setBetMin(long newBet) {
        betMin = newBet;
        saveSettings();
    }

    public void setBetRight(long newBet) {
        betRight = newBet;
        saveSettings();
    }

    /**
     * Any int is accepted, and the deck flags are not updated to match.
     */
    public void setDeckSize(int deckSize) {
        this.deckSize = deckSize;
        saveSettings();
    }

    public void setDrawGame(boolean drawGame) {
        this.drawGame = drawGame;
        saveSettings();
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
        saveSettings();
    }

    public void setPlayMode(boolean playMode) {
        this.playMode = playMode;
        saveSettings();
    }

    /**
     * Written with putString under password; the constructor's fallback is the empty string.
     */
    public void setPassword(String password) {
        this.password = password;
        saveSettings();
    }

    /**
     * The five player-count flags are independent; nothing here stops all of them being false, and
     * playerCount is not changed.
     */
    public void setTwoPlayers(boolean twoPlayers) {
        this.twoPlayers = twoPlayers;
        saveSettings();
    }

    public void setThreePlayers(boolean threePlayers) {
        this.threePlayers = threePlayers;
        saveSettings();
    }

    public void setFourPlayers(boolean fourPlayers) {
        this.fourPlayers = fourPlayers;
        saveSettings();
    }

    public void setFivePlayers(boolean fivePlayers) {
        this.fivePlayers = fivePlayers;
        saveSettings();
    }

    public void setSixPlayers(boolean sixPlayers) {
        this.sixPlayers = sixPlayers;
        saveSettings();
    }

    /**
     * Saved as an int under playersNum and not checked against the pl2 to pl6 flags.
     */
    public void setPlayerCount(int playerCount) {
        this.playerCount = playerCount;
        saveSettings();
    }

    /**
     * Does not touch password; the two are saved separately.
     */
    public void setPrivateTable(boolean privateTable) {
        this.privateTable = privateTable;
        saveSettings();
    }

    public void setGameType(boolean gameType) {
        this.gameType = gameType;
        saveSettings();
    }

    public void setAlternateVariant(boolean alternateVariant) {
        this.alternateVariant = alternateVariant;
        saveSettings();
    }

    /**
     * Stored independently of dealOn, so both may end up false.
     */
    public void setDealOff(boolean dealOff) {
        this.dealOff = dealOff;
        saveSettings();
    }

    public void setDealOn(boolean dealOn) {
        this.dealOn = dealOn;
        saveSettings();
    }

    /**
     * Changing a deck flag leaves deckSize as it was.
     */
    public void setDeck24(boolean deck24) {
        this.deck24 = deck24;
        saveSettings();
    }

    public void setDeck36(boolean deck36) {
        this.deck36 = deck36;
        saveSettings();
    }

    public void setDeck52(boolean deck52) {
        this.deck52 = deck52;
        saveSettings();
    }

    public void setMoveHelp(boolean moveHelp) {
        this.moveHelp = moveHelp;
        saveSettings();
    }

    public void setSuitHighlight(boolean suitHighlight) {
        this.suitHighlight = suitHighlight;
        saveSettings();
    }

    public void setSmartFlip(boolean smartFlip) {
        this.smartFlip = smartFlip;
        saveSettings();
    }

    public void setSkipNoFlip(boolean skipNoFlip) {
        this.skipNoFlip = skipNoFlip;
        saveSettings();
    }

    public void setShowAnimations(boolean showAnimations) {
        this.showAnimations = showAnimations;
        saveSettings();
    }

    public void setShowTips(boolean showTips) {
        this.showTips = showTips;
        saveSettings();
    }

    public void setShowPot(boolean showPot) {
        this.showPot = showPot;
        saveSettings();
    }

    /**
     * Like every setter, this one does a full save with flush, so calling several in a row writes
     * the whole set each time.
     */
    public void setShowTimer(boolean showTimer) {
        this.showTimer = showTimer;
        saveSettings();
    }

    /**
     * Getters return the in-memory values, which match storage after the constructor and after any
     * setter, since each setter saves at once.
     */
    public boolean getSmartFlip() {
        return this.smartFlip;
    }

    public boolean getSkipNoFlip() {
        return this.skipNoFlip;
    }

    public boolean getShowAnimations() {
        return this.showAnimations;
    }

    public boolean getShowTips() {
        return this.showTips;
    }

    public boolean getShowPot() {
        return this.showPot;
    }

    public boolean getShowTimer() {
        return this.showTimer;
    }

    public long getCurrentBet() {
        return currentBet;
    }

    public long getBetLeft() {
        return betLeft;
    }

    public long getBetMax() {
        return betMax;
    }

    public long getBetMin() {
        return betMin;
    }

    public long getBetRight() {
        return betRight;
    }

    /**
     * Returns the stored int as is, e.g. 36 on a first run, whatever the deck flags say.
     */
    public int getDeckSize() {
        return this.deckSize;
    }

    public String getPassword() {
        return password;
    }

    /**
     * 3 on a first run.
     */
    public int getPlayerCount() {
        return playerCount;
    }

    public boolean getDrawGame() {
        return drawGame;
    }

    public boolean getFastMode() {
        return fastMode;
    }

    public boolean getPlayMode() {
        return playMode;
    }

    public boolean getTwoPlayers() {
        return twoPlayers;
    }

    public boolean getThreePlayers() {
        return threePlayers;
    }

    public boolean getFourPlayers() {
        return fourPlayers;
    }

    public boolean getFivePlayers() {
        return fivePlayers;
    }

    public boolean getSixPlayers() {
        return sixPlayers;
    }

    public boolean getPrivateTable() {
        return privateTable;
    }

    /**
     * true on a first run, since the constructor's fallback for type is true.
     */
    public boolean getGameType(){
        return gameType;
    }

    public boolean getAlternateVariant(){
        return alternateVariant;
    }

    public boolean getDealOff(){
        return dealOff;
    }

    public boolean getDealOn(){
        return dealOn;
    }

    public boolean getDeck24(){
        return deck24;
    }

    public boolean getDeck36(){
        return deck36;
    }

    public boolean getDeck52(){
        return deck52;
    }

    public boolean getMoveHelp(){
        return moveHelp;
    }

    /**
     * false on a first run, from the fallback for mSh.
     */
    public boolean getSuitHighlight(){
        return suitHighlight;
    }
}
