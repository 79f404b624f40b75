/*
 * Holds one process-wide flag read through getIsPrivateSSL; it stays false until setPrivateSSL
 * changes it.
 */
package morpheus.mqtt;

public class SslConfig {
	static boolean privateSsl;

	public static boolean getIsPrivateSSL() {
		return privateSsl;
	}

	public static void setPrivateSSL(boolean isPrivateSSL) {
		SslConfig.privateSsl = isPrivateSSL;
	}
}
