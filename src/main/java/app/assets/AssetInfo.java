package app.assets;

import org.json.JSONObject;

/**
 * One shop asset (smile set, card shirt or avatar frame) from the "assets" reply. Its icon and
 * frame pictures live in data/general_textures/achieves_and_assets/&lt;id&gt;/. It is owned when
 * every bit of mask is set in the owned word at index.
 */
public class AssetInfo {
    public String id;
    public String name;
    public String description;
    public long price;
    public int mask;
    public int index;

    /**
     * name and description are either plain texts or objects keyed by language code; a language
     * missing from such an object falls back to "en", as the tournament texts do.
     */
    public AssetInfo(JSONObject json, String lang) {
        id = json.optString("id");
        name = localized(json, "name", lang);
        description = localized(json, "description", lang);
        price = json.optLong("price");
        mask = json.optInt("mask");
        index = json.optInt("index");
    }

    static String localized(JSONObject json, String key, String lang) {
        JSONObject texts = json.optJSONObject(key);
        if (texts == null)
            return json.optString(key);
        if (texts.has(lang))
            return texts.optString(lang);
        return texts.optString("en");
    }
}
