/*
 * Holds the client settings. These are server entries by name, room entries by integer id,
 * per-locale page addresses, paging, buffer, retry and timeout numbers, a start and end time, a
 * locale and a notifications array. The empty constructor gives empty maps and neutral values, and
 * the full one stores the passed references unchanged. The size and timeout getters replace
 * non-positive values with defaults, while the URL getters try the requested locale, then English,
 * then a built-in address. There are no setters, so values change after construction only through
 * the returned maps and array.
 */
package app.net;

import java.util.HashMap;

import org.json.JSONArray;

public class ClientConfig {
	/**
	 * getServers and getRooms return these maps themselves, so changes a caller makes are seen by
	 * every holder of this config.
	 */
	HashMap<String, ServerEntry> servers;
	HashMap<Integer, AppEntry> rooms;
	HashMap<String, String> helpUrls;
	HashMap<String, String> tosUrls;
	HashMap<String, String> newsUrls;
	HashMap<String, String> indexUrls;
	HashMap<String, String> tourUrls;
	int pageSize;
	int bufferSize;
	int maxRetries;
	boolean enabled;
	int timeout;
	long startTime;
	long endTime;
	String locale;
	JSONArray notifications;

	/**
	 * Create an empty config.
	 */
	public ClientConfig() {
		super();
		this.servers = new HashMap<String, ServerEntry>();
		this.rooms = new HashMap<Integer, AppEntry>();
		this.helpUrls = new HashMap<String, String>();
		this.tosUrls = new HashMap<String, String>();
		this.newsUrls = new HashMap<String, String>();
		this.indexUrls = new HashMap<String, String>();
		this.tourUrls = new HashMap<String, String>();
		this.pageSize = 0;
		this.bufferSize = 0;
		this.maxRetries = 0;
		this.enabled = false;
		this.timeout = 5000;
		// Both times are -1 in the empty config, and getEndTime applies no default.
		this.startTime = -1;
		this.endTime = -1;
		this.locale = "";
		this.notifications = new JSONArray();
	}

	/**
	 * Get the helpUrl for this locale, falling back to "en".
	 */
	public String getHelpUrl(String locale) {
		// Lookup order: with keys de and en, locale de returns the de address, fr returns the en
		// address, and with neither key the fixed address below is returned.
		if (helpUrls.containsKey(locale)) {
			return helpUrls.get(locale);
		} else if (helpUrls.containsKey("en")) {
			return helpUrls.get("en");
		}
		return "http://static.cardapp.example/cardgame/public/android/en/help.html";
	}

	/**
	 * Get the newsUrl for this locale, falling back to "en".
	 */
	public String getNewsUrl(String locale) {
		// Same order as getHelpUrl; only the map and the final fallback differ, as in the other
		// URL getters.
		if (newsUrls.containsKey(locale)) {
			return newsUrls.get(locale);
		} else if (newsUrls.containsKey("en")) {
			return newsUrls.get("en");
		}
		return "http://static.cardapp.example/cardgame/public/android/en/news.html";
	}

	/**
	 * Get the indexUrl for this locale, falling back to "en".
	 */
	public String getIndexUrl(String locale) {
		if (indexUrls.containsKey(locale)) {
			return indexUrls.get(locale);
		} else if (indexUrls.containsKey("en")) {
			return indexUrls.get("en");
		}
		return "http://www.cardapp.example/android/en/index.html";
	}

	/**
	 * Get the tosUrl for this locale, falling back to "en".
	 */
	public String getTosUrl(String locale) {
		if (tosUrls.containsKey(locale)) {
			return tosUrls.get(locale);
		} else if (tosUrls.containsKey("en")) {
			return tosUrls.get("en");
		}
		return "http://static.cardapp.example/cardgame/public/android/en/tos.html";
	}

	/**
	 * Get the tourUrl for this locale, falling back to "en".
	 */
	public String getTourUrl(String locale) {
		if (tourUrls.containsKey(locale)) {
			return tourUrls.get(locale);
		} else if (tourUrls.containsKey("en")) {
			return tourUrls.get("en");
		}
		return "http://static.cardapp.example/cardgame/public/android/en/tour.html";
	}

	/**
	 * Create a config with the given data.
	 */
	public ClientConfig(HashMap<String, ServerEntry> servers, HashMap<Integer, AppEntry> rooms, boolean enabled,
						HashMap<String, String> helpUrls, HashMap<String, String> tosUrls,
						HashMap<String, String> newsUrls, HashMap<String, String> indexUrls,
						HashMap<String, String> tourUrls, int pageSize, int maxRetries,
						int bufferSize, int timeout,
						long startTime, long endTime, String locale,
						JSONArray notifications) {
		// Maps and array are kept by reference, not copied. Passing null for a URL map makes that
		// getter throw on containsKey, while zero or negative sizes and timeout are replaced by
		// getter defaults.
		super();
		this.servers = servers;
		this.rooms = rooms;
		this.helpUrls = helpUrls;
		this.tosUrls = tosUrls;
		this.newsUrls = newsUrls;
		this.indexUrls = indexUrls;
		this.tourUrls = tourUrls;
		this.pageSize = pageSize;
		this.maxRetries = maxRetries;
		this.bufferSize = bufferSize;
		this.enabled = enabled;
		this.timeout = timeout;
		this.startTime = startTime;
		this.endTime = endTime;
		this.locale = locale;
		this.notifications = notifications;
	}

	public long getEndTime() {
		return endTime;
	}

	/**
	 * Get the buffer size, 1024 if not set.
	 */
	public int getBufferSize() {
		// Zero or negative counts as unset: 0 gives 1024, while 4096 is returned unchanged.
		return (bufferSize > 0 ? bufferSize : 1024);
	}

	public HashMap<Integer, AppEntry> getRooms() {
		return rooms;
	}

	/**
	 * Get the page size, 200 if not set.
	 */
	public int getPageSize() {
		// Same rule as getBufferSize, with a default of 200.
		return (pageSize > 0 ? pageSize : 200);
	}

	/**
	 * Get the timeout, 5000 if not set.
	 */
	public int getTimeout() {
		// The empty constructor already sets 5000; this guard covers a zero or negative value
		// passed to the full constructor.
		return (timeout > 0 ? timeout : 5000);
	}

	public HashMap<String, ServerEntry> getServers() {
		return servers;
	}

	public String getLocale() {
		return locale;
	}

	public JSONArray getNotifications() {
		return notifications;
	}

	public boolean isEnabled() {
		return enabled;
	}

}
