/*
 * Connects a web page to a barcode/QR scanner screen and sends each scan back into the WebView as
 * a JavaScript call. wn2PluginQrScan reads libType from the request and picks one of three
 * launchers. Each launcher starts the scanner with this plugin's request code and returns a
 * PROCESSING or FAIL status string at once. The scan result arrives later in
 * onPluginActivityResult, which builds a JSON reply and calls WNCBTakeQRCode on the UI thread,
 * using escape for one kind of text.
 */
package m.client.library.plugin.qr;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.zxing.client.android.Gs1Parser;

import java.util.Iterator;
import java.util.Map;

import morpheus.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.push3.PushUtils;
import app.util2.PathUtils;
import app.util2.LogHelper;
import app.util2.Logger;

public class WNInterfaceQr extends PluginInterface {
	private final String tag = "Plugin QRCode";
	/**
	 * The launchers pass this value to startActivityForResultFromPlugin, and
	 * onPluginActivityResult compares against it, so results for other request codes are ignored.
	 */
	private final int requestCode = this.getClass().hashCode()+65281;
	String version = "version  \t\t[ 2.1.5.24]";
	String releaseDate = "release_date \t[ 2025.07.16 ]";
	String pluginName = "name\t\t\t[ Plugin QRCode]";
	final String barcodeActivity = "com.google.zxing.client.android.BarcodeActivity";
	final String captureActivity = "com.google.zxing.client.android.QRScannActivity";
	final String qrScanActivity = "com.google.zxing.client.android.QRScannActivity";
	
	public WNInterfaceQr(final AbstractActivity caller, final WebView webView) {
		super(caller, webView);
	}

	/**
	 * strJson must be valid JSON. If parsing fails, or cb_func or cb_data is missing on success,
	 * the error is only logged and the page gets no callback.
	 */
	@Override
	public void onPluginActivityResult(final int requestCode, final int resultCode, final String strJson) {
		Logger.info(tag, "[onPluginActivityResult]");
		
		try {
			final JSONObject obj = new JSONObject(strJson);
			if (requestCode == this.requestCode) {

				if (resultCode == Activity.RESULT_OK) {
					final String callback = obj.getString("cb_func");
					final String data = obj.getString("cb_data");
					// cb_format is optional and becomes an empty string when absent.
					final String format = obj.optString("cb_format");
					
					// WebView calls such as loadUrl must run on the UI thread, so all reply
					// building happens inside this Runnable.
					this.callerObject.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							try {
								// Group separator characters are stripped here for the JSON parse
								// further down, while detection and GS1 parsing still use the raw
								// data.
								String contentToCheck = data.replace("\u001D", "");
								boolean isJson = false;
								
								// ✅ Parse BarCode
								Map<String, String> parsed;
								// A group separator marks delimited GS1 fields. Without one, the
								// data is parsed as application identifiers packed one after
								// another.
								if (data.contains("\u001D")) {
									// QR code with GS
									parsed = Gs1Parser.parse(data);
								} else {
									// Barcode without GS (sequential AI)
									parsed = Gs1Parser.parseGs1Sequential(data);
								}
								JSONObject jsonObject = new JSONObject();
								
								// ✅ Kiểm tra JSON (phiên bản tối ưu)
								boolean isValidJson = false;
								try {
									// A single leading slash is dropped before testing, so
									// "/{"a":1}" counts as JSON. Arrays, strings and numbers do
									// not count, because nextValue must yield a JSONObject.
									String jsonData = data.startsWith("/") ? data.substring(1) : data;
									isValidJson = new JSONTokener(jsonData).nextValue() instanceof JSONObject;
								} catch (Exception ignored) {
									// Not a JSON
								}								
								
								if (isValidJson) {
									// Copies each top-level key into jsonObject. If the copy
									// fails, isJson is still set, so the text falls back to
									// whatever was copied, at least "{}".
									try {
										JSONObject jsonObj = new JSONObject(contentToCheck.startsWith("/") ? contentToCheck.substring(1) : contentToCheck);
										for (Iterator<String> iterator = jsonObj.keys(); iterator.hasNext(); ) {
											String key = iterator.next();
											jsonObject.put(key, jsonObj.get(key));
										}
									} catch (Exception ignored) {}
									isJson = true;
								}

								// ✅ Combine data to JSON return
								JSONObject rtnJson = new JSONObject();
								rtnJson.put("status", "SUCCESS");
								rtnJson.put("format", format);
								
								
								// Gộp parsed data vào `rtnJson`
								JSONObject parsedJson = new JSONObject();
								// The parsed key is only added when the GS1 parser returned at
								// least one field.
								if (parsed != null && !parsed.isEmpty()) {
									for (Map.Entry<String, String> entry : parsed.entrySet()) {
										parsedJson.put(entry.getKey(), entry.getValue());
									}
									rtnJson.put("parsed", parsedJson);
								}
								
								// Gán dữ liệu text vào JSON
								if (isJson) {
									// The text field is chosen in order: JSON content first, then
									// the GS1 fields as JSON, then an escaped form if the data
									// holds a quote or slash, and otherwise the raw data.
									String text = jsonObject.toString();
									rtnJson.put("text", text);
								} else if (parsed != null && !parsed.isEmpty()) {
									// Nếu không phải JSON hợp lệ, chỉ dùng fieldNames
									String text = parsedJson.toString();
									rtnJson.put("text", text);
								} else if (data.contains("'") || data.contains("/")) {
									// The escape output keeps only letters and digits, so the
									// quote and slash cannot break the quoted argument.
									String text = WNInterfaceQr.escape(PathUtils.toJS(data));
									LogHelper.info(text);
									rtnJson.put("text", text);
								} else {
									rtnJson.put("text", data);
								}
								
								// escape
								String escaped = rtnJson.toString()
										.replace("\\", "\\\\")
										.replace("'", "\\'")
										.replace("\n", "\\n")
										.replace("\r", "")
								;
								
								// The reply sits inside single quotes in a javascript: URL.
								// Backslashes are doubled first, so the backslashes added for
								// quotes are not doubled again. Newlines become \n and carriage
								// returns are dropped. The callback is inserted unquoted, as a
								// JavaScript expression.
								final String jsString = "javascript:WNCBTakeQRCode(" + callback + ", '" + escaped + "');";
								LogHelper.info(jsString.toString());
								WNInterfaceQr.this.webView.loadUrl(jsString);
							} catch (JSONException e) {
								Logger.printTrace(e);
							}
						}
					});
					
				} else {
					// On cancel, cb_func is optional. A missing value is logged and leaves the
					// callback empty.
					String callback = "";
					try {
						callback = obj.getString("cb_func");
					} catch (Exception e) {
						Logger.info(tag, "Exception: " + e.getMessage());
					}
					final String event = obj.optString("event");
					final String callbackFunc = callback;
	
					this.callerObject.runOnUiThread(new Runnable() {
	
						@Override
						public void run() {
							try {
								JSONObject js = new JSONObject();
								js.put("status", "CANCEL");
								js.put("text", "");
								// A non-empty event replaces the empty text with "top_before".
								if (!TextUtils.isEmpty(event)) {
									js.put("text"
											, "top_before");
								}
								// This reply skips the escaping step because its only values are
								// fixed literals without quotes or newlines.
								StringBuffer sb = new StringBuffer();
								sb.append("javascript:WNCBTakeQRCode(" + callbackFunc);
								sb.append(",'");
								sb.append(js.toString());
								sb.append("');");
								WNInterfaceQr.this.webView.loadUrl(sb.toString());
								LogHelper.info(sb.toString());
							} catch(JSONException e) {
								Logger.printTrace(e);
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			Logger.info(tag, "Exception: " + e.getMessage());
		}
		
	}

	@Override
	public void onPluginCreate(final Activity activity) {
		LogHelper.warn("" + "==================================\n"
				+ pluginName + "\n"
				+ this.version + "\n"
				+ this.releaseDate);
	}
	
	/**
	 * PushUtils normalises the string only for reading libType; the launchers get the original
	 * jsonString. An empty, unknown or unreadable libType goes to startBarcodeScan. "zxing" and
	 * "zbar" are matched without regard to case.
	 */
	public String wn2PluginQrScan(String jsonString) {
		String libType = "";
		try {
			String tmp = PushUtils.convertStandardJSONString(jsonString);
			JSONObject jsonObject = new JSONObject(tmp);
			libType = jsonObject.optString("libType", "");				
			new StringBuilder().append("WNInterfaceQr wn2PluginQrScan libType : ").append(libType);
		} catch (JSONException e) {
			new StringBuilder().append("WNInterfaceQr wn2PluginQrScan e : ").append(e.getMessage());
		}
		
		if(TextUtils.isEmpty(libType)) {
			return startBarcodeScan(jsonString);
		} else {
			if(libType.equalsIgnoreCase("zxing")) {
				return this.startQrScan(jsonString);
			} else if(libType.equalsIgnoreCase("zbar")) {
				return this.startZbarScan(jsonString);
			} else {
				return startBarcodeScan(jsonString);
			}
		}
	}
	
	/**
	 * An empty jsonString launches the default screen with an empty callback. A non-empty one must
	 * hold "callback", or FAIL is returned and nothing starts. The optional "page" is a class name
	 * resolved through ClassManager.
	 */
	private String startBarcodeScan(String jsonString) {
		JSONObject returnObject = new JSONObject();
		String strCallback = "";
		String strPage = "com.google.zxing.client.android.BarcodeActivity";
		try {
			returnObject.put("status", "PROCESSING");
			
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				
				strCallback = jsonObject.getString("callback");
				
				String tmpPage = jsonObject.optString("page");
				if (!TextUtils.isEmpty(tmpPage)) {
					strPage = tmpPage;
				}
				
			}
		} catch (Exception e) {
			Logger.info(tag, "Exception: " + e.getMessage());
			try {
				returnObject.put("status", "FAIL");
				returnObject.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				Logger.info(tag, "Exception: " + e1.getMessage());
			}
			return returnObject.toString();
		}
		
		final Intent intent = new Intent(
				this.callerObject
				, ClassManager.getClass(
						this.callerObject.getApplicationContext(),
						strPage
				)
		);
		intent.putExtra("cb_func", strCallback);
		// Only this launcher sends filterType.
		intent.putExtra("filterType", "ALL");
		intent.putExtra("jsonData", jsonString);
		
		// The caller must be a MainActivity. This cast is outside the try, so another activity
		// type throws here.
		MainActivity mainActivity = (MainActivity) this.callerObject;
		intent.putExtra("locationPath", mainActivity.getCurrentMPWebView().getFilePath());
		
		// Registering under this class name routes the result back to onPluginActivityResult.
		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, requestCode);
		
		return returnObject.toString();
	}
	
	/**
	 * Works like startBarcodeScan, but defaults to QRScannActivity and sends no filterType.
	 */
	private String startZbarScan(String jsonString) {
		JSONObject returnObject = new JSONObject();
		String strCallback = "";
		String strPage = "com.google.zxing.client.android.QRScannActivity";
		try {
			returnObject.put("status", "PROCESSING");
			
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				
				strCallback = jsonObject.getString("callback");
				
				String tmpPage = jsonObject.optString("page");
				if (!TextUtils.isEmpty(tmpPage)) {
					strPage = tmpPage;
				}
				
			}
		} catch (Exception e) {
			Logger.info(tag, "Exception: " + e.getMessage());
			try {
				returnObject.put("status", "FAIL");
				returnObject.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				Logger.info(tag, "Exception: " + e1.getMessage());
			}
			return returnObject.toString();
		}
		
		final Intent intent = new Intent(
				this.callerObject
				, ClassManager.getClass(
						this.callerObject.getApplicationContext(),
						strPage
				)
		);
		intent.putExtra("cb_func", strCallback);
		intent.putExtra("jsonData", jsonString);
		
		MainActivity mainActivity = (MainActivity) this.callerObject;
		intent.putExtra("locationPath", mainActivity.getCurrentMPWebView().getFilePath());
		
		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, requestCode);
		
		return returnObject.toString();
	}
	
	/**
	 * Same steps and defaults as startZbarScan.
	 */
	private String startQrScan(String jsonString) {
		JSONObject returnObject = new JSONObject();
		String strCallback = "";
		String strPage = "com.google.zxing.client.android.QRScannActivity";
		try {
			returnObject.put("status", "PROCESSING");
			
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject jsonObject = new JSONObject(jsonString);
				
				strCallback = jsonObject.getString("callback");
				
				String tmpPage = jsonObject.optString("page");
				if (!TextUtils.isEmpty(tmpPage)) {
					strPage = tmpPage;
				}
				
			}
		} catch (Exception e) {
			Logger.info(tag, "Exception: " + e.getMessage());
			try {
				returnObject.put("status", "FAIL");
				returnObject.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				Logger.info(tag, "Exception: " + e1.getMessage());
			}
			return returnObject.toString();
		}
		
		final Intent intent = new Intent(
				this.callerObject
				, ClassManager.getClass(
						this.callerObject.getApplicationContext(),
						strPage
				)
		);
		intent.putExtra("cb_func", strCallback);
		intent.putExtra("jsonData", jsonString);
		
		MainActivity mainActivity = (MainActivity) this.callerObject;
		intent.putExtra("locationPath", mainActivity.getCurrentMPWebView().getFilePath());
		
		callerObject.startActivityForResultFromPlugin(WNInterfaceQr.class.getName(), intent, requestCode);
		
		return returnObject.toString();
	}
	
	/**
	 * Percent-encodes every character that is not a letter or digit. Codes below 256 become % plus
	 * two lowercase hex digits, so "/" becomes "%2f" and a tab becomes "%09". Higher codes become
	 * %u plus unpadded hex, so an en dash becomes "%u2013". Six characters per input covers the
	 * longest form. Empty input gives "".
	 */
	public static String escape(String input) {
		StringBuffer buffer = new StringBuffer();
		buffer.ensureCapacity(input.length() * 6);
		
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if ((Character.isDigit(c)) || (Character.isLowerCase(c)) || (Character.isUpperCase(c))){
				buffer.append(c);
			} else if (c < 256) {
				buffer.append("%");
				// Pads codes below 16 so they still take two hex digits.
				if (c < 16) {
					buffer.append("0");
				}
				buffer.append(Integer.toString(c, 16));
			} else {
				buffer.append("%u");
				buffer.append(Integer.toString(c, 16));
			}
		}
		
		return buffer.toString();
	}
}
