/*
 * Stores a short text and a colour for each card id for the current user, as one JSON array saved
 * in the "Tags" preferences under that user's id. loadTags must run first, since the getters and
 * saveTag all read the array it creates.
 */
package app.image;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.pelmelin.CardGameApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagStorage {

	JSONArray tags;

	CardGameApp game = ((CardGameApp) Gdx.app
			.getApplicationListener());

	public String getTagText(long card) {
		String text = "";
		JSONObject tag;
		// Scans the whole array with no early exit, so if an id appears twice the last entry wins.
		// An unknown id gives the empty string here, or "RED" in getTagColor.
		for (int i = 0; i < tags.length(); i++) {
			tag = tags.optJSONObject(i);
			if (tag.optLong("id") == card) {
				text = tag.optString("text");
			}
		}
		return text;
	}

	public String getTagColor(long card) {
		String text = "RED";
		JSONObject tag;
		for (int i = 0; i < tags.length(); i++) {
			tag = tags.optJSONObject(i);
			if (tag.optLong("id") == card) {
				text = tag.optString("color");
			}
		}
		return text;
	}

	public void saveTag(long card, String text, String color)
			throws JSONException {
		JSONObject tag;
		boolean found = false;
		for (int i = 0; i < tags.length(); i++) {
			tag = tags.optJSONObject(i);
			if (tag.optLong("id") == card) {
				tag.put("color", color);
				tag.put("text", text);
				found = true;
			}
		}
		if (!found) {
			tag = new JSONObject();
			tag.put("id", card);
			tag.put("color", color);
			tag.put("text", text);
			tags.put(tag);
		}
		Preferences preferences = Gdx.app.getPreferences("Tags");
		// Every save writes the user's whole array back and then flushes it to storage.
		preferences.putString(game.getConnection().userId + "", tags
				.toString());
		preferences.flush();
	}

	public void loadTags() throws JSONException {
		Preferences preferences = Gdx.app.getPreferences("Tags");
		tags = new JSONArray(preferences.getString(
				game.getConnection().userId + "", "[]"));
	}

}
