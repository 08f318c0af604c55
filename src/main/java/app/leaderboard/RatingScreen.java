package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.betting.ScaledLabel;

/**
 * The main menu's Achievements: the count against the total (as the menu shows it) and the
 * player's own achievements, the "achieves" of the user_info reply for the own id, drawn as the
 * profile dialog draws them (UserProfileDialog.fillAchievements). The reply lands in
 * CardGameApp.userJson (profileShowHandler); render draws it once it is there.
 */
public class RatingScreen extends TitledScreen {

	Table list;
	ScaledLabel countLabel;
	JSONObject shownInfo;
	Array<Texture> achTextures = new Array<Texture>();

	public RatingScreen() {
		super("Achievements");
	}

	@Override
	public void show() {
		super.show();
		float top = app.getAppController().getScreenHeight() - title.getHeight();
		countLabel = new ScaledLabel(app.getConnection().userAchievementCount + "/" + app.getConnection().totalAchievements,
				app.getAppController().getWhiteStyle(), 0.2f, Touchable.disabled, app.getAppController().getScreenWidth(),
				title.getHeight(), Align.center, 0, top - title.getHeight());
		app.stage.addActor(countLabel);
		list = new Table();
		ScrollPane scrollPane = new ScrollPane(list);
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
				countLabel.getY() - app.getAppController().getBottomBarOffset());
		list.top();
		app.stage.addActor(scrollPane);
		shownInfo = null;
		JSONObject params = new JSONObject();
		try {
			params.put("id", app.getConnection().userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		app.getConnection().sendMessage("get_user_info", params);
		// Added last so the overlay stays above the list.
		app.stage.addActor(app.overlay);
		app.overlay.toFront();
	}

	/**
	 * Four icons a row; an id whose icon cannot be loaded is skipped, as in the profile dialog.
	 */
	void fillAchievements(JSONArray achIds) {
		list.clear();
		for (Texture t : achTextures) t.dispose();
		achTextures.clear();
		float itemSize = app.getAppController().getScreenWidth() / 4f;
		for (int i = 0; i < achIds.length(); i++) {
			try {
				Texture achTexture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + achIds.optString(i) + "/icon.png"), true);
				achTextures.add(achTexture);
				achTexture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
				Image ach = new Image(achTexture);
				ach.setName(achIds.optString(i));
				list.add(ach).size(itemSize * 0.9f).pad(itemSize * 0.05f);
				if (list.getCells().size % 4 == 0) list.row();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void render(float delta) {
		JSONObject info = app.userJson;
		if (info != null && info != shownInfo && info.optLong("id") == app.getConnection().userId) {
			shownInfo = info;
			countLabel.setText(app.getConnection().userAchievementCount + "/" + app.getConnection().totalAchievements);
			fillAchievements(info.optJSONArray("achieves") != null ? info.optJSONArray("achieves") : new JSONArray());
		}
		super.render(delta);
	}
}
