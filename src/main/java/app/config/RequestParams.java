/*
 * Keeps request parameters in a raw HashMap and converts between it, query strings like "a=1&b=2",
 * and JSON. Values added through the encodeType overloads are URL-encoded on the way in and
 * decoded by the matching getters. Other methods store and return values as given. Output order
 * follows HashMap iteration and is not fixed, and several methods return a small JSON status text
 * instead of throwing.
 */
package app.config;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.Logger;

public class RequestParams implements Serializable, Cloneable {
	private String tag = "Parameters";
	private HashMap params = new HashMap();

	public RequestParams() {}

	public RequestParams(String params) {
		this.parseQuery(params);
	}

	/**
	 * Splits on '&' and cuts each pair at its first '=', so "a=b=c" stores key a with value "b=c".
	 * A pair without '=' throws inside the loop; the catch keeps the pairs already stored and
	 * drops the rest, so "a=1&b&c=3" keeps only a. Keys are not trimmed, and a repeated key keeps
	 * its last value.
	 */
	protected void parseQuery(String query) {
		String pair = "";
		String key = "";
		String value = "";
		if (query == null || query.equals(""))
			return;
		try {
			StringTokenizer entry = new StringTokenizer(query, "&");

			while (entry.hasMoreTokens()) {
				pair = entry.nextToken();
				key = pair.substring(0, pair.indexOf('='));
				value = pair.substring(pair.indexOf('=') + 1);
				params.put(key, value);
			}
		} catch (Exception e) {
			Logger.printTrace(e);
			Logger.info(tag, e.toString());
		}
	}

	public String clearParameters() {
		JSONObject json = new JSONObject();
		try {
			params.clear();
			json.put("status", "SUCCESS");
		} catch (JSONException e) {
			
		}
		return (json.toString());
	}

	/**
	 * Clones the map so the copy can change on its own; HashMap.clone is shallow, so the value
	 * objects are still shared.
	 */
	public Object clone() throws CloneNotSupportedException {
		RequestParams copy = (RequestParams) super.clone();
		copy.params = (HashMap) params.clone();
		return copy;
	}

	/**
	 * Unlike getParam, this does not trim the key, so containsKey(" a") can be false while
	 * getParam(" a") finds a.
	 */
	public boolean containsKey(String key) {
		return (params.containsKey(key));
	}

	public Object getParam(String key) {
		return (params.get(key.trim()));
	}

	public Object getParam(String key, String encodeType) {
		String retVal = "";
		try {
			// Returns the URL-decoded value; a missing key or a bad encoding name is logged and
			// gives "".
			retVal = URLDecoder
					.decode((String) params.get(key.trim()), encodeType);
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		return retVal;
	}

	/**
	 * 등록된 identification key set 반환.
	 */
	public Set getParamKeys() {
		return (params.keySet());
	}

	/**
	 * Joins key=value pairs with '&' in map order, so {a=1, b=2} gives "a=1&b=2" or "b=2&a=1". A
	 * non-String value stops the loop, and the text built so far is returned.
	 */
	public String getParamString() {
		Set paramKeys = params.keySet();
		StringBuffer paramString = new StringBuffer();
		Iterator i = paramKeys.iterator();

		try {
			while (i.hasNext()) {
				String elem = (String) i.next();
				String value = (String) params.get(elem);
				paramString.append(elem);
				paramString.append("=");
				paramString.append(value);
				paramString.append("&");
			}
			// 맨 마지막 (&) 삭제.
			if (paramString.length() > 0)
				paramString.deleteCharAt(paramString.length() - 1);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return paramString.toString();
	}

	public String getParamString(String encodeType) {
		Set paramKeys = params.keySet();
		StringBuffer paramString = new StringBuffer();
		Iterator i = paramKeys.iterator();
		try {
			while (i.hasNext()) {
				String elem = (String) i.next();
				String value = (String) params.get(elem);
				paramString.append(elem);
				paramString.append("=");
				// Decodes each stored value, the inverse of putParam with an encodeType.
				paramString.append(URLDecoder.decode(value, encodeType));
				paramString.append("&");
			}
			// 맨 마지막 (&) 삭제.
			if (paramString.length() > 0)
				paramString.deleteCharAt(paramString.length() - 1);
		} catch (Exception e) {
			Logger.printTrace(e);
		}

		return paramString.toString();
	}

	public boolean isEmpty() {
		return (params.isEmpty());
	}

	public String listAllParameters() {
		Set paramSet = params.entrySet();

		JSONObject json = new JSONObject();
		JSONObject returnParams = new JSONObject();
		JSONArray returnKeys = new JSONArray();

		Iterator i = paramSet.iterator();
		try {

			// FAIL is set first so that the result reports it if the loop throws, for example on a
			// non-String value; keys and values are then left out.
			json.put("status", "FAIL");
			while (i.hasNext()) {
				Map.Entry e = (Map.Entry) i.next();
				String keyName = (String) e.getKey();
				returnParams.put(keyName, (String) e.getValue());
				returnKeys.put(keyName);
			}

			json.put("status", "SUCCESS");
			json.put("keys", returnKeys);
			json.put("values", returnParams);

		} catch (Exception e) {
			
		}
		return (json.toString());
	}

	public void putParam(String key, Object value) {
		params.put(key.trim(), value);
	}

	public void putParam(String key, Object value, String encodeType) {
		try {
			// URLEncoder turns "a b" into "a+b". If encoding fails, nothing is stored and any
			// existing value for the key stays.
			params.put(key.trim(),
					URLEncoder.encode((String) value, encodeType));
		} catch (Exception e) {
			Logger.printTrace(e);
		}
	}

	/**
	 * Adds to the existing entries; keys already present are overwritten.
	 */
	public void putParams(String params) {
		this.parseQuery(params);
	}

	public void remove(String key) {
		params.remove(key.trim());
	}

	public void removeAll() {
		params.clear();
	}

	/**
	 * Keeps every key and sets each value to "".
	 */
	public String resetAllParameters() {
		JSONObject json = new JSONObject();
		Set paramKeySet = params.keySet();
		Iterator i = paramKeySet.iterator();

		try {

			// put with an existing key replaces only the value, which is not a structural
			// change, so iterating the key set while putting is allowed.
			while (i.hasNext()) {
				String element = (String) i.next();
				params.put(element, "");
			}
			json.put("status", "SUCCESS");
		} catch (Exception e) {

			try {
				json.put("status", "ERROR");
			} catch (JSONException e1) {
			}
		}

		return (json.toString());
	}

	/**
	 * 등록된 parameter 개수 반환.
	 */
	public int size() {
		return (params.size());
	}

	/**
	 * Copies values as stored, so encoded values stay encoded in the JSON.
	 */
	public JSONObject toJSON() {
		Iterator i = params.keySet().iterator();
		JSONObject json = new JSONObject();

		while (i.hasNext()) {
			String obj = (String) i.next();

			try {
				json.put(obj, params.get(obj));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	public String toJSONString() {
		return (toJSON().toString());
	}

	public String toString() {
		return (getParamString());
	}

	public String toString(String encodeType) {
		return (getParamString(encodeType));
	}

}
