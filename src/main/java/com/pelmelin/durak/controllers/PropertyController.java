/*
 * Holds game-setup values, a bet range and a set of boolean toggles, and stores them in
 * game.appController.settings under keys equal to the field names. The constructor sets defaults.
 * restore_defaults_parameters reloads saved values, using the same defaults as fallbacks, and
 * save_defaults writes them back and flushes. format_bet shortens an amount to a label with a K,
 * M, B or T suffix. load_resources must run before propertyTextureAtlas is read.
 */
package com.pelmelin.durak.controllers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.MathUtils;
import com.pelmelin.DurakGame;

public class PropertyController {
    public TextureAtlas propertyTextureAtlas;
    public long betLeft;
    public long betRight;
    public long betMin;
    public long betMax;
    public boolean pl2,pl3,pl4,pl5,pl6,dS24,dS36,dS52,vP,vT,tN,tA,mH,mSh;
    /**
     * Number of enabled toggles among pl2 to pl6, counted in restore_defaults_parameters; it is 0
     * after construction.
     */
    public int pl;
    DurakGame game;

    public PropertyController(DurakGame game) {
        betLeft = 100;
        betRight = 1000;
        betMin = 100;
        betMax = 1000;
        pl2=true;pl3=true;pl4=true;pl5=true;pl6=true;
        dS24=true;dS36=true;dS52=true;vP=true;vT=true;
        tN=true;tA=true;mH=true;mSh=false;
        pl=0;
        this.game = game;
    }

    public void load_resources() {
        propertyTextureAtlas = new TextureAtlas(Gdx.files.internal("packs/gamepropertiespack.pack"));
    }

    public void restore_defaults_parameters(){
        betLeft = game.appController.settings.getLong("betLeft", 100);
        betRight = game.appController.settings.getLong("betRight", 1000);
        betMin = game.appController.settings.getLong("betMin", 100);
        betMax = game.appController.settings.getLong("betMax", 1000);
        pl2 = game.appController.settings.getBoolean("pl2", true);
        pl3 = game.appController.settings.getBoolean("pl3", true);
        pl4 = game.appController.settings.getBoolean("pl4", true);
        pl5 = game.appController.settings.getBoolean("pl5", true);
        pl6 = game.appController.settings.getBoolean("pl6", true);
        dS24 = game.appController.settings.getBoolean("dS24", true);
        dS36 = game.appController.settings.getBoolean("dS36", true);
        dS52 = game.appController.settings.getBoolean("dS52", true);
        vP = game.appController.settings.getBoolean("vP", true);
        vT = game.appController.settings.getBoolean("vT", true);
        tN = game.appController.settings.getBoolean("tN", true);
        tA = game.appController.settings.getBoolean("tA", true);
        mH = game.appController.settings.getBoolean("mH", true);
        mSh = game.appController.settings.getBoolean("mSh", false);

        // Adds one per enabled toggle to the current pl: starting from the constructor's 0, all
        // five enabled give 5.
        if (pl2) pl++; if (pl3) pl++; if (pl4) pl++; if (pl5) pl++; if (pl6) pl++;
    }

    public void save_defaults(){
        game.appController.settings.putLong("betLeft", betLeft);
        game.appController.settings.putLong("betRight", betRight);
        game.appController.settings.putLong("betMin", betMin);
        game.appController.settings.putLong("betMax", betMax);
        game.appController.settings.putBoolean("pl2", pl2);
        game.appController.settings.putBoolean("pl3", pl3);
        game.appController.settings.putBoolean("pl4", pl4);
        game.appController.settings.putBoolean("pl5", pl5);
        game.appController.settings.putBoolean("pl6", pl6);
        game.appController.settings.putBoolean("dS24", dS24);
        game.appController.settings.putBoolean("dS36", dS36);
        game.appController.settings.putBoolean("dS52", dS52);
        game.appController.settings.putBoolean("vP", vP);
        game.appController.settings.putBoolean("vT", vT);
        game.appController.settings.putBoolean("tN", tN);
        game.appController.settings.putBoolean("tA", tA);
        game.appController.settings.putBoolean("mH", mH);
        game.appController.settings.putBoolean("mSh", mSh);
        // libGDX preferences reach storage only on flush, so the puts above are not persisted
        // without it.
        game.appController.settings.flush();
    }

    /**
     * Divides by 1000 up to four times, picking the suffix, and then truncates the decimals. For
     * example, 1500 gives 1.5K, 25300 gives 25.3K, 999 gives 999 and -2000000 gives -2M.
     */
    public String format_bet(long input_value) {
        String temp = "";
        long temp_2 = input_value;
        // The sign is removed here and added back at the end, so the flooring below works on a
        // positive value.
        double value = Math.abs(temp_2);
        if (value>=1000) {
            value = value/1000;
            temp = "K";
            if (value>=1000) {
                value = value/1000;
                temp = "M";
                if (value>=1000) {
                    value = value/1000;
                    temp = "B";
                    if (value>=1000) {
                        value = value/1000;
                        temp = "T";
                    }
                }
            }
        }
        // Fractions are kept only below 100, with two decimals under 10 and one from 10 up: 150700
        // gives 150.7, which is truncated to 150K.
        if ((value<100) && (value-(long)value!=0)) {
            if (value<10) {
                value = MathUtils.floorPositive((float)(value*100))/100.0;
                // A whole result drops its ".0": 1001 gives 1.001, which floors to 1.0 and prints
                // as 1K.
                temp = (value==(long)value ? (long)value+"" : value+"")+temp;
            } else {
                value = MathUtils.floorPositive((float)(value*10))/10.0;
                temp = (value==(long)value ? (long)value+"" : value+"")+temp;
            }
        } else {
            value = MathUtils.floorPositive((float)value);
            temp = (int)value+temp;
        }
        if (temp_2<0) temp = "-"+temp;
        return temp;
    }
}
