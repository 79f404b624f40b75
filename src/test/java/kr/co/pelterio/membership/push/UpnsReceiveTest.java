/*
 * Runs the push client over UPNS end to end: before each test a moquette MQTT broker starts on a
 * free local port, the push server replacement is told that broker's address, and the server's
 * UPNS sends are recorded in published and handed to a BrokerChannel for the device's PSID. Push
 * is then set up again with EDIT_PUSH_TYPE UPNS, after the base classes' setup has run. Each test
 * joins member-17 and waits in awaitDevice until the PSID is both connected and subscribed on a
 * broker. It then checks delivery, duplicate suppression, reconnecting, moving brokers or network
 * handling. The subscribed map lets each broker instance, including one started mid-test, report
 * its own subscribers.
 */
package kr.co.pelterio.membership.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import app.push.PushManager;
import app.push2.UpnsService;
import app.push3.PushUtils;
import io.moquette.broker.ClientDescriptor;
import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import pushserver.BrokerChannel;
import pushserver.PushServer;

/**
 * UPNS: the app set to push type UPNS registers with the push server replacement, which tells it
 * the MQTT broker (moquette on 127.0.0.1) and publishes the messages it sends to the device's topic.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnsReceiveTest extends ReceiveTestBase {
	/**
	 * Kept so a test can stop the broker and start a new one on the same port that the server gave
	 * the device.
	 */
	private int port;
	/**
	 * Reassigned by tests that restart the broker, so stopBroker stops the one held here at the
	 * end.
	 */
	private Server broker;
	/**
	 * Publishes to the broker at the same address and is replaced together with broker when a test
	 * restarts it.
	 */
	private BrokerChannel channel;
	/**
	 * Every payload the server sent on its UPNS channel through the startBroker lambda, in order,
	 * so a test can hand one to the broker again; a copy-on-write list because the test thread
	 * reads it while the channel callback may add to it.
	 */
	private final List<String> published = new CopyOnWriteArrayList<>();
	/**
	 * Client ids that subscribed, one set per broker instance and filled by that broker's
	 * interceptor; awaitDevice looks up the set of the broker it waits on.
	 */
	private final Map<Server, Set<String>> subscribed = new ConcurrentHashMap<>();

	@Before
	public void startBroker() throws Exception {
		port = freePort();
		broker = broker(port);
		// The server passes this address on to the device when it registers, so it has to be set
		// before any test calls join.
		server.setBroker("127.0.0.1", port);
		channel = new BrokerChannel("127.0.0.1", port);
		// Each UPNS send is recorded first, then published to the device's topic; the lambda reads
		// the channel field on every call, so a test that replaces channel gets the new one used.
		server.setChannel("UPNS", (psid, payload) -> {
			published.add(payload);
			channel.deliver(psid, payload);
		});
		// PushTestBase has already set the push server up without a push type; this call adds
		// EDIT_PUSH_TYPE UPNS, which the tests rely on for the client to use the broker.
		PushManager.getInstance().initPushServer(screen, new JSONObject().put("CUSTOM_RECEIVER_SERVER_URL", server.url()).put("EDIT_PUSH_TYPE", "UPNS"));
	}

	@After
	public void stopBroker() {
		UpnsService.connectionStop();
		channel.close();
		broker.stopServer();
	}

	/**
	 * Port 0 makes the OS pick an unused port; the socket is closed on return so the broker can
	 * bind that number.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	private Server broker(int port) throws Exception {
		Properties p = new Properties();
		p.setProperty("host", "127.0.0.1");
		p.setProperty("port", String.valueOf(port));
		p.setProperty("websocket_port", "disabled");
		p.setProperty("allow_anonymous", "true");
		p.setProperty("persistence_enabled", "false");
		p.setProperty("telemetry_enabled", "false");
		Server s = new Server();
		final Set<String> subscribers = ConcurrentHashMap.newKeySet();
		subscribed.put(s, subscribers);
		s.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
			@Override
			public String getID() {
				return "subscriptions";
			}

			@Override
			public void onSubscribe(InterceptSubscribeMessage msg) {
				subscribers.add(msg.getClientID());
			}

			@Override
			public void onSessionLoopError(Throwable error) {
			}
		}));
		return s;
	}

	/**
	 * Scans the broker's connected clients for an exact client-id match.
	 */
	private boolean connected(Server to, String clientId) {
		for (ClientDescriptor client : to.listConnectedClients()) {
			if (client.getClientID().equals(clientId)) {
				return true;
			}
		}
		return false;
	}

	/** Lets time pass until the device (its PSID as client id) has subscribed on the broker, 3.5 s after connecting. */
	private String awaitDevice(Server on) throws Exception {
		// Starting from an empty PSID makes the loop skip the broker checks until the client has
		// stored UPNS_PSID; each round advances the main looper's clock by 100 ms so delayed work
		// posted there comes due, then re-reads the PSID, giving up after 300 rounds, 30 s of
		// looper time.
		String psid = "";
		for (int i = 0; i < 300 && !(psid.length() > 0 && connected(on, psid) && subscribed.get(on).contains(psid)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
			psid = PushUtils.getStringFromStorage("UPNS_PSID", screen);
		}
		// Fails the test if, after the last round, the PSID is still not both connected and
		// subscribed on this broker.
		assertTrue("the device is on the broker", connected(on, psid) && subscribed.get(on).contains(psid));
		return psid;
	}

	@Test
	public void messageThroughTheBrokerReachesThePageTheNotificationAndTheServer() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		// The server keeps the device under its PSID, linked to the cuid given at join.
		assertEquals(server.device(psid).cuid, "member-17");

		// The badge goes out as "2"; the badge check below expects that number back in the
		// broadcast.
		send("member-17", "쿠폰이 도착했습니다", "coupon", "2");

		JSONObject message = awaitScript("onReceiveAndroidNotification");
		assertEquals("쿠폰이 도착했습니다", message.getString("MESSAGE"));
		assertEquals("coupon", message.getString("EXT"));
		assertEquals(psid, message.getString("PSID"));
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals("쿠폰이 도착했습니다", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		// Stays -1 if no badge broadcast was sent, which then fails the check against 2; when
		// several were sent, the loop keeps the last one's count.
		int badge = -1;
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// by index: the app's other threads may still be adding to the list
		for (int i = 0; i < broadcasts.size(); i++) {
			Intent sent = broadcasts.get(i);
			if (sent != null && "android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
				badge = sent.getIntExtra("badge_count", -1);
			}
		}
		assertEquals(2, badge);
		// The ack must carry status "2", the seqNo of the server's first recorded message and the
		// device's PSID.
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

		// Hands the first message's recorded payload to the broker again, unchanged, ahead of the
		// second message on the same channel.
		channel.deliver(psid, published.get(0));
		send("member-17", "second", "", "1");
		// Waiting for the second message gives the repeat its turn first; exactly two calls and
		// two notifications mean the repeat produced neither.
		assertEquals("second", awaitScript("onReceiveAndroidNotification", 2).getString("MESSAGE"));
		assertEquals(2, scriptCount("onReceiveAndroidNotification"));
		assertEquals(2, notifications().size());
	}

	@Test
	public void withTheBrokerDownThePeriodicWorkerConnectsOnceItIsBack() throws Exception {
		// With broker and channel down before join, registration with the push server still
		// answers 200 while the client's MQTT connection attempt fails.
		broker.stopServer();
		channel.close();
		join("member-17");
		// Read here because awaitDevice, which would re-read it, is only used once the broker is
		// back.
		String psid = PushUtils.getStringFromStorage("UPNS_PSID", screen);
		// Lets real time and 4 s of looper time pass while the broker is still down.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		// Same port as before, since that is the address the server gave the device.
		broker = broker(port);
		channel = new BrokerChannel("127.0.0.1", port);
		// Confirms the device has not come back on its own, so the connection awaitDevice sees
		// next follows the worker's run.
		assertTrue(!connected(broker, psid));
		// the worker's period comes round: WorkManager runs UPNS-WORKER
		String work = WorkManager.getInstance(screen).getWorkInfosForUniqueWork("UPNS-WORKER").get().get(0).getId().toString();
		// Runs the unique work's first WorkInfo directly instead of waiting for its period.
		WorkManagerImpl.getInstance().startWork(work);
		awaitDevice(broker);

		send("member-17", "back again", "", "1");
		assertEquals("back again", awaitScript("onReceiveAndroidNotification").getString("MESSAGE"));
	}

	@Test
	public void systemMessageMovesTheDeviceToAnotherBroker() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		// A second broker, with its own set in subscribed, for the system message to point at.
		int otherPort = freePort();
		Server other = broker(otherPort);
		try {
			// the app reconnects no sooner than 10 s after its last connection
			Thread.sleep(10500);
			channel.deliver(psid, "#SYSMSG_04|127.0.0.1|" + otherPort + "|N");
			awaitDevice(other);
			assertEquals("tcp://127.0.0.1:" + otherPort, PushUtils.getStringFromStorage("UPNS_SERVER_URL", screen));
			// After the move the PSID must no longer be connected to the first broker.
			assertTrue("left the first broker", !connected(broker, psid));

			BrokerChannel otherChannel = new BrokerChannel("127.0.0.1", otherPort);
			// From here the server publishes through the second broker's channel directly, so
			// these sends are not added to published.
			server.setChannel("UPNS", otherChannel);
			send("member-17", "moved", "", "1");
			assertEquals("moved", awaitScript("onReceiveAndroidNotification").getString("MESSAGE"));
			otherChannel.close();
		} finally {
			// Stopped here even when an assertion fails, since stopBroker only stops the broker
			// held in the field.
			UpnsService.connectionStop();
			other.stopServer();
		}
	}

	@Test
	public void aConnectWhileConnectedStillLetsTheDeviceReconnectWhenTheBrokerDropsIt() throws Exception {
		join("member-17");
		String psid = awaitDevice(broker);
		// a second connect that lands while the connection is up (two callers racing to connect)
		Method connect = UpnsService.class.getDeclaredMethod("connect", Context.class);
		connect.setAccessible(true);
		// Calls the private connect on the running singleton by reflection while the device is
		// already connected and subscribed.
		connect.invoke(UpnsService.getInstance(), screen);

		// Emptied so the awaitDevice below waits for a new subscribe, not the one from before the
		// drop.
		subscribed.get(broker).clear();
		// The broker drops the device; the test passes only if it reconnects and subscribes again
		// within awaitDevice's rounds.
		broker.disconnectClient(psid);
		awaitDevice(broker);
	}

	@Test
	public void aNetworkThatComesUpDoesNotTakeAllTheAppsTraffic() throws Exception {
		join("member-17");
		awaitDevice(broker);
		ConnectivityManager connectivity = screen.getSystemService(ConnectivityManager.class);
		// a VPN comes up beside the default network
		Network vpn = ShadowNetwork.newInstance(99);
		// Registers empty capabilities for the new network with the shadowed ConnectivityManager.
		shadowOf(connectivity).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance());
		// The client's network callback is fetched through its private getNetworkCallback and told
		// directly that the VPN is available.
		Method callback = UpnsService.class.getDeclaredMethod("getNetworkCallback", Context.class);
		callback.setAccessible(true);
		((ConnectivityManager.NetworkCallback) callback.invoke(UpnsService.getInstance(), screen)).onAvailable(vpn);

		// After the callback has run, no network may be bound for the whole process.
		assertNull(connectivity.getBoundNetworkForProcess());
	}

	@Test
	public void aNetworkChangeWhileTheBrokerHangsDoesNotHoldUpTheMainThread() throws Exception {
		// Broker down before join, so the first connect is refused and the loop below can wait for
		// its task to finish.
		broker.stopServer();
		channel.close();
		join("member-17");
		// the first connection attempt (refused) has ended
		for (int i = 0; i < 100 && !(UpnsService.getInstance().getTask() != null
				&& UpnsService.getInstance().getTask().getStatus() == AsyncTask.Status.FINISHED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// a broker that takes the connection and never answers it
		long held;
		// Listens on the broker's port but never accepts or answers, so the next connect attempt
		// hangs; the socket closes at the end of the block, freeing the port for the new broker.
		try (ServerSocket silent = new ServerSocket(port)) {
			// Times how long the main looper takes to handle the connectivity broadcast.
			long start = System.currentTimeMillis();
			screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
			held = System.currentTimeMillis() - start;
			// the attempt gives up after 6 s and drops its connection
			for (int i = 0; i < 200 && UpnsService.mConnection != null; i++) {
				Thread.sleep(50);
			}
		}
		// A live broker and channel on the port again, for stopBroker to stop.
		broker = broker(port);
		channel = new BrokerChannel("127.0.0.1", port);
		// The broadcast's handling on the main thread must take under 2 s, well short of the 6 s
		// the attempt waits.
		assertTrue("the main thread was held " + held + " ms", held < 2000);
	}
}
