/*
 * Tests the register and unregister commands against PushServer. Each command answers at once, and
 * its result later reaches the named page callback with a BUNDLE naming the request and a result
 * code. Tests then check the server's device record, looked up by FcmStandIn's current token, and
 * the GCM_PSID the app stores.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.push3.PushUtils;
import m.client.push.library.service.GCMIntentService;
import pushserver.FcmStandIn;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegisterTest extends PushTestBase {

	@Test
	public void registerServiceReachesTheServerAndThePage() throws Exception {
		String answer = call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onRegistered\"}");
		// PROCESSING only means the request was started; success or failure arrives through
		// onRegistered.
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));

		JSONObject result = awaitCallback("onRegistered");
		assertEquals(".REG_PUSHSERVICE", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));
		// The server files each device under its token, so the current token finds this app's
		// record.
		PushServer.Device device = server.device(FcmStandIn.currentToken());
		assertEquals("kr.co.pelterio.membership", device.appId);
		assertEquals("GCM", device.pnsid);
		assertEquals(PushUtils.getDeviceId(screen), device.deviceId);
	}

	@Test
	public void registerServiceAndUserThenTokenChangeRegistersAgain() throws Exception {
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"member-17\",\"name\":\"Kim\",\"callback\":\"onJoined\"}");
		JSONObject result = awaitCallback("onJoined");
		assertEquals(".REG_SERVICE_AND_USER", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));
		String oldToken = FcmStandIn.currentToken();
		assertEquals("member-17", server.device(oldToken).cuid);
		assertEquals("Kim", server.device(oldToken).cname);

		// FCM hands the app a new token
		String newToken = FcmStandIn.rotateToken();
		Robolectric.setupService(GCMIntentService.class).onNewToken(newToken);

		assertEquals(".REG_SERVICE_AND_USER", awaitCallback("onJoined").getString("BUNDLE"));
		assertNull(server.device(oldToken));
		assertEquals("member-17", server.device(newToken).cuid);
		assertEquals(newToken, PushUtils.getStringFromStorage("GCM_PSID", screen));
	}

	@Test
	public void registerUserAfterServiceSetsTheServersUser() throws Exception {
		call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onRegistered\"}");
		awaitCallback("onRegistered");

		call("wn2PluginPushRemoteRegisterUser", "{\"cuid\":\"member-42\",\"name\":\"Lee\",\"callback\":\"onUser\"}");
		JSONObject result = awaitCallback("onUser");
		assertEquals(".REG_USER", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));
		assertEquals("member-42", server.device(FcmStandIn.currentToken()).cuid);
	}

	@Test
	public void unregisterServiceRemovesTheDevice() throws Exception {
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"member-17\",\"name\":\"Kim\",\"callback\":\"onJoined\"}");
		awaitCallback("onJoined");
		String token = FcmStandIn.currentToken();

		call("wn2PluginPushRemoteUnregisterService", "{\"callback\":\"onLeft\"}");
		JSONObject result = awaitCallback("onLeft");
		assertEquals(".UNREG_PUSHSERVICE", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));
		assertNull(server.device(token));
		assertEquals("", PushUtils.getStringFromStorage("GCM_PSID", screen));
		assertNotEquals("the token was given back", token, FcmStandIn.currentToken());
	}

	@Test
	public void serverDownReachesThePageAsAnAuthKeyError() throws Exception {
		// With the server stopped, registration reports result code 400 and no token is stored.
		server.stop();
		call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onRegistered\"}");
		JSONObject result = awaitCallback("onRegistered");
		assertEquals(".REG_PUSHSERVICE", result.getString("BUNDLE"));
		assertEquals("400", resultCode(result));
		assertEquals("", PushUtils.getStringFromStorage("GCM_PSID", screen));
	}
}
