/*
 * Builds bitmap fonts from two bundled TrueType files and caches them by name and pixel size. The
 * constructor opens one FreeType generator per face and fills one shared parameter set: glyph
 * list, mipmaps and linear filtering. It then makes two default fonts sized from the given screen
 * height. create_font returns a cached font or generates and caches a new one. dispose_font frees
 * a cached font and drops it, so the next request for that name and size generates it again.
 */
package com.pelmelin;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.util.HashMap;

public class FontGenerator {

    HashMap<String, FileHandle> fonts = new HashMap<String, FileHandle>(30);
    public HashMap<String, BitmapFont> existingFonts;


    FreeTypeFontGenerator generatorArial;
    FreeTypeFontGenerator generatorLobster;
    FreeTypeFontGenerator.FreeTypeFontParameter parameter;


    public BitmapFont LobsterFont;
    public BitmapFont ArialFont;

    public FontGenerator(float height) {

        fonts.put("Arial", Gdx.files.internal("fonts/Arial.ttf"));
        fonts.put("Lobster", Gdx.files.internal("fonts/Lobster.ttf"));

        existingFonts = new HashMap<String, BitmapFont>();

        generatorArial = new FreeTypeFontGenerator(fonts.get("Arial"));
        generatorLobster = new FreeTypeFontGenerator(fonts.get("Lobster"));

        parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        // Only these glyphs are rendered, so any other character in a text has no glyph in the
        // generated fonts.
        parameter.characters = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя" +
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789" +
                "♦♥♠♣-+@#$%^&*!?><,.:;'[]{}\u2191\ufe0f/\\|_";
        parameter.genMipMaps = true;
        parameter.minFilter = Texture.TextureFilter.Linear;
        parameter.magFilter = Texture.TextureFilter.Linear;

        // Sizes are fractions of height truncated to int: height 1000 gives Lobster 120 px and
        // Arial 150 px.
        LobsterFont = create_font("Lobster", (int) (height * 0.12f));
        ArialFont = create_font("Arial", (int) (height * 0.15f));

    }

    public BitmapFont create_font(String font, int fontSize) {

        BitmapFont f;

        // The cache key is the name followed by the size, e.g. "Arial" and 150 give "Arial150".
        if(existingFonts.containsKey(font + fontSize)) {

            f = existingFonts.get(font + fontSize);

        } else {

            // The shared parameter object is changed in place; only its size differs between
            // generated fonts.
            parameter.size = fontSize;

            // Any name other than "Arial" falls back to the Lobster generator.
            if(font.equals("Arial")) f = generatorArial.generateFont(parameter);
            else f = generatorLobster.generateFont(parameter);

            existingFonts.put(font + fontSize, f);

        }

        return f;

    }

    public void dispose_font(String font, int fontSize) {

        if(existingFonts.containsKey(font + fontSize)) {

            existingFonts.get(font + fontSize).dispose();
            existingFonts.remove(font + fontSize);

        }

    }

}
