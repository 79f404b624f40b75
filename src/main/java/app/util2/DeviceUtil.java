/*
 * Classifies the running Android device: tablet or phone from the screen-size bits of the current
 * configuration, emulator from the build model string, and whether a JVM HTTP proxy is set through
 * system properties. isTablet combines a version check that returns a constant true with the
 * layout check, so the tablet answer depends only on screen size.
 */
package app.util2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

public class DeviceUtil
{
	public static String getDeviceType(Context context) {
		return (isTablet(context)) ? "tablet" : "phone";
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isTabletOSVersion() {
		return true;
	}

	public static boolean hasTabletLayout(Context context) {
		int currentOrientation = context.getResources().getConfiguration().screenLayout;
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size bucket; only the
		// large and xlarge buckets count as a tablet layout.
		boolean extraLargeSize = (currentOrientation & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean largeSize = (currentOrientation & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		return extraLargeSize || largeSize;
	}

	public static boolean isTelephony(Context context) {
		String is4Kids = AppUtils.getVariableFromStorage("KEY_IS_FOR_KIDS", context);
		if (!TextUtils.isEmpty(is4Kids)) {
			// The parsed value is not used; the result is always true.
			Boolean.valueOf(is4Kids.toLowerCase().trim());
		}

		return true;
	}

	public static boolean isTablet(Context context) {
		return isTabletOSVersion() && hasTabletLayout(context);
	}
	
	public static boolean isEmulator() {
		return Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK");
	}
	
	public static boolean isProxySetting( Context ctx ) {
		try {
			//proxy 설정과, 있을때 port check
			String proxyHost = System.getProperty("http.proxyHost");
			String proxyPort = System.getProperty("http.proxyPort");
			// A missing port becomes -1 and fails the port >= 0 check below. A non-numeric port
			// throws NumberFormatException, which the catch turns into false.
			int port = Integer.parseInt(proxyPort != null ? proxyPort : "-1");
			
			if( proxyHost != null  && !proxyHost.equals("") && port >= 0 ) {
				return true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return false;
	}
}
