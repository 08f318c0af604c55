/*
 * Callback that receives a parsed JSON reply tagged with its request id.
 */
package app.net;

import org.json.JSONObject;

public interface JsonCallback { public void onResponse(String requestId, JSONObject json); }
