package kr.co.pelterio.membership.net;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import app.config.AppConfigLoader;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;

/** What the host gives the network tests: a network with internet, server settings, waiting for the page. */
final class NetHosts {
	private NetHosts() {
	}

	/** The device reports a network with internet access (Robolectric's default reports none). */
	static void online() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	/** Points the configured server of that name at a server of the test. */
	static HashMap<String, Object> server(String name, String type, String... keyValues) {
		HashMap<String, Object> info = new HashMap<>();
		info.put("NAME", name);
		info.put("TYPE", type);
		for (int i = 0; i < keyValues.length; i += 2) {
			info.put(keyValues[i], keyValues[i + 1]);
		}
		AppConfigLoader.getInstance().netConnInfos.put(name, info);
		return info;
	}

	/** Idles the main looper until the page got a script containing marker (loadUrl or evaluateJavascript); returns it. */
	static String waitForScript(BaseActivity screen, String marker) throws InterruptedException {
		return lastWith(scripts(screen, marker), marker);
	}

	static String lastWith(List<String> scripts, String marker) {
		for (int i = scripts.size() - 1; i >= 0; i--) {
			if (scripts.get(i).contains(marker)) {
				return scripts.get(i);
			}
		}
		return null;
	}

	/**
	 * The page's last scripts so far, then every later one, task by task, until one contains marker.
	 * (A call answered on the main thread has already reached the page when this starts.)
	 */
	static List<String> scripts(BaseActivity screen, String marker) throws InterruptedException {
		List<String> seen = new ArrayList<>();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ShadowWebView web = shadowOf(AppHost.webView(screen));
		String loaded = null;
		String evaluated = null;
		for (int i = 0; i < 300; i++) {
			do {
				if (!looper.isIdle()) {
					looper.runOneTask();
				}
				if (web.getLastLoadedUrl() != null && !web.getLastLoadedUrl().equals(loaded)) {
					seen.add(loaded = web.getLastLoadedUrl());
				}
				if (web.getLastEvaluatedJavascript() != null && !web.getLastEvaluatedJavascript().equals(evaluated)) {
					seen.add(evaluated = web.getLastEvaluatedJavascript());
				}
				for (String script : seen) {
					if (script.contains(marker)) {
						return seen;
					}
				}
			} while (!looper.isIdle());
			Thread.sleep(50);
		}
		throw new AssertionError("no " + marker + " reached the page: " + seen);
	}
}
