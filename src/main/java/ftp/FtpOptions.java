package ftp;

/**
 * How FtpClient works a connection.
 */
public class FtpOptions {
	/** Logs each transfer's size and the server's reply. */
	public boolean isUseTransInfo = false;
}
