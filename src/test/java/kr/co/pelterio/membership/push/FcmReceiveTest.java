/*
 * Tests that messages the push server sends over its GCM channel, wired here to FcmStandIn, reach
 * three places: the page through onReceiveAndroidNotification, the notification list, and the
 * server as acks. The tests use the base class's join, send, awaitScript, notifications, awaitAcks
 * and call helpers, along with its screen field. Beyond plain delivery they cover the notification
 * center commands and a message handed on twice. They also cover payloads encrypted with a key
 * taken from the token, and tapping a notification with push turned on or off.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import m.client.android.library.core.customview.MPWebView;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import pushserver.FcmStandIn;
import pushserver.PushServer;

/**
 * FCM: the push server replacement hands the messages it sends to FCM's stand-in, which gives
 * them to the app's FirebaseMessagingService.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmReceiveTest extends ReceiveTestBase {

	@Before
	public void fcmDelivers() {
		server.setChannel("GCM", FcmStandIn.channel());
	}

	@Test
	public void messageReachesThePageTheNotificationAndTheServer() throws Exception {
		join("member-17");
		send("member-17", "쿠폰이 도착했습니다", "coupon", "2");

		// The page receives the message as JSON, with the text under aps.alert and the ext under
		// mps.ext.
		JSONObject message = awaitScript("onReceiveAndroidNotification");
		assertEquals("쿠폰이 도착했습니다", message.getJSONObject("aps").getString("alert"));
		assertEquals("coupon", message.getJSONObject("mps").getString("ext"));
		Notification shown = notifications().get(0);
		assertEquals("쿠폰이 도착했습니다", shown.extras.getString(Notification.EXTRA_TITLE));
		// The first ack carries the sent message's seqNo and names the device's current token as
		// psid.
		PushServer.Ack ack = awaitAcks(1).get(0);
		assertEquals(server.messages().get(0).seqNo, ack.seqNo);
		assertEquals(FcmStandIn.currentToken(), ack.psid);

		// the notification center holds it until the page clears it
		JSONObject last = new JSONObject(call("wn2PluginPushNotificationCenterLastOne", "{\"status\":\"\"}"));
		assertEquals("쿠폰이 도착했습니다", new JSONObject(last.getString("notification")).getJSONObject("aps").getString("alert"));
		assertEquals("SUCCESS", call("wn2PluginPushNotificationCenterHasNotification"));
		AppHost.nativeOf(screen).wnCommonInterface("wn2PluginPushNotificationCenterClear");
		assertEquals("FAIL", call("wn2PluginPushNotificationCenterHasNotification"));
		assertEquals("FAIL", new JSONObject(call("wn2PluginPushNotificationCenterLastOne", "{\"status\":\"\"}")).getString("status"));
	}

	@Test
	public void aMessageFcmHandsOnTwiceReachesThePageOnce() throws Exception {
		join("member-17");
		send("member-17", "first", "", "1");
		awaitScript("onReceiveAndroidNotification");
		PushServer.Message first = server.messages().get(0);

		// Hands the first message to the app again with the same seqno; getting two scripts and
		// two notifications after a second send shows the repeat was not passed on.
		FcmStandIn.deliver(FcmStandIn.currentToken(), new JSONObject().put("aps", new JSONObject().put("alert", "first").put("badge", "1"))
				.put("mps", new JSONObject().put("appid", first.appId).put("seqno", first.seqNo)).toString(), first.seqNo);
		send("member-17", "second", "", "1");
		awaitScript("onReceiveAndroidNotification", 2);
		assertEquals(2, scriptCount("onReceiveAndroidNotification"));
		assertEquals(2, notifications().size());
	}

	@Test
	public void privateKeyEncryptedMessageIsDecrypted() throws Exception {
		join("member-17");
		String token = FcmStandIn.currentToken();
		// The key is the first 32 characters of the token as UTF-8 bytes. The same Cipher serves
		// both values because doFinal resets it, so each value is encrypted on its own.
		Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(token.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES"));
		String alert = Base64.encodeToString(aes.doFinal("비밀 쿠폰".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		String ext = Base64.encodeToString(aes.doFinal("secret".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

		// mps.enc set to PVK marks alert and ext as encrypted; the page must receive both as plain
		// text.
		FcmStandIn.deliver(token, new JSONObject().put("aps", new JSONObject().put("alert", alert).put("badge", "1"))
				.put("mps", new JSONObject().put("appid", "kr.co.pelterio.membership").put("enc", "PVK").put("ext", ext).put("seqno", "77")).toString(), "77");

		JSONObject message = awaitScript("onReceiveAndroidNotification");
		assertEquals("비밀 쿠폰", message.getJSONObject("aps").getString("alert"));
		assertEquals("secret", message.getJSONObject("mps").getString("ext"));
	}

	/** Taps the one notification shown: the app starts from the intent it holds. */
	private BaseActivity tapNotification() {
		// The notification's PendingIntent is read back as its saved launch Intent without being
		// sent.
		Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		BaseActivity opened = AppHost.confirm(AppHost.launch(open));
		// the WebView tells the app that its page has loaded
		MPWebView web = AppHost.webView(opened);
		// onPageFinished is called directly because nothing is actually loaded, then the main
		// looper advances 600 ms so work queued after page load can run.
		shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return opened;
	}

	@Test
	public void tappingTheNotificationHandsThePayloadToThePageAndTheReadAckToTheServer() throws Exception {
		join("member-17");
		// With push enabled, tapping hands the payload to the page with status START.
		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"Y\"}");
		send("member-17", "쿠폰이 도착했습니다", "coupon", "2");
		awaitScript("onReceiveAndroidNotification");

		screen = tapNotification();
		JSONObject opened = awaitScript("onReceiveNotification");
		assertEquals("START", opened.getString("status"));
		String payload = opened.getString("payload");
		assertEquals("쿠폰이 도착했습니다", new JSONObject(payload).getJSONObject("aps").getString("alert"));

		// Reading the payload produces a second ack whose status is "3".
		call("wn2PluginPushRemoteReadNotification", new JSONObject().put("notification", payload).put("callback", "onRead").toString());
		awaitScript("onRead");
		assertEquals(2, awaitAcks(2).size());
		assertEquals("3", server.acks().get(1).status);
	}

	@Test
	public void withPushTurnedOffTheTappedPayloadWaitsUntilThePageTurnsItOn() throws Exception {
		join("member-17");
		// With push turned off, the tapped payload is held back; turning push on delivers it,
		// exactly once.
		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"N\"}");
		send("member-17", "later", "", "1");
		awaitScript("onReceiveAndroidNotification");

		screen = tapNotification();
		assertEquals(0, scriptCount("onReceiveNotification"));

		call("wn2PluginPushRemoteSetEnabled", "{\"enabled\":\"Y\"}");
		String payload = awaitScript("onReceiveNotification").getString("payload");
		assertEquals("later", new JSONObject(payload).getJSONObject("aps").getString("alert"));
		assertFalse(payload.isEmpty());
		assertTrue(scriptCount("onReceiveNotification") == 1);
	}
}
