package com.pelmelin.net;

import org.json.JSONObject;

public interface JsonCommandListener {
	
	/**
	 * 
	 * @param cmd: имя команды сервера
	 * @param params: json параметры команды
	 */
	public void onCommand(String cmd, JSONObject params);

}
