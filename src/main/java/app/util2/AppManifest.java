package app.util2;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app's configuration file (res/www/Manifest.xml) as JSON. The root element becomes the one
 * key of m_jsonRoot, so &lt;manifest&gt;&lt;local-server port="8080"/&gt;&lt;/manifest&gt; reads
 * as {"manifest":{"local-server":{"port":"8080"}}}. Attributes and child elements become keys
 * with string values, an element holding only text becomes that text, text beside attributes or
 * children is kept under "content", and repeated child names become arrays.
 */
public class AppManifest {
	private static AppManifest instance;

	public JSONObject m_jsonRoot = null;

	public static synchronized AppManifest getInstance() {
		if (instance == null) {
			instance = new AppManifest();
		}
		return instance;
	}

	/**
	 * Reads the XML from in (UTF-8 unless the XML says otherwise), replaces m_jsonRoot and closes
	 * the stream.
	 */
	public void parse(InputStream in) throws XmlPullParserException, IOException, JSONException {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			int event = parser.next();
			while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
				event = parser.next();
			}
			JSONObject root = new JSONObject();
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				root.put(name, readElement(parser));
			}
			m_jsonRoot = root;
		} finally {
			in.close();
		}
	}

	/** Reads the element the parser is on, up to its end tag. */
	private static Object readElement(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		JSONObject obj = new JSONObject();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			obj.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				Object child = readElement(parser);
				Object existing = obj.opt(name);
				if (existing == null) {
					obj.put(name, child);
				} else if (existing instanceof JSONArray) {
					((JSONArray) existing).put(child);
				} else {
					obj.put(name, new JSONArray().put(existing).put(child));
				}
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}
		String content = text.toString().trim();
		if (obj.length() == 0) {
			return content;
		}
		if (!content.isEmpty()) {
			obj.put("content", content);
		}
		return obj;
	}

	/**
	 * m_jsonRoot as JSON text, "{}" before anything was parsed.
	 */
	@Override
	public String toString() {
		return m_jsonRoot == null ? "{}" : m_jsonRoot.toString();
	}
}
