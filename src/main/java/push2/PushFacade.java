/*
 * Gives callers push-messaging and local-notification operations through one process-wide
 * instance. Many methods unpack a JSON string or object, store its callback with the PushManager
 * singleton and forward the call; sendPushNotification goes through PushHandler instead. Local
 * notifications are exact AlarmManager broadcasts whose intents sit in a static map keyed by id.
 * An id must be scheduled before it is rescheduled or cancelled.
 */
package push2;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.push.PushHandler;
import app.push.PushManager;
import app.push3.PushUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushFacade {

    /**
     * Created on the first getInstance call; the private constructor leaves that as the only way
     * to get one.
     */
    private static PushFacade instance;
    public static final int NOTI_SINGLE_INDEX = 9999;
    public static final String NOTI_TAG = "NOTIFICATION";

    /**
     * Maps notification id to LocalNotification; being static, it is shared by every schedule,
     * reschedule, list and cancel call.
     */
    private static HashMap localNotifications = new HashMap();

    public static PushFacade getInstance() {
        if (instance == null) {
            instance = new PushFacade();
        }
        return instance;
    }

    private PushFacade() {
    }

    /**
     * Answers with the strings YES or NO rather than a boolean.
     */
    public String checkPushAgentInstalled(Context context) {
        if (PushManager.getInstance().isInstalledPushAgent(context) == true) {
            return "YES";
        } else {
            return "NO";
        }
    }

    /**
     * Cancels every notification this app has posted; alarms already set for local notifications
     * stay armed.
     */
    public void clear(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    public String getLastPushNotification(Context context) {
        return PushManager.getInstance().getPushJsonData(context);
    }

    public String getPushCUID(Context context) {
        return PushManager.getInstance().getPushCuid(context);
    }

    public String getPushPSID(Context context) {
        return PushManager.getInstance().getPushPsid(context);
    }

    public JSONObject getPushUserInfo(Context context) {
        return PushManager.getInstance().getUserInfo(context);
    }

    public String hasPushNotification(Context context) {
        return PushManager.getInstance().hasPushJsonData(context);
    }

    /**
     * Reads badgeNo, falling back to badge, so {"badge":"3","callback":"cb"} stores cb and then
     * sets badge 3. With neither key, getString throws JSONException before PushManager is called.
     */
    public void initBadgeNo(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String badge = params.has("badgeNo") ? params.getString("badgeNo") : params.getString("badge");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().initBadgeNo(context, badge);
    }

    public void installPushAgent(Context context) {
        PushManager.getInstance().installPushAgent(context);
    }

    /**
     * Any exception from server init is printed and swallowed, so callers get no sign of failure.
     */
    public void pushInit(Context context) {
        try{
            PushManager.getInstance().initPushServer(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The array follows the map's unspecified iteration order. An entry whose JSON does not parse
     * is printed and left out, so the array can be shorter than the map.
     */
    public JSONArray pushLocalNotifications() {
        JSONArray list = new JSONArray();
        Set keys = localNotifications.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            LocalNotification notification = (LocalNotification) localNotifications.get(key);
            String json = notification.getJsonData();
            try {
                list.put(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * psid must be a stored id, or the cast-and-getIntent call throws NullPointerException;
     * milisec must parse as an int, or NumberFormatException is thrown.
     */
    public void pushLocalReSchedule(Context context, String psid, String milisec) {
        int delay = Integer.parseInt(milisec);

        Intent newIntent = ((LocalNotification) localNotifications.get(psid)).getIntent();

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        // The same intent, request code 0 and flags as at scheduling give back the existing
        // PendingIntent, so setExact below replaces its alarm rather than adding a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        // The delay counts from now, not from the first schedule: milisec 60000 fires one minute
        // after this call.
        calendar.add(Calendar.MILLISECOND, delay);

        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        // The entry is dropped once the alarm is rearmed, so later cancel, cancel-all and list
        // calls no longer see this id.
        localNotifications.remove(psid);
    }

    /**
     * Schedules one exact wake-up broadcast to the receiver named by comp, with serial as its JSON
     * extra, and records it under id. Repeating an id reuses its PendingIntent, updates the
     * extras, replaces the alarm and overwrites the map entry.
     */
    public void pushLocalSchedule(Context context, String id, String title, String description, String milisec, String classUrl, String comp, String serial) {
        // A non-numeric milisec throws NumberFormatException before anything is scheduled; the int
        // range caps the delay near 24.8 days.
        int delay = Integer.parseInt(milisec);

        Intent broadcastIntent = null;
        PendingIntent alarmIntent = null;
        {
            Class clazz = null;
            try {
                // Receiver is looked up as <package>.push.<comp>; if loading fails the error is
                // printed and the throw below reports it, so nothing is scheduled.
                String className = context.getPackageName() + ".push." + comp;
                clazz = getClass().getClassLoader().loadClass(className);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (clazz == null) {
                throw new IllegalArgumentException("receiver class not found: " + comp);
            }

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // For the package com.example.app the action becomes
            // com.example.app.LOCAL_MESSAGE_ARRIVED.
            String LOCAL_MESSAGE_ARRIVED = context.getPackageName() + ".LOCAL_MESSAGE_ARRIVED";

            broadcastIntent = new Intent();
            broadcastIntent.setClass(context.getApplicationContext(), clazz);
            broadcastIntent.setAction(LOCAL_MESSAGE_ARRIVED);
            broadcastIntent.putExtra("JSON", serial);

            String psid = "";

            broadcastIntent.putExtra("PSID", psid);
            // The flag that lets the broadcast reach a stopped app is added only when
            // PushUtils.higherVersion3dot1 is true.
            if (PushUtils.higherVersion3dot1()) {
                broadcastIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            // PendingIntent matching ignores extras: the id as the intent's data keeps each
            // schedule's alarm apart, and cancel and present find it from the stored intent.
            broadcastIntent.setData(Uri.parse("local-notification:" + id));
            alarmIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, delay);

            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            LocalNotification notification = new LocalNotification(broadcastIntent, delay, serial);
            localNotifications.put(id, notification);
        }
    }

    /**
     * The PendingIntent is rebuilt from the stored intent so AlarmManager can match and cancel the
     * alarm set at scheduling. An unknown id throws NullPointerException.
     */
    public void pushLocalScheduleCancel(Context context, String psid) {
        Intent newIntent = ((LocalNotification) localNotifications.get(psid)).getIntent();
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (newIntent != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
            am.cancel(sender);
        }

        localNotifications.remove(psid);
    }

    /**
     * Cancels each stored alarm in the same way as pushLocalScheduleCancel. The map is emptied
     * only after the loop, because removing entries while the key set is iterated would throw
     * ConcurrentModificationException.
     */
    public void pushLocalScheduleCancelAll(Context context) {
        Set keys = localNotifications.keySet();
        Iterator i = keys.iterator();

        while (i.hasNext()) {
            String key = (String) i.next();
            Intent newIntent = ((LocalNotification) localNotifications.get(key)).getIntent();
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            if (newIntent != null) {
                AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
                am.cancel(sender);
            }
        }

        localNotifications.clear();
    }

    /**
     * Stores the callback, then passes params to server init and then to service registration. A
     * missing callback key throws JSONException before either call.
     */
    public void pushRegisterService(Context context, JSONObject params) throws JSONException {
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);

        PushManager.getInstance().initPushServer(context, params);
        PushManager.getInstance().registerPushService(context, params);
    }

    /**
     * cuid and name are saved as user info with an empty extend value before the combined
     * registration. If any of the three keys is missing, JSONException is thrown first.
     */
    public void pushRegisterServiceAndUser(Context context, JSONObject params) throws JSONException {
        String cuid = params.getString("cuid");
        String host = params.getString("name");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().setUserInfo(context, cuid, host, "");

        PushManager.getInstance().registerServiceAndUser(context, cuid, host);
    }

    public void pushRegisterUser(Context context, JSONObject params) throws JSONException {
        String cuid = params.getString("cuid");
        String host = params.getString("name");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().setUserInfo(context, cuid, host, "");

        PushManager.getInstance().registerPushUser(context, cuid, host);
    }

    /**
     * Stored user info is removed first, before the callback is set and the service is
     * unregistered.
     */
    public void pushUnregisterService(Context context, JSONObject params) throws JSONException {
        String callback = params.getString("callback");

        removePushUserInfo(context);
        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().unregisterPushService(context);
    }

    public void registerUserGroup(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String groupSeq = params.getString("groupSeq");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().registerUserGroup(context, groupSeq);
    }

    public void removePushNotification(Context context) {
        PushManager.getInstance().removePushJsonData(context);
    }

    public void removePushUserInfo(Context context) {
        PushManager.getInstance().removeUserInfo(context);
    }

    /**
     * Both keys are required. The callback is stored before the read confirmation is sent.
     */
    public void sendMessageReadConfirm(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String notification = params.getString("notification");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().pushMessageReadConfirm(context, notification);
    }

    /**
     * Any exception from the receive confirmation is printed and swallowed.
     */
    public void sendMessageReceiveConfirm(Context context, String psid, String cuid) {
        try {
            PushManager.getInstance().pushMessageReceiveConfirm(context, psid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendPushNotification(Context context, String targetCuid, String message, String url, String senderId, String salt, String callback) {

        PushManager.getInstance().setCurrentCallback(context, callback);

        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String tstamp = dateFormat.format(date);

        JSONObject userInfo = getPushUserInfo(context);
        JSONObject aps = new JSONObject();

        // An empty or null targetCuid falls back to CLIENT_UID from the stored user info. If that
        // key is missing, the exception is printed and the send goes ahead with the original
        // target.
        if (TextUtils.isEmpty(targetCuid)) {
            try{
                targetCuid = userInfo.getString("CLIENT_UID");
                aps.put("title", "일반 알림");
                aps.put("body", message);
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        // url, senderId and salt pass through as given. The other arguments are fixed literals,
        // the app's package name or the timestamp.
        PushHandler.getInstance().sendPushMessage(
                context,
                targetCuid,
                context.getPackageName(),
                message,
                "alert.aif",
                tstamp,
                "E",
                "device-android",
                senderId,
                "3",
                "N",
                url,
                salt);
    }

    public void setDeviceBadgeCount(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String count = params.has("badgeNo") ? params.getString("badgeNo") : params.getString("badge");

        PushManager.getInstance().setDeviceBadgeCount(context, count);
    }

    public void setPushNotification(Context context,String serial) {
        PushManager.getInstance().setPushJsonData(context,serial);
    }

    public void setPushUserInfo(Context context, String cuid, String mdn, String extend) {
        PushManager.getInstance().setUserInfo(context, cuid, mdn, extend);
    }

    public void unregisterUserGroup(Context context, String json) throws JSONException {
        JSONObject params = new JSONObject(json);
        String groupSeq = params.getString("groupSeq");
        String callback = params.getString("callback");

        PushManager.getInstance().setCurrentCallback(context, callback);
        PushManager.getInstance().unregisterUserGroup(context, groupSeq);
    }
}
