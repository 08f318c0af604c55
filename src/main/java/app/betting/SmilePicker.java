/*
 * Shows a 5x5 grid of smilies on a panel inside a full-screen overlay. Images come from the UI
 * atlas or, for any folder other than "smile_classic", from per-smilie PNG files loaded into
 * textures that the picker owns. When `clickable` is set, touching a smilie sends its id to the
 * server as a "smile" message and closes the picker. Cancel, or a tap outside the panel, only
 * closes it. Every way of closing goes through the overridden `remove`, which disposes the loaded
 * textures.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.pelmelin.CardGameApp;

import org.json.JSONException;
import org.json.JSONObject;

public class SmilePicker extends Group {

	Drawable cancelDrawable;
	Drawable pressedDrawable;

	Image smilieImage;
	Group panel;

	Image cancelButton;
	/**
	 * Filled only with textures loaded from a folder. They are released and the list emptied in
	 * `remove`.
	 */
	Array<Texture> smileyTextures = new Array<Texture>();

	public SmilePicker(float x, float y, float availAreaWidth, float availAreaHeight, String smilieFolder, boolean clickable) {
		final CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
		setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
		smilieImage = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
		panel = new Group();
		smilieImage.setSize(availAreaWidth, availAreaHeight);
		panel.setBounds(x, y, smilieImage.getWidth(), smilieImage.getHeight());
		panel.addActor(smilieImage);
		// This first image is used only to read the atlas smilie's aspect ratio, which sets every
		// cell's height.
		Image si = new Image(app.getAppController().getUiAtlas().findRegion("smilie_0_"));

		// Five cells use 90% of the panel width, leaving a 5% margin per side. A 500-wide panel
		// gives 90-wide cells starting at x = 25 and ending at 475.
		float smilieW = smilieImage.getWidth()*.9f/5;
		float smilieH = si.getHeight()*smilieW/si.getWidth();
		float dx = 0.05f*smilieImage.getWidth();
		float dy = 0.06f*smilieImage.getHeight();
		for(int i=0; i<5; i++){
			for(int j=0; j<5; j++){
				int id = smileIdForIndex(i * 5 + j);
				si = new Image(app.getAppController().getUiAtlas().findRegion("smilie_"+id+"_"));
				String smileyName = "smile_" + id;
				if (id < 10) {
					// Ids below 10 are zero-padded, so id 7 loads "smile_07.png" and id 16 loads
					// "smile_16.png".
					smileyName = "smile_0" + id;
				}
				if(!smilieFolder.equals("smile_classic")){
					try {
						Texture tex = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + smilieFolder + "/" + smileyName + ".png"), true);
						// Added before the filter call, so a texture that was created is still
						// disposed even if a later step throws. A failed load keeps the atlas
						// image already set for the cell.
						smileyTextures.add(tex);
						tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
						si.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				si.setName("smilie_" + id + "_");
				// Row i = 0 is drawn at the top, because y counts up from row 4.
				si.setBounds(j*smilieW+dx, (4-i)*smilieH+dy, smilieW, smilieH);
				panel.addActor(si);
				if(clickable) {
					si.addListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
							if (app.getSoundBank().sfxEnabled) {
								app.getSoundBank().button.play();
							}
							JSONObject replicaJSON = new JSONObject();
							try {
								replicaJSON.put("id", id);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The payload is a JSON object with a single "id" field holding the
							// cell's mapped id.
							app.getConnection().sendMessage("smile", replicaJSON);
							remove();
							return true;
						}
					});
				}
			}
		}

		cancelDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
		pressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
		cancelButton = new Image(cancelDrawable);
		cancelButton.setSize(panel.getWidth() * 0.08169935f, panel.getWidth() * 0.08196721f);
		cancelButton.setPosition(panel.getWidth() * 0.07540984f, panel.getHeight() - panel.getHeight() * 0.042075735f - cancelButton.getHeight());
		cancelButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelButton.setDrawable(pressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				cancelButton.setDrawable(cancelDrawable);
			}
		});
		cancelButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(app.getSoundBank().sfxEnabled) {
					app.getSoundBank().button.play();
				}
				remove();
			}
		});
		panel.addActor(cancelButton);

		addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Converts the pointer to bottom-up y with the screen height, and closes only when
				// the tap falls outside the panel's rectangle.
				if(Gdx.input.getX() < panel.getX() || Gdx.input.getX() > panel.getRight() ||
						(app.getAppController().getScreenHeight()-Gdx.input.getY()) < panel.getY() ||
						(app.getAppController().getScreenHeight()-Gdx.input.getY()) > panel.getTop()){
					remove();
				}
			}
		});

		addActor(panel);
	}

	@Override
	public boolean remove() {
		// After the textures are disposed the list is emptied, so a later `remove` call disposes
		// nothing twice.
		boolean removed = super.remove();
		for (Texture tex : smileyTextures) {
			tex.dispose();
		}
		smileyTextures.clear();
		return removed;
	}

	public void resize(float w, float h) {
		setSize(w, h);
		panel.setPosition ((w-panel.getWidth())*0.5f, (h-panel.getHeight())*0.5f);
	}

	// Maps a cell index of the 5x5 grid to the smilie id shown in that cell.
	int smileIdForIndex(int i){
		// Gives the top row ids 16–20 and the right column of rows 1–4 ids 21–24. The left four
		// cells of rows 1–4 take 0–15 in reading order. For example, 5 → 0, 13 → 7, 23 → 15 and 14
		// → 22. Any index outside 0–24 yields 0.
		return i>-1 && i<5? i+16:
				i==9? 21:
						i==14? 22:
								i==19? 23:
										i==24? 24:
												i>4 && i<9? i-5:
														i>9 && i<14? i-6:
																i>14 && i<19? i-7:
																		i>19 && i<24? i-8:
																				0;
	}
}
