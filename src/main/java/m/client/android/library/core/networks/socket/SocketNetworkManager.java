/*
 * Sends each request as one framed packet and routes the reply back to the screen that asked.
 * requestData records the request in the shared SocketPacketManager under a sequence number,
 * connects, builds the head with setRequestHeader, joins it to the body with setRequestData and
 * sends it. getBodyLen tells the base class how many body bytes follow a head. getResponseData
 * finds the record by the reply's sequence number, removes it and calls the screen's responseData.
 * On failure, handlingError and report remove the records and call the screen's handlingError
 * instead.
 */
package m.client.android.library.core.networks.socket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.config.PacketBuffer;
import app.util2.Logger;
import app.webview.NavigationStack;
import m.client.android.library.core.view.AbstractActivity;
import network.NetworkOptions;

/**
 * The socket network manager of one configured server (AppConfigLoader keeps one per server name).
 * A packet is a head of HEAD_LENGTH bytes, then the body made by SocketPacketManager from the
 * page's data layout: the head holds the trCode (TRCODE_LENGTH bytes, space padded), the request's
 * sequence number and the body length (4-byte ints). The server answers with a packet of the same
 * form carrying the same sequence number; its body is read with the page's template.
 */
public class SocketNetworkManager extends AbstractSocketNetwork {
	public static final int TRCODE_LENGTH = 12;
	/**
	 * Head layout: trCode in bytes 0 to 11, the sequence number in bytes 12 to 15 and the body
	 * length in bytes 16 to 19, 20 bytes in all.
	 */
	public static final int HEAD_LENGTH = TRCODE_LENGTH + 8;

	public SocketNetworkManager(String target, String host, int port, int timeout, String encoding) {
		initNetowrkInfo(target, host, port, timeout, encoding);
	}

	/** The screen is found by the options' classId; progressDialog is kept with the request. */
	@Override
	public synchronized void requestData(String trCode, PacketBuffer body, String cbFuncName, Object progressDialog, NetworkOptions networkOptions) {
		// Kept in the options so that report can name the trCode when it tells the screen about an
		// error.
		networkOptions.trCode = trCode;
		SocketPacketManager packets = SocketPacketManager.getInstance();
		// Resolved while the sending screen is known; the reply goes to this stored object, not to
		// whichever screen is current when the reply arrives.
		Object caller = NavigationStack.getInstance().getCurrentActivity(networkOptions.classId);
		// The sequence number ties the reply to this record, and it is registered before the
		// connection is tried.
		int seq = packets.putPacketInfo(trCode, networkOptions, cbFuncName, progressDialog, caller);
		if (!connect()) {
			return;
		}
		setHeadTailLen(HEAD_LENGTH, 0);
		try {
			// With no body, staff and headInfo stay null and an empty head map is made below, so
			// the packet is the 20-byte head alone with body length 0.
			String sendData = body == null ? null : body.getAllString();
			PacketBuffer staff = sendData == null ? null : packets.convertRequestJsonToPacket(sendData, ENCODING);
			Map<String, Object> headInfo = sendData == null ? null : packets.getConvertedHeadInfo(sendData);
			if (headInfo == null) {
				headInfo = new LinkedHashMap<>();
			}
			// Overwrites any SEQ that came with the converted head info; setRequestHeader reads
			// only this key and casts it to Integer.
			headInfo.put("SEQ", seq);
			PacketBuffer packet = setRequestData(setRequestHeader(trCode, staff == null ? 0 : staff.length(), headInfo, staff), staff, networkOptions);
			packets.getPacketInfo(seq).set(SocketPacketManager.PACKET_INFO_SENDBUFF, packet);
			sendRequest(packet);
		} catch (Exception e) {
			Logger.printTrace(e);
			// A failure while building or sending reaches the waiting screen with code 9997 and
			// removes its record; a null message becomes the text "null" through String.valueOf.
			report(seq, 9997, String.valueOf(e.getMessage()));
		}
	}

	@Override
	public PacketBuffer setRequestHeader(String trCode, int staffLen, Map<String, Object> headInfo, PacketBuffer staff) {
		PacketBuffer head = new PacketBuffer(HEAD_LENGTH, ENCODING);
		// The trCode takes exactly TRCODE_LENGTH bytes; getResponseData trims the padding when it
		// reads a reply.
		head.putString(trCode, TRCODE_LENGTH, ENCODING);
		head.putInt((Integer) headInfo.get("SEQ"));
		head.putInt(staffLen);
		return head;
	}

	@Override
	public PacketBuffer setRequestData(PacketBuffer head, PacketBuffer body, NetworkOptions networkOptions) {
		int bodyLength = body == null ? 0 : body.length();
		// One buffer of HEAD_LENGTH plus the body length: for a 30-byte body the packet is 50
		// bytes, the head's 20 bytes first.
		PacketBuffer packet = new PacketBuffer(HEAD_LENGTH + bodyLength, ENCODING);
		packet.putBytes(head.getSubBytes(0, HEAD_LENGTH));
		if (bodyLength > 0) {
			packet.putBytes(body.getSubBytes(0, bodyLength));
		}
		// Rewound so the packet is read from its first byte.
		packet.rewind();
		return packet;
	}

	@Override
	public int getBodyLen(byte[] headBytes) {
		PacketBuffer head = new PacketBuffer(headBytes);
		// Skips the 12 trCode bytes and the 4-byte sequence number, so the int read is bytes 16 to
		// 19, the body length.
		head.setPosition(TRCODE_LENGTH + 4);
		return head.getInt();
	}

	@Override
	public PacketBuffer getResponseHeader(PacketBuffer message) {
		return new PacketBuffer(message.getSubBytes(0, HEAD_LENGTH));
	}

	@Override
	public PacketBuffer getResponseBody(PacketBuffer message) {
		// The body is everything after the 20-byte head, whatever length the head states.
		return new PacketBuffer(message.getSubBytes(HEAD_LENGTH, message.length() - HEAD_LENGTH));
	}

	@Override
	public void getResponseData(PacketBuffer msg) {
		PacketBuffer head = getResponseHeader(msg);
		head.rewind();
		// Read in head order: the trimmed trCode, then the sequence number from byte 12.
		String trCode = head.getString(TRCODE_LENGTH, ENCODING).trim();
		int seq = head.getInt();
		SocketPacketManager packets = SocketPacketManager.getInstance();
		NetworkOptions options = packets.getNetworkOptions(seq);
		String cbFuncName = packets.getCallBackFunctionName(seq);
		Object caller = packets.getCallerObject(seq);
		// The record is removed before the screen is checked, so a reply whose screen is gone is
		// only logged.
		packets.removePacketInfo(seq);
		if (!(caller instanceof AbstractActivity)) {
			Logger.i("SocketNetworkManager", "no screen waits for [" + trCode + "] seq[" + seq + "]");
			return;
		}
		// A reply with no body bytes gives "{}" without using the template; responseType is always
		// 1 here, and cbFuncName goes in the responseCode position.
		String json = msg.length() > HEAD_LENGTH ? packets.convertReceivedPacketToJson(getResponseBody(msg), options.templeteData, ENCODING) : "{}";
		((AbstractActivity) caller).responseData(1, trCode, cbFuncName, json, options);
	}

	/** A connection error reaches every request still waiting on this server. */
	@Override
	public void handlingError(int errCode, String errMsg) {
		SocketPacketManager packets = SocketPacketManager.getInstance();
		// The keys are copied first because report removes records during the loop; only requests
		// whose options name this manager's TARGET_SERVER fail, and requests to other servers keep
		// waiting.
		for (Object seq : new ArrayList<Object>(packets.packetInfoMap.keySet())) {
			NetworkOptions options = packets.getNetworkOptions((Integer) seq);
			if (options != null && TARGET_SERVER.equals(options.targetServerName)) {
				report((Integer) seq, errCode, errMsg);
			}
		}
	}

	private void report(int seq, int errCode, String errMsg) {
		SocketPacketManager packets = SocketPacketManager.getInstance();
		NetworkOptions options = packets.getNetworkOptions(seq);
		Object caller = packets.getCallerObject(seq);
		String trCode = options == null ? "" : options.trCode;
		// The record is removed before the screen is called; a screen that is gone or not an
		// AbstractActivity hears nothing, callerName is always empty and a null message becomes
		// empty.
		packets.removePacketInfo(seq);
		if (caller instanceof AbstractActivity) {
			((AbstractActivity) caller).handlingError("", trCode, String.valueOf(errCode), errMsg == null ? "" : errMsg, options);
		}
	}

	@Override
	public void disconnect() {
		netDisconnect();
	}
}
