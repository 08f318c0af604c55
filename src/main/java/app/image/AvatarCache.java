/*
 * Builds and holds avatar pictures keyed by id, both as regions in one in-memory texture atlas and
 * as scene2d Images ready for layout. addAvatar always makes a rounded copy through applyMask, and
 * it also makes a plain copy unless roundedOnly is set. getAvatar and hasAvatar then pick the
 * rounded or the plain map by their flag. The atlas is released only by dispose.
 */
package app.image;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;

import java.util.HashMap;

public class AvatarCache {

	/*
	 * An atlas creates avatars in memory by adding them as Texture Regions. This
	 * class can handle avatars and versions of them in a rounded mask, and will
	 * just simplify access to these avatars, and allow to apply rounded masks to
	 * avatars
	 */

	TextureAtlas atlas;
	/**
	 * Both maps are keyed by the bare id. In the atlas, the rounded region is named id plus
	 * "rounded" so that it does not clash with the plain region, which is named id.
	 */
	public HashMap<String, Image> roundedImages, plainImages;

	public AvatarCache() {
		roundedImages = new HashMap<String, Image>();
		plainImages = new HashMap<String, Image>();
		atlas = new TextureAtlas();
	}

	public void addAvatar(String id, Pixmap pixmap, boolean roundedOnly) {
		Pixmap mask = applyMask(pixmap);
		Texture maskImage = new Texture(mask, true);
		maskImage.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
		mask.dispose();
		atlas.addRegion(id+"rounded", new TextureRegion(maskImage));
		roundedImages.put(id, new Image(atlas.findRegion(id+"rounded")));
		if (!roundedOnly) {
			Texture textureImage = new Texture(pixmap, true);
			textureImage.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
			atlas.addRegion(id, new TextureRegion(textureImage));
			plainImages.put(id, new Image(atlas.findRegion(id)));
		}
	}

	public Image getAvatar(String id, boolean rounded) {
		if (rounded)
			return roundedImages.get(id);
		else
			return plainImages.get(id);
	}

	public boolean hasAvatar(String id, boolean rounded) {
		if (rounded)
			return roundedImages.containsKey(id);
		else
			return plainImages.containsKey(id);
	}

	public Pixmap applyMask(Pixmap black) {
		Texture maskTexture = new Texture(Gdx.files.internal("data/general_textures/ava_mask_100x100.png"));
		TextureData textureData = maskTexture.getTextureData();
		textureData.prepare();
		Pixmap mask = textureData.consumePixmap();
		mask.setBlending(Pixmap.Blending.None);
		Pixmap result = new Pixmap(mask.getWidth(), mask.getHeight(), Pixmap.Format.RGBA8888);
		Pixmap blackCopy = new Pixmap(mask.getWidth(), mask.getHeight(), Pixmap.Format.RGBA8888);
		// Scales the source into a canvas the size of the mask, so an avatar of any size lines up
		// pixel for pixel with the mask; for example, a 200x200 picture drawn onto a 100x100 mask
		// is halved.
		blackCopy.drawPixmap(black, 0, 0, black.getWidth(), black.getHeight(), 0, 0, blackCopy.getWidth(),
				blackCopy.getHeight());
		Color a, b, c;
		for (int x = 0; x < mask.getWidth(); x++)
			for (int y = 0; y < mask.getHeight(); y++) {
				a = new Color(blackCopy.getPixel(x, y));
				b = new Color(mask.getPixel(x, y));
				// Keeps the avatar's colour and takes only the alpha from the mask, so the mask's
				// transparent pixels cut the shape out.
				c = new Color(a.r, a.g, a.b, b.a);
				result.drawPixel(x, y, Color.rgba8888(c));
			}
		mask.dispose();
		blackCopy.dispose();
		maskTexture.dispose();
		return result;
	}

	public void dispose() {
		atlas.dispose();
	}
}
