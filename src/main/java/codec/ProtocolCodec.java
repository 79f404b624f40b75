package codec;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

import app.config.PacketBuffer;
import m.client.android.library.core.networks.socket.AbstractSocketNetwork;

/**
 * MINA codec of AbstractSocketNetwork: a PacketBuffer goes out as its bytes. Coming in, with
 * framed set, bytes are gathered until one whole frame is there: the head (session attribute
 * HLEN), the body whose length the session's DELEGATE reads from the head (getBodyLen), and the
 * tail (TLEN); each frame becomes one PacketBuffer and BLEN keeps its body length. Unframed,
 * whatever arrived is passed on as it is.
 */
public class ProtocolCodec implements ProtocolCodecFactory {
	private final boolean framed;

	public ProtocolCodec(boolean framed) {
		this.framed = framed;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession session) {
		return new ProtocolEncoderAdapter() {
			@Override
			public void encode(IoSession session, Object message, ProtocolEncoderOutput out) {
				PacketBuffer packet = (PacketBuffer) message;
				out.write(IoBuffer.wrap(packet.array(), 0, packet.length()));
			}
		};
	}

	@Override
	public ProtocolDecoder getDecoder(IoSession session) {
		return new CumulativeProtocolDecoder() {
			@Override
			protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
				if (!framed) {
					byte[] bytes = new byte[in.remaining()];
					in.get(bytes);
					out.write(new PacketBuffer(bytes));
					return true;
				}
				int head = (Integer) session.getAttribute("HLEN", 0);
				int tail = (Integer) session.getAttribute("TLEN", 0);
				if (in.remaining() < head) {
					return false;
				}
				byte[] headBytes = new byte[head];
				in.mark();
				in.get(headBytes);
				in.reset();
				int body = ((AbstractSocketNetwork) session.getAttribute("DELEGATE")).getBodyLen(headBytes);
				if (in.remaining() < head + body + tail) {
					return false;
				}
				byte[] frame = new byte[head + body + tail];
				in.get(frame);
				session.setAttribute("BLEN", body);
				out.write(new PacketBuffer(frame));
				return true;
			}
		};
	}
}
