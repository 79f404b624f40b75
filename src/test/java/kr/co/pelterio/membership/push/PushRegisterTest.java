package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.PushHandler;
import app.push.PushManager;
import app.push3.PushUtils;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import stubs.FcmStandIn;
import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest {
	private PushServer server;
	private BaseActivity screen;

	@Before
	public void setUp() throws Exception {
		// each test is a fresh process: the push client reads its config asset again
		PushHandler.isPushInit = false;
		PushHandler.getInstance().removePushConfigInfo();
		PushUtils.mHashMap.clear();
		server = PushServer.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// the device's own id, which a phone always has
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9c2b7d4e61");
		FcmStandIn.install(app);
		screen = AppHost.start();
		PushManager.getInstance().initPushServer(screen, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String call(String method, String json) throws Exception {
		return AppHost.nativeOf(screen).wnCommonInterface(method, new JSONArray().put(json).toString());
	}

	/** Waits for the page's callback and returns the object it was given. */
	private JSONObject awaitCallback(String name) throws Exception {
		String prefix = "javascript:" + name + "(";
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String url = shadowOf(AppHost.webView(screen)).getLastLoadedUrl();
			if (url != null && url.startsWith(prefix)) {
				return new JSONObject(url.substring(prefix.length(), url.length() - 1));
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no call of " + name);
	}

	@Test
	public void registerServiceReachesTheServerAndThePage() throws Exception {
		String answer = call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onRegistered\"}");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));

		JSONObject result = awaitCallback("onRegistered");
		assertEquals(".REG_PUSHSERVICE", result.getString("BUNDLE"));
		assertTrue(result.getString("RESULT"), result.getString("RESULT").contains("RESULT_CODE=200"));
		PushServer.Device device = server.device(FcmStandIn.currentToken());
		assertEquals("kr.co.pelterio.membership", device.appId);
		assertEquals("GCM", device.pnsid);
	}
}
