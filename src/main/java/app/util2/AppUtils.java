/*
 * Static helpers for the native side of a hybrid web container: root detection, JSON reports of
 * the activity and tab stack for web pages, name/code mapping for animations and orientations,
 * MediaStore metadata, capture file naming, network checks, HTTP socket factory choice, and
 * key-value storage over several SharedPreferences files. Check_RT loads a plist, isRootedByPlist
 * parses it once into AppConfigLoader.g_rootingCheckList, then isRooted decides. Storage reads try
 * "popera_mobile_config" and fall back to "user_mobile_config". Static state links calls: bridge
 * exists only after HttpUpdateResources, socketFactory only after setSocketFactory, and the three
 * network strings only after isAvailableNetwork.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import app.config.AppConfigLoader;
import app.webview.NavigationStack;

import morpheus.client.android.library.core.control.CommonWebInterface;
import client.android.library.core.networks.http.SniSocketFactory;
import client.android.library.core.networks.http.TlsSocketFactory;
import client.android.library.core.networks.http.TrustStoreSocketFactory;
import m.client.android.library.core.view.LoadingFragment;

import android.media.ExifInterface;

import network.NetworkOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.Header;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressWarnings("deprecation")
public class AppUtils {
	/**
	 * External storage root as a string; resolveRootFiles puts it in front of every decoded probe
	 * path, so the probes are looked up under this directory.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory()+"";
	
    /**
     * Describes the last network that isAvailableNetwork examined (the first one with the internet
     * capability, or else the last in the list); null until isAvailableNetwork has run.
     * checkNetworkAndShowDialog displays these three values.
     */
    public static String networks;
    public static String transports1;
    public static String hasInternet1;
	public static final int ANDROID_BUILD_GINGERBREAD = 10;
	public static final int ANDROID_BUILD_ICE_CREAM_SANDWICH = 14;
	public static final int ANDROID_BUILD_KITKAT = 19;

	/**
	 * Set only through setSocketFactory and returned by getSocketFactory(); it stays null until
	 * set and is separate from the factories that createSocketFactory builds for each request.
	 */
	private static SocketFactory socketFactory;
	/**
	 * Created lazily by HttpUpdateResources from the first activity passed in and then reused;
	 * responseAppData sends nothing while it is still null.
	 */
	private static InterfaceJavascript bridge = null;
	
	/**
	 * Base64-encoded relative paths of files whose presence counts as a root sign; they are
	 * decoded only at run time by resolveRootFiles.
	 */
	public static final String ROOTING_PATH_1 = "L3N5c3RlbS9iaW4vc3U=";
	public static final String ROOTING_PATH_2 = "L3N5c3RlbS94YmluL3N1";
	public static final String ROOTING_PATH_3 = "L3N5c3RlbS9hcHAvU3VwZXJVc2VyLmFwaw==";
	public static final String ROOTING_PATH_4 = "L2RhdGEvZGF0YS9jb20ubm9zaHVmb3UuYW5kcm9pZC5zdQ==";
	/**
	 * Order matches the indexes of the File array that resolveRootFiles returns.
	 */
	public static final String[] RootFilesPath = { 
		ROOTING_PATH_1,
		ROOTING_PATH_2,
		ROOTING_PATH_3,
		ROOTING_PATH_4
	};

	/**
	 * Returns true when the device counts as rooted. rtChk starts as true, so if the check list
	 * cannot be found, read or parsed, the exception is logged and the method still reports
	 * rooted. With dialog set and a rooted result, a non-cancelable alert is shown whose only
	 * button ends the app's own process; the method returns before the user answers.
	 */
	public static boolean Check_RT(Context context, boolean dialog) {
		boolean rtChk  = true;
		// Base64-encoded relative name of the check list file, decoded into filePath below.
		String p_encode = "bmF0aXZlL2NoZWNrcm9vdGluZy5wbGlzdA==";
		byte[] p_decode = Base64.getDecoder().decode(p_encode);
		String filePath = new String(p_decode);
		byte[] data = null;

		try {
			// Lookup order: the plain file under the configured root dir's "res/" folder, then the
			// same path with ".enc" decrypted by AesCipher, then the app assets.
			String fullpath = AppConfigLoader.getInstance().g_strRootDir + "res/" + filePath;
			File file = new File(fullpath);
			if (file.exists()) {
				data = FileUtil.readFile(fullpath);
			} else {
				File encFile = new File(fullpath + ".enc");
				if (encFile.exists()) {
					AesCipher aesCipher = new AesCipher();
					byte[] input = FileUtil.readFile(encFile.getPath());
					InputStream in = new ByteArrayInputStream(input);
					data = aesCipher.decryptToBytes(in);
				}
			}

			// data is non-null only when the plain or the ".enc" file was found on disk.
			if (data != null) {
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				InputStream in = new ByteArrayInputStream(data);

				XmlPullParser xmlPullParser = parserFactory.newPullParser();

				xmlPullParser.setInput(in, null);
				rtChk = isRootedByPlist(xmlPullParser, context);
			} else {
				AssetManager assetManager = context.getAssets();
				InputStream inputStream;
				XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
				if(FileUtil.isExistAssetsFile(context, filePath)){
					inputStream = assetManager.open(filePath);	
				}else{
					inputStream	= assetManager.open("res/" + filePath);
				}
				XmlPullParser xmlPullParser = parserFactory.newPullParser();
				// The finally block closes the asset stream even when parsing throws.
				try {
					xmlPullParser.setInput(inputStream, null);
					rtChk = isRootedByPlist(xmlPullParser, context);
				} finally {
					inputStream.close();
				}
			}
		} catch (Exception err) {
			Logger.error("Check", "Not Found Plist File", err);
		}

		if (dialog && rtChk) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DeviceUtils.getTheme(context));
			builder.setTitle(getResourceString(context, "mp_notification"));
			builder.setMessage(getResourceString(context,"mp_rt_device_cannot_use"));
			// Not cancelable, so back or an outside tap cannot dismiss the alert; the exit button
			// is the only way out.
			builder.setCancelable(false);
			builder.setPositiveButton(AppUtils.getResourceString(context, "mp_exit"),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					});
			builder.show();
		}
		return rtChk;
	}

	/**
	 * Packs the URL and save path into a JSON array string and forwards it as
	 * "wnRequestAppUpdating" through the shared bridge, which reports back through listener. The
	 * bridge is built from the first activity given; later calls reuse it even with another
	 * activity. A thrown exception is only printed, so the listener may never be called.
	 */
	public static void HttpUpdateResources(final AbstractActivity activity, String updateUrl, String strSaveFilepath, final ResourceUpdateListener listener) {
		JSONArray callbackArgs = new JSONArray();
		callbackArgs.put(updateUrl);
		callbackArgs.put(strSaveFilepath);
		if(bridge == null) {
			bridge = new InterfaceJavascript(activity, null);
		}
		try {
			bridge.wnCommonInterface("wnRequestAppUpdating", callbackArgs.toString(), listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts element by element with getString, keeping order; an empty array gives an empty
	 * String array.
	 */
	public static String[] JSONArraytoString(JSONArray jsonArr) throws JSONException {
		String[] strArr = new String[jsonArr.length()];
		for (int i = 0; i < strArr.length; i++) {
			strArr[i] = jsonArr.getString(i);
		}
		return strArr;
	}
	
    /**
     * Stops at the first entry that is non-null, exists and is a regular file; directories do not
     * count and an empty argument list gives false.
     */
    private static boolean anyFileExists(File... files) {
        for (File f : files) {
            if (f != null && f.exists() && f.isFile()) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * Maps a trimmed, case-sensitive action name to its stack code: NEW_SCR 0, SINGLE_TOP 1,
	 * NO_HISTORY 3, REORDER_FRONT 4, CLEAR_TOP 5. Null or any other text gives 0, the same code as
	 * NEW_SCR; for example " CLEAR_TOP " gives 5 and "clear_top" gives 0.
	 */
	public static int getActionType(String strActionType){
		int nSchemaIdx = 0;
		if(strActionType == null) return nSchemaIdx;
		
		if(strActionType.trim().equals("NEW_SCR")){
			nSchemaIdx = 0;
		}else if(strActionType.trim().equals("NO_HISTORY")){
			nSchemaIdx = 3;
		}else if(strActionType.trim().equals("CLEAR_TOP")){
			nSchemaIdx = 5;
		}else if(strActionType.trim().equals("REORDER_FRONT")){
			nSchemaIdx = 4;
		}else if(strActionType.trim().equals("SINGLE_TOP")){
			nSchemaIdx = 1;
		}
		
		return nSchemaIdx;
	}
	
	/**
	 * Inverse of getActionType; code 2 and every unlisted code map to "NEW_SCR", so a round trip
	 * of an unknown code yields 0.
	 */
	public static String getActionTypeString(int nActionType){
		
		String strReturn = "";
		switch (nActionType) {
		case 0:
			strReturn = "NEW_SCR";
			break;
		case 1:
			strReturn = "SINGLE_TOP";
			break;
		case 3:
			strReturn = "NO_HISTORY";
			break;
		case 4:
			strReturn = "REORDER_FRONT";
			break;
			
		case 5:
			strReturn = "CLEAR_TOP";
			break;

		default:
			strReturn = "NEW_SCR";
			break;
		}
		
		return strReturn;
	}

	/**
	 * Removes every key from "user_mobile_config" with a synchronous commit, so the returned JSON
	 * reports the real write result: {"status":"SUCCESS"} or {"status":"ERROR"}.
	 * resetAllUserConfigInformation keeps the keys and blanks their values.
	 */
	public static String clearUserConfigInformation(Context context){
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();

		JSONObject json = new JSONObject();
		try {
			String strStatus = "";

			if(editor.commit()){
				strStatus = "SUCCESS";
			}else{
				strStatus = "ERROR";
			}
			json.put("status", strStatus);

		} catch (JSONException e) {
		}

		return json.toString();
	}

    /**
     * Sets the activity's transition from an animation name. The name becomes a code through
     * getAnimationType, the code picks in/out anim resource names, and the names are resolved in
     * the app package. Codes 1 and 2 and any unlisted code take the default slide-left pair. For
     * example "MODAL_UP" gives code 9, which keeps the initial "core_slide_top_in" and uses
     * "core_hold" as the out animation. A null activity returns at once.
     */
    public static void activityAnimation(String animation, Activity activity) {
        if(activity == null)return;
        Resources resources = activity.getResources();
        final String packageName = activity.getPackageName();
        String AnimIn = "core_slide_top_in";
        String AnimOut = "core_slide_left_out";
        
        // An empty or null name yields AppConfigLoader's default animation code, so the switch
        // then follows that configured default.
        int UID = getAnimationType(animation);
        
        switch (UID) {
        case 0:
            AnimIn = "none_in";
            AnimOut = "none_out";
            break;
        case 9:
            AnimOut = "core_hold";
            break;
        case 10:
            AnimIn = "core_slide_bottom_in";
            AnimOut = "core_hold";
            break;
        case 11:
            AnimIn = "core_slide_left_in";
            AnimOut = "core_hold";
            break;
        case 12:
            AnimIn = "core_slide_right_in";
            AnimOut = "core_hold";
            break;
        case 3:
            AnimIn = "core_slide_right_in";
            AnimOut = "core_slide_right_out";
            break;
        case 4:
            AnimIn = "core_slide_top_in";
            AnimOut = "core_slide_top_out";
            break;
        case 5:
            AnimIn = "core_slide_bottom_in";
            AnimOut = "core_slide_bottom_out";
            break;
        case 6:
            AnimIn = "core_zoom_in";
            AnimOut = "core_zoom_enter";
            break;
        case 7:
            AnimIn = "core_zoom_out";
            AnimOut = "core_zoom_exit";
            break;
        case 8:
            AnimIn = "core_fade_in";
            AnimOut = "core_fade_out";
            break;
        default:
            AnimIn = "core_slide_left_in";
            AnimOut = "core_slide_left_out";
            break;
        }
		// getIdentifier returns 0 when no anim resource has that name.
		final int inID = resources.getIdentifier(AnimIn, "anim", packageName);
		final int outID = resources.getIdentifier(AnimOut, "anim", packageName);
		// The "none" pair is applied directly on the calling thread; every other pair is posted to
		// the UI thread through runOnUiThread.
		if(AnimIn.indexOf("none_in") > -1){
			activity.overridePendingTransition(inID, outID);
		}else{
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					activity.overridePendingTransition(inID, outID);
				}
			});
		}
    }
	
	/**
	 * Parses the rooting check plist once into g_rootingCheckList, then runs the root check.
	 */
	private static boolean isRootedByPlist(XmlPullParser xmlPullParser, Context context) {
		
		// Parsing happens only while the shared list is null; the list is created before parsing,
		// so a parse that throws midway leaves a partial list in place and later calls do not
		// parse again.
		if(AppConfigLoader.g_rootingCheckList == null) {
			AppConfigLoader.g_rootingCheckList = new JSONObject();
			JSONArray array = new JSONArray();
			
			try {
				int eventType	= xmlPullParser.getEventType();
				boolean bStop 	= true;
				boolean bVersion= false;
				boolean bKey	= false;
				boolean bArray	= false;
				boolean bString	= false;

				// Pull loop: a start tag sets a flag and the next TEXT event consumes it. The loop
				// ends on the closing "plist" tag, or through the catch when the input ends first.
				while (bStop) {
					switch (eventType) {
					// getName is only valid on tag events, so it is read here and in START_TAG,
					// never in TEXT.
					case XmlPullParser.END_TAG:
						if (xmlPullParser.getName().compareTo("plist") == 0) {
							bStop = false;
						}
						break;

					case XmlPullParser.START_TAG:
						String nodeName = xmlPullParser.getName();
						if (nodeName.compareTo("plist") == 0) {
							bVersion = true;
						} else if (nodeName.compareTo("key") == 0) {
							bKey = true;
						} else if (nodeName.compareTo("array") == 0) {
							bArray = true;
						} else if (nodeName.compareTo("string") == 0) {
							bString = true;
						} 
						break;

					// Whitespace text between tags also arrives as TEXT, so a flag is cleared by
					// the first text event after its tag, whether or not that text carries
					// content.
					case XmlPullParser.TEXT:
						if (bVersion) {
							String version = xmlPullParser.getAttributeValue(null, "version");
							AppConfigLoader.g_rootingCheckList.put("version",version);
							Logger.info("CHECK_PLIST", "// plist version = " + version);
							bVersion	= false;
						} else if (bKey) {
							String key = xmlPullParser.getText().trim();
							AppConfigLoader.g_rootingCheckList.put("key",key);
							Logger.info("CHECK_PLIST", "// key = " + key);
							bKey 		= false;
						} else if (bArray) {
							bArray		= false;
						} else if (bString) {
							// Every "string" element's trimmed text is appended in document order
							// to the array stored later under "plist".
							String string	= xmlPullParser.getText().trim();
							array.put(string);
							Logger.info("CHECK_PLIST", "// string = " + string);
							bString 	= false;
						}
						break;
					}
					eventType = xmlPullParser.next();
				}

				// Stored after the loop, so the array appears only when the loop finished without
				// throwing.
				AppConfigLoader.g_rootingCheckList.put("plist", array);
			} catch (Exception err) {
				Logger.printTrace(err);
			}
		}
		// The result comes from isRooted whether or not the parse succeeded.
		return isRooted(context);
	}
	
	/**
	 * Decodes each Base64 entry with the platform default charset and puts ROOT_PATH in front;
	 * returns one File per entry, in the same order.
	 */
	private static File[] resolveRootFiles(String[] encodedPaths) {
		File[] files = new File[encodedPaths.length];
		for(int idx=0; idx<encodedPaths.length; idx++) {
			String decodedPath = "";
			byte[] data = Base64.getDecoder().decode(encodedPaths[idx]);
			decodedPath = new String(data);
			files[idx] = new File(ROOT_PATH +  decodedPath);
		}
		
		return files;
	} 



	/**
	 * True when the token after the first '@' in strMpcn equals a code derived from
	 * strCrYpTNaMeSpaCe. Each character of its MD5 hex string is read as a hex digit (0 to 15) and
	 * used as an index into strStaNdardCHaRACtEr. For example hash chars "3a" with alphabet
	 * "ABCDEFGHIJKLMNOP" give "DK". An alphabet shorter than 16, a strMpcn without '@', or any
	 * other exception gives false. Null arguments throw, since isEmpty runs before the try.
	 */
	public static boolean checkMpcn(String strMpcn, String strCrYpTNaMeSpaCe, String strStaNdardCHaRACtEr)
	{
		boolean bRet = false;
		
		// Any empty argument leaves bRet false.
		if ( strMpcn.isEmpty() || strCrYpTNaMeSpaCe.isEmpty() || strStaNdardCHaRACtEr.isEmpty() )
		{
			//
		}
		else
		{
			try
			{
				// split("@")[1] is the part between the first and second '@'; with no '@' the
				// index is out of range and the catch returns false.
				String strTokenGRpCode1 = strMpcn.split("@")[1];
				
				StringBuffer sb = new StringBuffer();
				
				String strMPId = Md5Utils.getMD5Hash(strCrYpTNaMeSpaCe);
				
				// The mapped code has one character per hash character.
				for (int j = 0; j < strMPId.length(); j++)
				{
					sb.append(strStaNdardCHaRACtEr.charAt(Integer.valueOf(String.valueOf(strMPId.charAt(j)), 16)));
				}
				
				if(strTokenGRpCode1.equals(sb.toString())) bRet = true;
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
		
		return bRet;
	}	
	
	/**
	 * Same mapping as checkMpcn, but the whole of strMppn must equal the mapped code; no '@'
	 * splitting takes place. Empty arguments or a failed mapping give false, and null arguments
	 * throw before the try.
	 */
	public static boolean checkMppn(String strMppn, String strCrYpTNaMeSpaCe, String strStaNdardCHaRACtEr)
	{
		boolean bRet = false;
		
		if ( strMppn.isEmpty() || strCrYpTNaMeSpaCe.isEmpty() || strStaNdardCHaRACtEr.isEmpty() )
		{
			//
		}
		else
		{
			try
			{
				StringBuffer sb = new StringBuffer();
				
				String strMPId = Md5Utils.getMD5Hash(strCrYpTNaMeSpaCe);
				
				for (int j = 0; j < strMPId.length(); j++)
				{
					sb.append(strStaNdardCHaRACtEr.charAt(Integer.valueOf(String.valueOf(strMPId.charAt(j)), 16)));
				}
		
				if(strMppn.equals(sb.toString()))
				{	
					bRet = true;
				}				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
		
		return bRet;
	}	
	
	
	
	
	public static boolean checkNamespaceMask(String strCrYpTNaMeSpaCe, String strCHeCkLiST, String strnaMeSpACeMaSK)
	{
		boolean bRet = false;

		if ( strCrYpTNaMeSpaCe.isEmpty() || strCHeCkLiST.isEmpty() || strnaMeSpACeMaSK.isEmpty() )
		{
			//
		}
		else
		{
			try
			{
				// split drops trailing empty strings, so a list ending in ';' adds no empty entry.
				String[] strMaskList = strCHeCkLiST.split(";");
				
				for ( int i=0; i<strMaskList.length; i++ )
				{
					if ( strnaMeSpACeMaSK.startsWith(strMaskList[i].replace("android@", "").replace(".*","").replace("*", "")) )
					{
						bRet = true;
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return bRet;
	}


	/**
	 * Uses the per-type NetworkInfo calls: true when Wi-Fi, mobile or WiMAX reports connected.
	 * WiMAX counts only when the active network is itself of the WiMAX type. A type the device
	 * lacks returns null NetworkInfo and counts as not connected.
	 */
	public static boolean checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) AppConfigLoader
				.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean isWifiConn = false;
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null)
			isWifiConn = wifi.isConnected();

		boolean isMobileConn = false;
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null)
			isMobileConn = mobile.isConnected();

		// Get WiBro Status
		boolean isWibroConn = false;
		// Both conditions must hold: a WiMAX NetworkInfo exists and the active network's type is
		// WiMAX.
		NetworkInfo wibro = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		if (wibro != null) {
			if (cm.getActiveNetworkInfo() != null
					&& cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIMAX) {
				isWibroConn = wibro.isConnected();
			}
		}

		LogHelper.verbose("network isWifiConn: " + isWifiConn);
		LogHelper.verbose("network isMobileConn: " + isMobileConn);
		LogHelper.verbose("network isWibroConn: " + isWibroConn);

		boolean isConnected = false;
		if (isWifiConn || isMobileConn || isWibroConn) {
			isConnected = true;
		}
		LogHelper.verbose("network isConnected: " + isConnected);

		return isConnected;
	}

	/**
	 * Runs isAvailableNetwork only to refresh the three static strings, then shows them in a plain
	 * dialog; its boolean result is discarded.
	 */
	public static void checkNetworkAndShowDialog(Activity activity) {
	    isAvailableNetwork();
	    new AlertDialog.Builder(activity)
	            .setMessage("net= " + networks +
	                    ", transports= " + transports1 +
	                    ", internet= " + hasInternet1)
	            .setTitle("isAvailableNetwork")
	            .setPositiveButton("OK", null)
	            .show();
	}

	/**
	 * Creates each missing level of the path one at a time. Every segment is prefixed with a
	 * separator, so "a/b" becomes "/a" then "/a/b", and the path is always taken from the
	 * filesystem root. A leading '/' yields an empty first segment, which still resolves to the
	 * root. mkdir results are not checked.
	 */
	public static void createDir(String path){
    	String[] targetDir = path.split("/");
    	String pathStr ="";
    	for(int ii=0;ii<targetDir.length;ii++){
    		String dir = File.separator+targetDir[ii];
    		pathStr += dir;
    		File file = new File(pathStr);
    		if(!file.exists()){
    			file.mkdir();
    		}
    	}
    }

	/** make Thumbnail from video **/
	public static void createVideoThumbnail(Context context, String url) {
		// Builds a MINI_KIND thumbnail of the video file and writes it beside the video as JPEG at
		// quality 85, for example "/x/clip.mp4" to "/x/clip.jpg". An output file that cannot be
		// opened is logged and the method returns without writing.
		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Video.Thumbnails.MINI_KIND);

		FileOutputStream out=null;
		String filePath = url.replaceAll(".mp4", "")+".jpg";
		File saveFile = new File(filePath);
		try {
			out= new FileOutputStream(saveFile);
		} catch (FileNotFoundException e) {
			Log.e("FileNotFoundException", e.getMessage());
			return;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG,85,out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e("IOException", e.getMessage());
		}
	}

	/**
	 * 사진의 회전 값을 도 단위로 표시.
	 */
	private static int exifToDegrees(int exifOrientation) {
		// EXIF orientation codes 6, 3 and 8 map to 90, 180 and 270 degrees; 1 (normal), 0, the
		// mirrored codes and any other value give 0.
		switch (exifOrientation) {
			case 6:
				return 90;
			case 3:
				return 180;
			case 8:
				return 270;
			default:
				return 0;
		}
	}

	/**
	 * Reads a long column, falling back to the default when the column is missing or null.
	 */
	private static long getLongColumn(Cursor cursor, String columnName, long defaultValue) {
		// getColumnIndex returns -1 for a column outside the projection, for example DATE_TAKEN in
		// the projection used below API level Q.
		int columnIndex = cursor.getColumnIndex(columnName);
		if (columnIndex < 0 || cursor.isNull(columnIndex)) {
			return defaultValue;
		}
		return cursor.getLong(columnIndex);
	}

	/**
	 * 미디어 재생 시간 표시 형식
	 */
	private static String formatDuration(long ms) {
		// Splits milliseconds into fields: 3723004 ms gives 1 h, then 123004 gives 2 min, then
		// 3004 gives 3 s and 4 ms, formatted "01:02:03.004". Hours are not wrapped at 24.
		long hours = ms / (60 * 60 * 1000);
		ms = ms % (60 * 60 * 1000);

		long minutes = ms / (60 * 1000);
		ms = ms % (60 * 1000);

		long seconds = ms / 1000;
		ms = ms % 1000;

		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", hours, minutes, seconds, ms);
	}

	/**
	 * Shuts the app down in a fixed order: starts TempFileCleaner, removes the session variable,
	 * runs the AbstractActivity termination callbacks, clears NavigationStack, finishes the task's
	 * activities, then ends the process. System.exit sits in the finally block, so it runs even
	 * when finalization throws; it does not wait for the cleaner thread.
	 */
	public static void exitProgram(Activity activity){
		new TempFileCleaner(activity).start();
		AppConfigLoader.getInstance().removeInternalVariable(getSessionKey(activity));
		if(activity instanceof AbstractActivity){
			AbstractActivity aActivity = (AbstractActivity) activity;
			aActivity.onApplicationWillTerminate();
			aActivity.onExitProgram();
		}
		NavigationStack.getInstance().removeAllActivities();

		try{
			// finishAffinity failures are ignored so that the process exit below is still reached.
			activity.finishAffinity();

		}catch(Exception e){}

		try{
			System.runFinalization();

		}catch(Exception e){
		}finally{
			System.exit(0);
		}
	}

	/**
	 * Builds a one-element JSONArray describing the media at capturedImage. target picks the
	 * projection: PHOTO, MOVIE or VOICE (VOICE reuses the video columns). Returns null when the
	 * query itself fails, and an array holding a null element when a later read fails. Times come
	 * out in milliseconds and, for photos and durations, as "yyyyMMddHHmmss" text in the
	 * Asia/Seoul zone. A null target throws.
	 */
	public static JSONArray getJSONdata(Activity activity, Uri capturedImage, String target) {
		String[] projection  = null;
		boolean bPhoto = false;
		
		// On API level Q and above DATE_TAKEN and DATE_MODIFIED replace DATE_ADDED; index 2 is a
		// date column in every projection.
		if("PHOTO".equals(target.trim())){
			projection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					?	new String[] { 
						MediaStore.Images.Media.DATA, 
						MediaStore.Images.Media.DISPLAY_NAME, 
						MediaStore.Images.Media.DATE_TAKEN, 
						MediaStore.Files.FileColumns.DATE_MODIFIED,
						MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.ORIENTATION }
					:	new String[] { 
						MediaStore.Images.Media.DATA, 
						MediaStore.Images.Media.DISPLAY_NAME, 
						MediaStore.Images.Media.DATE_ADDED,
						MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media.ORIENTATION };
	        bPhoto = true;
		}else if("MOVIE".equals(target.trim())){
			projection = new String[] { 
					MediaStore.Video.Media.DATA, 
					MediaStore.Video.Media.DISPLAY_NAME, 
					MediaStore.Video.Media.DATE_MODIFIED,
					MediaStore.Video.Media.SIZE, 
					MediaStore.Video.Media.DURATION };
		}else if("VOICE".equals(target.trim())){
			projection = new String[] { 
					MediaStore.Video.Media.DATA, 
					MediaStore.Video.Media.DISPLAY_NAME, 
					MediaStore.Video.Media.DATE_MODIFIED,
					MediaStore.Video.Media.SIZE, 
					MediaStore.Video.Media.DURATION };
		}
		
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		
		Cursor c = null;
		try{
			String path;
			try {
				// The index-based reads below depend on the projection's column order: 0 path, 1
				// name, 2 date. Size and orientation are read by name, as their indexes differ between
				// projections.
				c = activity.getContentResolver().query(capturedImage, projection, null, null, null);
				c.moveToFirst();
				path 	= c.getString(0);
				//if content Uri Force call as a File://
				if(TextUtils.isEmpty(path)) {
					// An empty DATA column is resolved through UriPathUtils and queried again with
					// the resolved path parsed as a Uri.
					String realPath = UriPathUtils.getPath(activity.getApplicationContext(), capturedImage);
					LogHelper.info(realPath);
					c.close();
					c = activity.getContentResolver().query(Uri.parse(realPath), projection, null, null, null);
					c.moveToFirst();
					path 	= c.getString(0);
					LogHelper.info(path);
				}
			} catch (Exception e) {
				// A failed query or read closes any cursor and returns null, not an array.
				if (c != null) {
					c.close();
				}
				return null;
			}
			
			// DATE_MODIFIED is stored in seconds, so it is scaled to ms; -1 means absent and is
			// kept as is.
			long dateModifiedMs = getLongColumn(c, MediaStore.Files.FileColumns.DATE_MODIFIED, -1);
			if (dateModifiedMs > 0) {
				dateModifiedMs = dateModifiedMs * 1000;
			}

			SimpleDateFormat	sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));

			SimpleDateFormat    sdfMicro = new SimpleDateFormat("yyyyMMddHHmmss");
			SimpleDateFormat    sdfMilli = new SimpleDateFormat("HHmmssSSS");

			// Creation time fallback chain: DATE_TAKEN (photos only, already in ms), then the
			// modified time in ms, then column 2 in seconds times 1000. For example no DATE_TAKEN
			// and DATE_MODIFIED 1000 gives 1000000 ms for both createdMs and updatedMs.
			long dateTakenMs = bPhoto ? getLongColumn(c, MediaStore.Images.Media.DATE_TAKEN, -1) : -1;
			if (dateTakenMs <= 0) {
				dateTakenMs = dateModifiedMs > 0 ? dateModifiedMs : c.getLong(2) * 1000;
			}

			// path is absolute; the relative web path and the scheme alias come from PathUtils.
			String photoPath = PathUtils.getRelativePathFromFullpath(path);
			String photoURL = PathUtils.getSchemeFromFullpath(path);
			json.put("source", path);
			json.put("webpath", photoPath);
			json.put("path", photoPath);
			json.put("alias", photoURL);
			json.put("name", c.getString(1));
			json.put("size", c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE)));
			json.put("createdMs", dateTakenMs);
			json.put("updatedMs", dateModifiedMs > 0 ? dateModifiedMs : dateTakenMs);

			// Photos get formatted created/updated text and an orientation; movies and voice get
			// duration fields instead.
			if(bPhoto) {
				json.put("created", sdf.format(new Date(dateTakenMs)));
				json.put("updated", sdf.format(new Date(json.getLong("updatedMs"))));

				Integer orientation = null;
				InputStream inputStream = null;
				// EXIF from the content stream is preferred; a missing Orientation tag reads as 1,
				// which maps to 0.
				try {
					inputStream = activity.getContentResolver().openInputStream(capturedImage); // content input
					if (inputStream != null) {
						ExifInterface exifReader = new ExifInterface(inputStream);
//					Orientation - 0:0도, 8:270도, 6:90도, 3:180도
						orientation = exifToDegrees(exifReader.getAttributeInt("Orientation", 1));
					}
				} catch (Exception e) {
					orientation = null;
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception ignored) {}
					}
				}

				// The MediaStore ORIENTATION column is used only when the stream could not be
				// opened or parsed.
				if (orientation != null) {
					json.put("orientation", orientation);
				} else {
					json.put("orientation", c.getLong(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
				}
			} else {
				// Duration fields appear only for a positive duration. The clip is treated as
				// ending at updatedMs: updatedMs 10000 with duration 4000 gives startDate from
				// 6000 and endDate from 10000; the start is clamped at 0.
				long durationMs = getLongColumn(c, MediaStore.Video.Media.DURATION, -1);
				if (durationMs > 0) {
					json.put("durationMs", durationMs);
					json.put("duration", formatDuration(durationMs));
					long endMs = json.getLong("updatedMs");
					long startMs = Math.max(0, endMs - durationMs);
					json.put("startDate", sdf.format(new Date(startMs)));
					json.put("endDate", sdf.format(new Date(endMs)));
				}
			}

		}catch(Exception e){
		    // An Exception after the cursor was read closes it and returns [null]; an Error closes
		    // the cursor and is rethrown.
		    Logger.debug("getJSONdata", e.getMessage());
			c.close();
			json = null;
			array.put(json);
			return array;
		}catch(Error err){
			if (c != null) {
				c.close();
			}
			throw err;
		}
		
		c.close();
		array.put(json);
		return array;
	}
	
	/**
	 * Returns path, name, size and saveDate of the most recently added image on external storage,
	 * or an empty object when there is none. The query sorts by DATE_ADDED ascending and the
	 * cursor moves to the last row. saveDate is DATE_ADDED seconds times 1000, formatted
	 * "yyyyMMddHHmmss" in the default time zone.
	 */
	public static JSONObject getLastPic(Activity activity){
		JSONObject json = new JSONObject();
		final String[] projection = { 
				MediaStore.Images.Media.DATA, 
				MediaStore.Images.Media.DISPLAY_NAME, 
				MediaStore.Images.Media.DATE_ADDED,
				MediaStore.Images.Media.SIZE };
		final Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " ASC");
		// moveToFirst false means the result is empty; only then is the moveToLast step skipped.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.moveToLast();
			final Format formatter	= new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				json.put("path", cursor.getString(0));
	            json.put("name", cursor.getString(1));
	            json.put("size", cursor.getLong(3));
	            json.put("saveDate", formatter.format(Long.valueOf(cursor.getLong(2) * 1000)));
			} catch (JSONException e) {
			    Logger.printTrace(e);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return json;
		
	}

	/**
	 * Returns DCIM/media on external storage, creating it and DCIM when missing. The mkdirs result
	 * is not checked, so the path is returned even when creation fails.
	 */
	public static String getCameraPath() {
		File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (dcimDir.exists()) {
			File mediaDir = new File(dcimDir, "media");
			if (mediaDir.exists()) {
				return mediaDir.getPath();
			}
		}
		File mediaDir = new File(dcimDir, "media");
		mediaDir.mkdirs();
		return mediaDir.getPath();
	}

	/**
	 * Builds a full path inside the camera directory. A name with fileRenameUse "N" is passed
	 * through FileRenamer against the would-be file; any other flag uses name plus ext as given.
	 * An empty name becomes a "yyyyMMddhhmmssSSS" timestamp plus ext. A null strFileName or
	 * fileRenameUse throws.
	 */
	public static String getMeidaPath(String strFileName, String ext, String fileRenameUse) {
		StringBuffer result = new StringBuffer();
		String cameraPath = getCameraPath();
		String strMediaPath;
		if (cameraPath != null && cameraPath.length() > 0) {
			result.append(cameraPath);
			// Adds a separator only when the camera path lacks a trailing '/', so the name is
			// never glued onto the directory.
			if (cameraPath.charAt(cameraPath.length() - 1) != '/') {
				result.append(File.separator);
			}
			if (strFileName.length() > 0) {
				String name;
				if (fileRenameUse.equals("N")) {
					String strCheckFilepath = result + strFileName + ext;
					File file = new File(strCheckFilepath);
					name = new FileRenamer().rename(file).getName();
				} else {
					name = strFileName + ext;
				}
				result.append(name);
			} else {
				result.append(new SimpleDateFormat("yyyyMMddhhmmssSSS").format(Calendar.getInstance().getTime()));
				result.append(ext);
			}
			strMediaPath = result.toString();
		} else {
			strMediaPath = "";
		}
		return strMediaPath;
	}
	
	/**
	 * Chooses the socket factory for a request. "http" (scheme or URL protocol, case-sensitive)
	 * gives the plain factory. Otherwise, without the self-certificated flag, stored pin JSON
	 * gives SniSocketFactory; else sni gives TlsSocketFactory, and non-sni gives SSLSocketFactory
	 * over the default trust store. With the flag set, the certificate named by CERT_PATH gives a
	 * TrustStoreSocketFactory, falling back to the default SSLSocketFactory and finally to null. A
	 * null scheme with a null URL takes the TLS branches.
	 */
	private static SocketFactory createSocketFactory(String scheme, URL url, boolean sni) {
		if ((scheme != null && scheme.equals("http")) || (url != null && url.getProtocol().equals("http"))) {
			return PlainSocketFactory.getSocketFactory();
		} else {
			Context context = AppConfigLoader.getInstance().getApplicationContext();
			// Read from plain storage, with the user-config fallback; an empty string means no
			// pins are configured.
			String strPinned = getVariableFromStorage("PINNED_PUBKEY_SHA256", context);
			if (!AppConfigLoader.getInstance().g_bIsSelfCertificated) {
				// setCertificationInfo(Context, String) both validates the JSON shape and writes
				// the pins back when they differ; a malformed value falls through to the
				// non-pinned factories.
				if (!strPinned.isEmpty() && setCertificationInfo(context, strPinned)) {
					return new SniSocketFactory(strPinned);
				}
				if (sni) {
					return new TlsSocketFactory();
				} else {
					try {
						// A null KeyStore makes the Apache factory use the platform's default
						// trust; each checked exception yields null.
						return new SSLSocketFactory((KeyStore) null);
					} catch (KeyManagementException e) {
						e.printStackTrace();
						return null;
					} catch (UnrecoverableKeyException e) {
						e.printStackTrace();
						return null;
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
						return null;
					} catch (KeyStoreException e) {
						e.printStackTrace();
						return null;
					}
				}
			} else {
				// CERT_PATH and CERT_PASSWORD are read with the encrypted key and decrypted, as
				// setCertificationInfo(Context, String, String) stored them.
				JSONObject certInfo = getCeriticationInfo(context);
				CertificateFactory certificateFactory;
				try {
					String certPath = null;
					String certPassword = null;
					if (certInfo.has("CERT_PATH")) {
						certPath = certInfo.getString("CERT_PATH");
					}

					if (certInfo.has("CERT_PASSWORD")) {
						certPassword = certInfo.getString("CERT_PASSWORD");
					}

					// Both values must be present, though only CERT_PATH is read here; the
					// password is not used to load anything.
					if (certPath != null && certPassword != null) {
						// CERT_PATH names an asset; its bytes are parsed as one X.509 certificate
						// and stored as the only entry of a fresh in-memory key store, under its
						// subject name.
						InputStream certInStream = new ByteArrayInputStream(PathUtils.getBytesFromAsset(context, certPath));
						certificateFactory = CertificateFactory.getInstance("X.509");
						X509Certificate x509 = (X509Certificate) certificateFactory.generateCertificate(certInStream);
						String alias = x509.getSubjectX500Principal().getName();
						KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						keyStore.load(null, null);
						keyStore.setCertificateEntry(alias, x509);
						return new TrustStoreSocketFactory(keyStore);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Reached when either value is missing or building the trust store threw.
				try {
					return new SSLSocketFactory((KeyStore) null);
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

		}
	}

	/**
	 * Reads the same file with the same fallback as getVariableFromStorage(String, Context), so a
	 * value set with setConfigInfomation wins over a user-config entry of the same key.
	 */
	public static String getConfigInfomation(String strKey, Context context){
		
		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		// A key the app never wrote falls back to what the page stored (wnSetVariableToStorage).
		return pref.getString(strKey, getUserConfigInfomation(strKey, context));
	}

	/**
	 * Both entries come from getVariableFromStorage(…, true), which looks up the encrypted key and
	 * decrypts the value. createSocketFactory and isTrustedByCertification read this object.
	 */
	public static JSONObject getCeriticationInfo(Context context) {
		JSONObject json = new JSONObject();

		try {
			json.put("CERT_PATH" ,getVariableFromStorage("CERT_PATH", context, true));
			json.put("CERT_PASSWORD" ,getVariableFromStorage("CERT_PASSWORD", context, true));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Whether the chain is trusted by the certificate that setCertificationInfo stored (CERT_PATH,
	 * read from the assets): the trust that the self-certificated setting stands for.
	 */
	public static boolean isTrustedByCertification(Context context, X509Certificate[] chain, String authType) {
		// Builds a trust store holding only the CERT_PATH certificate and asks the first trust
		// manager from an X509 TrustManagerFactory to check the chain. Any exception, including an
		// unreadable asset or a chain that does not lead to that certificate, gives false.
		try {
			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(PathUtils.getBytesFromAsset(context, getCeriticationInfo(context).getString("CERT_PATH"))));
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			keyStore.setCertificateEntry(x509.getSubjectX500Principal().getName(), x509);
			TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
			factory.init(keyStore);
			((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(chain, authType);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * With encryption the key is encrypted the same way setVariableToStorage(…, true) does, so the
	 * same stored entry is removed; if encryption throws, the plain key is removed.
	 */
	public static void removeVariableToStorage(String strKey, Context context, boolean isEncrytion) {
		String secretKey = strKey;
		if(isEncrytion) {
			AesUtil aesUtil = new AesUtil();
			try {
				secretKey = aesUtil.encrypt(secretKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		removeVariableToStorage(secretKey, context);
	}

	/**
	 * Logs the tab pages of a MainActivity. The cast comes before the null check, so callers must
	 * pass a MainActivity. Child 0 of the sub view flipper is not listed, and children from index
	 * 1 on are cast to MPWebView. displayStackInfo then prints the activity's own stack report.
	 */
	public static void printTabStack(final AbstractActivity activity) {
		Logger.info("TabStack", "================================ Tab Stack Info ================================");
		MainActivity frontActivity = (MainActivity) activity;
		ViewGroup viewFlipper = frontActivity.getSubViewFlipper();

		Logger.info("TabStack", "total count : " + viewFlipper.getChildCount());
		if (frontActivity.getCurrentMPWebView() instanceof MPWebView) {
			Logger.info("TabStack", "current : " + frontActivity.getCurrentMPWebView().getName());
		}
		for (int idx = 1; idx < viewFlipper.getChildCount(); idx++) {
			Logger.info("TabStack", "[" + idx + "]->" + ((MPWebView) viewFlipper.getChildAt(idx)).getName());
		}
		Logger.info("TabStack", "================================================================================");

		if (activity == null || activity instanceof MainActivity) {
			frontActivity.displayStackInfo();
		}

	}

	/**
	 * Removes one key from "user_mobile_config" with an asynchronous apply.
	 */
	public static void removeUserConfigInfomation(String strKey, Context context){
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(strKey);

		editor.apply();
	}

	/**
	 * Removes the key from "popera_mobile_config" only; a user-config entry with the same name is
	 * still returned by getVariableFromStorage's fallback.
	 */
	public static void removeVariableToStorage(String key, Context context){
		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.apply();
	}

	/**
	 * Keeps every user-config key but sets its value to "", which getVariableFromStorage also
	 * returns for a missing key. apply is asynchronous, so SUCCESS means the edits were queued;
	 * ERROR appears only when an exception stops the loop.
	 */
	public static String resetAllUserConfigInformation(Context context){
		String status = "ERROR";
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		Set<String> keySet = pref.getAll().keySet();

		JSONObject json = new JSONObject();
		try {
			for (String key : keySet) {
				setUserConfigInfomation(key, "", context);
			}
			status = "SUCCESS";
		} catch (Exception e) {
		}
		try {
			json.put("status", status);
		} catch (JSONException e) {
		}
		return json.toString();
	}

	public static String resetAllVariables() {
		return AppConfigLoader.getInstance().resetAllVariables();
	}

	/**
	 * Returns {"status":"SUCCESS","keys":[…],"values":{…}} for "user_mobile_config", for example
	 * keys ["a"] and values {"a":"1"}. Every value is cast to String; a stored non-string value
	 * throws, the exception is swallowed, and the result keeps status "FAIL" without keys or
	 * values.
	 */
	public static String getAllUserConfigInformation(Context context){
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		Set<? extends Map.Entry<String, ?>> vlkSet = pref.getAll().entrySet();

        JSONObject json = new JSONObject();
        JSONArray array =new JSONArray();
        JSONObject arrayObj = new JSONObject();
        try {
        	json.put("status", "FAIL");

        	for(Map.Entry<String, ?> entry : vlkSet) {
        		String key = entry.getKey();
        		String value = (String) entry.getValue();
        		arrayObj.put(key,value);
        		array.put(key);
        	}
        	json.put("status", "SUCCESS");
        	json.put("keys", array);
        	json.put("values", arrayObj);

        } catch (Exception e) {
        
        }
        return json.toString();
	}

	/**
	 * Delegates to AppConfigLoader's in-memory variables without encryption.
	 */
	public static String getVariable(String key) {
		return AppConfigLoader.getInstance().getVariable(key);
	}

	/**
	 * With encryption, the key is encrypted before lookup and the stored value decrypted. A key
	 * equal to the session key name is read from AppConfigLoader's internal variables instead of
	 * the public ones, matching setVariable(…, true). A null or empty stored value returns "".
	 */
	public static String getVariable(String key, boolean isEncrytion) {
		String strReturn = "";
		boolean isInternalData = false;
	    if(isEncrytion){
	    	if(getSessionKey(null).equals(key)) isInternalData = true;
	    	
		    AesUtil aesUtil = new AesUtil();
		    
		    try {
				key = aesUtil.encrypt(key);
				
				if(isInternalData){
					strReturn = AppConfigLoader.getInstance().getInternalVariable(key);
				}else{
					strReturn = AppConfigLoader.getInstance().getVariable(key);
				}
				if(strReturn == null || strReturn.equals("")) return "";
				strReturn = aesUtil.decrypt(strReturn);
			} catch (Exception e) {
				e.printStackTrace();
			}			

	    }else{
	    	strReturn = AppConfigLoader.getInstance().getVariable(key);
	    }
		return strReturn;
	}
	
	public static String listAllVariables() {
		return AppConfigLoader.getInstance().listAllVariables();
	}

	/**
	 * Removes omittedActivity from NavigationStack and reports it as JSON. The status is FAIL when
	 * the activity is the top of the stack, NOT_FOUND when the stack has no name for it, and
	 * SUCCESS after removal. On success, removedPage and removedIndex are taken from the stack and
	 * overwrite the caller's values. When removal fails or JSON building throws, the result is a
	 * bare {"status":"FAIL"}.
	 */
	public static JSONObject makeJsonDataForRemoveStack(Activity omittedActivity, int index, String page) {

	     JSONObject data = new JSONObject();
	     String current = "";
	     int nTryIndex = -1;
	     String strTryPage = "";

	     try {
			data.put("status", "FAIL");

	    	 if(page != null && page.length() > 0){
		    	 data.put("removedPage", page);
		     }
		     if(index >= 0){
		    	 data.put("removedIndex", index);
		     }

		     current = NavigationStack.getInstance().getCurrentAcitvityName(omittedActivity);
		     Activity backActivity = NavigationStack.getInstance().getTopActivity();

		     // The top activity is never removed here; the caller's values remain in the FAIL
		     // result.
		     if(backActivity != null && omittedActivity != null &&  backActivity.equals(omittedActivity)) {
		    	 data.put("status", "FAIL");
			     return data;
		     }

		     if (current.length() > 0) {
				nTryIndex = NavigationStack.getInstance().getCurrentAcitvityIndex(omittedActivity);
				// Page names for web pages are the stack name with the assets and HTML directory
				// prefixes removed (as regular expressions); native activities use the last dot
				// segment, so "com.x.MainActivity" gives "MainActivity".
				if (current.contains(".html")) {
					strTryPage = current.replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb, "");
					strTryPage = strTryPage.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb, "");

					data.put("removedPage", strTryPage);
					data.put("removedIndex", nTryIndex);

				} else {
					String[] pageName = current.split("\\.");
					strTryPage = pageName[pageName.length - 1];
					data.put("removedPage", strTryPage);
					data.put("removedIndex", nTryIndex);
				}

				data.put("status", "SUCCESS");

				// The SUCCESS object is discarded if NavigationStack reports that nothing was
				// removed.
				if(!NavigationStack.getInstance().removeActivity(omittedActivity)){
                    data = new JSONObject();
				    data.put("status", "FAIL");
				}

			} else {
				data.put("status", "NOT_FOUND");
			}
	     } catch (JSONException e) {
	         Logger.printTrace(e);
	         try{
                data = new JSONObject();
                data.put("status", "FAIL");
	     	 }catch(Exception ex){}
	     }

	     return data;
	}

	/**
	 * Reports the whole stack: "pages" lists a name for each entry, and "totalPages" holds an
	 * object per web page with "page" and, for a MainActivity with at least two tab pages,
	 * "tabPage". Native activities appear only in "pages". The status is "ALL" once the loop
	 * completes.
	 */
	public static JSONObject makeJsonDataForStack() {

        int count = NavigationStack.getInstance().getActivityHistoryCount();
        String current = "";
        String strTryPage = "";
        JSONObject json = new JSONObject();
        JSONArray array =new JSONArray();
        JSONArray totalArray =new JSONArray();
        JSONObject arrayObj =new JSONObject();

        try {
        	json.put("status", "FAIL");

        	for (int i = 0; i < count; i++) {
        		current = NavigationStack.getInstance().getCurrentAcitvityName(i);
        		Activity current_activity = NavigationStack.getInstance().getCurrentActivityByIndex(i);

				if(current.contains(".html")){

					strTryPage = current.replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb,"");
					strTryPage = strTryPage.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb,"");
					// With the multi-path setting each web page name gets a leading '/', so
					// "main.html" becomes "/main.html"; native names never get it.
					strTryPage = (AppConfigLoader.getInstance().g_bIsMultiPath) ? "/" + strTryPage : strTryPage;
					array.put(strTryPage);

					arrayObj = new JSONObject();
					ViewGroup viewFlipper = null;
					int nCountTabStack = 0;
					// The first flipper child is excluded from the count, so nCountTabStack > 1
					// means at least three children, that is two or more tab pages.
					if( current_activity instanceof MainActivity ){
						viewFlipper = ((MainActivity)current_activity).getSubViewFlipper();
						nCountTabStack = viewFlipper.getChildCount() - 1;
					}

					if (viewFlipper != null && nCountTabStack > 1) {
						JSONArray tabArray = new JSONArray();
						for (int idx = 1; idx < viewFlipper.getChildCount(); idx++) {
							String strPageName = ((MPWebView) viewFlipper.getChildAt(idx)).getName().replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb,"");
							strPageName = strPageName.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb,"");
							strPageName = (AppConfigLoader.getInstance().g_bIsMultiPath) ? "/" + strPageName : strPageName;
							tabArray.put(strPageName);
						}

						arrayObj.put("tabPage", tabArray);
					}

					arrayObj.put("page", strTryPage);

					totalArray.put(arrayObj);
					strTryPage = "";
				}else{
					String[] pageName = current.split("\\.");
					strTryPage = pageName[pageName.length - 1];
					array.put(strTryPage);
					arrayObj = new JSONObject();
					arrayObj.put("page", strTryPage);
					strTryPage = "";
				}
        	}
        	json.put("status", "ALL");
        	json.put("pages", array);
        	json.put("totalPages", totalArray);

        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        return json;

	}

	/**
	 * Reports one activity: status "SELECTED" with selectedPage, selectedIndex and, for a
	 * MainActivity with two or more tab pages, selectedTabPage; "NOT_FOUND" when the stack has no
	 * name for it. Names are derived as in makeJsonDataForRemoveStack, with the multi-path '/'
	 * only on web pages.
	 */
	public static JSONObject makeJsonDataForStack(Activity targetActivity) {

	     String current = NavigationStack.getInstance().getCurrentAcitvityName(targetActivity);
	     int nTargetIndex = NavigationStack.getInstance().getCurrentAcitvityIndex(targetActivity);
	     String strTryPage = "";
	     JSONObject json = new JSONObject();

	     try {

        	json.put("status", "FAIL");

        	if (current.length() == 0) {
        	 json.put("status", "NOT_FOUND");
	     	} else{

				if(current.contains(".html")){
					strTryPage = current.replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb,"");
					strTryPage = strTryPage.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb,"");

					JSONObject arrayObj = new JSONObject();
					JSONArray tabArray = new JSONArray();
					ViewGroup viewFlipper = null;
					int nCountTabStack = 0;
					if( targetActivity instanceof MainActivity ){
						viewFlipper = ((MainActivity)targetActivity).getSubViewFlipper();
						nCountTabStack = viewFlipper.getChildCount() - 1;
					}

					if (viewFlipper != null && nCountTabStack > 1) {
						for (int idx = 1; idx < viewFlipper.getChildCount(); idx++) {
							String strPageName = ((MPWebView) viewFlipper.getChildAt(idx)).getName().replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb,"");
							strPageName = strPageName.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb,"");
							strPageName = (AppConfigLoader.getInstance().g_bIsMultiPath) ? "/" + strPageName : strPageName;
							tabArray.put(strPageName);
						}
						json.put("selectedTabPage", tabArray);
					}

					json.put("status", "SELECTED");
					strTryPage = (AppConfigLoader.getInstance().g_bIsMultiPath) ? "/" + strTryPage : strTryPage;
					json.put("selectedPage", strTryPage);
					strTryPage = "";
				}else{
					String[] pageName = current.split("\\.");
					strTryPage = pageName[pageName.length - 1];
                    json.put("status", "SELECTED");
					json.put("selectedPage", strTryPage);
					strTryPage = "";
				}

				// Set for both branches; the index is whatever NavigationStack returned for the
				// activity.
				json.put("selectedIndex", nTargetIndex);
	     	}
	    } catch (JSONException e) {
	        Logger.printTrace(e);
	    }

	    return json;
	}

	/**
	 * Sends [eventName, serial, data] as "wnResponseDataToWeb" through the shared bridge with
	 * options. While bridge is still null (HttpUpdateResources not yet called), nothing is sent
	 * and no error is raised.
	 */
	public static void responseAppData(String resposeEventName, String serial, String responseData, final NetworkOptions options){
		JSONArray random = new JSONArray();
		random.put(resposeEventName);
		random.put(serial);
		random.put(responseData);
		CommonWebInterface webInterface = bridge;
		if(webInterface != null) {
			try {
				webInterface.wnCommonInterface("wnResponseDataToWeb", random.toString(), options);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores path and password with encrypted keys and values, then sets the self-certificated
	 * flag, which makes createSocketFactory take the trust-store branch and ignore pins.
	 */
	public static void setCertificationInfo(Context context, String certPath, String certPassword) {
		setVariableToStorage("CERT_PATH", certPath, context, true);
		setVariableToStorage("CERT_PASSWORD", certPassword, context, true);
		AppConfigLoader.getInstance().g_bIsSelfCertificated = true;
	}

	/**
	 * Validates pin JSON of the form {"domain":{"pin_end_date":…,"pin_key":[…]}}: every domain
	 * must map to an object holding a "pin_key" array, while pin_end_date is optional. Valid JSON
	 * is stored under PINNED_PUBKEY_SHA256 only when it differs from what is stored, and the
	 * method returns true. Any parse or shape error returns false; the error for empty input is
	 * not logged.
	 */
	public static boolean setCertificationInfo(Context context, String strPinInfo) {
		try {
			JSONObject pinInfo = new JSONObject(strPinInfo);
			Iterator<String> domains = pinInfo.keys();
			while (domains.hasNext()) {
				String domain = domains.next();
				JSONObject domainInfo = pinInfo.getJSONObject(domain);
				String pinEndDate = domainInfo.optString("pin_end_date");
				JSONArray pinKeys = domainInfo.getJSONArray("pin_key");
				Logger.info("", "\ub3c4\uba54\uc778: " + domain);
				Logger.info("", "\uc720\ud6a8\uae30\uac04: " + pinEndDate);
				Logger.info("", "\uacf5\uac1c\ud0a4 \uac1c\uc218: " + pinKeys.length());
			}
			LogHelper.info("JSON \ud30c\uc2f1 \uc131\uacf5");
			String strStored = getVariableFromStorage("PINNED_PUBKEY_SHA256", context);
			// Rewriting only on change avoids a write on every request that goes through
			// createSocketFactory.
			if (strStored == null || strStored.isEmpty() || !strStored.equals(strPinInfo)) {
				setVariableToStorage("PINNED_PUBKEY_SHA256", strPinInfo, context);
			}
			return true;
		} catch (Exception e) {
			String message = e.getMessage();
			Objects.requireNonNull(message);
			if (!message.contains("End of input at character 0 of")) {
				Log.e("", "json \ud30c\uc2f1 \uc2e4\ud328" + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Writes to "popera_mobile_config", the same file setVariableToStorage uses, with an
	 * asynchronous apply.
	 */
	public static void setConfigInfomation(String strKey, String strValue,
	        Context context) {

		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(strKey, strValue);
		editor.apply();
	}

	/**
	 * Scans for headers whose name contains "Set-Cookie" and whose value contains the session key
	 * name (default "JSESSIONID"). The whole header value, for example "JSESSIONID=abc; Path=/",
	 * is stored encrypted as an internal variable; a later matching header overwrites an earlier
	 * one. A null array throws.
	 */
	public static void setCookie(Header[] headers) {
		int headerSize = headers.length;
		for(int idx=0; idx<headerSize; idx++){
			Header header = headers[idx];
			if(header!= null && header.getName().contains("Set-Cookie")){
                String value = header.getValue();
				if(value != null && value.contains(getSessionKey(null))){
					LogHelper.error("Set-Cookie received for " + getSessionKey(null));
					// Because the key equals the session key name, setVariable(…, true) routes
					// this value to the internal variables.
					setVariable(getSessionKey(null), value, true);
				}
			}
		}
	}


	/**
	 * Stores the values as strings; the five-argument setTabPageAnimation reads them back and lets
	 * them override its arguments.
	 */
	public static void setDefaultTabAnimation(int offset, int duration, String type, Context context) {

		setVariableToStorage("ani_offset" ,String.valueOf(offset), context);
		setVariableToStorage("ani_duration" ,String.valueOf(duration), context);
		setVariableToStorage("ani_type" ,type, context);
	}

	/**
	 * Maps the orientation text through getOrientation(String), where an empty value means the
	 * global setting. Codes 1 to 5 select portrait, landscape, full sensor, sensor landscape and
	 * sensor portrait; 0 selects plain sensor. For example "LANDREV" gives 4 and
	 * SCREEN_ORIENTATION_SENSOR_LANDSCAPE.
	 */
	public static void setOrientation(Activity activity, String strOrientation) {
		LogHelper.error(strOrientation);
		int orientation = getOrientation(strOrientation);
		switch (orientation) {
		case 1:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 2:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 3:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		case 4:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case 5:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			break;
		default:
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		}
	}

	/**
	 * Joins the names of the five checked transports with commas, for example "WIFI,VPN"; a
	 * network with none of them gives an empty string.
	 */
	private static String describeTransports(NetworkCapabilities caps) {
        java.util.ArrayList<String> t = new java.util.ArrayList<>();
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))     t.add("WIFI");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) t.add("CELLULAR");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) t.add("ETHERNET");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH))t.add("BT");
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))      t.add("VPN");
        return android.text.TextUtils.join(",", t);
    }

	/**
	 * Removes the loading fragment 200 ms later when progress dialogs are enabled. The Handler
	 * binds to the calling thread's Looper, so the removal runs on that thread; on a thread
	 * without a Looper the constructor throws and the exception is swallowed. The transaction is
	 * added to the back stack and committed even when no fragment was found. Counterpart of
	 * showLoadingProgress.
	 */
	public static void hideLoadingProgress(final Activity activity){
		try {
			if (!AppConfigLoader.getInstance().g_bShowProgressDialog) return;
			
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
	      		@Override
	      		public void run() {
	      			try{
	      				if (!isActivityAvailable(activity)) return;

	                  	FragmentManager fragmentManager = activity.getFragmentManager();
	                  	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

	                  	// Found by the "LoadingFragment" tag that showLoadingProgress uses when
	                  	// adding it.
	                  	LoadingFragment fragment =(LoadingFragment) fragmentManager.findFragmentByTag("LoadingFragment");
	                  	if (fragment != null) {
	                  		fragmentTransaction.remove(fragment);
	                  	}

						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commitAllowingStateLoss();
	      			}catch(Exception ex){
	      			}
	      		}
	      	}, 200);
		} catch (Exception e) {}
	}

	/**
	 * False for null or a finishing activity.
	 */
	public static boolean isActivityAvailable(Activity activity ) {
		if(activity == null) return false;
		return !activity.isFinishing();
	}

	/**
	 * True as soon as any network reports the INTERNET capability; validation is not checked. Each
	 * network with capabilities overwrites the three static strings, so afterwards they describe
	 * the network that ended the loop. Networks without capabilities are skipped, and a missing
	 * ACCESS_NETWORK_STATE permission gives false.
	 */
	public static boolean isAvailableNetwork() {
		LogHelper.verbose("// isAvailableNetwork..");
		ConnectivityManager cm = (ConnectivityManager) AppConfigLoader.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) return false;

		try {
			for (Network net : cm.getAllNetworks()) {
				NetworkCapabilities caps = cm.getNetworkCapabilities(net);
				if (caps == null) continue;

				boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

				networks    = net.toString();
				transports1 = describeTransports(caps);
				hasInternet1 = String.valueOf(hasInternet);

				LogHelper.verbose("// net=" + networks + " transports=" + transports1 + " internet=" + hasInternet1);

				if (hasInternet) {
					return true;
				}
			}
		} catch (SecurityException e) {
			LogHelper.error("// ACCESS_NETWORK_STATE denied: " + e.getMessage());
			return false;
		}
		return false;
	}

	/**
	 * Returns the kind of connected network by priority: Bluetooth 3, WiMAX 2, Wi-Fi 1, mobile 0,
	 * none -1. A kind counts only when it is both available and connected; for example Wi-Fi and
	 * mobile both up gives 1. A missing NetworkInfo throws inside that kind's try and leaves the
	 * kind false.
	 */
	public static int isAvailableNetworkKind() {
		LogHelper.verbose("// isAvailableNetworkKind..");
		ConnectivityManager cm = (ConnectivityManager) AppConfigLoader
				.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Get WiFi Status
		boolean isWifiConn = false;
		boolean isWifiAvail = false;
		try {
			isWifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnected();
			isWifiAvail = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isAvailable();
		} catch (Exception e) {
			LogHelper.verbose("// Network State : Not Availabled Wifi Network");
		}

		// Get Mobile Status
		boolean isMobileConn = false;
		boolean isMobileAvail = false;
		try {
			isMobileConn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnected();
			isMobileAvail = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isAvailable();
		} catch (Exception e) {
			LogHelper.verbose("// Network State : Not Supported Mobile Network");
		}

		// Get WiBro Status
		boolean isWibroConn = false;
		boolean isWibroAvail = false;
		try {			
			isWibroConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isConnected();
			isWibroAvail = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX).isAvailable();
		} catch (Exception e){
			LogHelper.verbose("// Network State : Not Supported Wibro");

		}
		
		// Get Bluetooth Status
		boolean isBtConn = false;
		boolean isBtAvail = false;
		try {
			isBtConn = cm.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH).isConnected();
			isBtAvail = cm.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH).isAvailable();
		} catch (Exception e) {
			LogHelper.verbose("// Network State : Not Supported Bluetooth");
		}		
		
		LogHelper.verbose("// CTEST Network State [WiFi Avail = "+isWifiAvail+", isWifiConn = "+isWifiConn+", Mobile Avail = "+isMobileAvail+" Conn = "+isMobileConn+", Wibro Avail = "+isWibroAvail+" Conn = "+isWibroConn+"]");
				
		// check availed network type
		int nRet = -1;

		if(isBtAvail && isBtConn) {
			nRet = 3;
		} else if(isWibroAvail && isWibroConn) {
			nRet = 2;
		} else if(isWifiAvail && isWifiConn) {
			nRet = 1;
		} else if(isMobileAvail && isMobileConn) {
			nRet = 0;
		}

		return nRet;
	}
	
	public static boolean isLocalSchema(String strUrl) {
        return (strUrl != null && (strUrl.indexOf("http://") < 0 && strUrl.indexOf("https://") < 0));
	}

	/**
	 * Delegates to is_rt_Check.
	 */
	public static boolean isRooted(Context context) {
		return AppUtils.is_rt_Check();
	}
	
	/**
	 * Tries to start a process whose command name is stored Base64-encoded; if the start succeeds
	 * the device counts as rooted. Any exception, such as the command not being found, falls back
	 * to the file probes built from RootFilesPath.
	 */
	public static boolean is_rt_Check() {
        String p_encode = "c3U=";
        byte[] p_decode = Base64.getDecoder().decode(p_encode);
		String command = new String(p_decode);
		boolean isRooted = false;
		
		try {
			Runtime.getRuntime().exec(command);
	        isRooted = true;
	    } catch (Exception ignored) {}
		
		if(!isRooted) isRooted = AppUtils.anyFileExists(resolveRootFiles(RootFilesPath));
		
		return isRooted;
	}

	/**
	 * Reads from an EncryptedSharedPreferences file named after the package plus
	 * ".security_mobile_config", under the default master key with AES-256-GCM. The file and key
	 * are opened on every call. A missing key gives ""; security or I/O failures are rethrown as
	 * RuntimeException.
	 */
	public static String getSecStorage(String key, Context context) {
		try {
			MasterKey masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

			SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
					context,
					context.getPackageName() + ".security_mobile_config",
					masterKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			return sharedPreferences.getString(key, "");
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes to the same encrypted file as getSecStorage with a synchronous commit. For the key
	 * "KEY_INDEX" the passed value is replaced by AppConfigLoader's g_arrDummy with the brackets
	 * removed, for example "[1, 2]" becomes "1, 2".
	 */
	public static void setSecStorage(String key, String value, Context context) {
		MasterKey masterKey = null;
		SharedPreferences sharedPreferences = null;
		SharedPreferences.Editor editor = null;

		if (key.equals("KEY_INDEX")) {
			value = AppConfigLoader.getInstance().g_arrDummy.replace("[", "").replace("]", "");
		}

		try {
			masterKey = new MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

			sharedPreferences = EncryptedSharedPreferences.create(
					context,
					context.getPackageName() + ".security_mobile_config",
					masterKey,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);

			editor = sharedPreferences.edit();

			editor.putString(key, value);
			editor.commit();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the stored KEY_SESSIONID value, or "JSESSIONID" when it is empty; a null context
	 * uses AppConfigLoader's application context. setCookie, exitProgram and the encrypted
	 * variable methods all compare against this name.
	 */
	public static String getSessionKey(Context context) {
		String strSessionKey = getVariableFromStorage("KEY_SESSIONID",
				context == null ? AppConfigLoader.getInstance().getApplicationContext() : context);
		return TextUtils.isEmpty(strSessionKey) ? "JSESSIONID" : strSessionKey;
	}

	/**
	 * Stored in plain "popera_mobile_config", where getSessionKey reads it.
	 */
	public static void setSessionKey(Context context, String key) {
		setVariableToStorage("KEY_SESSIONID", key, context);
	}
	
	/**
	 * Instantiates the class through its no-argument constructor and keeps the instance for
	 * getSocketFactory(). On failure (no accessible constructor, abstract class) the trace is
	 * printed and the previous factory stays.
	 */
	public static void setSocketFactory(Class<? extends SocketFactory> socketFactoryClass){
        try {
            socketFactory = (SocketFactory) socketFactoryClass.getDeclaredConstructor(null).newInstance(null);
        }catch(Exception e){
            e.printStackTrace();
        }
	}
	
	/**
	 * Applies stored tab animation settings over the arguments. A stored type name wins over
	 * animationNumber, an empty offset means 0 and an empty duration 200 ms. For example with
	 * nothing stored and animationNumber 3: offset 0, duration 200, type 3. Stored numbers are
	 * parsed after trimming; non-numeric text throws NumberFormatException.
	 */
	public static void setTabPageAnimation(
	        final MainActivity mainActivity, 
	        final ViewFlipper viewFlipper, 
	        int animationNumber, 
	        MPWebView webView, 
	        int hashCode) {

		String strOffset = getVariableFromStorage("ani_offset", mainActivity.getApplicationContext());
		String strDuration = getVariableFromStorage("ani_duration", mainActivity.getApplicationContext());
		String strType = getVariableFromStorage("ani_type", mainActivity.getApplicationContext());

		strOffset = (strOffset.equals("")) ? "0" : strOffset;
		strDuration = (strDuration.equals("")) ? "200" : strDuration;
		// A stored name goes through getAnimationType, so an unknown name yields the configured
		// default code rather than animationNumber.
		int nType = (!strType.equals("")) ? getAnimationType(strType) : animationNumber;

		setTabPageAnimation(mainActivity, viewFlipper, nType, webView, hashCode, Integer.parseInt(strOffset.trim()), Integer.parseInt(strDuration.trim()));

		return;
	}

	/**
	 * Writes to "user_mobile_config" asynchronously; getVariableFromStorage returns these values
	 * only for keys that "popera_mobile_config" lacks.
	 */
	public static void setUserConfigInfomation(String strKey, String strValue,
	        Context context) {
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(strKey, strValue);

		editor.apply();
	}

	/**
	 * Returns "" for a missing key, the same as for a blanked one.
	 */
	public static String getUserConfigInfomation(String strKey, Context context){
		SharedPreferences pref = context.getSharedPreferences("user_mobile_config", Context.MODE_PRIVATE);
		return pref.getString(strKey, "");
	}

	/**
	 * Stores in AppConfigLoader's public variables without encryption.
	 */
	public static void setVariable(String key, String value){
        AppConfigLoader.getInstance().setVariable(key, value);
    }

	/**
	 * With encryption the key is always encrypted and a non-empty value too; null or empty values
	 * are stored as "". A key equal to the session key name goes to the internal variables,
	 * matching getVariable(…, true).
	 */
	public static void setVariable(String key, String value, boolean isEncrytion) {
		LogHelper.error("key : " + key);
		boolean isInternalData = false;
		if (isEncrytion) {
			// Compared before encryption, since the stored key is the encrypted form.
			isInternalData = getSessionKey(null).equals(key);
			AesUtil aesUtil = new AesUtil();
			try {
				key = aesUtil.encrypt(key);
				if (value != null && !value.equals("")) {
					value = aesUtil.encrypt(value);
				} else {
					value = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (isInternalData) {
			AppConfigLoader.getInstance().setInternalVariable(key, value);
		} else {
			AppConfigLoader.getInstance().setVariable(key, value);
		}
	}

	/**
	 * Writes to "popera_mobile_config" with an asynchronous apply; reads right after see the new
	 * value through the in-memory preferences.
	 */
	public static void setVariableToStorage(String strKey, String strValue, Context context){

		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(strKey, strValue);
		editor.apply();
	}

	/**
	 * Adds a non-cancelable LoadingFragment under the tag "LoadingFragment" when progress dialogs
	 * are enabled and none with that tag is found. commitAllowingStateLoss lets it run after state
	 * saving. Exceptions are swallowed.
	 */
	public static void showLoadingProgress(final Activity activity) {
		try {
			if(!AppConfigLoader.getInstance().g_bShowProgressDialog) return;
		
			FragmentManager fragmentManager = activity.getFragmentManager();
			LoadingFragment fragment =(LoadingFragment) fragmentManager.findFragmentByTag("LoadingFragment");
	
			if(fragment == null){
				DialogFragment ft = new LoadingFragment();
				ft.setCancelable(false);
				FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
				fragmentTransaction.add(ft, "LoadingFragment");
				fragmentTransaction.commitAllowingStateLoss();
			}
		}catch(Exception ex){}
	}

	/**
	 * Passed through HttpUpdateResources to the bridge; the progress callback is optional with an
	 * empty default and the result callback must be implemented.
	 */
	public abstract static class ResourceUpdateListener {
		public void cbUpdateResourceFilesOnProgress(int i32TotalSize, int i32PreInTotalSize, int i32CurrentDownSize, int i32TotalDownSize) {}
		public abstract void cbUpdateResourceFiles(final String strSaveExten, final String strMsg);
	}

	/**
	 * Maps a trimmed, case-insensitive animation name to its code: NONE 0, SLIDE_LEFT 2,
	 * SLIDE_RIGHT 3, SLIDE_TOP 4, SLIDE_BOTTOM 5, ZOOM_IN 6, ZOOM_OUT 7, FADE 8, MODAL_UP to
	 * MODAL_RIGHT 9 to 12. Null, blank or unknown names return AppConfigLoader's
	 * m_iDefaultAnimation; code 1 is reachable only through that default.
	 */
	public static int getAnimationType(String strAnimation) {
		if (strAnimation != null && strAnimation.trim().length() != 0) {
			if (strAnimation.trim().equalsIgnoreCase("SLIDE_LEFT")) {
				return 2;
			}
			if (strAnimation.trim().equalsIgnoreCase("SLIDE_RIGHT")) {
				return 3;
			}
			if (strAnimation.trim().equalsIgnoreCase("SLIDE_TOP")) {
				return 4;
			}
			if (strAnimation.trim().equalsIgnoreCase("SLIDE_BOTTOM")) {
				return 5;
			}
			if (strAnimation.trim().equalsIgnoreCase("ZOOM_IN")) {
				return 6;
			}
			if (strAnimation.trim().equalsIgnoreCase("ZOOM_OUT")) {
				return 7;
			}
			if (strAnimation.trim().equalsIgnoreCase("FADE")) {
				return 8;
			}
			if (strAnimation.trim().equalsIgnoreCase("NONE")) {
				return 0;
			}
			if (strAnimation.trim().equalsIgnoreCase("MODAL_UP")) {
				return 9;
			}
			if (strAnimation.trim().equalsIgnoreCase("MODAL_DOWN")) {
				return 10;
			}
			if (strAnimation.trim().equalsIgnoreCase("MODAL_LEFT")) {
				return 11;
			}
			if (strAnimation.trim().equalsIgnoreCase("MODAL_RIGHT")) {
				return 12;
			}
		} else if (AppConfigLoader.getInstance().m_iDefaultAnimation == 1) {
			return 1;
		}
		return AppConfigLoader.getInstance().m_iDefaultAnimation;
	}

	/**
	 * Inverse of getAnimationType(String); code 1 and unlisted codes return null, so callers must
	 * handle null.
	 */
	public static String getAnimationType(int nUID) {
		
		String result = null;
		switch (nUID) {
		case 0:
	        result = "NONE";
	        break;
	    case 9:
	        result = "MODAL_UP";
	        break;
	    case 10:
	        result = "MODAL_DOWN";
	        break;
	    case 11:
	        result = "MODAL_LEFT";
	        break;
	    case 12:
	        result = "MODAL_RIGHT";
	        break;
	    case 2:
	        result = "SLIDE_LEFT";
	        break;
	    case 3:
	        result = "SLIDE_RIGHT";
	        break;
	    case 4:
	        result = "SLIDE_TOP";
	        break;
	    case 5:
	        result = "SLIDE_BOTTOM";
	        break;
	    case 6:
	        result = "ZOOM_IN";
	        break;
	    case 7:
	        result = "ZOOM_OUT";
	        break;
	    case 8:
	        result = "FADE";
	        break;		
		}
		
		return result;
	}

	/**
	 * Uses the external (non-internal) media directories and "Y" as the rename flag, so the given
	 * name is used without renaming.
	 */
	public static String getNameWithNumber(String dirName, String movieType, String filename) {
		return getNameWithNumber(dirName, movieType, filename, false, "Y");
	}

	/**
	 * Same as the three-argument form but lets the caller pass "N" to have FileRenamer choose the
	 * name.
	 */
	public static String getNameWithNumber(String dirName, String movieType, String filename, String fileRenameUse) {
		return getNameWithNumber(dirName, movieType, filename, false, fileRenameUse);
	}

	/**
	 * Inverse of getOrientation(String) for codes 1 to 5; every other code, including 0, gives
	 * "DEFAULT".
	 */
	public static String getOrientation(int nOrientationCode){
		String orientation = "DEFAULT";

	    switch(nOrientationCode){
	    case 1:
			orientation = "PORT";
			break;
		case 2:
			orientation = "LAND";
			break;
		case 3:
			orientation = "ALL";
			break;
		case 4:
			orientation = "LAND|REVERSE";
			break;
		case 5:
			orientation = "PORT|REVERSE";
			break;
		default:
			orientation = "DEFAULT";
			break;
	    }

	    return orientation;
	}

	/**
	 * A non-empty page value replaces the global g_Orientation; the chosen text is trimmed and
	 * mapped case-insensitively, except "LANDSCAPE|REVERSE" and "PORTRAIT|REVERSE", which must
	 * match exactly. Unknown text gives 0. For example an empty page value with a global "land"
	 * gives 2.
	 */
	public static int getOrientation(String strOrientation){
		if(strOrientation==null) strOrientation="";
		int orientation = 0;

		String strOrientationOnMetaFile = AppConfigLoader.getInstance().g_Orientation.trim();
		
		Logger.info("MASTER-ORIENTATION-MODE34324543", strOrientation);
		if(strOrientation.length() == 0 || strOrientation.equals("")){
			//setting by global orientation.
		}else{
			//setting by define a page otientation.
			strOrientationOnMetaFile = strOrientation.trim();
		}

		if(strOrientationOnMetaFile == null) {
			orientation = 0;
		}else if(strOrientationOnMetaFile.equalsIgnoreCase("PORT") || strOrientationOnMetaFile.equalsIgnoreCase("PORTRAIT")){
			orientation = 1;
		}else if(strOrientationOnMetaFile.equalsIgnoreCase("LAND") || strOrientationOnMetaFile.equalsIgnoreCase("LANDSCAPE")){
			orientation = 2;
		}else if(strOrientationOnMetaFile.equalsIgnoreCase("ALL")){
			orientation = 3;
		}else if(strOrientationOnMetaFile.equalsIgnoreCase("LAND|REVERSE") || strOrientationOnMetaFile.equalsIgnoreCase("LANDREV") || strOrientationOnMetaFile.equals("LANDSCAPE|REVERSE")){
			orientation = 4;
		}else if(strOrientationOnMetaFile.equalsIgnoreCase("PORT|REVERSE") || strOrientationOnMetaFile.equalsIgnoreCase("PORTREV") || strOrientationOnMetaFile.equals("PORTRAIT|REVERSE")){
			orientation = 5;
		}
		return orientation;
	}
	
	/**
	 * Returns the DATA column of the first row for contentUri, or "" for a null Uri, a null cursor
	 * or an empty result. managedQuery ties the cursor to the activity's lifecycle, so it is not
	 * closed here. A provider without a DATA column throws from getColumnIndexOrThrow.
	 */
	@SuppressWarnings("deprecation")
	public static String getRealPathFromURI(Activity activity, Uri contentUri) {
        if (contentUri == null) {
            return "";
        }
        String [] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if (cursor == null) {
            return "";
        }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst() == false) {
        	return "";
        }
        return cursor.getString(column_index);
    }
	
	/**
	 * Looks up by name and type in the app package; 0 means no such resource.
	 */
	public static int getResourceID(final Context context, final String strResourceType, final String strResourceName) {
		
		Resources res = context.getResources();
		String packageName = context.getPackageName();		
		int resid = res.getIdentifier(strResourceName, strResourceType, packageName);
		return resid;
	}	

	public static String getResourceString(Context activity, String strResourceName) {
		return getResourceString(activity, strResourceName, null);
	}

	/**
	 * Returns the named string resource; a null context or a missing resource gives strDefValue,
	 * or "" when that is null too.
	 */
	public static String getResourceString(Context context, String strResourceName, String strDefValue) {
		
		String result = "";
		if(context == null){
			if(strDefValue != null) return strDefValue;
			return result;
		}
		
		Resources res = context.getResources();
		String packageName = context.getPackageName();			
		int resid = res.getIdentifier(strResourceName, "string", packageName);
		if (resid == 0) {
			if(strDefValue == null) strDefValue = "";				
			return strDefValue;
		} else {
			return context.getString(resid);
		}
	}

	/**
	 * Returns only what setSocketFactory stored, null before that; the scheme and URL overloads
	 * build a fresh factory instead.
	 */
	public static SocketFactory getSocketFactory() {
		return socketFactory;
	}

	/**
	 * Loads the in/out anim resources for the code, applies offset and duration to both, attaches
	 * a TabAnimationListener built with hashCode to the in animation, sets both on the flipper and
	 * starts the in animation on the flipper itself. Codes 1 and 2 share the slide-left pair;
	 * modal codes 9 to 12 pair a slide-in with "core_hold".
	 */
	public static void setTabPageAnimation(final MainActivity mainActivity, final ViewFlipper viewFlipper, final int animationNumber, final MPWebView webView, final int hashCode, final int offset, final int duration) {
		Context applicationContext = mainActivity.getApplicationContext();
		Resources res = applicationContext.getResources();
		String packageName = applicationContext.getPackageName();

		final TabAnimationListener tabAnimationListener = new TabAnimationListener(mainActivity, hashCode);
		
		Animation inAnimation = null;
		Animation outAnimation = null;
		String strInAnimName = "";
		String strOutAnimName = "";
		switch (animationNumber) {
		case 0:
			strInAnimName = "core_none_in";
			strOutAnimName = "core_none_out";
			break;
		case 9:
			strInAnimName = "core_slide_top_in";
			strOutAnimName = "core_hold";
			break;
		case 10:
			strInAnimName = "core_slide_bottom_in";
			strOutAnimName = "core_hold";
			break;
		case 11:
			strInAnimName = "core_slide_left_in";
			strOutAnimName = "core_hold";
			break;
		case 12:
			strInAnimName = "core_slide_right_in";
			strOutAnimName = "core_hold";
			break;
		case 1:
		case 2:
			strInAnimName = "core_slide_left_in";
			strOutAnimName = "core_slide_left_out";
			break;
		case 3:
			strInAnimName = "core_slide_right_in";
			strOutAnimName = "core_slide_right_out";
			break;
		case 4:
			strInAnimName = "core_slide_top_in";
			strOutAnimName = "core_slide_top_out";
			break;
		case 5:
			strInAnimName = "core_slide_bottom_in";
			strOutAnimName = "core_slide_bottom_out";
			break;
		case 6:
			strInAnimName = "core_zoom_in";
			strOutAnimName = "core_zoom_enter";
			break;
		case 7:
			strInAnimName = "core_zoom_out";
			strOutAnimName = "core_zoom_exit";
			break;
		case 8:
			strInAnimName = "core_fade_in";
			strOutAnimName = "core_fade_out";
			break;
		default:
			strInAnimName = "";
			strOutAnimName = "";
			break;
		}

		// An empty name from the default case also resolves to 0 here.
		final int inID = res.getIdentifier(strInAnimName, "anim", packageName);
		final int outID = res.getIdentifier(strOutAnimName, "anim", packageName);
		inAnimation = AnimationUtils.loadAnimation(applicationContext, inID);
		outAnimation = AnimationUtils.loadAnimation(applicationContext, outID);
		if(inAnimation != null) {
			inAnimation.setAnimationListener(tabAnimationListener);
			inAnimation.setStartOffset(offset);
			inAnimation.setDuration(duration);
			outAnimation.setStartOffset(offset);
			outAnimation.setDuration(duration);
		}
		viewFlipper.setInAnimation(inAnimation);
		viewFlipper.setOutAnimation(outAnimation);
		viewFlipper.startAnimation(inAnimation);
	}

	/**
	 * Returns "" only when neither "popera_mobile_config" nor "user_mobile_config" holds the key.
	 */
	public static String getVariableFromStorage(String strKey, Context context){
		
		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		// A key the app never wrote falls back to what the page stored (wnSetVariableToStorage).
		return pref.getString(strKey, getUserConfigInfomation(strKey, context));
	}

	/**
	 * Finds the entry under the encrypted key but returns the stored value undecrypted; a missing
	 * entry or a failure gives "".
	 */
	public static String getVariableFromStorageEncValue(String strKey, Context context){
		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		AesUtil aesUtil = new AesUtil();
		try {
			return pref.getString(aesUtil.encrypt(strKey), "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Counterpart of setVariableToStorage(…, true): the key is encrypted for the lookup and the
	 * value decrypted. Unlike the two-argument form, there is no fallback to "user_mobile_config".
	 */
	public static String getVariableFromStorage(String strKey, Context context, boolean isEncrytion){
		String secretKey = strKey;
		SharedPreferences pref = context.getSharedPreferences("popera_mobile_config", Context.MODE_PRIVATE);
		if(isEncrytion && isEncrytion) {
			AesUtil aesUtil = new AesUtil();
			try {
				secretKey = aesUtil.encrypt(secretKey);
				String result = pref.getString(secretKey, "");
				String ans = aesUtil.decrypt(result);
				return ans;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pref.getString(secretKey, "");
	}

	/**
	 * Encrypts both key and value with AesUtil before writing to "popera_mobile_config", so only
	 * the encrypted readers (getVariableFromStorage with true, removeVariableToStorage with true)
	 * find the entry.
	 */
	public static void setVariableToStorage(String strKey, String strValue, Context context, boolean isEncrytion){
		String key_arr = strKey;
		String value_arr = strValue;
		
		if(isEncrytion){
		    AesUtil aesUtil = new AesUtil();
			try {
				key_arr = aesUtil.encrypt(key_arr);
				value_arr = aesUtil.encrypt(value_arr);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		setVariableToStorage(key_arr, value_arr, context);
	}

	/**
	 * Builds a capture file path: the type's base directory (PHOTO .jpg "P", MOVIE .mp4 "M", VOICE
	 * .m4a "V"; internal or external by the flag), then dirName without its first '/', then the
	 * file name. The directory chain is created first. For example base "B/", dir "/album", name
	 * "pic", rename "Y", PHOTO gives "B/album/pic.jpg". An empty name gives the type letter plus a
	 * "yyyyMMddhhmmssSSS" timestamp plus the extension.
	 */
	public static String getNameWithNumber(String dirName, String movieType, String strSaveFilename, boolean isInternalData, String fileRenameUse) {
		
		StringBuffer result = new StringBuffer();
		DateFormat dateFormat = null;
		String ext = null;
		String fileType = null;
		if ("PHOTO".equals(movieType.trim())) {   
			if(!isInternalData){
				result.append(AppConfigLoader.getInstance().g_strPhotoForNative);
			}else{
				result.append(AppConfigLoader.getInstance().g_strPhotoForNativeInternal);
			}
			
			ext = ".jpg";
			fileType = "P";
		}else if ("MOVIE".equals(movieType.trim())) {   
			if(!isInternalData){
				result.append(AppConfigLoader.getInstance().g_strVideoForNative);
			}else{
				result.append(AppConfigLoader.getInstance().g_strVideoForNativeInternal);
			}
			
			ext = ".mp4";
			fileType = "M";
		}else if ("VOICE".equals(movieType.trim())) {    
			if(!isInternalData){
				result.append(AppConfigLoader.getInstance().g_strRecForNative);
			}else{
				result.append(AppConfigLoader.getInstance().g_strRecForNativeInternal);
			}
			
			ext = ".m4a";
			fileType = "V";
		}	
		// replaceFirst removes only the first '/', so "/album" becomes "album" while "a/b" becomes
		// "ab".
		String strDirPath = result.toString() + dirName.replaceFirst("/", "");
		// createDir treats the joined path as absolute from the filesystem root.
		createDir(strDirPath);
		
		// With rename "N", FileRenamer decides the final name from the would-be file, so the
		// result can differ from name plus extension.
		if( !TextUtils.isEmpty(strSaveFilename) && strSaveFilename.length() > 0){
			if(fileRenameUse.equals("N")){
				String strCheckFilepath = strDirPath+"/"+strSaveFilename + ext;					
				File file = new File(strCheckFilepath);										
				strSaveFilename = new FileRenamer().rename(file).getName(); 				
			}else{
				strSaveFilename = strSaveFilename + ext;
			}
			result.append(dirName.replaceFirst("/", ""));
			result.append("/");
		}else{
			dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
			result.append(dirName.replaceFirst("/", ""));
			result.append("/");
			result.append(fileType);
			result.append(dateFormat.format(Calendar.getInstance().getTime()));
			strSaveFilename = ext;
		}
		result.append(strSaveFilename);
		return result.toString();
	}	

	/**
	 * Chooses by scheme text alone; "http" gives the plain factory.
	 */
	public static SocketFactory getSocketFactory(String strScheme, boolean sni) {
		return createSocketFactory(strScheme, null, sni);
	}
	
	/**
	 * Chooses by the URL's protocol; a null URL takes the TLS branches of createSocketFactory.
	 */
	public static SocketFactory getSocketFactory(URL url, boolean sni) {
		return createSocketFactory(null, url, sni);
	}

}
