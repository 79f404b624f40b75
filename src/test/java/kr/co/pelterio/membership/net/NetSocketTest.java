/*
 * Exercises wn2NetSocketSend against a one-shot ServerSocket thread that speaks the host's
 * framing: a 12-byte trCode, an int sequence, an int body length, then the body. The request's
 * data lists fields as triples whose last element is the byte size, and the template names the
 * answer's fields the same way. The server records what it decoded in receivedTrCode and answers
 * with fixed fields, or stays silent to provoke a timeout. The last test calls
 * SocketPacketManager.convertReceivedPacketToJson directly with a hand-built buffer to check how
 * two repeated sections are parsed.
 */
package kr.co.pelterio.membership.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config.PacketBuffer;
import kr.co.pelterio.membership.AppHost;
import kr.co.pelterio.membership.BaseActivity;
import m.client.android.library.core.networks.socket.SocketPacketManager;

@RunWith(RobolectricTestRunner.class)
public class NetSocketTest {
	/**
	 * The length is 14: a 10-byte string plus a 4-byte int, matching the server's reads at offsets
	 * 0 and 10.
	 */
	private static final String DATA = "{\"data\":{\"length\":14,\"dataArray\":[[0,\"hello\",10],[1,42,4]]}}";
	/**
	 * Names the answer's two fields with the same sizes, so the reply's 10-byte text becomes
	 * greeting and its int becomes count.
	 */
	private static final String TEMPLATE = "{\"data\":{\"vo\":[[0,\"greeting\",10],[1,\"count\",4]]}}";

	private ServerSocket server;
	/**
	 * Volatile because the server thread writes it and the test thread reads it.
	 */
	private volatile String receivedTrCode;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.close();
		}
	}

	/** The host's socket server: a head of trCode (12 bytes), sequence and body length, then the body. */
	private void startServer(final boolean answer) throws Exception {
		// Backlog 5 on loopback with a free port; tests read the port back with getLocalPort.
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket client = server.accept()) {
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] trCode = new byte[12];
				in.readFully(trCode);
				int seq = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				// Joins the trimmed trCode, the trimmed 10-byte string and the int at offset 10,
				// e.g. TR0001|hello|42.
				receivedTrCode = new String(trCode, StandardCharsets.UTF_8).trim() + "|" + new String(body, 0, 10, StandardCharsets.UTF_8).trim()
						+ "|" + java.nio.ByteBuffer.wrap(body, 10, 4).getInt();
				if (!answer) {
					// Holds the connection without answering for longer than the client's timeout,
					// so the client gives up first.
					Thread.sleep(10000);
					return;
				}
				DataOutputStream out = new DataOutputStream(client.getOutputStream());
				// Echoes trCode and sequence, then a 14-byte body: ten characters of text and the
				// int 43.
				out.write(trCode);
				out.writeInt(seq);
				out.writeInt(14);
				out.write("HELLO     ".getBytes(StandardCharsets.UTF_8));
				out.writeInt(43);
				out.flush();
				// Keeps the socket open briefly so the client can read the answer before it
				// closes.
				Thread.sleep(500);
			} catch (Exception e) {
				// server closed
			}
		}).start();
	}

	@Test
	public void socketSendAnswersThePageWithTheTemplatesFields() throws Exception {
		startServer(true);
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("SOCK", "socket", "HOST", "127.0.0.1", "PORT", String.valueOf(server.getLocalPort()), "TIMEOUT", "5000");

		send(screen, "SOCK");
		String script = NetHosts.waitForScript(screen, "WNResponseSocketDataFromServer");
		assertEquals("TR0001|hello|42", receivedTrCode);
		assertTrue(script, script.contains("WNResponseSocketDataFromServer('TR0001', onData, "));
		// The result sits between "onData, " (8 characters) and the tag argument as a JSON-quoted
		// string; it is unwrapped as the value of a wrapper object, then parsed.
		String result = script.substring(script.indexOf("onData, ") + 8, script.indexOf(", 's1'"));
		JSONObject json = new JSONObject(new JSONObject("{\"r\":" + result + "}").getString("r"));
		// The padded text arrives without its trailing spaces.
		assertEquals("HELLO", json.getString("greeting"));
		assertEquals(43, json.getInt("count"));
	}

	@Test
	public void socketServerSilentPastTheTimeoutGivesTheErrorCallback() throws Exception {
		startServer(false);
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		// A 1000 ms timeout against a server that waits 10 seconds, so code 9998 is expected.
		NetHosts.server("SOCK", "socket", "HOST", "127.0.0.1", "PORT", String.valueOf(server.getLocalPort()), "TIMEOUT", "1000");

		send(screen, "SOCK");
		NetHosts.waitForScript(screen, "onErr('9998'");
	}

	@Test
	public void socketServerDownGivesTheErrorCallback() throws Exception {
		startServer(true);
		// Closed before the app sends, so nothing listens on the port; the server thread ends on
		// its failed accept and code 9996 is expected.
		server.close();
		BaseActivity screen = AppHost.start();
		NetHosts.online();
		NetHosts.server("SOCK", "socket", "HOST", "127.0.0.1", "PORT", String.valueOf(server.getLocalPort()), "TIMEOUT", "2000");

		send(screen, "SOCK");
		NetHosts.waitForScript(screen, "onErr('9996'");
	}

	@Test
	public void twoArraysInOneAnswerEachGetTheirOwnItems() throws Exception {
		String template = "{\"data\":{\"vo\":[[4,1,4],[5,\"a\",0],[0,\"x\",2],[6,\"\",0],[4,1,4],[5,\"b\",0],[1,\"y\",4],[6,\"\",0]]}}";
		java.nio.ByteBuffer body = java.nio.ByteBuffer.allocate(24);
		// An int 2 precedes each group: the strings p1 and p2 of 2 bytes, then the ints 7 and 8;
		// only 20 of the 24 bytes are written.
		body.putInt(2).put("p1p2".getBytes(StandardCharsets.UTF_8)).putInt(2).putInt(7).putInt(8);
		JSONObject json = new JSONObject(SocketPacketManager.getInstance().convertReceivedPacketToJson(new PacketBuffer(body.array()), template, "UTF-8"));
		// The second item of each array is checked, so each array must take its own items and not
		// the other's.
		assertEquals("p2", json.getJSONArray("a").getJSONObject(1).getString("x"));
		assertEquals(8, json.getJSONArray("b").getJSONObject(1).getInt("y"));
	}

	/**
	 * The error callback is named only inside userData's errorHandler; the error tests wait for
	 * onErr through it.
	 */
	private static void send(BaseActivity screen, String server) throws Exception {
		JSONObject request = new JSONObject().put("server", server).put("trcode", "TR0001").put("success", "onData")
				.put("data", DATA).put("templeteData", TEMPLATE).put("isEncrypt", "N").put("isIndicator", "N")
				.put("indicatorMessage", "").put("isDummy", "N").put("isCancelable", "N").put("tagId", "s1")
				.put("userData", "{\"errorHandler\":\"onErr\"}");
		AppHost.nativeOf(screen).wnCommonInterface("wn2NetSocketSend", "[" + JSONObject.quote(request.toString()) + "]");
	}
}
