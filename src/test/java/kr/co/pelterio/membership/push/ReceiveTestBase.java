package kr.co.pelterio.membership.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.annotation.Config;

import pushserver.PushServer;

/**
 * Receiving: the page's scripts are all kept (PageScripts), and the waits the tests share.
 */
@Config(shadows = PageScripts.class)
public abstract class ReceiveTestBase extends PushTestBase {

	@Before
	public void clearPageScripts() {
		PageScripts.LOADED.clear();
	}

	protected void join(String cuid) throws Exception {
		call("wn2PluginPushRemoteRegisterServiceAndUser", "{\"cuid\":\"" + cuid + "\",\"name\":\"Kim\",\"callback\":\"onJoined\"}");
		String code = resultCode(awaitCallback("onJoined"));
		if (!code.equals("200")) {
			throw new AssertionError("registration answered " + code);
		}
	}

	/** The page sends a message to the user cuid (wn2PluginPushRemoteSendNotification). */
	protected void send(String cuid, String message, String ext, String badge) throws Exception {
		call("wn2PluginPushRemoteSendNotification", new JSONObject().put("cuid", cuid).put("serviceCode", "0001").put("message", message)
				.put("ext", ext).put("badge", badge).put("callback", "onSent").toString());
	}

	/** Waits for the page's function name to be called (again: count calls in all) and returns its argument. */
	protected JSONObject awaitScript(String name, int count) throws Exception {
		String prefix = "javascript:" + name + "(";
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			int seen = 0;
			for (String url : PageScripts.LOADED) {
				if (url.startsWith(prefix) && ++seen == count) {
					return new JSONObject(url.substring(prefix.length(), url.length() - 1));
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the page's " + name + " was not called " + count + " time(s); scripts " + PageScripts.LOADED);
	}

	protected JSONObject awaitScript(String name) throws Exception {
		return awaitScript(name, 1);
	}

	/** How many times the page's function name was called. */
	protected int scriptCount(String name) {
		int seen = 0;
		for (String url : PageScripts.LOADED) {
			if (url.startsWith("javascript:" + name + "(")) {
				seen++;
			}
		}
		return seen;
	}

	/** Waits for the server to hold count acks and returns them. */
	protected List<PushServer.Ack> awaitAcks(int count) throws Exception {
		for (int i = 0; i < 300 && server.acks().size() < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (server.acks().size() < count) {
			throw new AssertionError("the server holds " + server.acks().size() + " acks, not " + count);
		}
		return server.acks();
	}

	protected List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}
}
