/*
 * Keeps the geofencing service's settings in one SharedPreferences file through static getters and
 * setters, and each write is committed immediately. saveServiceInfo writes all seven settings and
 * resetServerInfo overwrites them with blanks and zeros. isServiceStarted counts the service as
 * started only when the URL, cuid, radius and both periods are set. A last push request time is
 * stored separately for each cun string. clearSharedPreference and removeAll both wipe the whole
 * file, including those per-cun times.
 */
package app.geofence.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import kr.co.zenmedor.lib.geofencing.GeofencingService;

public class GeofencePrefs {
    /**
     * Log lines use the GeofencingService class name as their tag, so they appear under the
     * service's tag rather than this class's.
     */
    private static final String LOG_TAG = GeofencingService.class.getSimpleName();
    /**
     * Concatenated with the cun argument, so each cun value gets its own long entry, for example
     * prefix + "A".
     */
    private static final String PREF_LAST_PUSH_REQ_TIME = "KEY_PREFIX_LAST_PUHS_REQ_TIME_";
    private static final String KEY_SERVER_URL = "KEY_SERVER_URL";
    private static final String KEY_CUID = "KEY_CUID";
    private static final String KEY_RADIUS = "KEY_RADIUS";
    private static final String KEY_LOCATION_REQUEST_PERIOD = "KEY_LOCATION_REQUEST_PERIOD";
    private static final String KEY_PUSH_REQUEST_PERIOD = "KEY_PUSH_REQUEST_PERIOD";
    private static final String KEY_NOTI_ICON_NAME = "KEY_NOTI_ICON_NAME";
    private static final String KEY_DEBUG_TOAST = "KEY_DEBUG_TOAST";
    /**
     * Returns false when the key was never stored.
     */
    private static boolean getBooleanPref(Context context, String name) {
        return getBooleanWithDefault(context, name, false);
    }

    private static boolean getBooleanWithDefault(Context context, String name, boolean defaultValue) {
        return getPrefs(context).getBoolean(name, defaultValue);
    }
    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static int getIntWithDefault(Context context, String name, int defaultValue) {
        return getPrefs(context).getInt(name, defaultValue);
    }

    private static long getLongWithDefault(Context context, String name, long defaultValue) {
        return getPrefs(context).getLong(name, defaultValue);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, and every accessor here opens this same named file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("kr.co.zenmedor.lib.geofencing", 0);
    }

    /**
     * Returns null when the key is absent, which isServiceStarted treats as empty.
     */
    private static String getStringPref(Context context, String name) {
        return getStringWithDefault(context, name, null);
    }

    private static String getStringWithDefault(Context context, String name, String defaultValue) {
        return getPrefs(context).getString(name, defaultValue);
    }

    /**
     * commit() writes synchronously; the success flag it returns is not checked by any of the put
     * helpers.
     */
    private static void putBooleanPref(Context context, String name, boolean value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putBoolean(name, value);
        edit.commit();
    }

    private static void putIntPref(Context context, String name, int value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putInt(name, value);
        edit.commit();
    }

    private static void putLongPref(Context context, String name, long value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putLong(name, value);
        edit.commit();
    }

    private static void putStringPref(Context context, String name, String value) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.putString(name, value);
        edit.commit();
    }

    /**
     * The keys are overwritten with empty strings, zeros and false rather than removed.
     * isServiceStarted therefore returns false afterwards, while the per-cun push times are kept.
     */
    public static void resetServerInfo(Context context) {
        setServerUrl(context, "");
        setCuid(context, "");
        setRadius(context, 0);
        setLocationRequestPeriod(context, 0);
        setPushRequestPeriod(context, 0);
        setNotiIconName(context, "");
        setDebugToast(context, false);
    }

    /**
     * Only "saveServiceInfo()" reaches the log, and each of the seven setters then commits on its
     * own, so the values are written one at a time.
     */
    public static void saveServiceInfo(Context context, String serverUrl, String cuid, int radius, int loc_req_period, int push_req_period, String noti_icon_name, boolean debug_toast) {
        Log.i(LOG_TAG, "saveServiceInfo()");
        StringBuilder sb = new StringBuilder("serverUrl = ");
        sb.append(serverUrl);
        StringBuilder sb1 = new StringBuilder("cuid = ");
        sb1.append(cuid);
        StringBuilder sb2 = new StringBuilder("radius = ");
        sb2.append(radius);
        StringBuilder sb3 = new StringBuilder("loc_req_period = ");
        sb3.append(loc_req_period);
        StringBuilder sb4 = new StringBuilder("push_req_period = ");
        sb4.append(push_req_period);
        StringBuilder sb5 = new StringBuilder("noti_icon_name = ");
        sb5.append(noti_icon_name);
        StringBuilder sb6 = new StringBuilder("debug_toast = ");
        sb6.append(debug_toast);
        setServerUrl(context, serverUrl);
        setCuid(context, cuid);
        setRadius(context, radius);
        setLocationRequestPeriod(context, loc_req_period);
        setPushRequestPeriod(context, push_req_period);
        setNotiIconName(context, noti_icon_name);
        setDebugToast(context, debug_toast);
    }
    /**
     * Removes every key in the file, the same as removeAll.
     */
    public static void clearSharedPreference(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.clear();
        edit.commit();
    }


    /**
     * Despite their names, emptyUrl and emptyCuid are true when the value is present.
     * TextUtils.isEmpty is true for both null and "", so a missing key counts as unset. Any period
     * or radius of 0 also makes the result false.
     */
    public static boolean isServiceStarted(Context context) {
        boolean emptyUrl = !TextUtils.isEmpty(getServerUrl(context));
        boolean emptyCuid = !TextUtils.isEmpty(getCuid(context));
        boolean validRadius = getRadius(context) != 0;
        boolean validLocationPeriod = getLocationRequestPeriod(context) != 0;
        boolean validPushPeriod = getPushRequestPeriod(context) != 0;
        return emptyUrl && emptyCuid && validRadius && validLocationPeriod && validPushPeriod;
    }

    public static void removeAll(Context context) {
        SharedPreferences.Editor edit = getEditor(context);
        edit.clear();
        edit.commit();
    }

    public static String getCuid(Context context) {
        return getStringPref(context, KEY_CUID);
    }

    public static boolean getDebugToast(Context context) {
        return getBooleanPref(context, KEY_DEBUG_TOAST);
    }

    /**
     * Returns -1 when no time has been stored for this cun.
     */
    public static long getLastPushRequestTime(Context context, String cun) {
        return getLongWithDefault(context, PREF_LAST_PUSH_REQ_TIME + cun, -1);
    }

    /**
     * A default of 0 marks the value as unset, matching the check in isServiceStarted.
     */
    public static int getLocationRequestPeriod(Context context) {
        return getIntWithDefault(context, KEY_LOCATION_REQUEST_PERIOD, 0);
    }

    public static String getNotiIconName(Context context) {
        return getStringPref(context, KEY_NOTI_ICON_NAME);
    }

    public static int getPushRequestPeriod(Context context) {
        return getIntWithDefault(context, KEY_PUSH_REQUEST_PERIOD, 0);
    }

    public static int getRadius(Context context) {
        return getIntWithDefault(context, KEY_RADIUS, 0);
    }

    public static String getServerUrl(Context context) {
        return getStringPref(context, KEY_SERVER_URL);
    }

    public static void setCuid(Context context, String cuid) {
        putStringPref(context, KEY_CUID, cuid);
    }

    public static void setDebugToast(Context context, boolean debugToast) {
        putBooleanPref(context, KEY_DEBUG_TOAST, debugToast);
    }

    public static void setLastPushRequestTime(Context context, String cun, long time) {
        putLongPref(context, PREF_LAST_PUSH_REQ_TIME + cun, time);
    }

    public static void setLocationRequestPeriod(Context context, int period) {
        putIntPref(context, KEY_LOCATION_REQUEST_PERIOD, period);
    }

    public static void setNotiIconName(Context context, String iconName) {
        putStringPref(context, KEY_NOTI_ICON_NAME, iconName);
    }

    public static void setPushRequestPeriod(Context context, int period) {
        putIntPref(context, KEY_PUSH_REQUEST_PERIOD, period);
    }

    public static void setRadius(Context context, int radius) {
        putIntPref(context, KEY_RADIUS, radius);
    }

    public static void setServerUrl(Context context, String serverUrl) {
        putStringPref(context, KEY_SERVER_URL, serverUrl);
    }
}
