package app.image;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Localization {
	// This class holds a single string table for the current language, read
	// from languages/languages.xml

	private static Localization instance = null;

	private HashMap<String, String> strings = null;

	private String language = null;
	public String shareVk="UILnbdmns", shareOk="DHb.JV", shareFb="YUKFGVv m", shareTw="qlkbeg";

	/**
	 * Only the first two characters of the locale are used, so "en_US" becomes "en". A shorter
	 * locale string makes substring throw.
	 */
	private Localization() {
		// Initialize
		strings = new HashMap<String, String>();

		// Language code from the default system locale
		language = Locale.getDefault().toString();
		language = language.substring(0, 2);
		// Load into string dictionary
		if (!loadLanguage(language)) {
			// Default back to English
			loadLanguage("en");
			language = "en";
		}
	}

	// Getinstance
	public static Localization getInstance() {
		// The instance is created on first use and shared after that.
		if (instance == null)
			instance = new Localization();
		return instance;
	}

	// Translate for string
	public String translate(String string) {
		// Attempt to get a translation of this string
		String result;
		// A missing key comes back unchanged, so the caller sees the key itself.
		if (strings!=null && (result = strings.get(string)) != null) {
			return result;
		}
		return string;
	}
	
	public String translateFormat(String string, String format) {
		// Attempt to get a translation of this string
		String result;
		// Every "%@" is replaced by the format text. A missing key comes back unchanged, with no
		// substitution.
		if (strings!=null && (result = strings.get(string)) != null) {
			if(result.contains("%@"))
				return result.replace("%@", format);
			return result;
		}
		return string;
	}

	// Loads up an xml string table for a language config
	public boolean loadLanguage(String config) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Load the index for languages
			FileHandle languageXml = Gdx.files.internal("languages/languages.xml");
			InputStream iStream = languageXml.read();
			Document document;
			try {
				document = builder.parse(iStream);
			} finally {
				iStream.close();
			}
			Element root = document.getDocumentElement();
			// String to store
			String key, value;
			// Attr for parsing
			NamedNodeMap attrs;
			NodeList languages = root.getElementsByTagName("language");
			int lSize = languages.getLength();
			for (int lIndex = 0; lIndex < lSize; lIndex++) {
				Node currentLang = languages.item(lIndex);
				// A language element without a name attribute throws here, and the method then
				// returns false.
				if ((attrs = currentLang.getAttributes()).getNamedItem("name").getTextContent().equals(config)) {
					// Found
					strings.clear();
					NodeList langXml = ((Element) currentLang).getElementsByTagName("string");
					int i = 0;
					int s = langXml.getLength();
					// The counter runs from 1 to s, so item(i - 1) covers indexes 0 to s - 1.
					while (i++ < s) {
						attrs = langXml.item(i - 1).getAttributes();
						// Get key and value for string
						key = attrs.getNamedItem("key").getTextContent();
						// A literal "<br />" in a value becomes a newline.
						value = attrs.getNamedItem("value").getTextContent().replace("<br />", "\n");
						// Add into table
						strings.put(key, value);
					}
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println("Error loading languages file languages/languages.xml");
			return false;
		}
		return false;
	}

	public boolean setLanguageCode(String locale) {
		// Set language and load into string dictionary
		language = locale;
		language = language.substring(0, 2);
		// Load into string dictionary
		if (!loadLanguage(language)) {
			// Default back to English
			loadLanguage("en");
			language = "en";
			// The return is false even though English is now loaded.
			return false;
		}
		return true;
	}

	public String getLanguageCode() {
		return language;
	}

	/**
	 * Region name of the settings info icon for the current language: the string table's
	 * "info_icon" entry, so a language can name its own picture, or "info_icon" itself when the
	 * table has none.
	 */
	public String getIconName() {
		return translate("info_icon");
	}
}
