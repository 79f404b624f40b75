/*
 * Peeks at up to four leading bytes when constructed, matches them against known byte order marks,
 * then pushes them back so reading starts at the first byte; skipBOM then reads past the mark that
 * was found.
 */
package stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a stream that may start with a byte order mark: getBOM tells which one, skipBOM drops it.
 */
public class BomInputStream extends PushbackInputStream {

	/**
	 * The first mark that fits wins, so a longer mark must come before a shorter one that shares
	 * its first bytes.
	 */
	public enum BOM {
		NONE(new byte[0]),
		UTF_32_BE(new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF }),
		UTF_32_LE(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 }),
		UTF_8(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }),
		UTF_16_BE(new byte[] { (byte) 0xFE, (byte) 0xFF }),
		UTF_16_LE(new byte[] { (byte) 0xFF, (byte) 0xFE });

		final byte[] bytes;

		BOM(byte[] bytes) {
			this.bytes = bytes;
		}
	}

	private final BOM bom;

	public BomInputStream(InputStream in) throws IOException {
		// A pushback buffer of 4 bytes holds every peeked byte, the longest mark's length.
		super(in, 4);
		byte[] head = new byte[4];
		int length = 0;
		int n;
		while (length < head.length && (n = in.read(head, length, head.length - length)) > 0) {
			length += n;
		}
		BOM found = BOM.NONE;
		for (BOM candidate : BOM.values()) {
			// NONE is skipped because its empty prefix would match any stream.
			if (candidate != BOM.NONE && startsWith(head, length, candidate.bytes)) {
				found = candidate;
				break;
			}
		}
		bom = found;
		if (length > 0) {
			unread(head, 0, length);
		}
	}

	private static boolean startsWith(byte[] head, int length, byte[] prefix) {
		if (length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (head[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	public BOM getBOM() {
		return bom;
	}

	public BomInputStream skipBOM() throws IOException {
		for (int i = 0; i < bom.bytes.length; i++) {
			read();
		}
		return this;
	}
}
