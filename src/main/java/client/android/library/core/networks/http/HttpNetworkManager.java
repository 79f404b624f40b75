package client.android.library.core.networks.http;

import android.content.Context;

import org.apache.http.Header;
import org.json.JSONObject;

import app.config.PacketBuffer;
import app.util2.Logger;
import m.client.android.library.core.view.AbstractActivity;
import network.NetworkOptions;

/**
 * The HTTP network manager of one configured server (AppConfigLoader keeps one per server name).
 * A request is kept in HttpPacketManager under a key with its trCode, options, the page's callback
 * name and the calling screen; the answer or the error goes back to that screen with them.
 */
public class HttpNetworkManager extends BaseHttpConnection {
	private final String logTag = "HttpNetworkManager";

	public HttpNetworkManager(Context context, String url, String agent, int timeout, String encoding, String resourceUpdateUri) {
		setContext(context);
		initFoundationInfo(url, agent, timeout, encoding, resourceUpdateUri);
	}

	/**
	 * trCode is a path under the server's URL (or the retarget URL of the options), or a whole
	 * http(s) URL; cbFuncName is the page's callback, caller the screen that asked.
	 */
	@Override
	public void requestData(String trCode, PacketBuffer buffer, String cbFuncName, Object caller, NetworkOptions params) {
		params.trCode = trCode;
		int key = HttpPacketManager.getInstance().putPacketInfo(trCode, params, cbFuncName, null, caller);
		if (!connect(key)) {
			return;
		}
		String base = params.retargetUrl != null && params.retargetUrl.length() > 0 ? params.retargetUrl : _defaultConnectionURL;
		String url = trCode;
		if (!trCode.startsWith("http://") && !trCode.startsWith("https://")) {
			url = base.endsWith("/") || trCode.startsWith("/") ? base + trCode : base + "/" + trCode;
		}
		JSONObject head = setRequestHttpHeader(url, params, key);
		requestAndReceiveData(url, head, null, setRequestData(head, buffer, params, key), params, key);
	}

	@Override
	public String setRequestData(JSONObject httpHead, PacketBuffer buffer, NetworkOptions params, int key) {
		return buffer == null ? "" : buffer.getAllString();
	}

	@Override
	public JSONObject setRequestHeader(String param, int key, NetworkOptions options) {
		return setRequestHttpHeader(param, options, key);
	}

	@Override
	public JSONObject setRequestHttpHeader(String url, NetworkOptions networkOption, int key) {
		JSONObject head = new JSONObject();
		try {
			head.put("Content-Type", "application/json; charset=" + _encoding);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return head;
	}

	@Override
	public void getResponseData(Header[] headers, String content, int key) {
		HttpPacketManager packets = HttpPacketManager.getInstance();
		Object caller = packets.getCallerObject(key);
		String trCode = (String) packets.getTrCode(key);
		String cbFuncName = packets.getCallBackFunctionName(key);
		NetworkOptions options = packets.getNetworkOptions(key);
		packets.removePacketInfo(key);
		if (caller instanceof AbstractActivity) {
			((AbstractActivity) caller).responseData(0, trCode, cbFuncName, content, options);
		} else {
			Logger.i(logTag, "no screen waits for [" + trCode + "]");
		}
	}

	@Override
	public void handlingError(int code, String errorMessage, int key) {
		HttpPacketManager packets = HttpPacketManager.getInstance();
		Object caller = packets.getCallerObject(key);
		String trCode = (String) packets.getTrCode(key);
		NetworkOptions options = packets.getNetworkOptions(key);
		packets.removePacketInfo(key);
		if (caller instanceof AbstractActivity) {
			((AbstractActivity) caller).handlingError("", trCode, String.valueOf(code), errorMessage == null ? "" : errorMessage, options);
		}
	}

	@Override
	public void handlingError(int code, String msg, String errorMessage, int key) {
		handlingError(code, errorMessage, key);
	}

	@Override
	public void disconnect() {
		netDisconnect();
	}
}
