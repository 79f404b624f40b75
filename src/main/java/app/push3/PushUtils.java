/*
 * Static helpers for a push client. They read and write its settings across several
 * SharedPreferences files, derive a device id, refresh and register the FCM token, filter
 * duplicate messages, and deliver intents to in-process receivers. Each storage call picks a
 * backend from two inputs: the KEY_IS_ENCRYPTION flag in the plain ".USER_PUSH_CONFIG" file, and
 * the config's security-index setting. The backend is that plain file, an
 * EncryptedSharedPreferences file, or ".PUSH_CONFIG_40" with ".PUSH_CONFIG" as read fallback.
 * Token refresh runs on an AsyncTask pool thread, stores GCM_PSID, registers through
 * GcmPushService and reports the result through sendBroadcast, which creates receiver classes by
 * reflection and keeps them in static maps for the life of the process. Many paths use the config
 * object from PushHandler without a null check, so they depend on it being available.
 */
package app.push3;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import app.config.AppConfigLoader;
import app.push.PushHandler;
import app.push.PushManager;
import app.push2.GcmPushService;
import app.push2.PushHttpClient;
import push.broadcast.LocalBroadcaster;
import app.push.common.TokenCallback;
import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;
import app.push.common.PushConstants;
import app.push.common.PushLog;
import app.push.common.PushRequest;
import push.network.NetworkChecker;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import m.client.push.library.receiver.GcmActionReceiver;
import m.client.push.library.receiver.ServiceHandleReceiver;
import m.client.push.library.receiver.UpnsActionReceiver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Every member is static, so the receiver maps, the variable cache and the STB fields are shared
 * by all callers in the process. Only the first-receive map is a concurrent collection; the other
 * maps are plain HashMaps.
 */
public class PushUtils {
    /**
     * Set from DEVICE_ID in setEtcParamSettings or through setStbDeviceId; getDeviceId uses it
     * through getStbDeviceId when the device type is "stb" and no DEVICE_ID is stored yet. It
     * stays null until one of those setters runs.
     */
    public static String mStbDeviceId = null;
    /**
     * STB id held in memory. createStbDeviceUUID reads it before falling back to the stored
     * "STB_ID", so a value set through setStbId wins over storage.
     */
    public static String mStdId = null;
    public static boolean isJsonType = false;
    /**
     * When true, token failures in newToken are also sent to the server as error logs through
     * PushHttpClient; when false they are only written to the local log.
     */
    public static boolean	mIsSendLog= false;

    /**
     * Legacy ".PUSH_CONFIG" file, read only as a fallback when a key is missing from
     * ".PUSH_CONFIG_40". Returns null for a null context, so callers that dereference the result
     * need a non-null context.
     */
    private static SharedPreferences getPushPrefs(Context context) {
        if (context == null) {
            return null;
        }
        return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG", Context.MODE_MULTI_PROCESS);
    }

    /**
     * In-memory key/value cache that is never persisted and is lost when the process ends. When
     * encryption is on, both the key and the value are stored in AES-encrypted form, so a lookup
     * must encrypt the key first and decrypt the value it finds.
     */
    public static HashMap<String, String> mHashMap = new HashMap<String, String>();

    /**
     * With encryption on, the key is encrypted and looked up, and the stored value is decrypted. A
     * missing key or any AES exception returns the caller's fallback value. A null context returns
     * "" rather than the fallback, so callers cannot tell that case from an empty stored value.
     */
    public static String getVariable(Context context, String key, String value) {

        if (context == null) {
            return "";
        }

        if (isEncryptionEnabled(context)) {
            AESUtil aes = AESUtil.getInstance(context);
            String encryptKey;
            try {
                encryptKey = aes.encrypt(key);
                if (mHashMap != null) {
                    if (mHashMap.containsKey(encryptKey)) {
                        return aes.decrypt(mHashMap.get(encryptKey));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;

        } else {
            if (mHashMap != null) {
                if (mHashMap.containsKey(key)) {
                    return mHashMap.get(key);
                }
            }
            return value;
        }
    }

    /**
     * Writes the same form getVariable reads, so a value written here reads back there as long as
     * the KEY_IS_SECURITY setting does not change between the two calls. If an encrypt call
     * throws, the entry is written with any part not yet encrypted left plain.
     */
    public static void setVariable(Context context, String key, String value) {

        if (context == null) {
            return;
        }
        if (isEncryptionEnabled(context)) {
            AESUtil aes = AESUtil.getInstance(context);
            String name = key;
            String pass = value;
            try {
                name = aes.encrypt(key);
                pass = aes.encrypt(value);
            } catch (Exception e) {
                DebugLog.d("setStringToStorage", "setStringToStorage packge: " + " - key: " + name + " - value: " + pass);
            }
            key = name;
            value = pass;
        }

        // The map is public and not final, so code elsewhere may have set it to null; it is
        // recreated here before the put.
        if (mHashMap == null) {
            mHashMap = new HashMap<String, String>();
        }
        mHashMap.put(key, value);
    }

    /**
     * Maps a receiver path key, or "path:className" for listed classes, to the live receiver
     * instance registered with LocalBroadcaster. An entry here means that registration has already
     * happened.
     */
    private static final HashMap objectBroadcastReceivers = new HashMap();
    /**
     * Maps a logical path key such as "fcm-action-receiver-path" to the receiver class name that
     * registerAndLocalBroadcast instantiates.
     */
    private static final HashMap pathBroadcastReceivers = new HashMap();
    static String upnsPrefix=".UPNS_";
    static String gcmPrefix=".GCM_";
    /**
     * Action suffix such as ".ACTION_COMPLETED" mapped to a list of receiver class names;
     * objectManifestReceivers below holds the instances built from those lists.
     */
    static HashMap pathManifestReceivers = new HashMap();
    static HashMap objectManifestReceivers = new HashMap();
    /**
     * Fills in default receiver class names, but only for keys that are still absent. A class name
     * a caller already put through getPathBroadCasstReceiver survives every call. FCM-only mode
     * adds just the FCM action receiver; otherwise the service handler and the UPNS receiver are
     * added too.
     */
    private static void registerReceivers(Context context, boolean isFCMonly) {
        if (context == null) {
            return;
        }

        String[] key =null;
        String[] value =null;
        if(!isFCMonly) {
            key = new String[] {"service-handler-path", "fcm-action-receiver-path", "upns-action-receiver-path"};
            value =new String[] {ServiceHandleReceiver.class.getCanonicalName(), GcmActionReceiver.class.getCanonicalName(), UpnsActionReceiver.class.getCanonicalName()};

            for (int i = 0; i < key.length; i++) {
                if (!getPathBroadCasstReceiver().containsKey(key[i])) {
                    getPathBroadCasstReceiver().put(key[i], value[i]);
                    PushLog.v(value[i]);
                }
            }
        } else {
            key = new String[] {"fcm-action-receiver-path"};
            value =new String[] {GcmActionReceiver.class.getCanonicalName()};

            for (int i = 0; i < key.length; i++) {
                if (!getPathBroadCasstReceiver().containsKey(key[i])) {
                    getPathBroadCasstReceiver().put(key[i], value[i]);
                    PushLog.v(value[i]);
                }
            }
        }
    }
    /**
     * Reads KEY_IS_SECURITY through getBoolFromStorage with default true. This switch decides
     * whether values in ".PUSH_CONFIG_40" and in the variable cache are AES-wrapped. It is
     * separate from KEY_IS_ENCRYPTION, which picks the storage backend.
     */
    private static boolean isEncryptionEnabled(Context context) {
        return getBoolFromStorage("KEY_IS_SECURITY", context, true);
    }

    public static String getDummyForChild(Context context) {
        return "";
    }

    /**
     * Derives a name-based (MD5, version 3) UUID from ANDROID_ID, so the same ANDROID_ID always
     * yields the same UUID. Context must not be null, because nothing here checks for it.
     */
    public static String createMobileDeviceUUIDForChild(Context context) {
        String result = "";

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        result = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();

        return result;
    }

    /**
     * Same computation as the child variant: a version 3 UUID from the UTF-8 bytes of ANDROID_ID,
     * with no null check on context.
     */
    public static String createMobileDeviceUUIDA_Over_PI(Context context) {
        String result = "";

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        result = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();

        return result;
    }

    /**
     * Returns the raw ANDROID_ID without hashing; "" for a null context.
     */
    public static String createMobileDeviceUUID_OLD(Context context) {
        String result = "";

        if (context == null) {
            return result;
        }

        result = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        PushLog.i("createMobileDeviceUUID_OLD: " + result);

        return result;
    }

    /**
     * Produces the same UUID as the other two mobile variants, with a null-context guard and a log
     * line added.
     */
    public static String createMobileDeviceUUID(Context context) {
        String result = "";

        if (context == null) {
            return result;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        result = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();

        PushLog.i("createMobileDeviceUUID: " + result);

        return result;
    }

    /**
     * Combines eight hex digits of the hashed ANDROID_ID with characters of the STB id. It returns
     * "" when no STB id is in memory or storage.
     */
    public static String createStbDeviceUUID(Context context) {
        String result = "";

        if (context == null) {
            return result;
        }

        String strSTBID = PushUtils.mStdId;

        if(TextUtils.isEmpty(strSTBID)) {
            strSTBID = getStringFromStorage("STB_ID", context);
        }

        if (TextUtils.isEmpty(strSTBID)) {
            return result;
        }

        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            PushLog.i("#######################################################");
            PushLog.i("createStbDeviceUUID: androidId:: " + androidId);

            result = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)).toString();

            if (!TextUtils.isEmpty(strSTBID)) {
                // substring(9, 18) takes the second and third UUID groups with the dash between
                // them: for "12345678-abcd-ef01-..." that is "abcd-ef01", giving "abcdef01". The
                // STB id contributes characters 1 to 13 with dashes removed. An STB id shorter
                // than 14 characters throws here and the catch returns "".
                result = result.substring(9, 18).replace("-", "") + strSTBID.substring(1, 14).replace("-", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";

        }

        PushLog.i("createStbDeviceUUID: deviceUuid+stbId:: " + result);
        PushLog.i("#######################################################");

        return result;
    }

    /**
     * The stored DEVICE_ID always wins. Only when it is empty is an id derived from the configured
     * device type and saved, so later calls return the saved value even if the device type
     * changes. Child mode skips storage and always recomputes.
     */
    public static String getDeviceId(Context context) {

        if (context == null) {
            return "";
        }

        if(isForChild(context)) {
            return createMobileDeviceUUIDForChild(context);
        }

        String spDeviceId = "";

        // Uses deviceType without a null check, so the config must supply a device type. Any type
        // other than "mobile_old" or "stb" is treated like "mobile".
        String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
        spDeviceId = getStringFromStorage("DEVICE_ID", context);
        if (TextUtils.isEmpty(spDeviceId)) {
            if (deviceType.equals("mobile")) {
                if(Build.VERSION.SDK_INT>=28) {
                    spDeviceId = PushUtils.createMobileDeviceUUIDA_Over_PI(context);
                } else {
                    spDeviceId = PushUtils.createMobileDeviceUUID(context);
                }
            } else if (deviceType.equals("mobile_old")) {
                spDeviceId = PushUtils.createMobileDeviceUUID_OLD(context);
            } else if (deviceType.equals("stb")) {

                // For "stb" the id comes from the in-memory field. If setStbDeviceId or
                // setEtcParamSettings has not run yet, this is null, and that value is what gets
                // stored.
                spDeviceId = PushUtils.getStbDeviceId();

            } else {
                if(Build.VERSION.SDK_INT>=28) {
                    spDeviceId = PushUtils.createMobileDeviceUUIDA_Over_PI(context);
                } else {
                    spDeviceId = PushUtils.createMobileDeviceUUID(context);
                }
            }
            setStringToStorage("DEVICE_ID", spDeviceId, context);
        }

        PushLog.i("getDeviceId: " + spDeviceId);

        return spDeviceId;
    }

    /**
     * Returns "GUEST" only when the property push type is "ALL", the server policy is not "user",
     * and the requested type is FCM or GCM. Example: ALL, "device", "FCM" gives "GUEST"; ALL,
     * "user", "FCM" gives the stored CUID, or defValue if none is stored.
     */
    public static String getCUID(Context context, String defValue, String pushType) {
        PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
        if (pushConfigInfo.getPropertyPushType().equals("ALL") && !pushConfigInfo.getServerPolicy().equals("user")
                && (pushType.equals("FCM") || pushType.equals("GCM"))) {
            return "GUEST";
        }
        return getStringFromStorage("CUID", context, defValue);
    }

    /**
     * Returns defValue when json is null, when the key is absent, or when getString throws;
     * otherwise the value getString gives for the key. Both branches of the null test read the
     * value the same way.
     */
    public static String getJsonString(JSONObject json, String key, String defValue) {
        String resultString = defValue;
        String temp = "";

        if ((json == null) || !json.has(key)) {
            return defValue;
        }

        try {
            if (resultString == null) {
                temp = json.getString(key);
            } else {
                temp = json.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return defValue;
        }

        return temp;
    }

    public static String getStringJson(JSONObject jsonObject, String name) {
        return getStringJson(jsonObject, name, "");
    }

    /**
     * Missing key or JSONException gives defaultValue. A null jsonObject is not guarded: it raises
     * a NullPointerException, which the JSONException catch does not handle.
     */
    public static String getStringJson(JSONObject jsonObject, String name, String defaultValue) {
        String returnValue = "";
        try {
            if (jsonObject.has(name))
                returnValue = jsonObject.getString(name);
            else
                returnValue = defaultValue;
        } catch (JSONException e) {
            e.printStackTrace();
            returnValue = defaultValue;
        }
        return returnValue;
    }

    /**
     * Initialises the push config if none exists yet, then checks registration. In "ALL" property
     * mode the type passed on is "ALL"; otherwise it is the configured push type.
     */
    public static boolean isDoneRegisterService(Context context) {
        if (context == null) {
            return false;
        }

        if (PushHandler.getInstance().getPushConfigInfo(context) == null) {

            PushHandler.getInstance().initPushConfigInfo(context);
        }

        PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);
        String pushType = "ALL";
        if (!pushConfigInfo.getPropertyPushType().equals("ALL")) {
            pushType = PushHandler.getInstance().getPushConfigInfo(context).getPushType();
        }

        return PushUtils.isDoneRegisterService(context, pushType);
    }

    /**
     * In "ALL" property mode CUID, UPNS_PSID and GCM_PSID must all be non-empty. Otherwise "GCM"
     * needs CUID and GCM_PSID, and any other value, compared exactly, needs CUID and UPNS_PSID.
     * Example: pushType "GCM" with CUID "u1" and an empty GCM_PSID gives false.
     */
    public static boolean isDoneRegisterService(Context context, String pushType) {
        if (context == null) {
            return false;
        }

        String cuid = getStringFromStorage("CUID", context, "");
        String upsPsid = getStringFromStorage("UPNS_PSID", context, "");
        String gcmPsid = getStringFromStorage("GCM_PSID", context, "");

        if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("ALL")) {
            if (cuid.equals("") || upsPsid.equals("") || gcmPsid.equals("")) {
                return false;
            }

            return true;
        } else {
            if (pushType.equals("GCM")) {
                if (cuid.equals("") || gcmPsid.equals("")) {
                    return false;
                }

                return true;
            } else {
                if (cuid.equals("") || upsPsid.equals("")) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Stores CUID, CNAME, STB_ID and DEVICE_ID from the JSON, but only the ones that are present
     * and non-empty, so a missing or empty field keeps what was stored. A JSONException partway
     * through skips the fields after it.
     */
    public static void setEtcParamSettings(Context context, JSONObject jsonObject) {

        if ((jsonObject == null) || (context == null)) {
            return;
        }

        try {
            String cuid = "";
            String cname = "";
            String stbId = "";
            String deviceId = "";

            if (jsonObject.has("CUID")) {
                cuid = jsonObject.getString("CUID");
            }

            if (!TextUtils.isEmpty(cuid)) {
                PushUtils.setStringToStorage("CUID", cuid, context);
            }

            if (jsonObject.has("CNAME")) {
                cname = jsonObject.getString("CNAME");
            }

            if (!TextUtils.isEmpty(cname)) {
                PushUtils.setStringToStorage("CNAME", cname, context);
            }

            if (jsonObject.has("STB_ID")) {
                stbId = jsonObject.getString("STB_ID");
            }

            // STB_ID and DEVICE_ID also go into the static fields, so createStbDeviceUUID and
            // getStbDeviceId see them without another storage read.
            if (!TextUtils.isEmpty(stbId)) {
                PushUtils.setStringToStorage("STB_ID", stbId, context);
                PushUtils.setStbId(stbId);
            }

            if (jsonObject.has("DEVICE_ID")) {
                deviceId = jsonObject.getString("DEVICE_ID");
            }

            if (!TextUtils.isEmpty(deviceId)) {
                PushUtils.setStringToStorage("DEVICE_ID", deviceId, context);
                PushUtils.setStbDeviceId(deviceId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getStdId() {
        return mStdId;
    }

    /**
     * Refreshes the FCM token on an AsyncTask pool thread, then registers it with the push server.
     * The work stops early when no CUID is stored, because registration sends it.
     */
    public static void newToken(final Context context) {
        if (context == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... accountId) {
                try {
                    // Config must be loaded before the storage reads below, because the storage
                    // routing reads the security-index setting from it.
                    PushHandler.getInstance().initPushConfigInfo(context);

                    if (TextUtils.isEmpty(PushUtils.getStringFromStorage("CUID", context))) {
                        PushLog.e("CUID IS NULL");
                        return null;
                    }

                    FirebaseApp.initializeApp(context);
                    // The callback runs later, when the Firebase task completes, and not on this
                    // worker thread. The try/catch around this call therefore covers only the
                    // synchronous setup, not the code in the callback.
                    getFcmToken(context, new TokenCallback() {
                        @Override
                        public void onCompleted(String token) {
                            if (TextUtils.isEmpty(token)) {
                                if(mIsSendLog) {
                                    PushHttpClient.getInstance(context).sendErrorLog(PushLog.getLog("gcm token is null"));
                                }
                                PushLog.d("Refreshed token: " + token);
                                return;
                            } else {
                                PushLog.d("Refreshed token: " + token);

                                String oldPSID = PushUtils.getStringFromStorage("GCM_PSID", context, "");

                                // Same token as the stored GCM_PSID means the server already has
                                // it, so nothing is stored or sent.
                                if (!TextUtils.isEmpty(oldPSID) && oldPSID.equals(token)) {
                                    PushLog.e("TOKEN IS SAME");
                                    return;
                                }
                            }

                            PushManager pushManager = PushManager.getInstance();
                            PushConfigInfo config = pushManager.getPushConfigInfo(context);

                            if (config == null) {
                                return;
                            }

                            if(TextUtils.isEmpty(token)) {
                                if(mIsSendLog) {
                                    PushHttpClient.getInstance(context).sendErrorLog(PushLog.getLog("gcm goken is null"));
                                }
                            } else {
                                // Only a token that replaces an existing, different GCM_PSID goes
                                // on to the store-and-register steps below. With no PSID stored
                                // yet, this callback returns without saving the token.
                                String oldPSID = PushUtils.getStringFromStorage("GCM_PSID", context);
                                if(TextUtils.isEmpty(oldPSID)) {
                                    PushLog.i("old psid : "+oldPSID);
                                    return;
                                }
                            }

                            // The token is saved before registration is attempted. A later
                            // delivery of the same token then stops at the same-token check even
                            // if this registration fails.
                            PushUtils.setStringToStorage("GCM_PSID", token, context);

                            PushRequest pushRequest = new PushRequest();

                            String cuid = PushUtils.getStringFromStorage("CUID", context, "GUEST");
                            String cname = PushUtils.getStringFromStorage("CNAME", context, "GUEST");
                            pushRequest.setCuid(cuid);
                            pushRequest.setCname(cname);

                            PushConfigInfo configInfo = PushManager.getInstance().getPushConfigInfo(context);
                            String propertyPushType = configInfo.getPropertyPushType();
                            String serverPolicy = config.getServerPolicy();

                            // In "ALL" property mode with the "device" server policy the request
                            // carries "GUEST" as both CUID and CNAME, matching what getCUID
                            // returns for FCM in that setup.
                            if (propertyPushType.equals("ALL") && serverPolicy.trim().equals("device")) {
                                pushRequest.setCuid("GUEST");
                                pushRequest.setCname("GUEST");
                            }

                            pushRequest.setAppId(getAppId(context));
                            pushRequest.setDeviceId(PushUtils.getDeviceId(context));
                            pushRequest.setPnsid("GCM");
                            pushRequest.setPsid(token);

                            String cuid_push = "";
                            String cname_push = "";

                            // "MULTI" property mode hands registration to PushManager using the
                            // stored CUID and CNAME (default "GUEST") instead of the request built
                            // above.
                            if (PushHandler.getInstance().getPushConfigInfo(context).getPropertyPushType().equals("MULTI")) {
                                cuid_push = PushUtils.getStringFromStorage("CUID", context, "GUEST");
                                cname_push = PushUtils.getStringFromStorage("CNAME", context, "GUEST");

                                PushManager.getInstance().registerServiceAndUser(
                                        context, cuid_push, cname_push);

                            } else if (PushHandler.sGcmRegType == PushHandler.REG_SERVICE_ONLY) {
                                // Service-only registration. The result goes out as an
                                // ACTION_COMPLETED broadcast tagged API_TYPE "GCM" and BUNDLE
                                // ".REG_PUSHSERVICE", which checkValidationOfCompleted accepts
                                // when the configured push type is "GCM".
                                new GcmPushService() {

                                    @Override
                                    public void taskCompleted(Map<String, String> response) {
                                        DebugLog.d("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + response.toString());

                                        Intent completedIntent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                        completedIntent.putExtra("API_TYPE", "GCM");
                                        completedIntent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                                        completedIntent.putExtra("RESULT", response.toString());
                                        sendBroadcast(context, completedIntent);
                                    }
                                }.registService(context, pushRequest);
                            } else {
                                // Every other case registers service and user together and reports
                                // with BUNDLE ".REG_SERVICE_AND_USER" on the same completion
                                // action.
                                new GcmPushService() {

                                    @Override
                                    public void taskCompleted(Map<String, String> response) {
                                        PushLog.i("GCMInstanceIDListenerService" + "[GCMInstanceIDListenerService] task Completed! taskNo : " + response.toString());

                                        Intent completedIntent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                                        completedIntent.putExtra("API_TYPE", "GCM");
                                        completedIntent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                        completedIntent.putExtra("RESULT", response.toString());
                                        sendBroadcast(context, completedIntent);
                                    }
                                }.registServiceAndUser(context, pushRequest);
                            }
                        }
                    });
                    return null;
                } catch (Exception e) {
                    // Reached only for failures before the token callback is attached, such as
                    // config loading or Firebase initialisation. It logs them and may show a toast
                    // on this worker thread.
                    e.printStackTrace();

                    if(mIsSendLog) {
                        PushHttpClient.getInstance(context).sendErrorLog(PushLog.getTraceLog(e));
                    }
                    showFailAcquireToken(context);
                    return null;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }

    /**
     * The callback receives "" on a failed or null task and when setup throws, and the token
     * otherwise. Callers therefore treat an empty string as failure and test it with
     * TextUtils.isEmpty.
     */
    public static void getFcmToken(Context context, TokenCallback callback) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task == null || !task.isSuccessful()) {
                                callback.onCompleted("");
                                return;
                            }

                            // Get new FCM registration token
                            PushLog.d(task.getResult());
                            callback.onCompleted(task.getResult());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onCompleted("");
        }
    }

    /**
     *
     * 빈스트링 들어올경우 사용으로 처리.<br>
     * "USE_DUMMY" false일때만 처리 나머지는 사용.
     *
     */
    public static boolean getUseDummy(Context context) {
        // A null context reports dummy use as on, the same as the storage default.
        if (context == null) {
            return true;
        }

        //blankString 들어올경우 사용처리.
        return getBoolFromStorage("USE_DUMMY", context, true);
    }


    /**
     * getStringFromStorage returns "" for "KEY_DUMY" whenever this flag is false, without reading
     * storage.
     */
    public static void setUseDummy(Context context, boolean b) {

        if (context == null) {
            return;
        }

        setBoolToStorage("USE_DUMMY", b, context);
    }

    /**
     * The ".USER_PUSH_CONFIG" file holds plain values: the KEY_IS_ENCRYPTION routing switch,
     * migration flags, and the fallback copies used when encrypted storage fails. Any exception,
     * including a null context, returns def.
     */
    public static boolean getUserBooleanFromStorage(String key, Context context, boolean def) {
        try {
            return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getBoolean(key, def);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }

    /**
     * Plain string read from ".USER_PUSH_CONFIG"; def on any exception, including a value stored
     * under the key with another type.
     */
    public static String getUserStringFromStorage(String key, Context context, String def) {
        try {
            return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getString(key, def);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }

    /**
     * Plain int read from ".USER_PUSH_CONFIG"; def on any exception.
     */
    public static int getUserIntFromStorage(String key, Context context, int def) {
        try {
            return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getInt(key, def);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }

    /**
     * Plain long read from ".USER_PUSH_CONFIG"; def on any exception.
     */
    public static long getUserLongFromStorage(String key, Context context, long def) {
        try {
            return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).getLong(key, def);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }


    /**
     * commit() writes synchronously, so the value is on disk when this returns. Failures are
     * logged and not reported to the caller.
     */
    public static void setUserBooleanToStorage(String key, boolean value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putBoolean(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * Synchronous plain string write to ".USER_PUSH_CONFIG"; failures are logged only.
     */
    public static void setUserStringToStorage(String key, String value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();

            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * Synchronous plain int write to ".USER_PUSH_CONFIG"; failures are logged only.
     */
    public static void setUserIntToStorage(String key, int value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putInt(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }


    /**
     * Synchronous plain long write to ".USER_PUSH_CONFIG"; failures are logged only.
     */
    public static void setUserLongToStorage(String key, long value, Context context) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".USER_PUSH_CONFIG", Context.MODE_MULTI_PROCESS).edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * Each call builds the AES256_GCM master key and opens the EncryptedSharedPreferences file
     * ".security_mobile_config" (keys AES256_SIV, values AES256_GCM). Keystore or IO failures, or
     * a missing security library class, fall back to the plain user file, so a read still returns
     * a value.
     */
    public static boolean getBoolSecStorage(String key, Context context, boolean def) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);

            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            boolean returnValue = sharedPreferences.getBoolean(key, def);
            return returnValue;

        } catch (GeneralSecurityException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserBooleanFromStorage(key, context, def);
        } catch (IOException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserBooleanFromStorage(key, context, def);
        } catch (NoClassDefFoundError e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserBooleanFromStorage(key, context, def);

        }
    }

    /**
     * On any of the same failures the value goes to the plain user file instead. A later read that
     * also fails to open the secure file looks in that same place.
     */
    public static void setBoolSecStorage(String key, boolean value, Context context) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);
            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();


            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putBoolean(key, value);
            String returnValue = String.valueOf(editor.commit());
        } catch (GeneralSecurityException e) {
            setUserBooleanToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (IOException e) {
            setUserBooleanToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (NoClassDefFoundError e) {
            setUserBooleanToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);

        }
    }

    /**
     * Encrypted string write with the same plain-file fallback as the other secure setters.
     */
    public static void setSecStorage(String key, String value, Context context) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);
            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();


            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(key, value);
            String returnValue = String.valueOf(editor.commit());
        } catch (GeneralSecurityException e) {
            setUserStringToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (IOException e) {
            setUserStringToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (NoClassDefFoundError e) {
            setUserStringToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);

        }
    }

    /**
     * Encrypted string read; def if the key is absent, the plain user file if the secure file
     * cannot be opened. A ClassCastException from a non-string value is not in the catch list and
     * reaches the caller.
     */
    public static String getStringSecStorage(String key, Context context, String def) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);

            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            String returnValue = sharedPreferences.getString(key, def);
            return returnValue;
        } catch (GeneralSecurityException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserStringFromStorage(key, context, def);
        } catch (IOException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserStringFromStorage(key, context, def);
        } catch (NoClassDefFoundError e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserStringFromStorage(key, context, def);

        }
    }

    /**
     * Encrypted int read with the same key, file and fallback rules as the string version.
     */
    public static int getIntSecStorage(String key, Context context, int def) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);

            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            int returnValue = sharedPreferences.getInt(key, def);
            return returnValue;
        } catch (GeneralSecurityException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserIntFromStorage(key, context, def);
        } catch (IOException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserIntFromStorage(key, context, def);
        } catch (NoClassDefFoundError e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserIntFromStorage(key, context, def);

        }
    }

    /**
     * Encrypted int write; if the secure file cannot be opened, the value goes to the plain user
     * file.
     */
    public static void setIntSecStorage(String key, int value, Context context) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);
            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();


            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putInt(key, value);
            String returnValue = String.valueOf(editor.commit());
        } catch (GeneralSecurityException e) {
            setUserIntToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (IOException e) {
            setUserIntToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (NoClassDefFoundError e) {
            setUserIntToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);

        }
    }

    /**
     * Encrypted long read with the same key, file and fallback rules as the string version.
     */
    public static long getLongSecStorage(String key, Context context, long def) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);

            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            long returnValue = sharedPreferences.getLong(key, def);
            return returnValue;
        } catch (GeneralSecurityException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserLongFromStorage(key, context, def);
        } catch (IOException e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserLongFromStorage(key, context, def);
        } catch (NoClassDefFoundError e) {
            new StringBuilder().append(key).append(", ").append(e);
            return getUserLongFromStorage(key, context, def);

        }
    }

    /**
     * Encrypted long write; if the secure file cannot be opened, the value goes to the plain user
     * file.
     */
    public static void setLongSecStorage(String key, long value, Context context) {
        try {
            String masterKeyAlias = "_androidx_security_master_key_";
            MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);
            MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();


            SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    context.getPackageName() + ".security_mobile_config",
                    mk,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(key, value);
            String returnValue = String.valueOf(editor.commit());
        } catch (GeneralSecurityException e) {
            setUserLongToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (IOException e) {
            setUserLongToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        } catch (NoClassDefFoundError e) {
            setUserLongToStorage(key, value, context);
            new StringBuilder().append(key).append(", ").append(e);
        }
    }


    /**
     * Routing shared by the typed getters. If KEY_IS_ENCRYPTION (default true) is false, the plain
     * user file is read. If it is true and the config does not use security indexes, the encrypted
     * file is read. Otherwise ".PUSH_CONFIG_40" is read, with ".PUSH_CONFIG" when the key is
     * missing. Example: a fresh install with security indexes off reads the encrypted file.
     */
    public static boolean getBoolFromStorage(String key, Context context, boolean def) {


        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            return getUserBooleanFromStorage(key, context, def);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes() && isSecurity) {
                return getBoolSecStorage(key, context, def);
            }
        }

        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getBoolean(key, def);
            } else {
                return getPushPrefs(context).getBoolean(key, def);
            }


        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }

    }

    /**
     * Default true, and true on any exception, for example a null context reaching the config
     * lookup.
     */
    public static boolean getBoolFromStorage(String key, Context context) {
        try {
            return getBoolFromStorage(key, context, true);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return true;
        }
    }


    /**
     * Writes to exactly one store, picked by the same rules as getBoolFromStorage. It never writes
     * ".PUSH_CONFIG", so once a key exists in ".PUSH_CONFIG_40" a copy in the legacy file is no
     * longer read.
     */
    public static void setBoolToStorage(String key, boolean value, Context context) {
        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            setUserBooleanToStorage(key, value, context);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes()) {
                setBoolSecStorage(key, value, context);
                return;
            }
            try {
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();

                editor.putBoolean(key, value);
                String returnValue = String.valueOf(editor.commit());
            } catch (Exception e) {
                PushLog.getTraceLog(e);
            }
        }
    }

    /**
     * Default 0. getKeepAliveTime and the MQTT getters treat 0 as unset.
     */
    public static long getLongFromStorage(String key, Context context) {
        try {
            return getLongFromStorage(key, context, 0);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return 0;
        }
    }

    /**
     * Same routing as getBoolFromStorage, for longs.
     */
    public static long getLongFromStorage(String key, Context context, long def) {

        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            return getUserLongFromStorage(key, context, def);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes() && isSecurity) {
                return getLongSecStorage(key, context, def);
            }
        }

        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getLong(key, def);
            } else {
                return getPushPrefs(context).getLong(key, def);
            }


        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }


    /**
     * Default 0, and 0 on any exception.
     */
    public static int getIntFromStorage(String key, Context context) {
        try {
            return getIntFromStorage(key, context, 0);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return 0;
        }
    }

    /**
     * Same routing as getBoolFromStorage, for ints.
     */
    public static int getIntFromStorage(String key, Context context, int def) {

        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            return getUserIntFromStorage(key, context, def);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes() && isSecurity) {
                return getIntSecStorage(key, context, def);
            }
        }


        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getInt(key, def);
            } else {
                return getPushPrefs(context).getInt(key, def);
            }


        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }

    /**
     * For "KEY_DUMY" with dummy use turned off, "" comes back without touching storage. Every
     * other key reads with default "".
     */
    public static String getStringFromStorage(String key, Context context) {

        try {
            if (!TextUtils.isEmpty(key)) {
                if(key.equals("KEY_DUMY")) {
                    if (!getUseDummy(context)) {
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return "";
        }

        try {
            return getStringFromStorage(key, context, "");
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return "";
        }
    }

    /**
     * A null context returns def. Otherwise the routing matches the other typed getters. Only in
     * the ".PUSH_CONFIG_40" branch can string entries be AES-wrapped, depending on
     * KEY_IS_SECURITY.
     */
    public static String getStringFromStorage(String key, Context context, String def) {
        if(context==null) {
            return def;
        }

        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            return getUserStringFromStorage(key, context, def);
        } else {
        if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes()) {
            return getStringSecStorage(key, context, def);
        }

        }

        try {
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);

            boolean isEncryption = false;
            isEncryption = isEncryptionEnabled(context);

            // Looks up the encrypted key name, first in ".PUSH_CONFIG_40" and then in the legacy
            // file, and decrypts the value. When the name is in neither file, def itself goes
            // through decrypt, so the result for a missing key depends on how AESUtil treats that
            // default.
            if(isEncryption) {
                String name = key;
                String pass = def;
                try {
                    AESUtil aes = AESUtil.getInstance(context);
                    name = aes.encrypt(key);

                    SharedPreferences sourcePreferences = sharedPreferences;
                    if (!sourcePreferences.contains(name)) {
                        sourcePreferences = getPushPrefs(context);
                    }

                    pass = sourcePreferences.getString(name, def);
                    pass = aes.decrypt(pass);

                } catch (Exception e) {
                    DebugLog.d("getStringFromStorage", "getStringFromStorage packge: " + context.getPackageName() + " - key: " + key + " - value: " + def);
                    // When encrypting the key, reading, or decrypting throws, the plain key is
                    // read instead. This also picks up values written before encryptSharedInfo
                    // moved them.
                    if (sharedPreferences.contains(key)) {
                        pass = sharedPreferences.getString(key, def);
                    } else {
                        pass = getPushPrefs(context).getString(key, def);
                    }
                }

                return pass;
            } else {
                String pass = def;
                if (sharedPreferences.contains(key)) {
                    pass = sharedPreferences.getString(key, def);
                } else {
                    sharedPreferences = getPushPrefs(context);
                    pass = sharedPreferences.getString(key, def);
                }
                return pass;
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return def;
        }
    }

    /**
     * Writes through the same routing as the getters. In the ".PUSH_CONFIG_40" branch, key and
     * value are AES-encrypted when KEY_IS_SECURITY is on. If encrypt throws, the entry is written
     * with any part not yet encrypted left plain.
     */
    public static void setStringToStorage(String key, String value, Context context) {
        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            setUserStringToStorage(key, value, context);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes()) {
                setSecStorage(key, value, context);
                return;
            }
            try {
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
                if(isEncryptionEnabled(context)) {
                    AESUtil aes = null;
                    aes = AESUtil.getInstance(context);
                    String name = key;
                    String pass = value;
                    try {
                        name = aes.encrypt(key);
                        pass = aes.encrypt(value);
                    } catch (Exception e) {
                        DebugLog.d("setStringToStorage", "setStringToStorage packge:  - key: " + name + " - value: " + pass);
                    }
                    key = name;
                    value = pass;
                }

                editor.putString(key, value);
                String returnValue = String.valueOf(editor.commit());
            } catch (Exception e) {
                PushLog.getTraceLog(e);
            }
        }

    }

    /**
     * With KEY_IS_ENCRYPTION off, this write goes both to the plain user file and, after the if,
     * to ".PUSH_CONFIG_40"; in that mode reads use only the user file. With security indexes off
     * it writes only the encrypted file.
     */
    public static void setLongToStorage(String key, long value, Context context) {
        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            setUserLongToStorage(key, value, context);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes() && isSecurity) {
                setLongSecStorage(key, value, context);
                return;
            }
        }

        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
            editor.putLong(key, value);
            editor.commit();
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }


    /**
     * Writes one store, picked by the same rules as setBoolToStorage.
     */
    public static void setIntToStorage(String key, int value, Context context) {

        boolean isSecurity = getUserBooleanFromStorage("KEY_IS_ENCRYPTION", context, true);
        if (!isSecurity) {
            setUserIntToStorage(key, value, context);
        } else {
            if (!PushHandler.getInstance().getPushConfigInfo(context).getIsSecurityIndexes() && isSecurity) {
                setIntSecStorage(key, value, context);
                return;
            }
            try {
                SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS).edit();
                editor.putInt(key, value);
                String returnValue = String.valueOf(editor.commit());
            } catch (Exception e) {
                PushLog.getTraceLog(e);
            }
        }
    }


    /**
     * Stored through setLongToStorage; a stored 0 reads back as the PushConstants default.
     */
    public static void setKeepAliveTime(long time, Context context) {
        setLongToStorage("KEEPALIVE_INTERVAL", time, context);
    }


    public static long getKeepAliveTime(Context context) {

        // A stored 0 and a missing key look the same here, so 0 cannot be kept as a real interval.
        long keepAliveTime = getLongFromStorage("KEEPALIVE_INTERVAL", context);

        if (keepAliveTime == 0) {
            keepAliveTime = PushConstants.KEEP_ALIVE_INTERVAL;
        }
        return keepAliveTime;
    }

    public static void setMqttKeepAliveTime(long keepAliveTime, Context context) {
        setLongToStorage("KEY_MQTT_KEEPALIVE_INTERVAL", keepAliveTime, context);
    }

    /**
     * A missing key or a stored 0 reads as 180.
     */
    public static long getMqttKeepAliveTime(Context context) {

        long mqttKeepAliveTime = getLongFromStorage("KEY_MQTT_KEEPALIVE_INTERVAL", context);

        if (mqttKeepAliveTime == 0) {
            mqttKeepAliveTime = 180L;
        }
        return mqttKeepAliveTime;
    }

    public static void setMqttKeepAliveWaitSecs(long waitSecs, Context context) {
        setLongToStorage("KEY_MQTT_KEEPALIVE_WAITSECS", waitSecs, context);
    }

    /**
     * A missing key or a stored 0 reads as 10.
     */
    public static long getMqttKeepAliveWaitTime(Context context) {

        long mqttKeepAliveWaitTime = getLongFromStorage("KEY_MQTT_KEEPALIVE_WAITSECS", context);

        if (mqttKeepAliveWaitTime == 0) {
            mqttKeepAliveWaitTime = 10L;
        }
        return mqttKeepAliveWaitTime;
    }

    public static void setLastConnInterval(long time, Context context) {
        setLongToStorage("CBS_LASTCONNECTION_INTERVAL", time, context);
    }

    /**
     * "UNKNOWN" when the package manager cannot find this package.
     */
    public static String getApplictionVersion(Context context) {
        String version = "UNKNOWN";

        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Scans at most 100 running services for one in this package whose class name ends with
     * ".UPNSService". Any exception is logged and reported as not running.
     */
    public static boolean isServiceRunning(Context context) {

        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(100);

            for (int i = 0; i < services.size(); i++) {
                ActivityManager.RunningServiceInfo runningService = services.get(i);

                if (runningService.service.getPackageName().equals(context.getPackageName())
                        && runningService.service.getClassName().endsWith(".UPNSService")) {
                    return true;
                }
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
        return false;
    }

    /**
     * True means the network is usable, and also that the check itself threw. False only when
     * NetworkChecker reports no connection. In that case an ACTION_COMPLETED broadcast with
     * RESULT_CODE "600" and BUNDLE ".NETWORK_CHECK" goes out first, so listeners learn of the
     * failure.
     */
    public static boolean checkNetwork(Context context) {
        boolean networkErrYn = true;
        try {
            NetworkChecker nc = new NetworkChecker(context);

            boolean isConn = nc.isConnected(context);
            if (!isConn) {
                DebugLog.d("checkNetwork", "Network Error: Not connected.");
                networkErrYn = false;
                JSONObject resultJsonObj = new JSONObject();
                try {
                    resultJsonObj.put("RESULT_CODE", "600");
                    resultJsonObj.put("RESULT_MSG", "\"Network Error : Not Connected\"");

                    Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                    intent.putExtra("BUNDLE", ".NETWORK_CHECK");
                    intent.putExtra("RESULT", resultJsonObj.toString());
                    intent.putExtra("API_TYPE", PushHandler.getInstance().getPushConfigInfo(context).getPushType());

                    sendBroadcast(context, intent);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } catch (Exception e) {
            networkErrYn = true;
            PushLog.getTraceLog(e);
        }

        return networkErrYn;
    }

    /**
     * Checks that a received completion broadcast matches the configured push type and carries a bundle.
     */
    public static boolean checkValidationOfCompleted(Intent intent, Context context) {
        DebugLog.d("MainActivity", "[MainActivity] register action:: " + intent.getAction());

        boolean isValid = false;

        if (context == null) {
            return isValid;
        }

        PushLog.d(PushHandler.getInstance().getPushConfigInfo(context).getPushType());
        // Assumes the intent carries extras; a null bundle throws here, and no catch in this
        // method handles it.
        String bundleApiType = intent.getExtras().getString("API_TYPE");
        String pushType = PushHandler.getInstance().getPushConfigInfo(context).getPushType();

        // A configured type of "UPNC" is compared as "UPNS", so completions tagged "UPNS" count
        // for either. Example: config "GCM", API_TYPE "GCM", BUNDLE ".REG_PUSHSERVICE", action
        // "<pkg>.ACTION_COMPLETED" gives true.
        if (!TextUtils.isEmpty(pushType) && "UPNC".equals(pushType))
            pushType = "UPNS";

        if ((bundleApiType != null) && bundleApiType.equals(pushType)) {
            if (intent.getStringExtra("BUNDLE") == null) {
                DebugLog.i("[MainActivity]", "Not Support Bundle ");
            } else {
                if (intent.getAction().contains(".ACTION_COMPLETED")) {
                    isValid = true;
                } else {
                    DebugLog.i("[MainActivity]", "worng packege name");
                }
            }
        } else {
            DebugLog.i("[MainActivity]", "worng push type");
        }
        return isValid;
    }


    /**
     * 액션 , bundle api-타입에 대한값을 로그로 남기고 액션에 맞는 리시버로 전달합니다.
     */
    public static void sendBroadcast(Context context,Intent intent) {

        if (context == null) {
            return;
        }

        try {
            // Logging only; a missing extras bundle makes this throw, and the empty catch lets
            // delivery continue.
            PushLog.d("action : [" + intent.getAction() + "]" + " bundle [" + intent.getExtras().getString("BUNDLE") + "]" + "event type [" + intent.getExtras().getString("API_TYPE")+ "]");
        } catch (Exception e) {

        }

        PushConfigInfo pushConfigInfo = PushHandler.getInstance().getPushConfigInfo(context);

        // FCM-only mode ("GCM" or "FCM") registers only the FCM receiver path before routing.
        boolean isFcmOnly = false;
        if(pushConfigInfo.getPushType().equals("GCM")
                || pushConfigInfo.getPushType().equals("FCM")) {
            isFcmOnly = true;
        }

        registerReceivers(context, isFcmOnly);


        try {
            boolean isBroadcastRegWithManiFest = false;

            // Routing uses substring tests in a fixed order: UPNS actions, then GCM/FCM actions,
            // then completions. Anything else goes to the service handler, but only when that path
            // has a class name.
            if (intent.getAction().contains(".ACTION_UPNS")) {

                registerAndLocalBroadcast(context, intent, "upns-action-receiver-path", new String[] {".ACTION_UPNS"});
            } else if (intent.getAction().contains(".ACTION_GCM")) {

                registerAndLocalBroadcast(context, intent, "fcm-action-receiver-path", new String[] {".ACTION_GCM"});
            } else if (intent.getAction().contains(".ACTION_COMPLETED")) {
                // Completions first go to the receivers listed for ".ACTION_COMPLETED", if any,
                // then always out as a system broadcast. The local broadcaster gets the intent
                // only when no listed receiver took it.
                isBroadcastRegWithManiFest = registerAndBroadCastForAndroidManifest(context, ".ACTION_COMPLETED", intent);

                // usePermission makes it an ordered broadcast that only holders of
                // "<pkg>.permission.MPUSH_PERMISSION" receive.
                if(pushConfigInfo.usePermission()) {
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                } else {
                    context.sendBroadcast(intent);
                }

                if (!isBroadcastRegWithManiFest) {
                    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                }
            } else {
                if (!TextUtils.isEmpty(getPathBroadCasstReceiver().get("service-handler-path"))) {
                    // Service start and stop actions share one handler receiver, registered for
                    // each of these suffixes.
                    registerAndLocalBroadcast(context, intent, "service-handler-path", new String[] {".START_PUSHSERVICE", ".STOP_PUSHSERVICE", ".STOP_PUSHSERVICE"});
                }
            }
        } catch (Exception e) {
            // When routing throws, for example on a null action or a class that cannot be
            // instantiated, the intent still goes out as a system broadcast, with the permission
            // when the config asks for it.
            if(pushConfigInfo.usePermission()) {
                try {
                    context.sendOrderedBroadcast(intent, context.getPackageName() + ".permission.MPUSH_PERMISSION");
                }catch(Exception ex) {
                    PushLog.getTraceLog(ex);
                }
            } else {
                try {
                    context.sendBroadcast(intent);
                }catch(Exception ex) {
                    PushLog.getTraceLog(ex);
                }
            }
        }
    }

    /**
     * @desription 업데이트 시간이 지났는지 검사한다.
     */
    public static boolean getIsAppAliveUpdateTime(Context context, String key) {

        // Returns false for a null context, so callers skip the update.
        if (context == null) {
            return false;
        }

        boolean result = false;

        // An unset key reads as 0, so the first check always reports the time as passed. Example:
        // stored 1,000,000 ms with the clock at 87,400,001 gives true; at exactly 87,400,000 it
        // gives false, because the test is strictly greater.
        long lastUpdateTime = getLongFromStorage(key, context, 0);
        long when = lastUpdateTime + 86400000;// 24시간

        if (System.currentTimeMillis() > when) {    // 24시간이 지났을 때
            result = true;
        }

        return result;
    }

    public static void setAppAliveUpdate(Context context, String key) {

        if (context == null) {
            return;
        }

        // Records the current wall-clock time, which the 24-hour check above compares against.
        setLongToStorage(key, System.currentTimeMillis(), context);
    }

    public static void setBroadcastFcm(Context context, boolean isBroadcast) {
        PushLog.i("setBroadcastFcm : " + isBroadcast);

        // Stored through setBoolToStorage, so it lands in whichever store the encryption routing
        // picks.
        setBoolToStorage("KEY_BROADCAST_FCM", isBroadcast, context);
    }

    public static boolean isRefreshTokenRegist(Context context) {
        // Defaults to false until setRefreshTokenRegist stores a value.
        return getBoolFromStorage("KEY_REFRESH_TOKEN_REGIST", context, false);
    }

    public static void setRefreshTokenRegist(Context context, boolean isRegist) {
        PushLog.i("refresh token : " + isRegist);

        setBoolToStorage("KEY_REFRESH_TOKEN_REGIST", isRegist, context);
    }

    /**
     * 제일 처음 들어온 경우에만 처리한다.
     */
    private static final ConcurrentHashMap firstCallers = new ConcurrentHashMap();

    /**
     * True only for the first delivery of a message number: in this process, in the stored lists,
     * or both. The MULTI_ALL_DATA flag skips all checks and accepts every copy. Empty or "0"
     * numbers are always rejected.
     */
    public static boolean isFirstReceive(Context context, String seqNo, String from) {
        boolean result = false;

        // Read before the context check; the user-store getter turns a null context into false
        // instead of throwing.
        boolean isMulti = getUserBooleanFromStorage("MULTI_ALL_DATA", context, false);

        if (context == null)
            return false;

        if (TextUtils.isEmpty(seqNo) || seqNo.equals("0"))
            return false;

        if (isMulti) {
            return true;
        }

        // A second source reporting a number already claimed in this process is rejected. Example:
        // UPNS claims "42" and gets true; FCM then reports "42", finds "upns" in the map and gets
        // false.
        Object prevCaller = firstCallers.putIfAbsent(seqNo, from);
        if (prevCaller != null) {
            String firstCaller = (String) prevCaller;
            new StringBuilder().append("Already called by: ").append(firstCaller).append(" for seqNo: ").append(seqNo);
            return false;
        } else {
            // 먼저 등록 (즉시)
            firstCallers.put(seqNo, from);

            new StringBuilder().append("First caller: ").append(from).append(" for seqNo: ").append(seqNo);

            String savedFcmSeqNos = getStringFromStorage("KEY_FCM_SEQNOS", context, "");
            String savedUpnsSeqNos = getStringFromStorage("KEY_UPNS_SEQNOS", context, "");
            try {
                // The FCM list is a JSON array of {"id","time"} objects and the UPNS list a
                // comma-separated string. A parse failure is caught and the result stays false.
                JSONArray fcmArray = savedFcmSeqNos.isEmpty() ? null : new JSONArray(savedFcmSeqNos);
                String[] upnsArray = savedUpnsSeqNos.isEmpty() ? new String[0] : savedUpnsSeqNos.split(",");

                if ("upns".equalsIgnoreCase(from)) {
                    boolean inUpns = containsString(seqNo, upnsArray);
                    boolean inFcm = containsSeqNoInJson(seqNo, fcmArray);

                    // Unknown to both lists means new. If the number is only in this source's own
                    // list, that list is refreshed and the message rejected. If it is in the other
                    // source's list, the result stays false. This method does not record new
                    // numbers; setPushSeqNos and setFCMSeqNos do that.
                    if (!inUpns && !inFcm) {
                        result = true;
                    } else if (inUpns && !inFcm) {
                        setPushSeqNos(context, seqNo);
                        result = false;
                    }
                } else if ("fcm".equalsIgnoreCase(from)) {
                    boolean inFcm = containsSeqNoInJson(seqNo, fcmArray);
                    boolean inUpns = containsString(seqNo, upnsArray);

                    if (!inFcm && !inUpns) {
                        result = true;
                    } else if (inFcm && !inUpns) {
                        setFCMSeqNos(context, seqNo);
                        result = false;
                    }
                }
            } catch (Exception e) {
                Log.e("isFirstReceive", "Error checking seqNo: " + e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Entries are trimmed before comparing, so a stored "41, 42" still matches "42". Null entries
     * are skipped.
     */
    private static boolean containsString(String target, String[] array) {
        for (String s : array) {
            if (s != null && s.trim().equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null array means nothing is stored. An entry that is not an object, or has no "id",
     * throws, which ends the scan with false even if a later entry would match.
     */
    private static boolean containsSeqNoInJson(String seqNo, JSONArray fcmArray) {
        if (fcmArray == null)
            return false;
        try {
            for (int i = 0; i < fcmArray.length(); i++) {
                if (fcmArray.getJSONObject(i).getString("id").equals(seqNo)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e("isSeqNoInFcmArray", "Error parsing FCM array: " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * fcm 으로 들어온 ID값만 저장
     */
    public static void setFCMSeqNos(Context context, String seqNo) {
        // Null context stores nothing.
        if (context == null) {
            return;
        }

        String oldSeqNos = PushUtils.getStringFromStorage("KEY_FCM_SEQNOS", context, "");
        try {
            JSONArray savedJsonArr = null;
            JSONArray newJsonArr = null;
            JSONObject newJsonObj = new JSONObject();
            try {
                newJsonObj.put("id", seqNo);
                newJsonObj.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(oldSeqNos)) {
                savedJsonArr = new JSONArray(oldSeqNos);
            } else {
                savedJsonArr = new JSONArray();
            }

            // The new number always goes first with the current time. Saved entries follow only if
            // they are under 24 hours old, have an id, and differ from the new number. Re-adding
            // an id moves it to the front with a new time. Example: saved {7, 25h old} and {8, 1h
            // old} plus "9" gives [9, 8].
            newJsonArr = new JSONArray();
            newJsonArr.put(newJsonObj);

            // 24시간이 지나지 않은 다른 ID만 유지
            JSONObject savedJsonObj = null;
            long time = 0L;
            String id = "";
            for (int i = 0; i < savedJsonArr.length(); i++) {
                savedJsonObj = savedJsonArr.getJSONObject(i);
                time = savedJsonObj.optLong("time");
                id = savedJsonObj.optString("id");
                if (!isOverPeriodTime(24, time)) {
                    if (!TextUtils.isEmpty(id)
                            && !id.equals(seqNo)
                            ) {
                        newJsonArr.put(savedJsonObj);
                    }
                }
            }

            oldSeqNos = newJsonArr.toString();

            // A malformed stored array throws before this write and is logged, so the stored list
            // stays as it was.
            setStringToStorage("KEY_FCM_SEQNOS", oldSeqNos, context);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * 24시간 정리하기 위해서.
     */
    public static boolean isOverPeriodTime(int hour, long time) {
        // Whole hours come from truncating division. Example: 23h59m gives 23, below 24, so false;
        // exactly 24h gives true. A time of 0 is always over the period; a time in the future
        // gives a negative count and false.
        long currentTime = System.currentTimeMillis();
        int differTimeHour = (int) ((currentTime - time) / (60 * 60 * 1000));

        if (differTimeHour >= hour) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * fcm 으로 들어온 ID값만 저장
     */
    public static void setFCMSeqNos1(Context context, String seqNo) {
        // Same pruning as setFCMSeqNos, but it reads "KEY_FCM_SEQNOS" and writes the result to
        // "KEY_FCM_SEQNOS1", so it leaves the list the duplicate checks read unchanged.
        if (context == null) {
            return;
        }

        String oldSeqNos = PushUtils.getStringFromStorage("KEY_FCM_SEQNOS", context, "");
        try {
            JSONArray savedJsonArr = null;
            JSONArray newJsonArr = null;
            JSONObject newJsonObj = new JSONObject();
            try {
                newJsonObj.put("id", seqNo);
                newJsonObj.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(oldSeqNos)) {
                savedJsonArr = new JSONArray(oldSeqNos);
            } else {
                savedJsonArr = new JSONArray();
            }

            newJsonArr = new JSONArray();
            newJsonArr.put(newJsonObj);

            JSONObject savedJsonObj = null;
            long time = 0L;
            String id = "";
            for (int i = 0; i < savedJsonArr.length(); i++) {
                savedJsonObj = savedJsonArr.getJSONObject(i);
                time = savedJsonObj.optLong("time");
                id = savedJsonObj.optString("id");
                if (!isOverPeriodTime(24, time)) {
                    if (!TextUtils.isEmpty(id)
                            && !id.equals(seqNo)
                            ) {
                        newJsonArr.put(savedJsonObj);
                    }
                }
            }

            oldSeqNos = newJsonArr.toString();

            setStringToStorage("KEY_FCM_SEQNOS1", oldSeqNos, context);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * fcm 으로 들어온 ID값만 판별하기.
     */
    public static boolean isSavedFCMSeqNos(Context context, String seqNo) {
        // Looks for an exact id in the stored FCM array. Entry age is not checked, so an entry
        // older than 24 hours still counts until setFCMSeqNos prunes it. Non-object entries are
        // skipped by optJSONObject.
        boolean isExist = false;

        if (context == null) {
            return isExist;
        }

        if (TextUtils.isEmpty(seqNo))
            return isExist;

        if (seqNo.equals("0"))
            return isExist;

        String seqNos = PushUtils.getStringFromStorage("KEY_FCM_SEQNOS", context, "");

        try {
            if (TextUtils.isEmpty(seqNos)) {
                return isExist;
            }

            JSONArray jsonArray = new JSONArray(seqNos);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);

                if (jsonObject != null) {
                    String id = jsonObject.optString("id");

                    if (seqNo.equals(id)) {
                        isExist = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }

        return isExist;
    }

    /**
     * upns 로 들어온 ID값을 최근 10개까지 쉼표로 구분해 저장한다.
     */
    public static void setPushSeqNos(Context context, String seqNo) {

        // A null context stores nothing.
        if (context == null) {
            return;
        }

        try {
            String seqNos = PushUtils.getStringFromStorage("KEY_UPNS_SEQNOS", context, "");
            StringBuffer newIds = new StringBuffer();

            String[] tempArray;
            ArrayList<String> arrays;
            // An empty stored list skips this block, and just the new number is stored. An
            // existing number leaves the order unchanged and the list is rewritten as it was.
            // Example: ten numbers "1" to "10" plus "11" drops "1" and stores "2,...,11".
            if (!TextUtils.isEmpty(seqNos)) {
                tempArray = seqNos.split(",");
                arrays = new ArrayList<String>(Arrays.asList(tempArray));

                if (!arrays.contains(seqNo)) {
                    arrays.add(seqNo);
                    if (arrays.size() > 10) {
                        arrays.remove(0);
                    }
                }

                // Joins every element but the last with commas, then seqNo is reassigned to the
                // last element so the append below finishes the list without a trailing comma.
                for (int i = 0; i < arrays.size() - 1; i++) {
                    newIds.append(arrays.get(i));
                    newIds.append(",");
                }

                seqNo = arrays.get(arrays.size() - 1);
            }

            PushUtils.setStringToStorage("KEY_UPNS_SEQNOS", newIds.append(seqNo).toString(), context);
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
    }

    /**
     * 리스트에 해당 값이 있는지 검사
     */
    public static boolean isSavedSeqNos(Context context, String seqNo) {

        // Exact match on the comma-split list, without the trimming containsString applies, so a
        // stored "41, 42" does not match "42" here.
        boolean isExist = false;

        if (context == null) {
            return isExist;
        }

        if (TextUtils.isEmpty(seqNo))
            return isExist;

        if (seqNo.equals("0"))
            return isExist;

        try {

            String seqNos = PushUtils.getStringFromStorage("KEY_UPNS_SEQNOS", context, "");

            if (!TextUtils.isEmpty(seqNos)) {
                String[] tempArray = seqNos.split(",");
                ArrayList<String> arrays = new ArrayList<String>(Arrays.asList(tempArray));

                if (arrays.contains(seqNo)) {
                    isExist = true;
                }
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }

        return isExist;
    }

    /**
     * 서버 버전이 4.0보다 높은지 여부. 버전을 읽지 못하면 false.
     */
    public static boolean isServerVersionOver41(Context context) {
        boolean isMarlin = false;

        if (context == null) {
            return isMarlin;
        }
        try {

            String version = PushHandler.getInstance().getPushConfigInfo(context).getVersion();

            // "4.0EE" is read as 4.0. Examples: "4.1" gives true, "4.0" and "4.0EE" give false.
            // "4.0.1" or a null version make the parse throw, the catch logs it, and the result
            // stays false.
            if ("4.0EE".equals(version)) {
                version = "4.0";
            }

            if (Double.parseDouble(version) > 4.0) {
                isMarlin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isMarlin;
    }

    /**
     * gcm 및 fcm 용 리시버
     */
    public static void putPathAndroidManifestReceiver(String localPath, ArrayList<String> value) {
        // Replaces any list already stored for the action. The instances built from an earlier
        // list stay cached in objectManifestReceivers and are not rebuilt.
        pathManifestReceivers.put(localPath, value);
    }

    public static ArrayList<String> getPathAndroidManifestReceiver(String localPath) {
        return (ArrayList<String>) pathManifestReceivers.get(localPath);
    }

    /**
     * Returns the list the action held before, or null if none.
     */
    public static List<BroadcastReceiver> putObjectAndroidManifestReceiver(String localPath, List<BroadcastReceiver> value) {
        return (List<BroadcastReceiver>) objectManifestReceivers.put(localPath, value);
    }

    public static List<BroadcastReceiver> getObjectAndroidManifestReceiver(String localPath) {
        return (List<BroadcastReceiver>) objectManifestReceivers.get(localPath);
    }

    /**
     * Both getters return the live static maps, so a class name put before the first sendBroadcast
     * overrides the default that registerReceivers would add.
     */
    public static HashMap<String, BroadcastReceiver> getObjectBroadCasstReceiver() {
        return objectBroadcastReceivers;
    }

    public static HashMap<String, String> getPathBroadCasstReceiver() {
        return pathBroadcastReceivers;
    }

    /**
     * Receivers are created by reflection, so each class needs a public no-argument constructor.
     * One receiver object is kept per path, or per path and listed class, registered for the
     * package name plus each action.
     * Classes listed for actions[0] take precedence over the class stored for the path.
     */
    public static void registerAndLocalBroadcast(Context context, Intent intent, String path, String[] actions) {
        try {
            PushManager pushManager = PushManager.getInstance();
            PushConfigInfo pushConfigInfo = pushManager.getPushConfigInfo(context);

            String localPath = getPathBroadCasstReceiver().get(path);

            PushLog.v(path + " path: " + localPath);
            // The extra is added to the caller's own intent, which is then sent locally; the
            // caller sees the change afterwards.
            intent.putExtra("LOCAL_BROADCAST", "TRUE");

            // Class names listed for the first action take precedence. Each gets a
            // "path:className" entry and is registered only once, even though a new instance is
            // created on every call.
            ArrayList<String> lPathReceivers = getPathAndroidManifestReceiver(actions[0]);
            BroadcastReceiver localBroadcast;
            if ((lPathReceivers != null) && (lPathReceivers.size() > 0)) {

                for (String lPath : lPathReceivers) {
                    String receiverKey = path + ":" + lPath;
                    localBroadcast = (BroadcastReceiver) Class.forName(lPath).newInstance();
                    IntentFilter filter = new IntentFilter();

                    for (String action : actions) {
                        filter.addAction(context.getPackageName() + action);
                    }

                    // Each class in the list is registered once and kept for this path.
                    if (!getObjectBroadCasstReceiver().containsKey(receiverKey)) {

                        LocalBroadcaster.getInstance(context).registerReceiver(localBroadcast, filter);

                        getObjectBroadCasstReceiver().put(receiverKey, localBroadcast);

                    }
                    PushLog.v(localBroadcast.getClass().getName());
                }
                LocalBroadcaster.getInstance(context).sendBroadcast(intent);
            } else if (getObjectBroadCasstReceiver().containsKey(path)) {
                LocalBroadcaster.getInstance(context).sendBroadcast(intent);
            } else if (!TextUtils.isEmpty(localPath)) {

                if (getObjectBroadCasstReceiver().get(path) == null) {
                    localBroadcast = (BroadcastReceiver) Class.forName(localPath).newInstance();

                    IntentFilter filter = new IntentFilter();

                    for (String action : actions) {
                        filter.addAction(context.getPackageName() + action);
                    }

                    LocalBroadcaster.getInstance(context).registerReceiver(localBroadcast, filter);
                    PushLog.v(localBroadcast.getClass().getName());
                    getObjectBroadCasstReceiver().put(path, localBroadcast);
                }

                LocalBroadcaster.getInstance(context).sendBroadcast(intent);
            }
        } catch (Exception ex) {
            PushLog.getTraceLog(ex);
        }
    }

    /**
     * 액션에 등록된 리시버 클래스들을 로컬 브로드캐스트로 등록한 후 전달한다.
     */
    public static boolean registerAndBroadCastForAndroidManifest(Context context, String actionFlag, Intent intent) {

        if (context == null) {
            return false;
        }
        boolean result = false;
        try {
            PushManager pushManager = PushManager.getInstance();
            PushConfigInfo pushConfigInfo = pushManager.getPushConfigInfo(context);

            // With no class list put for this action, localPath is null. The loop then throws, the
            // outer catch logs it, and false tells sendBroadcast to use the local broadcaster
            // itself.
            List<String> localPath = getPathAndroidManifestReceiver(actionFlag);
            List<BroadcastReceiver> broadcastReceivers = getObjectAndroidManifestReceiver(actionFlag);
            if (broadcastReceivers == null) {
                broadcastReceivers = new ArrayList<BroadcastReceiver>();
            }

            PushLog.v("localpath : " + localPath);
            PushLog.v("action : " + actionFlag);
            BroadcastReceiver localBroadcast;

            // Instances are created only while none are cached for the action, so the first
            // successful call fixes the receiver set. A class that cannot be found is skipped and
            // the rest are still registered.
            if (broadcastReceivers.size() <= 0) {
                for (String path : localPath) {
                    try {
                        localBroadcast = (BroadcastReceiver) Class.forName(path).newInstance();

                        if (!broadcastReceivers.contains(localBroadcast)) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(context.getPackageName() + actionFlag);
                            LocalBroadcaster.getInstance(context).registerReceiver(localBroadcast, filter);
                            PushLog.i(localBroadcast.getClass().getName());
                            broadcastReceivers.add(localBroadcast);

                            putObjectAndroidManifestReceiver(actionFlag, broadcastReceivers);
                        }
                    } catch (ClassNotFoundException ex) {
                        PushLog.e("wrong localpath & fail : " + path);
                    }
                }
            }

            if ((broadcastReceivers != null) && (broadcastReceivers.size() > 0)) {
                PushLog.i("send localbroadcast data");
                intent.putExtra("LOCAL_BROADCAST", "TRUE");

                LocalBroadcaster.getInstance(context).sendBroadcast(intent);

                result = true;
            } else {
                // With no receivers, completions return false so sendBroadcast handles them. Other
                // actions go back through sendBroadcast, which calls this method only for
                // completions, so that call does not come back here.
                if (actionFlag.contains(".ACTION_COMPLETED")) {
                    return false;
                } else {
                    sendBroadcast(context, intent);
                }
            }
        } catch (Exception e) {
            PushLog.getTraceLog(e);
        }
        return result;
    }

    public static String getStbDeviceId() {
        // May return null until setStbDeviceId or setEtcParamSettings has run.
        DebugLog.d("mStbDeviceId", "getStbDeviceId: " + mStbDeviceId);
        return mStbDeviceId;
    }

    public static void setStbDeviceId(String mStbDeviceId) {
        PushUtils.mStbDeviceId = mStbDeviceId;
    }

    /**
     * 셋탑의 STB-MAC-ADDR 조회를 위한 메소드
     */
    @SuppressWarnings("unused")
    public static String getStbDeviceMacAddress(Context context) {

        if (context == null) {
            return "";
        }

        String deviceType = PushHandler.getInstance().getPushConfigInfo(context).getDeviceType();
        String macAddress = "";

        if (deviceType.equals("stb")) {
            try {
                // Lower-cases the first 17 characters of eth0's address file: six hex pairs and
                // five colons, as in "aa:bb:cc:dd:ee:ff". A shorter file makes substring throw,
                // and the catch leaves "".
                macAddress = readFile("/sys/class/net/eth0/address").toLowerCase().substring(0, 17);
            } catch (Exception e) {
                DebugLog.d("getStbDeviceMacAddress", "/sys/class/net/eth0/address not found.");
            }
        }
        return macAddress;
    }

    /**
     * Reads the file in 1024-character chunks until end of stream; the whole content, including
     * any trailing newline, comes back as one string.
     */
    private static String readFile(String fileName) throws IOException {
        StringBuffer stringBuffer = new StringBuffer(1000);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName));
        char[] charBuffer = new char[1024];

        int numRead = 0;
        while ((numRead = bufferedReader.read(charBuffer)) != -1) {
            stringBuffer.append(String.valueOf(charBuffer, 0, numRead));
        }
        bufferedReader.close();
        return stringBuffer.toString();
    }

    public static void setStbId(String mStdId) {
        // Updates the in-memory STB id that createStbDeviceUUID reads before storage.
        DebugLog.d("setStbId", "setStbId: " + mStdId);
        PushUtils.mStdId = mStdId;
    }

    public static boolean isMorpheusPush(RemoteMessage message) {
        // Checks the "message" data value by plain substring matching, not by parsing: it counts
        // if it contains "DOZ_DUMMY", or both "appid" and "seqno". The match is case-sensitive. A
        // null message throws before the try.
        String payLoad = message.getData().get("message");
        try {
            if (!TextUtils.isEmpty(payLoad) && (payLoad.contains("DOZ_DUMMY") || (payLoad.contains("appid") && payLoad.contains("seqno")))) {
                PushLog.i("morpheus push : true");
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 저장된 값, 라이선스, 메니페스트 순으로 app id 를 찾는다.
     */
    public static String getAppId(Context context) {
        // PACKAGE_NAME_REPLACE overrides everything and is never written back. A value found in
        // the app config or the manifest is saved as PACKAGE_NAME, so later calls skip those
        // lookups. An empty result is saved too, and the next call tries again.
        String val = getStringFromStorage("PACKAGE_NAME_REPLACE", context);

        if (TextUtils.isEmpty(val)) {
            val = getStringFromStorage("PACKAGE_NAME", context);

            if (TextUtils.isEmpty(val)) {
                val = AppConfigLoader.getInstance().g_strAppID;

                if (TextUtils.isEmpty(val)) {
                    val = getAppIdFromManifest(context);
                }

                setStringToStorage("PACKAGE_NAME", val, context);
            }
        }

        return val;
    }

    /**
     * 메니페스트에서 app_id 를 추출하기 위한 메소드
     */
    public static String getAppIdFromManifest(Context context) {

        // Returns "" on any failure; every exception is caught and only printed.
        InputStream is = null;
        String appId = "";
        String qaPath = "res/Manifest.xml";

        try {

            // The asset path comes from KEY_MANIFEST_FILE in the plain user file. A missing or
            // empty value falls back to "res/Manifest.xml".
            qaPath = getUserStringFromStorage("KEY_MANIFEST_FILE", context, qaPath);

            if (TextUtils.isEmpty(qaPath)) {
                qaPath = "res/Manifest.xml";
            }

            // An ".enc" copy of the asset is preferred when it exists. It is decrypted into memory
            // only when a KEY_INDEX is in secure storage; otherwise the plain asset is opened in
            // its place.
            if(!isExistAssetsFile(context, qaPath+".enc")) {
                is = context.getAssets().open(qaPath);
            } else {
                is = context.getAssets().open(qaPath + ".enc", AssetManager.ACCESS_STREAMING);
                String keyIndex = getStringSecStorage("KEY_INDEX", context, "");

                if (!keyIndex.equals("")) {
                    AESUtil aesUtil = new AESUtil(context, keyIndex);
                    byte[] userEncryptBytes = AESUtil.decryptToBytes(is);
                    if (is != null) {
                        is.close();
                    }
                    is = new ByteArrayInputStream(userEncryptBytes);
                } else {
                    is = context.getAssets().open(qaPath);
                }
            }

            DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

            Document doc = db.parse(new InputSource(is));
            doc.getDocumentElement().normalize();

            NodeList nList;

            try {
                // "project-id" is tried first and "app-id" only when that gives nothing. The value
                // is the first child node's text, so an element without text throws, and the empty
                // catch leaves appId empty.
                nList = doc.getElementsByTagName("project-id");
                if (nList != null) {
                    Node nNode = nList.item(0);
                    if (nNode != null) {
                        appId = nNode.getChildNodes().item(0).getNodeValue();
                        PushLog.i("project id : " + appId);
                    }
                }
            } catch (Exception e) {
            }
            if (TextUtils.isEmpty(appId)) {
                try {
                    nList = doc.getElementsByTagName("app-id");
                    if (nList != null) {
                        Node nNode = nList.item(0);
                        if (nNode != null) {
                            appId = nNode.getChildNodes().item(0).getNodeValue();
                            PushLog.i("app id : " + appId);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // An empty id shows a long toast on the main thread after 100 ms. Posting through a
            // main-looper Handler lets this run from a worker thread.
            if (TextUtils.isEmpty(appId)) {
                PushLog.e("project number or app-id is empty");

                final Context c = context;

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(c, "project number or app-id is empty", Toast.LENGTH_LONG).show();
                    }
                }, 100);
            }

        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes whichever stream is current, whether the asset stream or the decrypted
                // byte stream.
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return appId;
    }

    /**
     * One-time move of the listed string keys in ".PUSH_CONFIG_40" to AES-encrypted names and
     * values, guarded by ENCRYPT_VERSION. It does nothing while the file is empty or
     * KEY_IS_SECURITY is off.
     */
    public static void encryptSharedInfo(Context context) {
        if (context == null) {
            return;
        }

        if (!isEncryptionEnabled(context))
            return;

        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".PUSH_CONFIG_40", Context.MODE_MULTI_PROCESS);
        AESUtil aes = AESUtil.getInstance(context);


        Map map = sp.getAll();
        // These are the keys whose plain copies are replaced. Other keys stay plain, and
        // getStringFromStorage reads them through its plain fallback.
        String[] key = {"CUID", "CNAME", "UPNS_PSID", "GCM_PSID", "DEVICE_ID",
                "KEY_DUMY", "RECEIVER_SERVER_URL", "UPNS_SERVER_URL",
        };

        try {
            int encryptVersion = sp.getInt("ENCRYPT_VERSION", 0);

            if (encryptVersion < 1) {
                if ((map != null) && (map.size() > 0)) {
                    SharedPreferences.Editor edit = sp.edit();

                    // Keys with an empty value are left alone. If any encrypt call throws, the
                    // edit is never committed, ENCRYPT_VERSION stays below 1, and the move is
                    // tried again on the next call.
                    for (int i = 0; i < key.length; i++) {
                        String preferenceKey = key[i];

                        String value = sp.getString(preferenceKey, "");

                        if (!TextUtils.isEmpty(value)) {
                            edit.putString(aes.encrypt(preferenceKey), aes.encrypt(value));
                            edit.remove(preferenceKey);
                        }
                    }

                    edit.putInt("ENCRYPT_VERSION", 1);
                    edit.commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every String, Boolean, Integer and Long entry from the encrypted
     * ".security_mobile_config" into the plain user file once. It then sets KEY_IS_MIGRATION so
     * later calls skip the copy. Other value types, such as string sets, are not copied.
     */
    public static void security_decryptProcess(Context context) {
        boolean migration = getUserBooleanFromStorage("KEY_IS_MIGRATION", context, false);

        if(!migration) {
            try {
                String masterKeyAlias = "_androidx_security_master_key_";
                MasterKey.Builder mb = new MasterKey.Builder(context, masterKeyAlias);

                MasterKey mk = mb.setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();

                SharedPreferences sharedPreferences = EncryptedSharedPreferences.create(
                        context,
                        context.getPackageName() + ".security_mobile_config",
                        mk,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );

                Map sec_map = sharedPreferences.getAll();

                if (sec_map != null) {
                    Set<String> map_key_set = sec_map.keySet();

                    for (String key : map_key_set) {
                        Object value = sec_map.get(key);
                        try {
                            if (value instanceof String) {
                                String tempValue = sharedPreferences.getString(key, "");
                                if(!TextUtils.isEmpty(key)) {
                                    setUserStringToStorage(key, tempValue, context);
                                }
                            } else if (value instanceof Boolean) {
                                boolean tempValue = sharedPreferences.getBoolean(key, false);
                                setUserBooleanToStorage(key, tempValue, context);
                            } else if (value instanceof Integer) {
                                int tempValue = sharedPreferences.getInt(key, 0);
                                setUserIntToStorage(key, tempValue, context);
                            } else if (value instanceof Long) {
                                long tempValue = sharedPreferences.getLong(key, 0);
                                setUserLongToStorage(key, tempValue, context);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The flag is set only after the loop. If the secure file cannot be opened, the
                // flag stays false and the copy runs again on the next call.
                setUserBooleanToStorage("KEY_IS_MIGRATION", true, context);
            } catch (NoClassDefFoundError e) {

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void removeSharedPreferences(Context context) {
        if (context == null) {
            return;
        }

        // Deletes every file in the app's shared_prefs directory, not only this library's files.
        // directory.list() is null when the directory does not exist, and the loop then throws.
        File directory = new File(context.getFilesDir().getParent()+"/shared_prefs/");

        String[] list = directory.list();

        for ( int i = 0; i < list.length; i++) {
            new File(directory, list[i]).delete();
        }
    }

    /**
     * Opening the asset is the existence test; any exception, not only a missing file, counts as
     * absent.
     */
    public static boolean isExistAssetsFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();

        InputStream is;

        boolean isExist;

        try {
            is = assetManager.open(filename, AssetManager.ACCESS_BUFFER);
            is.close();
            isExist = true;
        } catch(Exception e) {
            isExist = false;
        }
        return isExist;
    }

    /**
     * Only top-level asset names are listed, so a path with a folder, such as "res/Manifest.xml",
     * never matches; isExistAssetsFile handles paths.
     */
    public static boolean checkIfInAssets(Context context, String targetFileName) {
        if(context==null) {
            return false;
        }

        AssetManager assetManager = context.getAssets();

        //설정한 파일 목록이 있는 폴더명을 이용해서 asset 폴더에서 파일목록 가져오기
        List<String> resultList = null;

        try {
            String[] fileNames = assetManager.list("");
            resultList = Arrays.asList(fileNames);

        } catch (IOException e) {

            e.printStackTrace();
        }

        if(resultList == null){
            return false;
        } else {
            if (resultList.contains(targetFileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps objects that were embedded as quoted JSON strings. Escaped \n and \r are protected
     * with placeholders, all backslashes removed, quotes around nested braces dropped, and the
     * newlines restored. Example: {"d":"{\"a\":1}"} becomes {"d":{"a":1}}. Other escapes lose
     * their backslash, so \t becomes t.
     */
    public static String convertStandardJSONString(String data_json_str) {
        data_json_str = data_json_str.replace("\\n", "^$n^!");
        data_json_str = data_json_str.replace("\\r", "^$r^!");
        data_json_str = data_json_str.replace("\\", "");
        data_json_str = data_json_str.replace("\"{", "{");
        data_json_str = data_json_str.replace("}\",", "},");
        data_json_str = data_json_str.replace("}\"", "}");
        data_json_str = data_json_str.replace("^$n^!", "\\n");
        data_json_str = data_json_str.replace("^$r^!", "\\r");
        return data_json_str;
    }

    public static boolean higherVersion3dot1() {
        // Release strings of five or more characters use only their first three: "4.0.3" gives 4.0
        // and "2.3.7" gives 2.3. Strings of one to four characters are parsed whole, as with
        // "4.4", "12.1" or "14". An empty string returns false. A string that is not a float
        // throws NumberFormatException out of this method.
        String osVersionString = Build.VERSION.RELEASE;

        if(osVersionString!=null&&osVersionString.length()>=5) {
            return Float.parseFloat(osVersionString.substring(0, 3)) >= 3.1f ? true : false;
        } else if(osVersionString!=null&&osVersionString.length()>=1) {
            return Float.parseFloat(osVersionString) >= 3.1f ? true : false;
        } else {
            return false;
        }
    }

    public static boolean isForChild(Context context) {
        // "true" in any case, with surrounding spaces, gives true. Any other text, an empty value,
        // or nothing stored gives false.
        String isForChild = PushUtils.getStringFromStorage("KEY_IS_FOR_KIDS", context, "false");

        if(TextUtils.isEmpty(isForChild)) {
            return false;
        } else {
            return Boolean.parseBoolean(isForChild.toLowerCase().trim());
        }
    }

    /**
     * First launcher activity whose package matches this app, compared without case; null when
     * there is none or the context is null.
     */
    public static String getLauncherClassName(Context context) {
        if (context == null) {
            return null;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return resolveInfo.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * True only when the top running task belongs to this package. Any failure, including a null
     * context, gives false.
     */
    public static boolean isRunningPushApps(Context context) {

        boolean result = false;
        try {
            if(getForegroundActivityPackageName(context).equals(context.getPackageName())) {
                result = true;
            }
        } catch (Exception ex) {}

        return result;
    }

    public static String getForegroundActivityPackageName(Context context) {
        String name = "";
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the most recent task is asked for; an empty list or a null top activity gives
            // "".
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            ComponentName cn = null;
            if (tasks.size() > 0) {
                cn = tasks.get(0).topActivity;
            }
            if (cn != null) name = cn.getPackageName();
            return name;
        } catch (Exception e) {
            PushLog.getTraceLog(e);
            return "";
        }
    }

    public static void showFailAcquireToken(Context context) {
        if(context==null) {
            return;
        }

        // The toast appears only when KEY_IS_TOKEN_ACQUIRE_INFO was stored as true; the default is
        // false.
        boolean isShow = getBoolFromStorage("KEY_IS_TOKEN_ACQUIRE_INFO",context, false);

        if(isShow) {
            try {
                // Looper.prepare gives the calling worker thread a looper so a Toast can be made
                // there. Looper.loop returns when that looper quits, which is posted for when the
                // toast has had its time, so the caller stays inside this method until then. On a
                // thread that already has a looper, prepare throws; the catch logs it and no toast
                // appears.
                Looper.prepare();
                Toast toast = Toast.makeText(context,
                        "Failed to acquire fcm token", Toast.LENGTH_SHORT);

                toast.show();
                final Looper looper = Looper.myLooper();
                new Handler(looper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        looper.quitSafely();
                    }
                }, 3500);
                Looper.loop();
            } catch(Exception ex) {
                PushLog.getTraceLog(ex);
            }
        }
    }

    /**
     * "UPNC" counts as UPNS, matching how checkValidationOfCompleted treats it. A null pnsId
     * throws.
     */
    public static boolean isUpns(String pnsId) {
        boolean isUpns = false;

        if(pnsId.equals("UPNS") || pnsId.equals("UPNC")) {
            isUpns = true;
        }

        return isUpns;
    }
}
