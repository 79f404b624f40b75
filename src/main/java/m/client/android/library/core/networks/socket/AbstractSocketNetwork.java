/*
 * Provides the shared plumbing for a MINA-based TCP client. The constructor installs a codec
 * filter and registers this instance as the connector's handler. connect() then opens a session to
 * HOST:PORT, sendRequest writes PacketBuffers to it, and decoded packets reach the subclass
 * through getResponseData. Subclasses supply framing, error reporting via handlingError and
 * disconnection. initNetowrkInfo must run before connect so HOST, PORT and the timeouts are set. A
 * read-idle while SocketPacketManager still holds registered requests triggers disconnect and an
 * error.
 */
package m.client.android.library.core.networks.socket;

import app.config.LibDefinitions;
import app.config.PacketBuffer;
import app.util2.AppUtils;
import app.util2.Logger;
import codec.ProtocolCodec;
import network.NetworkOptions;

import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public abstract class AbstractSocketNetwork extends IoHandlerAdapter {
	protected String TARGET_SERVER;

	protected String HOST;
	protected int PORT;
	/**
	 * Milliseconds, used as the wait limit when awaiting the connect future in connect().
	 */
	protected int CONNECTION_TIMEOUT = 30000;
	/**
	 * Handed to MINA as the reader idle time in sessionOpened; initNetowrkInfo overwrites it with
	 * timeout/1000, so after that call it holds seconds, e.g. 30000 ms becomes 30.
	 */
	protected int READ_TIMEOUT = 15000;

	protected String ENCODING;

	private int bodyLength = 0;
	private int headLength = 0;
	private int tailLength = 0;

	ConnectFuture connectFuture = null;

	/**
	 * One connector per instance; the constructor configures its filter chain and handler, so
	 * every session it opens shares the same codec and callbacks.
	 */
	private SocketConnector connector = new NioSocketConnector();
	/**
	 * The single live session: null until connect succeeds and again after netDisconnect; the
	 * methods that touch session attributes check it for null first.
	 */
	private IoSession session;

	/**
	 * With no session the request is not queued; the subclass is told through handlingError with
	 * code 9996 instead.
	 */
	public synchronized void sendRequest(PacketBuffer request) {
		if (session != null) {
			Logger.i("AsyncSocketNetwork", "// SOCKET REQUEST DATA[" + new String(request.array()) +"], Len["+request.length()+"]");
			session.write(request);
		} else {
			handlingError(9996, LibDefinitions.ErrorMessages.ERROR_MSG_TRANSFERING_NETWORK);
		}
	}

	public AbstractSocketNetwork() {
		// The codec converts between bytes and PacketBuffer objects, which is why messageReceived
		// can cast the incoming message directly.
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new ProtocolCodec(true)));
		connector.setHandler(this);
	}

	/**
	 * Returns true when a session is already open or a new one was obtained within
	 * CONNECTION_TIMEOUT; each false path first calls handlingError with 9996.
	 */
	public synchronized boolean connect() {
		if (AppUtils.isAvailableNetwork()) {
			String logMessage;
			if (isConnected()) {
				logMessage = "// CTEST Socket Network already connected...";
			} else {
				try {
					System.out.println("HOST: " + HOST);
					System.out.println("PORT: " + PORT);
					connectFuture = connector.connect(new InetSocketAddress(HOST, PORT));
					// Blocks the calling thread up to CONNECTION_TIMEOUT ms; if the attempt has
					// not finished by then getSession yields null, which the check below handles
					// by cancelling the pending attempt.
					connectFuture.awaitUninterruptibly(CONNECTION_TIMEOUT);
					session = connectFuture.getSession();
					if (session == null) {
						connectFuture.cancel();
						handlingError(9996, LibDefinitions.ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
						return false;
					}
					logMessage = "// CTEST Socket Network new connection success!!";
				} catch (SecurityException e) {
					handlingError(9996, "네트워크 권한 없음, " + e);
					return false;
				} catch (RuntimeIoException e) {
					// A refused or failed connection surfaces from getSession as
					// RuntimeIoException; the subclass's disconnect runs before the error is
					// reported.
					disconnect();
					e.printStackTrace();
					handlingError(9996, LibDefinitions.ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
					return false;
				}
			}
			Logger.i("AsyncSocketNetwork", logMessage);
			return true;
		}
		// Reached only when the device reports no usable network, so no connection is attempted.
		handlingError(9996, LibDefinitions.ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK);
		return false;
	}

	public abstract void disconnect();

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		Logger.i("AsyncSocketNetwork", "// CTEST session exceptionCaught"
				+ " msg[" + cause.getLocalizedMessage() + "]");
	}

	public abstract int getBodyLen(byte[] headBytes);
	
	/**
	 * Framing lengths are kept as session attributes so they travel with the session; with no
	 * session the getters return 0.
	 */
	public int getRecvBodyLen() {
		int result = 0;
		if(session!=null)
			result = (Integer)session.getAttribute("BLEN", headLength);
		return result;
	}
	
	public int getRecvHeadLen() {
		int result = 0;
		if(session!=null)
			result = (Integer)session.getAttribute("HLEN", headLength);
		return result;
	}
	
	public int getRecvTailLen() {
		int result = 0;
		if(session!=null)
			result = (Integer)session.getAttribute("TLEN", tailLength);
		return result;
	}

	public abstract PacketBuffer getResponseBody(PacketBuffer message);
	public abstract PacketBuffer getResponseHeader(PacketBuffer message);
	// Called from messageReceived with the received packet
	public abstract void getResponseData(PacketBuffer msg);

	public abstract void handlingError(int errCode, String errMsg);

	/**
	 * Takes effect only while disconnected, so HOST and PORT never change under a live session.
	 * timeout is in milliseconds: 20000 gives CONNECTION_TIMEOUT 20000 and READ_TIMEOUT 20 seconds
	 * for the idle check.
	 */
	public void initNetowrkInfo(String target, String hostAddr, int port, int timeout, String encoding) {
		// 이미 접속되어 있으면 변경하지 않음
		if (isConnected()) return;

		TARGET_SERVER = target;

		HOST = hostAddr;
		PORT = port;

		ENCODING = encoding;

		CONNECTION_TIMEOUT = timeout;
		READ_TIMEOUT = timeout / 1000;  // 입력은 millisecond 단위, Idle 시간은 초 단위
	}

	public boolean isConnected() {
		if (session != null && session.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Synchronized on the same monitor as sendRequest and connect, so getResponseData never runs
	 * concurrently with them.
	 */
	@Override
	public synchronized void messageReceived(IoSession session, Object message) {
		PacketBuffer packet = (PacketBuffer) message;
		Logger.i("AsyncSocketNetwork", "// SOCKET messageReceived LEN[" + packet.length() +"], DATA["+packet+"]");

		// Rewinds so the subclass reads from the first byte regardless of where the position was
		// left.
		packet.rewind();
		getResponseData(packet);
	}

	@Override
	public void messageSent(IoSession session, Object message) {}

	/**
	 * close(true) closes at once without flushing pending writes; clearing the field makes
	 * isConnected and sendRequest see no session.
	 */
	public void netDisconnect() {
		if (session != null) {
			session.close(true);
			Logger.i("AsyncSocketNetwork", "// CTEST Socket Network connection disconnect!!");
			session = null;
		}
	}

	/**
	 * Subclass entry point for sending; its arguments mirror the fields that
	 * SocketPacketManager.putPacketInfo stores per request.
	 */
	public abstract void requestData(String trCode, PacketBuffer body, String cbFuncName, Object progressDialog, NetworkOptions networkOptions);

	@Override
	public void sessionClosed(IoSession session) {
		Logger.i("AsyncSocketNetwork", "// CTEST sessionClosed Total " + session.getReadBytes() + " byte(s)");
	}

	/**
	 * The method will gets called if no message is received or transmitted for a time
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		Logger.i("AsyncSocketNetwork", "// CTEST sessionIdle state[" + status +"], Request Packets Count[" + SocketPacketManager.getInstance().getPacketInfoCount() +"]");
		// 만일 Read이면서, 현재 패킷 갯수가 있다면 Socket 접속 해지 체크
		if (status == IdleStatus.READER_IDLE && SocketPacketManager.getInstance().getPacketInfoCount() > 0) {
			// A read-idle with requests still registered counts as an overdue response: the
			// subclass disconnects and reports code 9998, while an idle connection with nothing
			// registered stays open.
			disconnect();
			handlingError(9998, LibDefinitions.ErrorMessages.ERROR_MSG_WAITING_TIMEOUT);
		}
	}

	/**
	 * Start the idle timer when a new session is created
	 */
	@Override
	public void sessionOpened(IoSession session) {
		// 수신이 없는 상태에서의 Idle 체크
		session.getConfig().setIdleTime(IdleStatus.READER_IDLE, READ_TIMEOUT);
		// Set itself as a delegate to it
		session.setAttribute("DELEGATE", this);
	}

	/**
	 * Save network related data into ioSession attr
	 */
	public void setHeadTailLen(int headLen, int tailLen) {
		// Ignored when there is no session, so these values only stick after connect has
		// succeeded; the setRecv* setters below follow the same rule.
		if(session!=null) {
			session.setAttribute("HLEN", headLen);
			session.setAttribute("TLEN", tailLen);
		}
	}
	
	public void setRecvBodyLen(int value) {
		if(session!=null)
			session.setAttribute("BLEN", value);
	}
	
	public void setRecvHeadLen(int value) {
		if(session!=null)
			session.setAttribute("HLEN", value);
	}
	
	public void setRecvTailLen(int value) {
		if(session!=null)
			session.setAttribute("TLEN", value);
	}

	public abstract PacketBuffer setRequestData(PacketBuffer head, PacketBuffer body, NetworkOptions networkOptions);
	
	public abstract PacketBuffer setRequestHeader(String trCode, int staffLen, Map<String, Object> headInfo, PacketBuffer staff);
}
