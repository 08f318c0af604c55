package app.image;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.pelmelin.CardGameApp;

import java.util.HashMap;

public class FontManager {

	/*
	 * 
	 * A class that manages fonts and generates them from TrueType data. The
	 * characters included in these fonts are specified here (any others will not
	 * work). Lists of fonts are made which can be loaded from later if already
	 * created
	 * 
	 */

	public BitmapFont defaultFont;
	public HashMap<String, BitmapFont> fontCache;
	FreeTypeFontGenerator arialGenerator, lobsterGenerator;
	FreeTypeFontParameter arialParameter, lobsterParameter;
	public BitmapFont lobsterFont;
	public BitmapFont arialFont;

	public float spacingTop, spacingBottom;

	/**
	 * Base of the label font scales: callers multiply it by a factor, mostly 0.08 to 0.35. It
	 * draws the generated fonts at 22% of the screen's short side, so a factor of 0.13 gives text
	 * about 3% of the short side (21 pixels on a 720-pixel side) in either orientation.
	 */
	public float fontScale;

	/**
	 * On any other app type the cache and generators stay null, so getFont may only be called on
	 * these three platforms.
	 */
	public FontManager() {

		// Fonts and generators are only set up on desktop, Android and iOS
		switch (Gdx.app.getType()) {
			case Desktop:
			case Android:
			case iOS:
		
				fontCache = new HashMap<String, BitmapFont>();
				// Fonts can draw only the characters collected here; any other character has no
				// glyph.
				String chars = "";
				// Simple Latin
				for (int i = 32; i < 127; i++)
					chars += (char) i;
				// Diacritic characters
				for (int i = 161; i < 688; i++)
					chars += (char) i;
				// Greek and Cyrillic
				for (int i = 902; i < 1279; i++)
					chars += (char) i;
				// Latin Extended-C
				for (int i = 11360; i < 11391; i++)
					chars += (char) i;
				// Card suits and a few symbols
				chars += "♦♥♠♣↑∞";
				arialGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Arial.ttf"));
				lobsterGenerator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/Lobster.ttf"));
				arialParameter = new FreeTypeFontParameter();
				lobsterParameter = new FreeTypeFontParameter();
				lobsterParameter.characters = chars;
				arialParameter.characters = chars;
				arialParameter.genMipMaps = true;
				arialParameter.minFilter = TextureFilter.Linear;
				arialParameter.magFilter = TextureFilter.Linear;
				arialParameter.incremental = true;
				lobsterParameter.genMipMaps = true;
				lobsterParameter.minFilter = TextureFilter.Linear;
				lobsterParameter.magFilter = TextureFilter.Linear;
				lobsterParameter.incremental = true;
				float width = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getScreenWidth(),
						height = ((CardGameApp) Gdx.app.getApplicationListener()).getAppController()
								.getScreenHeight();
				// Width cancels out, so the size is 0.035 × 1.7778 × height. A height of 720 gives
				// about 44.8.
				float fontSize = 0.035f * width * 1.77777777778f * height / (width * 1.0f);
				lobsterFont = getFont("Lobster", fontSize);
				arialFont = getFont("Arial", fontSize);
				fontScale = 0.22f * ((CardGameApp) Gdx.app.getApplicationListener()).getAppController().getBaseSize()
						/ fontSize;

				spacingTop = 4.286f;
				spacingBottom = 3.143f;

		}

	}

	public BitmapFont getFont(String font, float size) {
		BitmapFont generated;
		// Keys use the float's text form, such as "Arial44.8". Sizes that differ only in the
		// fraction get separate entries even when they round up to the same pixel size.
		if (fontCache.containsKey(font + size)) {
			generated = fontCache.get(font + size);
		} else {
			// Sizes below 8 are raised to 8.
			if(size<8)
				size = 8;
			// Any name other than "Arial" produces Lobster.
			if (font.equals("Arial")) {
				// Sizes are rounded up, so 44.8 becomes 45.
				arialParameter.size = (int) Math.ceil(size);
				arialGenerator.scaleForPixelHeight((int) Math.ceil(size));
				generated = arialGenerator.generateFont(arialParameter);
			} else {
				// Lobster
				lobsterParameter.size = (int) Math.ceil(size);
				lobsterGenerator.scaleForPixelHeight((int) Math.ceil(size));
				generated = lobsterGenerator.generateFont(lobsterParameter);
			}
			generated.setUseIntegerPositions(false);
			fontCache.put(font + size, generated);
		}
		return generated;
	}

	public void setLanguage(String language){
		if(language.equals("he")){
			// Hebrew spacing scales with screen width. A width of 1280 gives 1280 × 0.035 × 4.286
			// / 48 ≈ 4.0 on top and about 2.93 below. Every other language uses the fixed values.
			spacingTop = ((CardGameApp) Gdx.app
					.getApplicationListener()).getAppController().getScreenWidth()*0.035f*4.286f/48.0f;
			spacingBottom = ((CardGameApp) Gdx.app
					.getApplicationListener()).getAppController().getScreenWidth()*0.035f*3.143f/48.0f;
		}else{
			spacingTop = 4.286f;
			spacingBottom = 3.143f;
		}
	}

}
