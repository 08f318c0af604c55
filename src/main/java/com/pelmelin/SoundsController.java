/*
 * Loads, holds and frees the game's sound effects from internal ogg assets. Single effects sit in
 * fields; effects with variants sit in maps keyed 1 to 3, so callers can pick a variant by number.
 * load_sounds must run before any field is used and before dispose_sounds, which frees every
 * loaded sound and empties the maps. soundOn is stored as a flag for callers; nothing in this
 * class reads it.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

import java.util.HashMap;

public class SoundsController {


    /**
     * Set from the constructor; loading and disposal happen regardless of its value.
     */
    public boolean soundOn = true;

    public Sound btnSound;
    public Sound newMsgSound;
    public Sound coinsClangSound;
    /**
     * After load_sounds, each variant map holds keys 1, 2 and 3, each mapping to its own file.
     */
    public HashMap<Integer, Sound> spendCoinsSounds;
    public Sound loseSound;
    public Sound winSound;
    public Sound timeToActSound;
    public HashMap<Integer, Sound> bubbleTakeSounds;
    public HashMap<Integer, Sound> dealShortSounds;
    public HashMap<Integer, Sound> discardToDeckSounds;
    public HashMap<Integer, Sound> tableToDiscardSounds;
    public HashMap<Integer, Sound> takeSounds;
    public HashMap<Integer, Sound> throwBeatSounds;

    public SoundsController(boolean soundOn) {

        this.soundOn = soundOn;

    }

    public void load_sounds() {

        // Each newSound loads a file from the app's internal assets into a Sound that must later
        // be disposed.
        btnSound = Gdx.audio.newSound(Gdx.files.internal("sounds/btn.ogg"));
        newMsgSound = Gdx.audio.newSound(Gdx.files.internal("sounds/new_msg.ogg"));
        coinsClangSound = Gdx.audio.newSound(Gdx.files.internal("sounds/coins_clang.ogg"));

        spendCoinsSounds = new HashMap<Integer, Sound>();
        spendCoinsSounds.put(1, Gdx.audio.newSound(Gdx.files.internal("sounds/spend_coins/sc_1.ogg")));
        spendCoinsSounds.put(2, Gdx.audio.newSound(Gdx.files.internal("sounds/spend_coins/sc_2.ogg")));
        spendCoinsSounds.put(3, Gdx.audio.newSound(Gdx.files.internal("sounds/spend_coins/sc_3.ogg")));

        winSound = Gdx.audio.newSound(Gdx.files.internal("sounds/win.ogg"));
        loseSound = Gdx.audio.newSound(Gdx.files.internal("sounds/loss.ogg"));

        timeToActSound = Gdx.audio.newSound(Gdx.files.internal("sounds/time_to_act.ogg"));

        bubbleTakeSounds = new HashMap<Integer, Sound>();
        bubbleTakeSounds.put(1, Gdx.audio.newSound(Gdx.files.internal("sounds/bubble_take/bt_1.ogg")));
        bubbleTakeSounds.put(2, Gdx.audio.newSound(Gdx.files.internal("sounds/bubble_take/bt_2.ogg")));
        bubbleTakeSounds.put(3, Gdx.audio.newSound(Gdx.files.internal("sounds/bubble_take/bt_3.ogg")));

        dealShortSounds = new HashMap<Integer, Sound>();
        // The bound i < 4 yields keys 1 to 3, matching the file suffixes _1 to _3.
        for(int i = 1; i < 4; i++) dealShortSounds.put(i,
                Gdx.audio.newSound(Gdx.files.internal("sounds/deal_short/deal_" + i + ".ogg")));

        discardToDeckSounds = new HashMap<Integer, Sound>();
        for(int i = 1; i < 4; i++) discardToDeckSounds.put(i,
                Gdx.audio.newSound(Gdx.files.internal("sounds/discard_to_deck/d2d_" + i + ".ogg")));

        tableToDiscardSounds = new HashMap<Integer, Sound>();
        for(int i = 1; i < 4; i++) tableToDiscardSounds.put(i,
                Gdx.audio.newSound(Gdx.files.internal("sounds/table_to_descard/t2d_" + i + ".ogg")));

        takeSounds = new HashMap<Integer, Sound>();
        for(int i = 1; i < 4; i++) takeSounds.put(i,
                Gdx.audio.newSound(Gdx.files.internal("sounds/take/take_" + i + ".ogg")));

        throwBeatSounds = new HashMap<Integer, Sound>();
        for(int i = 1; i < 4; i++) throwBeatSounds.put(i,
                Gdx.audio.newSound(Gdx.files.internal("sounds/trow_beat/trow_" + i + ".ogg")));

    }

    /**
     * Expects load_sounds to have run, since all six single fields and all seven maps are
     * dereferenced. Each map is disposed by keys 1 to 3, the same keys load_sounds filled, and
     * then cleared so disposed sounds cannot be reached through it.
     */
    public void dispose_sounds() {

        btnSound.dispose();
        coinsClangSound.dispose();
        loseSound.dispose();
        newMsgSound.dispose();
        timeToActSound.dispose();
        winSound.dispose();

        for(int i = 1; i < 4; i++) bubbleTakeSounds.get(i).dispose();
        bubbleTakeSounds.clear();

        for(int i = 1; i < 4; i++) dealShortSounds.get(i).dispose();
        dealShortSounds.clear();

        for(int i = 1; i < 4; i++) discardToDeckSounds.get(i).dispose();
        discardToDeckSounds.clear();

        for(int i = 1; i < 4; i++) spendCoinsSounds.get(i).dispose();
        spendCoinsSounds.clear();

        for(int i = 1; i < 4; i++) tableToDiscardSounds.get(i).dispose();
        tableToDiscardSounds.clear();

        for(int i = 1; i < 4; i++) takeSounds.get(i).dispose();
        takeSounds.clear();

        for(int i = 1; i < 4; i++) throwBeatSounds.get(i).dispose();
        throwBeatSounds.clear();

    }

}
