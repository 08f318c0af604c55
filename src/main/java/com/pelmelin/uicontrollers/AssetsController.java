package com.pelmelin.uicontrollers;

import org.json.JSONObject;

/**
 * Keeps the last "assets" reply (arrays "smile", "shirt" and "frame") so rows can look up every
 * asset of a kind, and names the kinds an asset row can show.
 */
public class AssetsController {

    public enum ASSET_TYPE {SMILE, COLL_SMILE, SHIRT, COLL_SHIRT, FRAME}

    /** Empty until the first "assets" reply is stored. */
    public JSONObject assets = new JSONObject();
}
