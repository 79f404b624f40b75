/*
 * Static helpers for placing a phone call, timing with the wall clock and logging through Logger,
 * blocking HTTP downloads of an image or of raw bytes, and making random IDs. The two timing
 * methods share one static field. checkStartTime must therefore come before checkEndTime, and
 * timings that overlap overwrite each other.
 */
package app.config;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import app.util2.Logger;

public class MiscUtils {



	private static long startTime;

	public static void actionPhoneCall(String phoneNumber)
	{
		Intent intent = new Intent(Intent.ACTION_CALL, Uri
				.parse("tel:"+phoneNumber));
		// This flag is required because the activity is started from the application context, not
		// from an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppConfigLoader.getInstance().getApplicationContext().startActivity(intent);
	}
	public static void checkEndTime(String tag) {
		long endTime = System.currentTimeMillis();
		// Reuses startTime to hold the elapsed time: a start of 1000 and an end of 1250 leave 250.
		// A second checkEndTime without a new checkStartTime subtracts that duration instead of a
		// start time.
		startTime = endTime - startTime;
		Logger.info(tag,"\n====================================================================");
		Logger.info(tag,"== End time [" + endTime + "] miliseconds");
		Logger.info(tag,"== Spent time [" + startTime + "] miliseconds");
		Logger.info(tag,"====================================================================\n");
	}




	public static void checkStartTime(String tag) {
		startTime = System.currentTimeMillis();
		Logger.info(tag,"\n====================================================================");
		Logger.info(tag,"== Start time [" + startTime + "] miliseconds");
		Logger.info(tag,"====================================================================\n");
	}

	/**
	 * This is a blocking network call. It returns null when the URL, the connection or the stream
	 * fails, or when BitmapFactory cannot decode the data.
	 */
	public static Bitmap downloadUrlImageFile(String strUrl) {
		Bitmap bm = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			BufferedInputStream bis = new BufferedInputStream(httpConn.getInputStream(), 10240);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			httpConn.disconnect();
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		
		return bm;
	}

	/**
	 * Reads the whole response body into memory in 10240-byte chunks; any failure is logged and
	 * returns null.
	 */
	public static byte[] downloadXmlFile(String strUrl) {
		byte[] buf = null;
		try {
			URL url = new URL(strUrl);
			HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
			BufferedInputStream bis = new BufferedInputStream(httpConn.getInputStream(), 10240);
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[10240];
				int n;
				while ((n = bis.read(chunk)) != -1) {
					bos.write(chunk, 0, n);
				}
				buf = bos.toByteArray();
			} catch (Exception e) {
				Logger.printTrace(e);
			} finally {
				bis.close();
				httpConn.disconnect();
			}
		} catch (Exception e) {
			Logger.printTrace(e);
		}
		return buf;
	}
	
	public static String getRandomID() {
		Random r = new Random();
		// Math.random()*26 + 65 gives a code from 65 to 90, an uppercase letter A to Z.
		// nextInt(10000000)+1 gives 1 to 10000000, so a result looks like "K4821".
		char c = (char) ((Math.random() * 26) + 65);
		String rndId = String.valueOf(r.nextInt(10000000)+1);
		
		return c + rndId;	
	}
}
