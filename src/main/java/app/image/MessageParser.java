package app.image;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the JSON part of one server line ("cmd{...}" without the command). Values are read the
 * way JSONTokener reads them; the object itself is filled by ParsedObject, which never throws, so
 * a malformed line gives the members read before the error instead of losing the message.
 */
public class MessageParser extends JSONTokener {

    public MessageParser(String json) {
        super(json);
    }

    /**
     * Reads one object "{key:value, ...}" into target. Throws at the first syntax error; the
     * members read before it stay in target.
     */
    void readObject(JSONObject target) throws JSONException {
        if (nextClean() != '{') {
            throw syntaxError("A message must begin with '{'");
        }

        char c = nextClean();
        if (c == '}') {
            return;
        }
        back();

        while (true) {
            Object name = nextValue();
            if (!(name instanceof String)) {
                throw syntaxError("Names must be strings, but " + name + " is of type " + (name == null ? "null" : name.getClass().getName()));
            }

            // ':' as in JSON; '=' and "=>" are accepted like JSONObject accepts them.
            c = nextClean();
            if (c != ':' && c != '=') {
                throw syntaxError("Expected ':' after " + name);
            }
            if (c == '=' && more() && next() != '>') {
                back();
            }

            target.put((String) name, nextValue());

            c = nextClean();
            if (c == '}') {
                return;
            } else if (c != ',' && c != ';') {
                throw syntaxError("Unterminated object");
            }
        }
    }

    /**
     * The object read from a MessageParser.
     */
    public static class ParsedObject extends JSONObject {

        public ParsedObject(MessageParser parser) {
            super();
            try {
                parser.readObject(this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
