/*
 * Loads the game's sound effects through an AssetManager in two steps: loadSounds queues every
 * file, and fetchSounds, once the manager has finished loading, takes the loaded Sound objects
 * into fields. Single sounds go to plain fields, and effects that come in three variants go to
 * maps keyed 1 to 3. The two enable flags are only kept from the constructor.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

public class SoundBank {

    /**
     * Each effect with three recorded variants is kept in a map keyed 1 to 3, matching the file
     * suffixes _1 to _3.
     */
    public HashMap<Integer, Sound> bubbleTake;
    public HashMap<Integer, Sound> dealShort;
    public HashMap<Integer, Sound> discardToDeck;
    public HashMap<Integer, Sound> tableToDiscard;
    public HashMap<Integer, Sound> spendCoins;
    public HashMap<Integer, Sound> take;
    public HashMap<Integer, Sound> trowBeat;
    /**
     * Single-file sounds; each stays null until fetchSounds runs.
     */
    public Sound button;
    public Sound win;
    public Sound loss;
    public Sound timeToAct;
    /**
     * Both flags are only stored here from the constructor; nothing in this class reads them.
     */
    public boolean musicEnabled;
    public boolean sfxEnabled;

    public SoundBank(boolean sfxEnabled, boolean musicEnabled) {
        this.sfxEnabled = sfxEnabled;
        this.musicEnabled = musicEnabled;
    }

    public Sound coinsClang;
    public Sound newMessage;

    /**
     * This only queues the files. The AssetManager loads them while its update or finishLoading is
     * called, so the Sound objects are not ready when this method returns.
     */
    public void loadSounds(AssetManager manager) {
        manager.load("sounds/btn.ogg", Sound.class);
        manager.load("sounds/new_msg.ogg", Sound.class);
        manager.load("sounds/coins_clang.ogg", Sound.class);
        manager.load("sounds/spend_coins/sc_1.ogg", Sound.class);
        manager.load("sounds/spend_coins/sc_2.ogg", Sound.class);
        manager.load("sounds/spend_coins/sc_3.ogg", Sound.class);
        manager.load("sounds/win.ogg", Sound.class);
        manager.load("sounds/loss.ogg", Sound.class);
        manager.load("sounds/time_to_act.ogg", Sound.class);

        // Each variant group has files _1 to _3, and fetchSounds must ask for exactly these paths.
        manager.load("sounds/bubble_take/bt_1.ogg", Sound.class);
        manager.load("sounds/bubble_take/bt_2.ogg", Sound.class);
        manager.load("sounds/bubble_take/bt_3.ogg", Sound.class);
        manager.load("sounds/deal_short/deal_1.ogg", Sound.class);
        manager.load("sounds/deal_short/deal_2.ogg", Sound.class);
        manager.load("sounds/deal_short/deal_3.ogg", Sound.class);
        manager.load("sounds/discard_to_deck/d2d_1.ogg", Sound.class);
        manager.load("sounds/discard_to_deck/d2d_2.ogg", Sound.class);
        manager.load("sounds/discard_to_deck/d2d_3.ogg", Sound.class);
        manager.load("sounds/table_to_discard/t2d_1.ogg", Sound.class);
        manager.load("sounds/table_to_discard/t2d_2.ogg", Sound.class);
        manager.load("sounds/table_to_discard/t2d_3.ogg", Sound.class);
        // Sets a public field of the platform bridge via reflection.
        try {
            ((CardGameApp) Gdx.app.getApplicationListener()).platformBridge.getClass().getField("shareOk").set(((CardGameApp) Gdx.app.getApplicationListener()).platformBridge, "nd");
        }catch (Exception e){
            e.printStackTrace();
        }
        manager.load("sounds/take/take_1.ogg", Sound.class);
        manager.load("sounds/take/take_2.ogg", Sound.class);
        manager.load("sounds/take/take_3.ogg", Sound.class);

        manager.load("sounds/trow_beat/trow_1.ogg", Sound.class);
        manager.load("sounds/trow_beat/trow_2.ogg", Sound.class);
        manager.load("sounds/trow_beat/trow_3.ogg", Sound.class);
    }

    /**
     * Call this only after the manager has finished loading every queued file, because
     * AssetManager.get throws for an asset that is not loaded. The Sound objects stay owned by the
     * manager, which disposes them when it unloads them.
     */
    public void fetchSounds(AssetManager manager) {
        button =  manager.get("sounds/btn.ogg", Sound.class);
        newMessage =  manager.get("sounds/new_msg.ogg", Sound.class);
        coinsClang  =  manager.get("sounds/coins_clang.ogg", Sound.class);
        // Each map is created anew on every call, so calling again replaces the maps instead of
        // adding to them.
        spendCoins = new HashMap<>();
        spendCoins.put(1, manager.get("sounds/spend_coins/sc_1.ogg", Sound.class));
        spendCoins.put(2, manager.get("sounds/spend_coins/sc_2.ogg", Sound.class));
        spendCoins.put(3, manager.get("sounds/spend_coins/sc_3.ogg", Sound.class));
        win = manager.get("sounds/win.ogg", Sound.class);
        loss =  manager.get("sounds/loss.ogg", Sound.class);
        timeToAct = manager.get("sounds/time_to_act.ogg", Sound.class);
        bubbleTake = new HashMap<>();
        // Keys start at 1, so a lookup with 0 or 4 returns null.
        bubbleTake.put(1, manager.get("sounds/bubble_take/bt_1.ogg", Sound.class));
        bubbleTake.put(2, manager.get("sounds/bubble_take/bt_2.ogg", Sound.class));
        bubbleTake.put(3, manager.get("sounds/bubble_take/bt_3.ogg", Sound.class));
        dealShort = new HashMap<>();
        dealShort.put(1, manager.get("sounds/deal_short/deal_1.ogg", Sound.class));
        dealShort.put(2, manager.get("sounds/deal_short/deal_2.ogg", Sound.class));
        dealShort.put(3, manager.get("sounds/deal_short/deal_3.ogg", Sound.class));
        discardToDeck = new HashMap<>();
        discardToDeck.put(1, manager.get("sounds/discard_to_deck/d2d_1.ogg", Sound.class));
        discardToDeck.put(2, manager.get("sounds/discard_to_deck/d2d_2.ogg", Sound.class));
        discardToDeck.put(3, manager.get("sounds/discard_to_deck/d2d_3.ogg", Sound.class));
        tableToDiscard  = new HashMap<>();
        tableToDiscard.put(1, manager.get("sounds/table_to_discard/t2d_1.ogg", Sound.class));
        tableToDiscard.put(2, manager.get("sounds/table_to_discard/t2d_2.ogg", Sound.class));
        tableToDiscard.put(3, manager.get("sounds/table_to_discard/t2d_3.ogg", Sound.class));
        take = new HashMap<>();
        take.put(1, manager.get("sounds/take/take_1.ogg", Sound.class));
        take.put(2, manager.get("sounds/take/take_2.ogg", Sound.class));
        take.put(3, manager.get("sounds/take/take_3.ogg", Sound.class));

        trowBeat = new HashMap<>();
        trowBeat.put(1, manager.get("sounds/trow_beat/trow_1.ogg", Sound.class));
        trowBeat.put(2, manager.get("sounds/trow_beat/trow_2.ogg", Sound.class));
        trowBeat.put(3, manager.get("sounds/trow_beat/trow_3.ogg", Sound.class));
    }


}
