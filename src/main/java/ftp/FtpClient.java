package ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.util2.Logger;
import app.util2.PathUtils;

/**
 * FTP transfers for FtpTransferTask over Apache commons-net: binary, passive mode. File and path
 * names go to the server in the control encoding (UTF-8, or EUC-KR after toggleControlEncodingType).
 */
public class FtpClient {
	private static final String TAG = "FtpClient";

	private final FTPClient ftp = new FTPClient();
	private String encoding = "UTF-8";
	private String host, user, password;
	private int port;
	private FtpOptions options = new FtpOptions();

	public boolean ftpConnect(String host, String user, String password, int port, FtpOptions options) {
		this.host = host;
		this.user = user;
		this.password = password;
		this.port = port;
		this.options = options != null ? options : new FtpOptions();
		try {
			ftp.setControlEncoding(encoding);
			ftp.connect(host, port);
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
				Logger.e(TAG, "connect/login refused: " + ftp.getReplyString());
				ftpDisconnect();
				return false;
			}
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			return true;
		} catch (Exception e) {
			Logger.printTrace(e);
			ftpDisconnect();
			return false;
		}
	}

	public boolean ftpIsAvailable() {
		return ftp.isConnected();
	}

	/** Sends a local file (a path or a page alias such as doc://) as targetDir/targetName. */
	public boolean ftpUpload(String localPath, String targetName, String targetDir) {
		File file = new File(PathUtils.getRealPath(AppConfigLoader.getInstance().getApplicationContext(), localPath));
		try (InputStream in = new FileInputStream(file)) {
			String remote = targetName;
			if (targetDir != null && targetDir.length() > 0) {
				ftp.makeDirectory(targetDir);
				remote = targetDir.replaceAll("/+$", "") + "/" + targetName;
			}
			return trace(ftp.storeFile(remote, in), file.length());
		} catch (Exception e) {
			Logger.printTrace(e);
			return false;
		}
	}

	public boolean ftpDownload(String remotePath, String localFile) {
		File file = new File(localFile);
		boolean done = false;
		try (OutputStream out = new FileOutputStream(file)) {
			done = ftp.retrieveFile(remotePath, out);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		if (!done) {
			file.delete();
		}
		return trace(done, file.length());
	}

	/** Adds {name, size, isDirectory} for each entry of the server path to out. */
	public boolean ftpPrintFilesList(String path, JSONArray out) {
		try {
			FTPFile[] files = ftp.listFiles(path);
			for (FTPFile f : files) {
				out.put(new JSONObject().put("name", f.getName()).put("size", f.getSize()).put("isDirectory", f.isDirectory()));
			}
			return FTPReply.isPositiveCompletion(ftp.getReplyCode());
		} catch (Exception e) {
			Logger.printTrace(e);
			return false;
		}
	}

	/**
	 * Switches the control encoding between UTF-8 and EUC-KR. The control streams take the encoding
	 * when they open, so a live connection is opened again with it.
	 */
	public void toggleControlEncodingType() {
		encoding = "UTF-8".equals(encoding) ? "EUC-KR" : "UTF-8";
		if (ftp.isConnected()) {
			ftpDisconnect();
			ftpConnect(host, user, password, port, options);
		}
	}

	public void ftpDisconnect() {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
			}
		} catch (Exception e) {
			// closing anyway
		}
		try {
			ftp.disconnect();
		} catch (Exception e) {
			Logger.printTrace(e);
		}
	}

	private boolean trace(boolean done, long size) {
		if (options.isUseTransInfo) {
			Logger.i(TAG, "transfer " + (done ? "done" : "failed") + " [" + size + " bytes] " + ftp.getReplyString());
		}
		return done;
	}
}
