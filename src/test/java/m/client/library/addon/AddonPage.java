package m.client.library.addon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

/** The running screen and its page's Native object, for the plug-in tests. */
class AddonPage {
	final BaseActivity screen;

	AddonPage() {
		screen = AppHost.start();
	}

	/** Native.wnCommonInterface(method, [args...]) as the page calls it. */
	String call(String method, Object... args) throws Exception {
		JSONArray array = new JSONArray();
		for (Object arg : args) {
			array.put(arg);
		}
		return AppHost.nativeOf(screen).wnCommonInterface(method, array.toString());
	}

	JSONObject callJson(String method, Object... args) throws Exception {
		return new JSONObject(call(method, args));
	}

	static JSONObject args(Object... pairs) throws Exception {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			json.put((String) pairs[i], pairs[i + 1]);
		}
		return json;
	}

	String lastUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
	}

	/** The JSON argument of the last "javascript:callback(...)" the page got. */
	JSONObject lastCallback(String callback) throws Exception {
		return callbackArgument(lastUrl(), callback);
	}

	static JSONObject callbackArgument(String url, String callback) throws Exception {
		String prefix = "javascript:" + callback + "(";
		if (url == null || !url.startsWith(prefix)) {
			throw new AssertionError("no call of " + callback + ": " + url);
		}
		String arg = url.substring(prefix.length(), url.lastIndexOf(')')).trim();
		if (arg.startsWith("'")) {
			arg = arg.substring(1, arg.length() - 1);
		}
		return new JSONObject(arg);
	}

	/** Waits for the threads of the given class, then runs the posted tasks one by one, returning each new page URL. */
	List<String> urlsAfterThreads(Class<? extends Thread> type) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread)) {
				thread.join(10000);
			}
		}
		List<String> urls = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String last = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
		while (!looper.isIdle()) {
			looper.runOneTask();
			String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
			if (url != last) { // each loadUrl keeps a new String, so equal calls still count
				urls.add(url);
				last = url;
			}
		}
		return urls;
	}
}
