package kr.co.pelterio.membership.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import androidx.work.impl.WorkManagerImpl;
import app.push.PushHandler;
import app.push.PushManager;
import app.push2.UpnsService;
import app.push3.PushUtils;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import pushserver.FcmStandIn;
import pushserver.PushServer;

/**
 * The app started from its launcher, with the push server replacement on 127.0.0.1 set as the
 * push client's server (its CUSTOM_RECEIVER_SERVER_URL setting) and the FCM token stand-in.
 */
public abstract class PushTestBase {
	protected PushServer server;
	protected BaseActivity screen;

	@Before
	public void startAppWithPushServer() throws Exception {
		// each test is a fresh process: the push client reads its config asset again, WorkManager
		// (WorkManagerHelper) starts afresh with this test's app, no UPNS connection is left
		UpnsService.connectionStop();
		clear(WorkManagerImpl.class, "sDefaultInstance", "sDelegatedInstance");
		clear(UpnsService.class, "instance", "handleReceiver");
		PushHandler.isPushInit = false;
		PushHandler.getInstance().removePushConfigInfo();
		PushUtils.mHashMap.clear();
		server = PushServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// the device's own id, which a phone always has
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c2b7d4e61");
		// the server's address is a setting this install already holds, so that a push config
		// read on another thread (a new FCM token's) also points at the replacement
		PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", server.url(), app);
		FcmStandIn.install(app);
		screen = AppHost.start();
		PushManager.getInstance().initPushServer(screen, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
	}

	private static void clear(Class<?> owner, String... statics) throws Exception {
		for (String name : statics) {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@After
	public void stopPushServer() {
		server.stop();
	}

	/** The page's call Native.wnCommonInterface(method, [arg]). */
	protected String call(String method, String arg) throws Exception {
		return AppHost.nativeOf(screen).wnCommonInterface(method, new JSONArray().put(arg).toString());
	}

	protected String call(String method) throws Exception {
		return AppHost.nativeOf(screen).wnCommonInterface(method);
	}

	/** Waits for the page's function name to be called and returns what it was given. */
	protected JSONObject awaitCallback(String name) throws Exception {
		String prefix = "javascript:" + name + "(";
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
			if (url != null && url.startsWith(prefix)) {
				AppHost.webView(screen).loadUrl("about:blank");
				return new JSONObject(url.substring(prefix.length(), url.length() - 1));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the page's " + name + " was not called; last " + shadowOf(AppHost.webView(screen)).getLastLoadedUrl());
	}

	/** RESULT_CODE of a callback's RESULT ("{RESULT_CODE=200, ...}"). */
	protected static String resultCode(JSONObject callback) throws Exception {
		String result = callback.getString("RESULT");
		int at = result.indexOf("RESULT_CODE=") + "RESULT_CODE=".length();
		return result.substring(at).split("[,}]")[0];
	}
}
