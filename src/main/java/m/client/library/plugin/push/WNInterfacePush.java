/*
 * Connects a web page to the push library: page calls arrive as strings, mostly JSON, are parsed
 * here and forwarded to PushFacade, and most of them return a JSON status string at once.
 * Registration, unregistration, user-group, badge and read-confirm calls first pass a network
 * check and are then queued on the activity's UI thread, so their return value only reports
 * PROCESSING or an early FAIL. Later results reach the page through the ACTION_COMPLETED receiver
 * that onPluginCreate registers, which has to happen before any such result can be delivered.
 * Local notifications, stored user info and the enabled flag are handled on the calling thread.
 * fireNotification delivers a stored payload, either by opening a configured push page or by
 * calling onReceiveNotification in the top web view, and clears the stored payload variables
 * afterwards.
 */
package m.client.library.plugin.push;

import app.push.PushManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.push.common.DebugLog;

import app.config.AppConfigLoader;
import app.config.RequestParams;

import app.webview.NavigationStack;

import java.util.UUID;

import morpheus.client.android.library.core.control.ActivityMover;
import morpheus.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.LogHelper;

import app.push3.PushUtils;

import push.broadcast.LocalBroadcaster;
import push2.PushFacade;

/**
 * Every method reads the inherited callerObject as its activity and context, so none of them can
 * work before the base constructor has set it.
 */
public class WNInterfacePush extends PluginInterface {
    // 플러그인 버전
    String versionInfo = "version [ 2.1.5.05 ]";
    /**
     * The three info strings are only joined into the log banner written in onPluginCreate.
     */
    String releaseDateInfo = "release_date\t[ 2025.04.11 ]";
    String pluginNameInfo = "name\t[ Plug-In Push 5.0 ]";

    /**
     * Class.hashCode is the identity hash, so this request code is fixed once per process but is
     * not the same constant across launches; the addition wraps silently on int overflow.
     */
    public static final int ACTY_PUSH = WNInterfacePush.class.hashCode() + 0xFF01;

    private final static String TAG = WNInterfacePush.class.getSimpleName();

    public WNInterfacePush(AbstractActivity ca, WebView wv) {
        super(ca, wv);
    }

    /**
     * Hands every push-server result (the in-app <package>.ACTION_COMPLETED broadcast) to the
     * callback the page named in its last push call, as {"BUNDLE","API_TYPE","RESULT"}.
     */
    private BroadcastReceiver completedReceiver;

    /**
     * Runs the one-time setup; the receiver created here is what turns later ACTION_COMPLETED
     * broadcasts into page callbacks.
     */
    @Override
    public void onPluginCreate(Activity act) {
        // 플러그인 버전 정보
        LogHelper.w("==================================\n"+pluginNameInfo+"\n"+versionInfo+"\n"+releaseDateInfo);

        // The null check keeps a second onPluginCreate on the same instance from registering a
        // second receiver, which would deliver each result to the page twice.
        if (completedReceiver == null) {
            completedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The callback name is looked up on every broadcast rather than captured, so
                    // the page receives the result under whatever callback it set most recently.
                    String callback = PushManager.getInstance().getCurrentCallback(context);
                    // A result is dropped without notice when the activity is gone, when the page
                    // has set no callback, or when PushUtils rejects the intent.
                    if (callerObject == null || TextUtils.isEmpty(callback) || !PushUtils.checkValidationOfCompleted(intent, context)) {
                        return;
                    }
                    // getStringExtra returns null for an absent extra, and the Android org.json
                    // put removes a key when given null, so missing extras simply leave their key
                    // out of the JSON.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("BUNDLE", intent.getStringExtra("BUNDLE"));
                        result.put("API_TYPE", intent.getStringExtra("API_TYPE"));
                        result.put("RESULT", intent.getStringExtra("RESULT"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If a put fails, the object is still sent with the keys added before the
                    // failure.
                    onResultToWeb(callback, result.toString());
                }
            };
            // The action string is the app's package name plus ".ACTION_COMPLETED", for example
            // "com.example.app.ACTION_COMPLETED", so only broadcasts sent through the same
            // LocalBroadcaster with that exact action arrive here.
            LocalBroadcaster.getInstance(act).registerReceiver(completedReceiver, new IntentFilter(act.getPackageName() + ".ACTION_COMPLETED"));
        }
    }

    /**
     * Activity results are ignored by this plugin.
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String
            strParam) {

    }

    /**
     * These four getters pass callerObject straight through and return the library's value
     * unchanged, which may be null or empty when nothing is registered yet.
     */
    public String wn2PluginUpnsPSID() {
        return PushFacade.getInstance().getPushPSID(callerObject);
    }

    public String wn2PluginGetUpnsUUID() {
        return PushUtils.getDeviceId(callerObject);
    }

    public String wn2PluginGetUpnsAppID() {
        return PushUtils.getAppId(callerObject);
    }

    public String wn2PluginGetUpnsCUID() {
        return PushFacade.getInstance().getPushCUID(callerObject);
    }

    /**
     * The notification-type list is forwarded as the raw string, without parsing or checking it
     * here.
     */
    @JavascriptInterface
    public void wn2PluginSetPushNotification(String nofityTypeList) {
        PushFacade.getInstance().setPushNotification(callerObject,nofityTypeList);
    }

    /**
     * "PROCESSING" only means the request was queued on the UI thread. The server's answer comes
     * later to the page's callback, and exceptions inside the queued block are only printed. The
     * network check runs before queueing; when it fails, the result is FAIL with no call to the
     * facade.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteInitBadgeNo(final String badgeNo) {
        JSONObject resultJson = new JSONObject();
        try {
            // Setting PROCESSING first means the FAIL branch below overwrites the same "status"
            // key rather than adding a second one.
            resultJson.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteInitBadgeNo : "+badgeNo);
                        try {
                            PushFacade.getInstance().initBadgeNo(callerObject,badgeNo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    resultJson.put("status", "FAIL");
                    resultJson.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteInitBadgeNo:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultJson.toString();
    }

    /**
     * Only an alias: same network check, same queued initBadgeNo call, same result string.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteSetBadgeNumber(String badgeNo) {
        return wn2PluginPushRemoteInitBadgeNo(badgeNo);
    }

    /**
     * Unlike the badge-number call, this returns nothing; when the network check fails, the count
     * is not sent and the page is not told.
     */
    @JavascriptInterface
    public void wn2PluginPushRemoteDeviceBadgeCount(final String badgeCount) {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", "PROCESSING");
            // The request goes to setDeviceBadgeCount, not initBadgeNo, so both badge entry points
            // reach different facade calls even though they take the same string.
            if(PushUtils.checkNetwork(callerObject)) {
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteDeviceBadgeCount : "+badgeCount);
                        try {
                            PushFacade.getInstance().setDeviceBadgeCount(callerObject, badgeCount);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteDeviceBadgeCount:: " + e.getMessage());
        }
    }
    /**
     * The input is parsed before the network check, so malformed JSON returns FAIL with the JSON
     * error even when offline.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterService(final String strJsonService) {
        JSONObject result = new JSONObject();
        try {
            // The object is final so the queued Runnable can use it after this method has
            // returned.
            final JSONObject serviceJson = new JSONObject(strJsonService);
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {

                // The Runnable runs later when posted from a background thread, so
                // pushRegisterService can still be running after the page has received PROCESSING.
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushNetworkRegisterService : "+strJsonService);
                        try {
                            PushFacade.getInstance().pushRegisterService(callerObject,serviceJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkRegisterService:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Same flow as registration: parse, network check, queue pushUnregisterService, and return
     * PROCESSING or FAIL.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteUnregisterService(final String strJsonService){
        JSONObject result = new JSONObject();
        try {
            final JSONObject serviceJson = new JSONObject(strJsonService);
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {

                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushNetworkUnregisterService : "+strJsonService);
                        try {
                            PushFacade.getInstance().pushUnregisterService(callerObject,serviceJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkUnregisterService:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Same flow as registration, with the parsed user JSON going to pushRegisterUser.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterUser(final String strJsonUser) {
        JSONObject result = new JSONObject();

        try {
            final JSONObject userJson = new JSONObject(strJsonUser);
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {

                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteRegisterUser : "+strJsonUser);
                        try {
                            PushFacade.getInstance().pushRegisterUser(callerObject,userJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteRegisterUser:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }


    /**
     * The input is logged twice, once here and once inside the queued block, so a single call
     * leaves two log lines.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterServiceAndUser(final String strJsonUser) {
        LogHelper.i("wn2PluginPushRemoteRegisterServiceAndUser : "+strJsonUser);
        JSONObject result = new JSONObject();
        try {
            final JSONObject userJson = new JSONObject(strJsonUser);
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteRegisterServiceAndUser : "+strJsonUser);
                        try {
                            PushFacade.getInstance().pushRegisterServiceAndUser(callerObject,userJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteRegisterServiceAndUser:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * The group JSON is passed on as the raw string and never parsed here, so a malformed value
     * still returns PROCESSING, and the JSONException catch can only be reached by the status
     * puts.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteRegisterUserGroup(final String strJsonUserGroup) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteRegisterUserGroup : "+strJsonUserGroup);
                        try {
                            PushFacade.getInstance().registerUserGroup(callerObject,strJsonUserGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteRegisterUserGroup:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Mirror of the group registration: the raw string goes to unregisterUserGroup without
     * validation.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteUnregisterUserGroup(final String strJsonUserGroup) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {

                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteUnregisterUserGroup : "+ strJsonUserGroup);
                        try {
                            PushFacade.getInstance().unregisterUserGroup(callerObject,strJsonUserGroup);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteUnregisterUserGroup:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return result.toString();
    }

    /**
     * Unlike the other remote calls, this one has no network check and no UI-thread queueing:
     * sendPushNotification runs on the calling thread before PROCESSING is returned.
     */
    public String wn2PluginPushRemoteSendNotification(final String strJson) {
        LogHelper.i(strJson);
        JSONObject result = new JSONObject();
        try {
            // cuid, serviceCode, message, ext and callback are required; getString throws for any
            // missing key, and that throw turns the whole call into FAIL.
            final JSONObject singleMsgJson = new JSONObject(strJson);
            String cuid = singleMsgJson.getString("cuid");
            String serviceCode = singleMsgJson.getString("serviceCode");
            String message = singleMsgJson.getString("message");
            String ext = singleMsgJson.getString("ext");
            String callback = singleMsgJson.getString("callback");
            // Badge defaults to "1" both when the key is missing and when reading it fails, so a
            // request for {"cuid":"a","serviceCode":"s","message":"m","ext":"","callback":"cb"} is
            // sent with badge "1".
            String badge = "1";
            if (singleMsgJson.has("badge")) {
                try {
                    badge = singleMsgJson.getString("badge");
                } catch (Exception e) {
                    e.printStackTrace();
                    badge = "1";
                }
            }

            result.put("status", "PROCESSING");
            // The facade takes message before serviceCode, which is the reverse of the order in
            // which they are read above.
            PushFacade.getInstance().sendPushNotification(callerObject,cuid, message, serviceCode, ext, badge, callback);

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushNetworkSendNotification:: " + e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }

        return result.toString();
    }

    /**
     * The message UID string goes to sendMessageReadConfirm as given; nothing here checks that it
     * is empty or well-formed.
     */
    @JavascriptInterface
    public String wn2PluginPushRemoteReadNotification(final String strMessageUid) {
        JSONObject result = new JSONObject();
        try{
            result.put("status", "PROCESSING");
            if(PushUtils.checkNetwork(callerObject)) {
                callerObject.runOnUiThread(new Runnable() {
                    public void run() {
                        LogHelper.i("wn2PluginPushRemoteReadNotification : "+strMessageUid);
                        try {
                            PushFacade.getInstance().sendMessageReadConfirm(callerObject,strMessageUid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    result.put("status", "FAIL");
                    result.put("error", "network is not connected.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteReadNotification:: "+e.getMessage());
            try {
                result.put("status", "FAIL");
                result.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * Only the exact string "Y" enables push; "y", "yes" or "true" all store false.
     */
    public String wn2PluginPushRemoteSetEnabled(final String strJson) {
        JSONObject resultJson = new JSONObject();
        LogHelper.i(strJson);
        try {
            JSONObject singleMsgJson = new JSONObject(strJson);
            String enabled = singleMsgJson.getString("enabled");
            resultJson.put("status", "SUCCESS");
            // SUCCESS is set before the flag is written, and only a JSONException turns it into
            // FAIL.
            PushUtils.setBoolToStorage("PUSH_ENABLED", enabled.equals("Y"),callerObject);
            String strPayload = AppUtils.getVariable("payload");
            // When push is turned on and a payload is still stored, that payload is delivered at
            // once; fireNotification clears the stored value, so the next enable does not deliver
            // it again.
            if (enabled.equals("Y") && !TextUtils.isEmpty(strPayload)) {
                fireNotification(strPayload);
            }
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushRemoteSetEnabled:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * A disabled flag is reported as status FAIL with enabled false; FAIL here does not mean the
     * storage read failed.
     */
    public String wn2PluginPushRemoteGetEnabled() {
        JSONObject resultJson = new JSONObject();
        try {
            boolean isEnable = PushUtils.getBoolFromStorage("PUSH_ENABLED",callerObject);
            resultJson.put("status", isEnable ? "SUCCESS" : "FAIL");
            resultJson.put("enabled", isEnable);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return resultJson.toString();
    }

    /**
     * Registration is judged only from the stored PSID: null or an empty string gives false, and
     * any other value gives true.
     */
    public String wn2PluginPushRemoteIsRegisteredService() {
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("status", "SUCCESS");
            // Any exception, not only a JSONException, turns the result into FAIL with the
            // exception's message as the error.
            resultJson.put("registered", !TextUtils.isEmpty(PushManager.getInstance().getPushPsid(callerObject)));
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushRemoteIsRegisteredService: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * Clears through the facade with callerObject; nothing is returned to the page.
     */
    @JavascriptInterface
    public void wn2PluginPushNotificationCenterClear() {
        PushFacade.getInstance().removePushNotification(callerObject);
    }

    /**
     * Uses the device badge path, so it shares that call's silent skip when offline and returns
     * nothing.
     */
    @JavascriptInterface
    public void wn2PluginPushNotificationCenterSetBadgeNumber(String badgeNo) {
        wn2PluginPushRemoteDeviceBadgeCount(badgeNo);
    }

    /**
     * The facade's string is returned unchanged, without being wrapped in a status object.
     */
    @JavascriptInterface
    public String wn2PluginPushNotificationCenterHasNotification() {

        return PushFacade.getInstance().hasPushNotification(callerObject);
    }

    /**
     * The input must be a JSON object with a "status" key; getString throws when the key is
     * missing, which makes the result FAIL.
     */
    @JavascriptInterface
    public String wn2PluginPushNotificationCenterLastOne(String strJson) {
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject singleMsgJson = new JSONObject(strJson);
            String status = singleMsgJson.getString("status");
            String notification = PushFacade.getInstance().getLastPushNotification(callerObject);

            // Both a null or empty string and a literal "{}" count as no notification.
            if (TextUtils.isEmpty(notification) || notification.equals("{}")) {
                resultJson.put("status","FAIL");
                resultJson.put("error","notification is empty.");

            } else {
                resultJson.put("status","SUCCESS");
                // The notification is stored as a string value, so the page receives it as escaped
                // JSON text, for example {"status":"SUCCESS","notification":"{\"a\":1}"}, and has
                // to parse it a second time.
                resultJson.put("notification",notification);

            }

        } catch (JSONException e) {
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", "JSON Exception occurred.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        DebugLog.d("NAVITE_INTERFACE", "wn2PluginPushNotificationCenterLastOne:: " + resultJson.toString());
        return resultJson.toString();
    }
    /**
     * All of message, ext, wait, badge and icon must be present; badge is read, so a missing key
     * fails the call, but it is not passed on to the facade.
     */
    public String wn2PluginPushLocalSchedule(String strJson) {
        JSONObject resultJson = new JSONObject();
        LogHelper.i(strJson);
        try {
            JSONObject singleMsgJson = new JSONObject(strJson);
            String message = singleMsgJson.getString("message");
            String ext = singleMsgJson.getString("ext");
            // wait stays a string and is passed on unparsed; its unit and range are decided by the
            // facade.
            String wait = singleMsgJson.getString("wait");
            String badge = singleMsgJson.getString("badge");
            String imagePath = singleMsgJson.getString("icon");

            JSONObject extJson = new JSONObject();
            // A fresh ID is made for each call, so scheduling the same message twice gives two
            // separate entries that have to be cancelled one by one or with "ALL".
            String uid = createLocalNotificationId();
            extJson.put("messageUID", uid);
            extJson.put("MESSAGE",message);
            extJson.put("EXT",ext);
            extJson.put("WAIT",wait);

            resultJson.put("status", "SUCCESS");
            // The extra JSON copies the UID, message, ext and wait under upper-case keys. The call
            // catches every Exception, so an error from the facade also returns FAIL with its
            // message.
            PushFacade.getInstance().pushLocalSchedule(callerObject,uid,message,ext,wait,imagePath,"MessageArrivedReceiver",extJson.toString());

        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalSchedule:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * messageUID is required; the literal "ALL" cancels every local schedule, and any other value
     * cancels only the entry with that ID.
     */
    public String wn2PluginPushLocalCancel(String strJson) {
        JSONObject resultJson = new JSONObject();
        LogHelper.i(strJson);
        try {
            JSONObject singleMsgJson = new JSONObject(strJson);
            String uid = singleMsgJson.getString("messageUID");
            resultJson.put("status", "SUCCESS");
            // The comparison is exact and case-sensitive, so "all" is treated as an ordinary ID.
            if (uid.equals("ALL")) {
                PushFacade.getInstance().pushLocalScheduleCancelAll(callerObject);

            } else {
                PushFacade.getInstance().pushLocalScheduleCancel(callerObject,uid);
            }
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalCancel:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * Reuses an existing local entry by UID rather than creating one; the status is set to SUCCESS
     * before the facade call, and an exception from the facade resets it to FAIL.
     */
    public String wn2PluginPushLocalPresent(String strJson) {

        JSONObject resultJson = new JSONObject();
        LogHelper.i(strJson);
        try {
            JSONObject singleMsgJson = new JSONObject(strJson);
            String uid = singleMsgJson.getString("messageUID");
            resultJson.put("status", "SUCCESS");
            // The "0" takes the place of the wait value that the schedule call passes as a string.
            PushFacade.getInstance().pushLocalReSchedule(callerObject,uid,"0");

        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalPresent:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * Does the same as wn2PluginPushLocalCancel with "ALL", but needs no input.
     */
    public String wn2PluginPushLocalCancelAll() {

        JSONObject resultJson = new JSONObject();
        try {

            resultJson.put("status", "SUCCESS");
            PushFacade.getInstance().pushLocalScheduleCancelAll(callerObject);

        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalCancelAll:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * The input is only logged; the list always comes from the facade without any filter.
     */
    public String wn2PluginPushLocalNotifications(String strJson) {
        LogHelper.i("wn2PluginPushLocalNotifications: "+strJson);
        JSONObject resultJson = new JSONObject();
        try {
            // The array is put into the result as a JSON array, not as a string, so the page can
            // read notifications without parsing a second time.
            JSONArray arrNotifications = PushFacade.getInstance().pushLocalNotifications();
            resultJson.put("status", "SUCCESS");
            resultJson.put("notifications", arrNotifications);
            LogHelper.i("wn2PluginPushLocalNotifications: "+ resultJson.toString());
        } catch (Exception e) {
            Log.e(TAG, "wn2PluginPushLocalNotifications:: " + e.getMessage());
            try {
                resultJson.put("status", "FAIL");
                resultJson.put("error", e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultJson.toString();
    }

    /**
     * cuid and cname are required and phonenumber is optional; on a parse error the facade is not
     * called and the page gets no result, since this method returns nothing.
     */
    @JavascriptInterface
    public void wn2PluginPushInfoSet(String strJson) {
        try {
            LogHelper.i(strJson);
            JSONObject jsonObject = new JSONObject(strJson);
            String cuid = jsonObject.getString("cuid");
            String cname = jsonObject.getString("cname");
            // An absent phone number is stored as an empty string, not as null.
            String phoneNumber = jsonObject.has("phonenumber") ?
                    jsonObject.getString("phonenumber") : "";

            PushFacade.getInstance().setPushUserInfo(callerObject,cuid,cname,phoneNumber);
        } catch (JSONException e) {
            Log.e(TAG, "wn2PluginPushInfoSet:: " + e.getMessage());
        }
    }

    /**
     * toString is called on whatever the facade returns, so that value must be non-null for this
     * call to succeed.
     */
    @JavascriptInterface
    public String wn2PluginPushInfo() {
        return PushFacade.getInstance().getPushUserInfo(callerObject).toString();
    }

    @JavascriptInterface
    public void wn2PluginRemovePushInfo() {
        PushFacade.getInstance().removePushUserInfo(callerObject);
    }


    /**
     * Agent check and install are forwarded to the facade unchanged, with callerObject as the only
     * argument.
     */
    public String wn2PluginPushAgentIsInstalled() {
        return PushFacade.getInstance().checkPushAgentInstalled(callerObject);
    }

    public void wn2PluginPushAgentInstall() {
        PushFacade.getInstance().installPushAgent(callerObject);
    }

    /**
     * Chooses the delivery route by the configured push page: when it is set, a new activity is
     * opened with the payload in its parameters; when it is empty, the payload is handed to
     * onReceiveNotification in the current top web view.
     */
    public void fireNotification(final String payload) {
        String activityName = PushManager.getInstance().getPushConfigInfo(callerObject).getPushPage();
        // An empty or null push page selects the script route in the else branch.
        if(!TextUtils.isEmpty(activityName)) {
            DebugLog.d("fireNotification", "fireNotification activity:: "+payload);

            // a relative push page is resolved against the HTML directory
            String targetUrl = AppConfigLoader.getInstance().g_strHTMLDirForWeb + activityName;
            // Which of the two move types is used depends only on the page's prefix. An absolute
            // http or https page keeps the first type and is used as the URL as it stands, while
            // any other page takes the second type together with the HTML-directory prefix.
            int moveType = 61442;
            if (!activityName.startsWith("http://") && !activityName.startsWith("https://")) {
                moveType = 61455;
            } else {
                targetUrl = activityName;
            }
            RequestParams extraParams = new RequestParams();
            extraParams.putParam("payload", payload);
            extraParams.putParam("push-type", AppUtils.getVariable("push-type"));
            extraParams.putParam("ORIENT_TYPE", "DEFAULT");
            extraParams.putParam("TARGET_URL", targetUrl);
            extraParams.putParam("status", "START");
            // PARAMETERS holds the text form of the entries put before it, so it has to stay the
            // last put; entries added after it would be missing from that text.
            extraParams.putParam("PARAMETERS", extraParams.toString());

            // clear old data
            AppUtils.setVariable("payload", "");
            AppUtils.setVariable("type", "");
            AppUtils.setVariable("status", "");
            // The stored variables are cleared before the move, so wn2PluginPushRemoteSetEnabled
            // finds no payload afterwards and does not open the same page again.
            int move_action = AppUtils.getActionType("NO_HISTORY");

            ActivityMover.getInstance()
                    .actionMoveActivity(moveType,
                            move_action,
                            callerObject,
                            "NONE",
                            extraParams);

        } else {
            DebugLog.d("fireNotification", "fireNotification script:: "+payload);

            // The cast requires the top of the navigation stack to be a MainActivity, and it must
            // not be null, since its web view receives the script.
            final MainActivity topActivity = (MainActivity) NavigationStack.getInstance().getTopActivity();
            final String notificationType = AppUtils.getVariable("type");
            // Posting to the top activity's own UI thread is needed because WebView.loadUrl has to
            // be called on the thread that owns the web view.
            topActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When fireNotification is already on the UI thread, this block runs right
                    // away, before the clearing below. The payload and the type are captured
                    // before it is posted, so clearing the stored variables does not affect them.
                    JSONObject payloadJson = new JSONObject();
                    try {
                        String pushType = AppUtils.getVariable("push-type");

                        if (!TextUtils.isEmpty(pushType)) {

                        }

                        // The status is always START, the same value the page route puts in its
                        // parameters, so the page sees the same status on both routes.
                        payloadJson.put("payload", payload);
                        payloadJson.put("type", notificationType);
                        payloadJson.put("status", "START");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The JSON object is placed directly into the script as the argument, for
                    // example
                    // javascript:onReceiveNotification({"payload":"p","type":"t","status":"START"}),
                    // so the page function receives an object, not a string.
                    String url = "javascript:onReceiveNotification(" + payloadJson.toString() + ")";
                    topActivity.getWebView().loadUrl(url);
                }
            });

            // clear old data
            AppUtils.setVariable("payload", "");
            AppUtils.setVariable("type", "");
            AppUtils.setVariable("status", "");

        }
    }

    /**
     * Gives local notifications IDs that cannot clash with one another.
     */
    public String createLocalNotificationId() {
        String uuid = UUID.randomUUID().toString();
        // Hyphens are removed and "L_" is added in front, so the random UUID
        // 123e4567-e89b-12d3-a456-426614174000 becomes "L_123e4567e89b12d3a456426614174000", 34
        // characters in all.
        uuid = "L_"+uuid.replace("-", "");
        return uuid;
    }
}
