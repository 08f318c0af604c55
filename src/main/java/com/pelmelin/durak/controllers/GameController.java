/*
 * Holds the client-side state of one card game and the card graphics it draws with. The
 * constructor fetches the running CardGameApp from libGDX and starts in the CREATE state.
 * loadCardTextures reads deckSize, the app controller's screen size and the language code, so they
 * must be ready first. It swaps the atlases stored on the app controller, sizes cards to the
 * screen, and fills the front and grey drawable maps keyed by suit symbol plus rank. createTable
 * builds the CardLayoutGroup that allStacksOccupied, allStacksEmpty and findSlotAt read, so it
 * must run before any of them. Every field except app is public and can be read or changed
 * directly.
 */
package com.pelmelin.durak.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

import app.game.model.CardLayoutGroup;

import java.util.HashMap;

import org.json.JSONObject;

public class GameController {
    /**
     * Only CREATE is assigned within this class, by the constructor.
     */
    public enum GAME_STATE {CREATE, WAIT, READY_GAME, I_READY, START, MY_WIN, END_ROUND, RESET}

    /**
     * Resolved once in the constructor; loadCardTextures reaches the app controller, the menu
     * handler and the texts through this reference.
     */
    CardGameApp app;
    public GAME_STATE state;

    public int countN;
    public int countM;
    /**
     * Read by loadCardTextures. Above 36 it adds ranks 2 to 5, and above 24 it adds ranks 6 to 8,
     * while 9 through A are always added. It is also the initial capacity of both drawable maps.
     * The default 0 still yields the 24 always-added keys per map.
     */
    public int deckSize;
    public int playerCount;

    public boolean isAttacking;

    public boolean isDefending;

    public int selectedIndex;

    public boolean isMyTurn;

    public HashMap<Integer, JSONObject> cardInfoByIndex;
    public HashMap<Integer, JSONObject> cardInfoByOther;

    public int selectedCount = 0;

    public boolean isReady;

    // "fast": a fast game (shorter animations, the speed icon beside the game icons)
    public boolean isFast;
    // the game has a password ("password" in "game"); "game_public" clears it
    public boolean isPrivate;
    // the password shown on the private-game panel
    public String lastSuffix = "";

    // "tour_is_tg": a tournament game
    public boolean isTournament;
    // "t_tour_stage": -2 third-place game, 0 final, 1 semifinal, n > 1 the 1/2^n round
    public int tournamentRound = -1;
    // "t_wins_count": wins needed to take the tournament match
    public int winsNeeded = 1;

    public int[] stackSizes;

    public long lastUpdate = -1;

    public long startTime;
    public long endTime;

    public boolean statusFlag;
    public boolean optionFlag;
    public boolean extraFlag;

    public HashMap<String, Drawable> frontDrawables; // Карты (передняя сторона)
    public HashMap<String, Drawable> greyDrawables; // Серые карты
    public com.badlogic.gdx.graphics.g2d.TextureAtlas frontAtlas; // Атлас передней стороны
    public com.badlogic.gdx.graphics.g2d.TextureAtlas greyAtlas; // Атлас серой стороны
    public com.badlogic.gdx.scenes.scene2d.utils.Drawable cardBackDrawable; // Рубашка карты
    public com.badlogic.gdx.scenes.scene2d.utils.Drawable emptyPlaceDrawable; // Пустое место с кнопкой замены

    /**
     * These start as the unscaled card size. loadCardTextures multiplies both in place by the
     * computed scale, so after a call they hold the on-screen card size rather than 256 by 336.
     */
    public float baseWidth = 256; // Базовая ширина карты для расчетов
    public float baseHeight = 336; // Базовая высота карты для расчетов
    /**
     * loadCardTextures sets this to 0.95 when card height is capped by screen width, and to 1.2
     * when offline. The offline assignment comes later, so it wins when both apply; when neither
     * applies, the current value stays.
     */
    public float bigScale = 1.1f;
    public float smallScale = 0.7f;
    /**
     * Changed only by loadCardTextures, to 0.6 when offline; online, the value from before the
     * call is kept.
     */
    public float overlapRatio = 0.5f;
    public float minOverlap = 0.35f;

    public float cardGapX = 15;
    /**
     * Scaled in place by loadCardTextures with the same factor as baseWidth and baseHeight, so the
     * ratio between these and the base size never changes.
     */
    public float cardWidthPx = 26;
    public float cardHeightPx = 28;
    /**
     * Records the suffix of the last loadCardTextures call; the same suffix forms both atlas file
     * names.
     */
    public String textureSuffix = "";
    public String extraText = "";

    public boolean scaleLimited; // масштаб карты ограничен шириной экрана

    /**
     * Null until createTable runs. allStacksOccupied, allStacksEmpty and findSlotAt dereference it
     * without a check.
     */
    public CardLayoutGroup table;

    public GameController() {
        // Gdx.app must already exist and its listener must be a CardGameApp, otherwise this line
        // fails. A controller therefore cannot be built before the libGDX application is running.
        app = (CardGameApp) Gdx.app.getApplicationListener();
        cardInfoByIndex = new HashMap<>();
        // Seeds keys 0 to 5 with null, so containsKey is true for these six keys from the start,
        // while get returns null until real info is stored.
        for (int i = 0; i < 6; i++) {
            cardInfoByIndex.put(i, null);
        }
        cardInfoByOther = new HashMap<>();
        state = GAME_STATE.CREATE;
    }

    /**
     * Only the first table.cardCount slots are checked, and a slot with an empty subtitle (no
     * covering card yet) counts as free. With cardCount 0, both this and allStacksEmpty return true. table must be set by
     * createTable first.
     */
    public boolean allStacksOccupied() {
        // Reads table.cards by position, so cards must hold at least cardCount entries. Entries
        // past cardCount are ignored even when their subtitle is set.
        for (int i = 0; i < table.cardCount; i++) {
            if (table.cards.get(i).subtitle.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Returns false as soon as any counted slot has a subtitle.
     */
    public boolean allStacksEmpty() {
        // Uses the same bounds as allStacksOccupied. With cardCount above 0, the two results
        // exclude each other, so both can be true only for an empty table.
        for (int i = 0; i < table.cardCount; i++) {
            if (!table.cards.get(i).subtitle.isEmpty()) return false;
        }
        return true;
    }

    /**
     * Определить свободный слот стола по координатам; при нескольких подходящих берется последний.
     */
    public int findSlotAt(float tx, float ty) {
        // Stays -1 when the table has no slots or when no free slot contains the point, so callers
        // must check for -1 before indexing table.cards.
        int slot = -1;
        if (table.cardCount < 1) return slot;
        // Converts the point into table-local coordinates, the space in which contentX, baseY,
        // slotWidth and slotHeight are compared. Example: with the table at (100, 40), a touch at
        // (130, 70) becomes local (30, 30).
        tx -= table.getX();
        ty -= table.getY();

        for (int i = 0; i < table.cardCount; i++) {
            // A slot is hit on [x, x + slotWidth) by [y, y + slotHeight), and only when its subtitle
            // is empty.
            // Edge slots are widened: one at x == 0 also takes points left of the table, one
            // ending exactly at table.width takes points to its right, and one ending exactly at
            // table.height takes points with larger y. The lower edge is not widened. Example:
            // table at x 100, slot at x 0 with width 50; a touch at 90 gives local -10 and still
            // hits that slot. The edge tests use exact float equality, so a slot ending a fraction
            // short of the table edge is not widened. Later matches overwrite earlier ones, so
            // overlapping slots resolve to the highest index.
            if ((tx >= table.cards.get(i).contentX || table.cards.get(i).contentX == 0) && (tx < table.cards.get(i).contentX + table.cards.get(i).slotWidth || table.cards.get(i).contentX + table.cards.get(i).slotWidth == table.width) &&
                    ty >= table.cards.get(i).baseY && (ty < table.cards.get(i).baseY + table.cards.get(i).slotHeight || table.cards.get(i).baseY + table.cards.get(i).slotHeight == table.height) && table.cards.get(i).subtitle.equals(""))
                slot = i;
        }
        return slot;
    }

    /**
     * Replaces the card atlases and rebuilds every card drawable for the current deckSize and
     * language. The suffix is inserted into both pack file names, so cards plus suffix ".pack" and
     * cards plus suffix "_grey.pack" must exist in the chosen resolution folder for TextureAtlas
     * to load.
     */
    public void loadCardTextures(String suffix){
        textureSuffix = suffix;

        // Выгружаем текущие атласы
        if (app.getAppController().cardAtlas != null) app.getAppController().cardAtlas.dispose();
        if (app.getAppController().secondaryAtlas != null) app.getAppController().secondaryAtlas.dispose();
        // Clearing the controller's references here means that if a load below throws, the
        // controller holds null rather than a disposed atlas.
        app.getAppController().cardAtlas = null;
        app.getAppController().secondaryAtlas = null;
        cardBackDrawable = null;
        emptyPlaceDrawable = null;

        // Загружаем новые атласы
        if (app.getAppController().isLowRes()) {
            app.getAppController().cardAtlas = new com.badlogic.gdx.graphics.g2d.TextureAtlas("packs/small_textures/cards" + (suffix) + ".pack");
            app.getAppController().secondaryAtlas = new com.badlogic.gdx.graphics.g2d.TextureAtlas("packs/small_textures/cards" + (suffix) + "_grey.pack");
        } else {
            app.getAppController().cardAtlas = new com.badlogic.gdx.graphics.g2d.TextureAtlas("packs/big_textures/cards" + (suffix) + ".pack");
            app.getAppController().secondaryAtlas = new com.badlogic.gdx.graphics.g2d.TextureAtlas("packs/big_textures/cards" + (suffix) + "_grey.pack");
        }

        // Назначаем атласы переменным
        frontAtlas = app.getAppController().cardAtlas;
        greyAtlas = app.getAppController().secondaryAtlas;
        // The card back and the empty-place region come only from the front atlas; the grey atlas
        // supplies card faces alone.
        cardBackDrawable = new TextureRegionDrawable(frontAtlas.findRegion("card_bg"));
        emptyPlaceDrawable = new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("card_empty_place_with_swap"));

        //------------------------
        // Рассчитываем размеры карты
        //------------------------
        // 1) целевая высота карты ≈ 30 % высоты экрана
        float targetHeight = app.getAppController().getScreenHeight() * 0.30f;
        // On a first call, a screen height of 1080 gives a target of 324. With baseHeight 336, the
        // scale is 324 / 336, about 0.964.
        float scale = targetHeight / baseHeight;

        // 2) ограничение высоты карты ≤ 53 % ширины экрана
        scaleLimited = false;
        // The cap is card height at most 53 percent of screen width; scaleLimited is reset to
        // false just before, so a cap from an earlier call does not stick. Example: screen width
        // 540 allows 286.2 px, which is below 324, so the scale becomes 286.2 / 336, about 0.852.
        // The flag is then set and bigScale becomes 0.95.
        if (baseHeight * scale > app.getAppController().getScreenWidth() * 0.53f) {
            scale = app.getAppController().getScreenWidth() * 0.53f / baseHeight;
            scaleLimited = true;
            bigScale = 0.95f;
        }

        // 3) пересчитываем итоговые размеры
        baseWidth *= scale;
        baseHeight *= scale;
        cardHeightPx *= scale;
        cardWidthPx *= scale;

        // This runs after the width cap, so offline play replaces a 0.95 set just above with 1.2.
        if (!app.getMenuHandler().isOnline()) {
            bigScale = 1.2f;
            overlapRatio = 0.6f;
        }

        // clear() empties the old map object itself, so any other code still holding that map sees
        // no entries afterwards. A fresh map sized to deckSize then replaces it.
        if (frontDrawables != null) frontDrawables.clear();
        frontDrawables = new HashMap<>(deckSize);
        if (greyDrawables != null) greyDrawables.clear();
        greyDrawables = new HashMap<>(deckSize);
        // Назначаем текстуры в словарь для поиска в дальнейшем
        if (deckSize > 36) {
            frontDrawables.put("♦2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_2")));
            frontDrawables.put("♦3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_3")));
            frontDrawables.put("♦4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_4")));
            frontDrawables.put("♦5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_5")));
        }
        if (deckSize > 24) {
            frontDrawables.put("♦6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_6")));
            frontDrawables.put("♦7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_7")));
            frontDrawables.put("♦8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_8")));
        }
        frontDrawables.put("♦9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_9")));
        frontDrawables.put("♦10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_10")));
        // Language codes ru and uk use the plain regions. Any other code uses the _en regions for
        // J, Q and A, while K takes the same region in both branches.
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            frontDrawables.put("♦J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_J")));
            frontDrawables.put("♦Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_Q")));
            frontDrawables.put("♦K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_K")));
            frontDrawables.put("♦A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_A")));
        } else {
            frontDrawables.put("♦J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_J_en")));
            frontDrawables.put("♦Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_Q_en")));
            frontDrawables.put("♦K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_K")));
            frontDrawables.put("♦A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("bubni_A_en")));
        }

        // Each following suit block applies the same deckSize thresholds and the same language
        // choice, so every suit ends up with the same set of ranks.
        if (deckSize > 36) {
            frontDrawables.put("♥2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_2")));
            frontDrawables.put("♥3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_3")));
            frontDrawables.put("♥4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_4")));
            frontDrawables.put("♥5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_5")));
        }
        if (deckSize > 24) {
            frontDrawables.put("♥6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_6")));
            frontDrawables.put("♥7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_7")));
            frontDrawables.put("♥8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_8")));
        }
        frontDrawables.put("♥9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_9")));
        frontDrawables.put("♥10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            frontDrawables.put("♥J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_J")));
            frontDrawables.put("♥Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_Q")));
            frontDrawables.put("♥K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_K")));
            frontDrawables.put("♥A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_A")));
        } else {
            frontDrawables.put("♥J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_J_en")));
            frontDrawables.put("♥Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_Q_en")));
            frontDrawables.put("♥K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_K")));
            frontDrawables.put("♥A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("chervi_A_en")));
        }

        if (deckSize > 36) {
            frontDrawables.put("♠2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_2")));
            frontDrawables.put("♠3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_3")));
            frontDrawables.put("♠4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_4")));
            frontDrawables.put("♠5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_5")));
        }
        if (deckSize > 24) {
            frontDrawables.put("♠6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_6")));
            frontDrawables.put("♠7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_7")));
            frontDrawables.put("♠8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_8")));
        }
        frontDrawables.put("♠9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_9")));
        frontDrawables.put("♠10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            frontDrawables.put("♠J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_J")));
            frontDrawables.put("♠Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_Q")));
            frontDrawables.put("♠K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_K")));
            frontDrawables.put("♠A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_A")));
        } else {
            frontDrawables.put("♠J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_J_en")));
            frontDrawables.put("♠Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_Q_en")));
            frontDrawables.put("♠K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_K")));
            frontDrawables.put("♠A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("piki_A_en")));
        }

        if (deckSize > 36) {
            frontDrawables.put("♣2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_2")));
            frontDrawables.put("♣3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_3")));
            frontDrawables.put("♣4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_4")));
            frontDrawables.put("♣5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_5")));
        }
        if (deckSize > 24) {
            frontDrawables.put("♣6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_6")));
            frontDrawables.put("♣7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_7")));
            frontDrawables.put("♣8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_8")));
        }
        frontDrawables.put("♣9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_9")));
        frontDrawables.put("♣10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            frontDrawables.put("♣J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_J")));
            frontDrawables.put("♣Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_Q")));
            frontDrawables.put("♣K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_K")));
            frontDrawables.put("♣A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_A")));
        } else {
            frontDrawables.put("♣J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_J_en")));
            frontDrawables.put("♣Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_Q_en")));
            frontDrawables.put("♣K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_K")));
            frontDrawables.put("♣A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(frontAtlas.findRegion("kresti_A_en")));
        }

        // The grey map repeats the same keys and rules from greyAtlas, so for a given deckSize and
        // language both maps hold exactly the same key set. A key found in frontDrawables can
        // therefore also be looked up in greyDrawables.
        if (deckSize > 36) {
            greyDrawables.put("♦2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_2")));
            greyDrawables.put("♦3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_3")));
            greyDrawables.put("♦4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_4")));
            greyDrawables.put("♦5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_5")));
        }
        if (deckSize > 24) {
            greyDrawables.put("♦6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_6")));
            greyDrawables.put("♦7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_7")));
            greyDrawables.put("♦8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_8")));
        }
        greyDrawables.put("♦9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_9")));
        greyDrawables.put("♦10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            greyDrawables.put("♦J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_J")));
            greyDrawables.put("♦Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_Q")));
            greyDrawables.put("♦K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_K")));
            greyDrawables.put("♦A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_A")));
        } else {
            greyDrawables.put("♦J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_J_en")));
            greyDrawables.put("♦Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_Q_en")));
            greyDrawables.put("♦K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_K")));
            greyDrawables.put("♦A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("bubni_A_en")));
        }

        if (deckSize > 36) {
            greyDrawables.put("♥2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_2")));
            greyDrawables.put("♥3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_3")));
            greyDrawables.put("♥4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_4")));
            greyDrawables.put("♥5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_5")));
        }
        if (deckSize > 24) {
            greyDrawables.put("♥6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_6")));
            greyDrawables.put("♥7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_7")));
            greyDrawables.put("♥8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_8")));
        }
        greyDrawables.put("♥9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_9")));
        greyDrawables.put("♥10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            greyDrawables.put("♥J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_J")));
            greyDrawables.put("♥Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_Q")));
            greyDrawables.put("♥K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_K")));
            greyDrawables.put("♥A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_A")));
        } else {
            greyDrawables.put("♥J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_J_en")));
            greyDrawables.put("♥Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_Q_en")));
            greyDrawables.put("♥K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_K")));
            greyDrawables.put("♥A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("chervi_A_en")));
        }

        if (deckSize > 36) {
            greyDrawables.put("♠2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_2")));
            greyDrawables.put("♠3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_3")));
            greyDrawables.put("♠4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_4")));
            greyDrawables.put("♠5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_5")));
        }
        if (deckSize > 24) {
            greyDrawables.put("♠6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_6")));
            greyDrawables.put("♠7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_7")));
            greyDrawables.put("♠8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_8")));
        }
        greyDrawables.put("♠9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_9")));
        greyDrawables.put("♠10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            greyDrawables.put("♠J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_J")));
            greyDrawables.put("♠Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_Q")));
            greyDrawables.put("♠K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_K")));
            greyDrawables.put("♠A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_A")));
        } else {
            greyDrawables.put("♠J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_J_en")));
            greyDrawables.put("♠Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_Q_en")));
            greyDrawables.put("♠K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_K")));
            greyDrawables.put("♠A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("piki_A_en")));
        }

        if (deckSize > 36) {
            greyDrawables.put("♣2", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_2")));
            greyDrawables.put("♣3", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_3")));
            greyDrawables.put("♣4", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_4")));
            greyDrawables.put("♣5", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_5")));
        }
        if (deckSize > 24) {
            greyDrawables.put("♣6", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_6")));
            greyDrawables.put("♣7", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_7")));
            greyDrawables.put("♣8", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_8")));
        }
        greyDrawables.put("♣9", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_9")));
        greyDrawables.put("♣10", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_10")));
        if (app.getTexts().getLanguageCode().equals("ru") || app.getTexts().getLanguageCode().equals("uk")) {
            greyDrawables.put("♣J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_J")));
            greyDrawables.put("♣Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_Q")));
            greyDrawables.put("♣K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_K")));
            greyDrawables.put("♣A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_A")));
        } else {
            greyDrawables.put("♣J", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_J_en")));
            greyDrawables.put("♣Q", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_Q_en")));
            greyDrawables.put("♣K", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_K")));
            greyDrawables.put("♣A", new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(greyAtlas.findRegion("kresti_A_en")));
        }
    }

    /**
     * Each call builds a new CardLayoutGroup and replaces the reference. The slot queries above
     * read whichever table was created last, and nothing from an earlier table is carried over.
     */
    public void createTable(float x, float y, float width, float height) {
        // Создаем основную раскладку стола
        table = new CardLayoutGroup(x, y, width, height);
    }
}
