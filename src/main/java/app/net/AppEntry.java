/*
 * Holds one game listed in the server config, with its sort order, app id, icon and per-language
 * names.
 */
package app.net;

import java.util.HashMap;

public class AppEntry {
  
  int sort;
	HashMap<String, String> names;
  String appId, icon;

  public AppEntry(int sort, String appId, HashMap<String, String> names, String icon) {
    this.sort = sort;
		this.appId = appId;
		this.names = names;
    this.icon = icon;
	}
	
	/**
	 * Returns the name for lang, else the "en" name, else an empty string.
	 */
	public String getName(String lang) {
    if(names.containsKey(lang)) {
      return names.get(lang);
    } else {
      if(names.containsKey("en")) return names.get("en");
      return "";
    }
	}
  
  public String getAppId() {
    return appId;
  }

  public String getIcon() {
    return icon;
  }
  
  public int getSort() {
    return sort;
  }
}
