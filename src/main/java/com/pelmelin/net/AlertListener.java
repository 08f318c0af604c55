package com.pelmelin.net;

import org.json.JSONObject;

/**
 * Callback for alert messages from the server.
 */
public interface AlertListener {
	
	/**
	 * 
	 * @param alert: json параметры алерта
	 */
	public void onAlert(JSONObject alert);

}
