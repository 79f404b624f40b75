package app.util2;

/**
 * Hex text of bytes, two upper-case digits per byte without separators.
 */
public class HexUtils {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte[] data) {
		return data == null ? "" : toHexString(data, 0, data.length);
	}

	/**
	 * Hex text of len bytes from offset; the range is cut to the array's end.
	 */
	public static String toHexString(byte[] data, int offset, int len) {
		if (data == null || offset < 0 || len <= 0 || offset >= data.length) {
			return "";
		}
		int end = len > data.length - offset ? data.length : offset + len;
		StringBuilder sb = new StringBuilder((end - offset) * 2);
		for (int i = offset; i < end; i++) {
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
			sb.append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The int value of hex digits, e.g. "1a" gives 26.
	 */
	public static int hex2decimal(String hex) {
		return Integer.parseInt(hex, 16);
	}
}
