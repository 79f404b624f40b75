package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import app.push.PushManager;
import app.push2.UpnsService;
import app.push3.PushUtils;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import pushserver.BrokerChannel;
import pushserver.PushServer;

/**
 * UPNS: the app set to push type UPNS registers with the push server replacement, which tells it
 * the MQTT broker (moquette on 127.0.0.1) and publishes the messages it sends to the device's topic.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnsReceiveTest extends ReceiveTestBase {
	private int port;
	private Server broker;
	private BrokerChannel channel;
	private final List<String> published = new CopyOnWriteArrayList<>();

	@Before
	public void startBroker() throws Exception {
		port = freePort();
		broker = broker(port);
		server.setBroker("127.0.0.1", port);
		channel = new BrokerChannel("127.0.0.1", port);
		server.setChannel("UPNS", (psid, payload) -> {
			published.add(payload);
			channel.deliver(psid, payload);
		});
		PushManager.getInstance().initPushServer(screen, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()).put("EDIT_PUSH_TYPE", "UPNS"));
	}

	@After
	public void stopBroker() {
		UpnsService.connectionStop();
		channel.close();
		broker.stopServer();
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	private static Server broker(int port) throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		Server s = new Server();
		s.startServer(new MemoryConfig(p));
		return s;
	}

	private boolean connected(Server to, String clientId) {
		for (ClientDescriptor client : to.listConnectedClients()) {
			if (client.getClientID().equals(clientId)) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the device (its PSID as client id) on the broker, then for its subscription, made 3.5 s after connecting. */
	private String awaitDevice(Server on) throws Exception {
		String psid = PushUtils.getStringFromStorage("UPNS_PSID", screen);
		for (int i = 0; i < 200 && !connected(on, psid); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue("the device is on the broker", connected(on, psid));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		return psid;
	}

	@Test
	public void messageThroughTheBrokerReachesThePageTheNotificationAndTheServer() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		assertEquals(server.device(psid).cuid, "member-17");

		send("member-17", "쿠폰이 도착했습니다", "coupon", "2");

		JSONObject message = awaitScript("onReceiveAndroidNotification");
		assertEquals("쿠폰이 도착했습니다", message.getString("MESSAGE"));
		assertEquals("coupon", message.getString("EXT"));
		assertEquals(psid, message.getString("PSID"));
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("쿠폰이 도착했습니다", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		int badge = -1;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
				badge = sent.getIntExtra("badge_count", -1);
			}
		}
		assertEquals(2, badge);
		PushServer.Ack ack = awaitAcks(1).get(0);
		assertEquals("2", ack.status);
		assertEquals(server.messages().get(0).seqNo, ack.seqNo);
		assertEquals(psid, ack.psid);
	}

	@Test
	public void aMessageTheBrokerHandsOnTwiceReachesThePageOnce() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		send("member-17", "first", "", "1");
		awaitScript("onReceiveAndroidNotification");

		channel.deliver(psid, published.get(0));
		send("member-17", "second", "", "1");
		assertEquals("second", awaitScript("onReceiveAndroidNotification", 2).getString("MESSAGE"));
		assertEquals(2, scriptCount("onReceiveAndroidNotification"));
		assertEquals(2, notifications().size());
	}

	@Test
	public void withTheBrokerDownThePeriodicWorkerConnectsOnceItIsBack() throws Exception {
		broker.stopServer();
		channel.close();
		join("member-17");
		String psid = PushUtils.getStringFromStorage("UPNS_PSID", screen);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		broker = broker(port);
		channel = new BrokerChannel("127.0.0.1", port);
		assertTrue(!connected(broker, psid));
		// the worker's period comes round: WorkManager runs UPNS-WORKER
		String work = WorkManager.getInstance(screen).getWorkInfosForUniqueWork("UPNS-WORKER").get().get(0).getId().toString();
		WorkManagerImpl.getInstance().startWork(work);
		awaitDevice(broker);

		send("member-17", "back again", "", "1");
		assertEquals("back again", awaitScript("onReceiveAndroidNotification").getString("MESSAGE"));
	}

	@Test
	public void afterARestartTheBootBroadcastConnectsTheDeviceAgain() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		// the phone restarts: the connection and the app's process are gone
		UpnsService.connectionStop();
		clear(UpnsService.class, "instance", "handleReceiver");
		for (int i = 0; i < 100 && connected(broker, psid); i++) {
			Thread.sleep(50);
		}
		assertTrue(!connected(broker, psid));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(screen.getPackageName()));
		awaitDevice(broker);
		send("member-17", "after boot", "", "1");
		assertEquals("after boot", awaitScript("onReceiveAndroidNotification").getString("MESSAGE"));
	}

	@Test
	public void systemMessageMovesTheDeviceToAnotherBroker() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		int otherPort = freePort();
		Server other = broker(otherPort);
		try {
			// the app reconnects no sooner than 10 s after its last connection
			Thread.sleep(10500);
			channel.deliver(psid, "#SYSMSG_04|127.0.0.1|" + otherPort + "|N");
			awaitDevice(other);
			assertEquals("tcp://127.0.0.1:" + otherPort, PushUtils.getStringFromStorage("UPNS_SERVER_URL", screen));
			assertTrue("left the first broker", !connected(broker, psid));

			BrokerChannel otherChannel = new BrokerChannel("127.0.0.1", otherPort);
			server.setChannel("UPNS", otherChannel);
			send("member-17", "moved", "", "1");
			assertEquals("moved", awaitScript("onReceiveAndroidNotification").getString("MESSAGE"));
			otherChannel.close();
		} finally {
			UpnsService.connectionStop();
			other.stopServer();
		}
	}
}
