/*
 * Tests the push requests a joined device makes: group join and leave, server badge, sending a
 * message, and the ext value surviving intact. It also covers requests after auth keys expire or
 * before joining, the launcher badge broadcast, and the info and enabled setters against their
 * getters. A final test checks behaviour with no network. Results come back through page
 * callbacks, checked by BUNDLE and result code, and through PushServer's device and message
 * records.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.FcmStandIn;
import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushRequestTest extends PushTestBase {

	/**
	 * Registers service and user for the cuid, and fails the test unless the code is 200.
	 */
	private void join(String cuid) throws Exception {
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"" + cuid + "\",\"name\":\"Kim\",\"callback\":\"onJoined\"}");
		assertEquals("200", resultCode(awaitCallback("onJoined")));
	}

	@Test
	public void userGroupJoinAndLeave() throws Exception {
		join("member-17");
		// The record is fetched once, so the group checks below read this same object after each
		// request.
		PushServer.Device device = server.device(FcmStandIn.currentToken());

		call("wn2PluginPushRemoteRegisterUserGroup", "{\"groupSeq\":\"7\",\"callback\":\"onGroup\"}");
		JSONObject joined = awaitCallback("onGroup");
		assertEquals(".REG_GROUP", joined.getString("BUNDLE"));
		assertEquals("200", resultCode(joined));
		assertTrue(device.groups.contains("7"));

		call("wn2PluginPushRemoteUnregisterUserGroup", "{\"groupSeq\":\"7\",\"callback\":\"onGroup\"}");
		JSONObject left = awaitCallback("onGroup");
		assertEquals(".UNREG_GROUP", left.getString("BUNDLE"));
		assertEquals("200", resultCode(left));
		assertFalse(device.groups.contains("7"));
	}

	@Test
	public void expiredAuthKeyIsAskedAgainAndTheRequestGoesThrough() throws Exception {
		join("member-17");
		// The group request still ends with 200, so the app must obtain a fresh key and repeat the
		// request.
		server.expireAuthKeys();

		call("wn2PluginPushRemoteRegisterUserGroup", "{\"groupSeq\":\"8\",\"callback\":\"onGroup\"}");
		JSONObject result = awaitCallback("onGroup");
		assertEquals("200", resultCode(result));
		assertTrue(server.device(FcmStandIn.currentToken()).groups.contains("8"));
	}

	@Test
	public void groupBeforeRegisteringIsRefusedByTheServer() throws Exception {
		// Without joining first, the server refuses the group request with code 2001.
		call("wn2PluginPushRemoteRegisterUserGroup", "{\"groupSeq\":\"7\",\"callback\":\"onGroup\"}");
		JSONObject result = awaitCallback("onGroup");
		assertEquals(".REG_GROUP", result.getString("BUNDLE"));
		assertEquals(result.toString(), "2001", resultCode(result));
	}

	@Test
	public void serverBadgeNumberIsSet() throws Exception {
		join("member-17");
		call("wn2PluginPushRemoteSetBadgeNumber", "{\"badge\":\"5\",\"callback\":\"onBadge\"}");
		JSONObject result = awaitCallback("onBadge");
		assertEquals(".INITBADGENO", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));
		assertEquals(5, server.device(FcmStandIn.currentToken()).badge);
	}

	@Test
	public void launcherBadgeCountIsBroadcast() throws Exception {
		// Idling the main looper lets the queued broadcast go out; the last broadcast carries the
		// count 3 and the package name.
		call("wn2PluginPushRemoteDeviceBadgeCount", "{\"badgeNo\":\"3\"}");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(3, badge.getIntExtra("badge_count", -1));
		assertEquals(screen.getPackageName(), badge.getStringExtra("badge_count_package_name"));
	}

	@Test
	public void sentMessageIsHandedToTheTargetDevicesChannel() throws Exception {
		List<String> fcm = new CopyOnWriteArrayList<>();
		// Replaces the GCM channel before joining with a recorder of "token payload" lines, so the
		// test sees exactly what would go to FCM.
		server.setChannel("GCM", (psid, payload) -> fcm.add(psid + " " + payload));
		join("member-17");

		String answer = call("wn2PluginPushRemoteSendNotification",
				"{\"cuid\":\"member-17\",\"serviceCode\":\"0001\",\"message\":\"쿠폰이 도착했습니다\",\"ext\":\"coupon\",\"badge\":\"2\",\"callback\":\"onSent\"}");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));
		JSONObject result = awaitCallback("onSent");
		assertEquals(".SEND_MESSAGE", result.getString("BUNDLE"));
		assertEquals("200", resultCode(result));

		PushServer.Message message = server.messages().get(0);
		assertEquals("쿠폰이 도착했습니다", message.message);
		assertEquals("0001", message.serviceCode);
		assertEquals(1, fcm.size());
		String token = FcmStandIn.currentToken();
		assertTrue(fcm.get(0), fcm.get(0).startsWith(token + " "));
		// Dropping the token and the space after it leaves the payload JSON.
		JSONObject payload = new JSONObject(fcm.get(0).substring(token.length() + 1));
		assertEquals("쿠폰이 도착했습니다", payload.getJSONObject("aps").getString("alert"));
		assertEquals("coupon", payload.getJSONObject("mps").getString("ext"));
	}

	@Test
	public void extWithAnAmpersandReachesTheServerWhole() throws Exception {
		join("member-17");
		// The ext holds '?', '=' and '&', and must reach the server unsplit.
		call("wn2PluginPushRemoteSendNotification",
				"{\"cuid\":\"member-17\",\"serviceCode\":\"0001\",\"message\":\"쿠폰\",\"ext\":\"coupon?id=7&kind=a\",\"badge\":\"2\",\"callback\":\"onSent\"}");
		assertEquals("200", resultCode(awaitCallback("onSent")));
		assertEquals("coupon?id=7&kind=a", server.messages().get(0).ext);
	}

	@Test
	public void pushInfoAndEnabledSettersReachTheGetters() throws Exception {
		// Before any join the device reports itself unregistered.
		assertFalse(new JSONObject(call("wn2PluginPushRemoteIsRegisteredService")).getBoolean("registered"));
		assertEquals("kr.co.pelterio.membership", call("wn2PluginGetUpnsAppID"));

		call("wn2PluginPushInfoSet", "{\"cuid\":\"member-9\",\"cname\":\"Park\"}");
		JSONObject info = new JSONObject(call("wn2PluginPushInfo"));
		assertEquals("member-9", info.getString("CLIENT_UID"));
		assertEquals("Park", info.getString("CLIENT_NAME"));
		assertEquals("member-9", call("wn2PluginGetUpnsCUID"));
		// After removing the info, CLIENT_UID reads back as an empty string.
		call("wn2PluginRemovePushInfo");
		assertEquals("", new JSONObject(call("wn2PluginPushInfo")).getString("CLIENT_UID"));

		join("member-9");
		assertTrue(new JSONObject(call("wn2PluginPushRemoteIsRegisteredService")).getBoolean("registered"));
		assertEquals(FcmStandIn.currentToken(), call("wn2PluginUpnsPSID"));
		assertEquals(server.device(FcmStandIn.currentToken()).deviceId, call("wn2PluginGetUpnsUUID"));

		// With push disabled, GetEnabled answers status FAIL together with enabled false.
		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"N\"}");
		JSONObject disabled = new JSONObject(call("wn2PluginPushRemoteGetEnabled"));
		assertEquals("FAIL", disabled.getString("status"));
		assertFalse(disabled.getBoolean("enabled"));
		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"Y\"}");
		assertTrue(new JSONObject(call("wn2PluginPushRemoteGetEnabled")).getBoolean("enabled"));
	}

	@Test
	public void withoutNetworkTheCallFailsAndNothingIsSent() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the command fail at once with the error text "network is not
		// connected.".
		shadowOf(cm).setActiveNetworkInfo(null);
		JSONObject answer = new JSONObject(call("wn2PluginPushRemoteRegisterService", "{\"callback\":\"onRegistered\"}"));
		assertEquals("FAIL", answer.getString("status"));
		assertEquals("network is not connected.", answer.getString("error"));
		// Waiting, then idling the main looper, gives any request time to arrive; the server must
		// still have no devices.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(server.devices().isEmpty());
	}
}
