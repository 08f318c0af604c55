/*
 * Describes one game server from the config: per-language names and images, host, port, pick
 * weight and key. The getters fill in a fixed default when the host is empty or the port is -1.
 */
package app.net;

import java.util.HashMap;

public class ServerEntry {

  HashMap<String, String> names, images;
	String host;
  int port;
  float weight;
  String key;

  public ServerEntry(HashMap<String, String> names, HashMap<String, String> images, String host, int port, float weight, String key) {
		this.names = names;
    this.images = images;
		this.host = host;
		this.port = port;
		this.weight = weight;
    this.key = key;
	}

	public String getHost() {
    if(host.equals("")) {
      return "default.durak.cardstudio.example";
    } else {
      return host;
    }
	}
  
  /**
   * Looks up lang first, then "en", then returns an empty string, the same fallback as getName.
   */
  public String getImage(String lang) {
    if(images.containsKey(lang)) {
      return images.get(lang);
    } else {
      if(images.containsKey("en")) return images.get("en");
      return "";
    }
  }
  
	public String getName(String lang) {
    if(names.containsKey(lang)) {
      return names.get(lang);
    } else {
      if(names.containsKey("en")) return names.get("en");
      return "";
    }
	}
  
	/**
	 * A stored port of -1 is replaced by the fixed default.
	 */
	public int getPort() { return (port == -1) ? 10772 : port; }
}
