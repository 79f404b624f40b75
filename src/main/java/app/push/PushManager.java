/*
 * Wraps the push module behind one singleton: most public methods first load configuration through
 * PushHandler when the initialized flag is false, then hand registration, user, group, badge,
 * agent and message work to the PushHandler singleton, reading and writing persisted values
 * through PushUtils storage keys. Incoming push payloads are turned into AckRequest objects, and
 * the field names are chosen by whether the JSON holds an "mps" object (GCM form) or flat
 * upper-case keys (UPNS form). Purchase and session updates are posted as JSON on AsyncTask's
 * thread pool by the inner ServerRequestTask. Its result handler keeps a rolling list of at most
 * ten purchased campaign ids, which the purchase methods check before sending. Unregistering
 * clears initialized, so the next call loads configuration again.
 */
package app.push;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import app.push.common.AckRequest;
import core.AgentInstaller;
import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;

import app.notification.NotificationBuilder;
import app.push2.PushApiBase;
import app.push3.PushUtils;
import androidx.activity.result.contract.ActivityResultContracts;
import push.network.Callback;
import push.network.PushNetworkManager;
import permission.PermissionUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its only instance state is the initialized flag; all other push state lives in PushHandler and
 * in PushUtils storage, so several PushManager objects would still share that state.
 */
public class PushManager{
    /**
     * Tag passed to DebugLog for messages logged by the service registration and receive-confirm
     * methods.
     */
    private static final String TAG = "c";

    /**
     * Singleton created by getInstance on its first call and never reset afterwards.
     */
    private static PushManager instance = null;
    /**
     * Set by initConfig and cleared by every unregisterPushService overload; methods test it to
     * decide whether to load config before they delegate.
     */
    private boolean initialized = false;

    /**
     * 알림 권한 획득을 유도하는 다이얼로그를 띄운다.
     *
     * @param appCompatActivity: 사용 App 컨택스트
     * @param rejectAction:      다이얼로그 거부 시 동작
     * @param applyAction:       다이얼로그 승인 시 동작
     */
    private void showNotificationDialog(final AppCompatActivity appCompatActivity, final DialogInterface.OnClickListener rejectAction, ActivityResultCallback applyAction)
    {
        // Opens the system notification settings page for this app's package, so the user can turn
        // notifications on there.
        final Intent goToSettings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        goToSettings.putExtra(Settings.EXTRA_APP_PACKAGE, appCompatActivity.getPackageName());

        // AndroidX requires this registration before the activity reaches STARTED, otherwise it
        // throws IllegalStateException, so callers must reach this dialog path early in the
        // lifecycle; applyAction receives the result when the user returns from settings.
        final ActivityResultLauncher<Intent> startActivity = appCompatActivity
                .registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), applyAction);

        AlertDialog.Builder builder = new AlertDialog.Builder(appCompatActivity);
        builder.setTitle(appCompatActivity.getString(PushResourceIds.mcore_push_notice_title))
                .setMessage(appCompatActivity.getString(PushResourceIds.mcore_push_notice_contents))
                .setCancelable(false)
                .setNegativeButton(appCompatActivity.getString(PushResourceIds.mcore_push_cancel),  rejectAction)
                .setPositiveButton(appCompatActivity.getString(PushResourceIds.mcore_push_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The settings intent built above is launched through the launcher
                        // registered earlier, so applyAction runs once the settings screen closes.
                        startActivity.launch(goToSettings);
                    }
                });

        builder.create()
                .show();
    }
    /**
     * Used by registerPushService when registration was already done: it asks PushHandler for the
     * register service and sends an app-alive request instead of registering again.
     */
    private void startServices(Context context)
    {
        PushHandler.getInstance().getResigterService(context);
        PushHandler.getInstance().reqAppAlive(context);
    };
    /**
     * Lazy initializer that most public methods run when initialized is false; it loads push
     * config through PushHandler and then marks the instance as initialized.
     */
    private void initConfig(Context context)
    {
        PushHandler.getInstance().initPushConfigInfo(context);

        initialized = true;
    }
    /**
     * Copies a NotificationBuilder's fields onto a NotificationCompat.Builder. Fields left at
     * null, 0 or false keep the compat defaults. The icon and pendingIntent arguments are
     * fallbacks, used only when the builder has no icon or no content intent of its own.
     */
    @SuppressLint("WrongConstant")
    public static Notification customBuilder(Context context, NotificationBuilder builder, PendingIntent pendingIntent, int icon )
    {
        // The channel id defaults to the package name. It is replaced by mChannel_id only when
        // mChannel is non-null, so setting the id alone has no effect.
        String CHANNEL_ID = context.getPackageName();

        Log.e("customBuilder::", builder.mCancel + "");
        if(builder.mChannel != null)
        {
            CHANNEL_ID = builder.mChannel_id;
        }

        NotificationCompat.Builder builderKt = new NotificationCompat.Builder(context, CHANNEL_ID);

        if(builder.mCancel)
        {
            builderKt.setAutoCancel(true);
        }

        builderKt.setContentTitle(builder.mTitle);

        builderKt.setContentText(builder.mContentText);
        // An mIcon of 0 counts as unset, and the caller's icon is used instead, so the
        // notification always gets a small icon.
        if(builder.mIcon != 0)
            builderKt.setSmallIcon(builder.mIcon);
        else
            builderKt.setSmallIcon(icon);

        if(builder.mLargeIcon != null)
            builderKt.setLargeIcon(builder.mLargeIcon);

        if(builder.mSoundUri != null)
            builderKt.setSound(builder.mSoundUri);

        if(builder.mIntent != null)
            builderKt.setContentIntent(builder.mIntent);
        else
            builderKt.setContentIntent(pendingIntent);

        // Priority, group key and visibility are copied unconditionally, so the builder's own
        // default values are applied even when nothing was set.
        builderKt.setPriority(builder.mPriority);
        if(builder.mDefaults != 0)
            builderKt.setDefaults(builder.mDefaults);

        if(builder.mStyle != null)
        {
            builderKt.setStyle(builder.mStyle);
        }
        else
        {
            // With no custom style, the BigTextStyle constructor that takes the builder attaches
            // itself to builderKt. The expanded view then shows the full title and content text
            // rather than one truncated line.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builderKt);
            style.setBigContentTitle(builder.mTitle);
            style.bigText(builder.mContentText);
        }

        if(builder.mContentInfo != null)
            builderKt.setContentInfo(builder.mContentInfo);

        if(builder.mSubText != null)
            builderKt.setSubText(builder.mSubText);

        if(builder.mSettingsText != null)
            builderKt.setSettingsText(builder.mSettingsText);

        if(builder.mGroupSummary)
            builderKt.setGroupSummary(true);

        // The group key is set even when it is null, unlike the optional fields around it.
        builderKt.setGroup(builder.mGroupKey);

        if(builder.mChronometer)
            builderKt.setUsesChronometer(true);

        if(builder.mOnlyAlertOnce)
            builderKt.setOnlyAlertOnce(true);

        if(builder.mOngoing)
            builderKt.setOngoing(true);

        if(builder.mLocalOnly)
            builderKt.setLocalOnly(true);

        if(builder.mCategory != null)
            builderKt.setCategory(builder.mCategory);

        if(builder.mVibrate != null)
            builderKt.setVibrate(builder.mVibrate);

        builderKt.setVisibility(builder.mVisibility);

        if(builder.mTicker != null)
        {
            builderKt.setTicker(builder.mTicker);
        }

        // A count of 0 is treated as no number, so it is never shown.
        if(builder.mNumber != 0)
        {
            builderKt.setNumber(builder.mNumber);
        }
        // A color of 0 means none was chosen, so the compat default accent color is kept.
        if(builder.mColor != 0)
        {
            builderKt.setColor(builder.mColor);
        }

        Notification notification = builderKt.build();

        return notification;
    }
    /**
     * [ApplyPushConfig] 푸쉬 설정 정보 적용
     */
    private void applyPushConfig(Context context, JSONObject jsonObject)
    {
        PushHandler.getInstance().initPushConfigInfo(context, jsonObject);
    }
    /**
     * [ReflectionCustomSetting] 푸쉬 수신서버 URL, UPNS 서버 URL 등 변경을 위해 호출
     */
    private void applyServerSettings(Context context, JSONObject jsonObject)
    {
        if(jsonObject != null)
        {
            String recvUrl = "";
            String upnsUrl = "";
            String strPushType = "";

            DebugLog.i("SERVER_INFO [PARAMS]", jsonObject.toString());

            PushConfigInfo push_config_info = PushHandler.getInstance().getPushConfigInfo(context);
            try
            {
                if(jsonObject.has("CUSTOM_RECEIVER_SERVER_URL"))
                {
                    recvUrl = jsonObject.getString("CUSTOM_RECEIVER_SERVER_URL");
                }
                if(jsonObject.has("CUSTOM_UPNS_SERVER_URL"))
                {
                    upnsUrl = jsonObject.getString("CUSTOM_UPNS_SERVER_URL");
                }

                // Both URLs are written on every call. A JSON without these keys stores empty
                // strings and so clears custom URLs saved by an earlier call.
                PushUtils.setStringToStorage("CUSTOM_RECEIVER_SERVER_URL", recvUrl, context);
                PushUtils.setStringToStorage("CUSTOM_UPNS_SERVER_URL", upnsUrl, context);
                // The stored push type is read first, so a JSON without EDIT_PUSH_TYPE still
                // reapplies the type saved earlier.
                strPushType = PushUtils.getStringFromStorage("EDIT_PUSH_TYPE", context);
                String input_push_type = strPushType;

                if(jsonObject.has("EDIT_PUSH_TYPE"))
                {
                    input_push_type = jsonObject.getString("EDIT_PUSH_TYPE");
                    PushUtils.setStringToStorage("EDIT_PUSH_TYPE", input_push_type, context);
                }

                if(input_push_type != null && !input_push_type.isEmpty())
                {
                    strPushType = input_push_type;
                    // FCM is renamed GCM. ALL and MULTI set the active push type to UPNS while the
                    // property push type keeps the raw value. For example, "MULTI" gives pushType
                    // "UPNS" and propertyPushType "MULTI"; "FCM" gives "GCM" for both.
                    if(strPushType.equals("FCM")) strPushType = "GCM";
                    if(strPushType.equals("ALL") || strPushType.equals("MULTI"))
                    {
                        push_config_info.setPushType("UPNS");
                    }
                    else
                    {
                        push_config_info.setPushType(strPushType);
                    }

                    push_config_info.setPropertyPushType(strPushType);
                }


                if(!TextUtils.isEmpty(recvUrl))
                {
                    // A trailing slash is added so that paths can be appended directly; for
                    // example, ".../push" becomes ".../push/".
                    if (!recvUrl.endsWith("/")) {
                        recvUrl += "/";
                    }
                    if( push_config_info != null)
                    {
                        DebugLog.i("SERVER_INFO", "UPMC SET [" + recvUrl + "]");
                        push_config_info.setReceiverServerUrl(recvUrl);
                        // The normalized URL is also saved under RECEIVER_SERVER_URL, separately
                        // from the raw CUSTOM_RECEIVER_SERVER_URL value stored above.
                        PushUtils.setStringToStorage("RECEIVER_SERVER_URL", recvUrl, context);
                    }
                }
                else
                {
                    DebugLog.i("SERVER_INFO", "UPMC CUSTOM URL is NULL");
                }
            }
            catch (JSONException e) {
                // A JSONException here ends the remaining steps for this call; values already
                // written to storage stay.
                DebugLog.e("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }
        try {
            // Pretty-prints the settings with an indent of 2 for the log; it runs for a null
            // jsonObject too.
            DebugLog.i("custom setting info", jsonObject != null ? jsonObject.toString(2) : "null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static PushManager getInstance()
    {
        // Returns the shared instance and creates it on the first call.
        if(instance == null) instance = new PushManager();
        return instance;
    }
    /**
     * [ChangePushService] 푸시 서비스 변경 요청
     */
    public void changePushService(Context context, JSONObject jsonObject)
    {
        try {
            // The requested type is only logged. A missing EDIT_PUSH_TYPE key prints the
            // JSONException, and the change request is still sent to PushHandler.
            DebugLog.e(TAG, "[changePushService] " + jsonObject.getString("EDIT_PUSH_TYPE"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PushHandler.getInstance().changePushService(context, jsonObject);
    }
    /**
     * 알림 권한을 확인하고, 필요하면 알림 설정 안내 다이얼로그를 띄운다.
     * @param appCompatActivity: 알림 다이얼로그를 띄울 activity
     * @param applyAction:       다이얼로그 승인 시 동작
     * @param rejectAction:      다이얼로그 거부 시 동작
     */
    public void checkNotipostPermissions(AppCompatActivity appCompatActivity, ActivityResultCallback applyAction, DialogInterface.OnClickListener rejectAction) {
        // Acts only on API 33 and above, where POST_NOTIFICATIONS is a runtime permission; below
        // that neither callback runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isRejected = appCompatActivity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
            boolean isGranted = appCompatActivity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            // 권한이 없고 거부 이력도 없으면 설정 안내 다이얼로그를 띄운다
            if (!isGranted && !isRejected)
            {
                // Shown only when the permission is not granted and no rationale is pending, that
                // is, when the user has not declined it before.
                showNotificationDialog(appCompatActivity, rejectAction, applyAction);
            } else {
                // Either already granted or declined once with a rationale pending: rejectAction
                // runs directly with a null dialog and BUTTON_POSITIVE, so it must accept a null
                // DialogInterface.
                rejectAction.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }
    /**
     * UPNS PSID 등록 여부로 현재 서비스 상태 체크
     *
     * @param context
     * @return true:active, false:block
     */
    public boolean checkUpnsId(Context context) {
        if (!initialized) {
            initConfig(context);
        }
        String name = PushUtils.getStringFromStorage("UPNS_PSID", context);

        // Active means a non-empty UPNS_PSID is stored; a missing or empty value reports the
        // service as blocked.
        if (TextUtils.isEmpty(name)) {
            return false;
        }else{
            return true;
        }
    }
    /**
     * [CustomInstance]
     */
    public void clearCustomInstance(Context context)
    {
        // Clears the class name saved by setCustomInstance by storing an empty string under the
        // same key.
        PushUtils.setStringToStorage("CUSTOM_PUSH", "", context);
    }
    protected void finalize() throws Throwable {
        // Runs only when the collector finalizes this object; while the static instance field
        // refers to it, the object is not collected.
        PushHandler.getInstance().removePushConfigInfo();
        super.finalize();
    }
    /**
     * 현재 푸시를 수신한 Activity 정보를 반환한다.
     *
     * @param context
     * @return 푸시 수신 Activity
     */
    public String getCurrentCallback(Context context) {
        // Delegates without checking initialized, so it reads whatever PushHandler holds.
        return PushHandler.getInstance().getCurrentCallback(context);
    }
    /**
     * 푸시 서비스 정지 플래그 값을 리턴 한다.
     *
     * @param context
     * @return True: 정지상태, False: 서비스 시작 가능상태
     */
    public boolean getIsUpnsStop(Context context) {
        if(!initialized) initConfig(context);
        // Reads UPNS_STOP with a default of false, so a device that never stored the flag counts
        // as able to start.
        return PushUtils.getBoolFromStorage("UPNS_STOP",context,false);
    }
    /**
     * 푸시 서비스의 상태정보를 반환한다.
     *
     * @param context
     * @return PushConfigInfo - 푸시 설정 정보
     */
    public PushConfigInfo getPushConfigInfo(Context context)
    {
        // PushHandler's config is returned only after initConfig has run once, so a first call
        // also sets initialized.
        if (!initialized) initConfig(context);

        return PushHandler.getInstance().getPushConfigInfo(context);
    }
    /**
     * CUID 정보 반환
     *
     * @param context
     * @return 푸시 CUID정보
     */
    public String getPushCuid(Context context) {
        // Uses the full initPushServer instead of initConfig. With a null JSON this also encrypts
        // the shared info and applies the default config before the CUID is read.
        if (!initialized) getInstance().initPushServer(context);

        return PushHandler.getInstance().getPushCuid(context);
    }
    /**
     * 저장되어있는 Push 정보를 Json으로 전달해 준다.
     *
     * @param context
     * @return Push 정보
     */
    public String getPushJsonData(Context context)
    {
        return PushHandler.getInstance().getPushJsonData(context);
    }
    /**
     * PSID 정보 반환
     *
     * @param context
     * @return 단말 PSID 정보
     */
    public String getPushPsid(Context context) {
        // Same lazy path as getPushCuid: the full initPushServer with null settings runs before
        // the PSID is read.
        if (!initialized) getInstance().initPushServer(context);

        return PushHandler.getInstance().getPushPsid(context);
    }
    /**
     * 푸시 등록 상태 체크
     *
     * @param context
     * @return 0=활성화, 1=시작중, 2=비활성화
     */
    public int getPushRegStatus(Context context)
    {
        if(!initialized) initConfig(context);

        final String name = PushUtils.getStringFromStorage("UPNS_PSID", context);
        // A running registration task takes priority over a stored PSID, so a re-registration
        // reports 1 even if an old UPNS_PSID is still stored.
        if (PushApiBase.mPushRegTask != null && PushApiBase.mPushRegTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            // 시작중
            return 1;
        }
        else if (!TextUtils.isEmpty(name))
        {
            // 이미 정상 적으로 시작됨
            return 0;
        }
        else
        {
            // 비활성 서비스
            return 2;
        }
    }
    /**
     * 현재 사용자의 푸쉬 정보, CUID, CNAME에 대한 정보
     *
     * @param context
     * @return JSONObject CUID, CNAME
     */
    public JSONObject getUserInfo(Context context)
    {
        return PushHandler.getInstance().getUserInfo(context);
    }
    /**
     * 저장되어있는 Push 정보 유무를 전달해 준다.
     *
     * @param context
     * @return Push 정보
     */
    public String hasPushJsonData(Context context)
    {
        return PushHandler.getInstance().hasPushJsonData(context);
    }
    /**
     * [InitBadge] 뱃지 초기화
     *
     * @param context
     * @param bagde_no
     */
    public void initBadgeNo(Context context, String bagde_no)
    {
        // Clamps the badge to 0..1000 as a string: "-5" becomes "0", "1500" becomes "1000", and
        // "999" stays. A non-numeric value prints the NumberFormatException and is passed on
        // unchanged.
        if (!initialized) initConfig(context);

        try {
            int bade_no_integer = Integer.valueOf(bagde_no);
            if(bade_no_integer < 0)
            {
                bagde_no = "0";
            }
            if(bade_no_integer > 999)
            {
                bagde_no = "1000";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Gets the clamped string, or the original one when parsing failed.
        PushHandler.getInstance().initBadgeNo(context, bagde_no);
    }
    /**
     * [Init Server] 푸쉬 서버 초기화 설정
     *
     * @param context
     */
    public void initPushServer(Context context)
    {
        initPushServer(context, null);
    }
    /**
     * PushAgent Apk를 설치한다.
     *
     * @param context
     */
    public void installPushAgent(Context context)
    {
        // Does not check initialized; the APK name comes straight from PushHandler's config.
        AgentInstaller push_agent = new AgentInstaller(context);
        String pushAgentApkName = PushHandler.getInstance().getPushConfigInfo(context).getAgentApkName();

        push_agent.installPushAgent(pushAgentApkName);
    }
    /**
     * GCM 토큰체크
     *
     * @param context
     * @param handler GCM토큰변경시 이벤트 전달을 위한 핸들러
     */
    public void isGCMTokenChanged(Context context, final Handler handler)
    {
        // The handler is passed to PushHandler, which reports token changes through it; this
        // method only ensures config is loaded first.
        if (!initialized) initConfig(context);

        PushHandler.getInstance().isGCMTokenChanged(context, handler);
    }
    /**
     * PushAgent Apk 설치 여부를 확인한다.
     *
     * @param context
     * @return True: 설치, False: 미설치
     */
    public boolean isInstalledPushAgent(Context context)
    {
        AgentInstaller push_agent = new AgentInstaller(context);
        // Checks for the agent package named in the config, not for this app's own package.
        String pushAgentPackageName = PushHandler.getInstance().getPushConfigInfo(context).getAgentPackageName();

        return push_agent.isInstalledPushAgent(pushAgentPackageName);
    }
    /**
     * 선착순 푸시 체크
     *
     * @param context
     * @param key message key
     * @param waitTime
     * @return true=최초 1회 수신 메시지, false=나머지 메시지
     */
    public boolean priorityReceive(Context context, String key, String waitTime)
    {
        // Delegates to PushUtils with the message key and the wait time string; the result tells
        // whether this is the first receipt for that key.
        return PushUtils.isFirstReceive(context, key, waitTime);
    }
    /**
     * 푸시 메시지 읽음 처리
     *
     * @param context
     * @param pushMsg :  Push수신을 통해 전달받은 메시지 원문
     */
    public void pushMessageReadConfirm(Context context, String pushMsg)
    {
        if (!initialized) initConfig(context);
        // Uses type "-1", so the three-argument overload sends "-1" as the badge number instead of
        // reading BADGENO from the message.
        pushMessageReadConfirm(context, pushMsg, "-1");
    }
    /**
     * 푸시 메시지 수신 확인 처리
     *
     * @param context
     * @param pushMsg : Push수신을 통해 전달받은 메시지 원문
     */
    public void pushMessageReceiveConfirm(Context context, String pushMsg)
    {
        if (!initialized) initConfig(context);

        // Builds a status "2" acknowledgement from the raw payload and sends it through
        // PushHandler.
        try
        {
            String pnsid, cuid, psid, messageId, seqNo, senderCode, sendDate, dbIn;
            JSONObject jsonObject = new JSONObject(pushMsg);

            AckRequest ack_msg = new AckRequest();
            // Without an mps object the payload is UPNS form and carries its own CUID and PSID.
            // With mps, CUID and GCM_PSID come from storage and the message fields use lower-case
            // keys.
            if(!jsonObject.has("mps"))
            {
                cuid = PushUtils.getStringJson(jsonObject, "CUID");
                psid = PushUtils.getStringJson(jsonObject, "PSID");
                messageId = PushUtils.getStringJson(jsonObject, "MESSAGEID");
                seqNo = PushUtils.getStringJson(jsonObject, "SEQNO");
                senderCode = PushUtils.getStringJson(jsonObject, "SENDERCODE");
                sendDate = PushUtils.getStringJson(jsonObject, "SENDDATE");
                // Only DB_IN gets an explicit empty default here; the other lookups use
                // PushUtils.getStringJson's two-argument form.
                dbIn = PushUtils.getStringJson(jsonObject, "DB_IN", "");
                pnsid = "UPNS";
            }
            else
            {
                JSONObject jsonPush = jsonObject.getJSONObject("mps");
                cuid = PushUtils.getStringFromStorage("CUID", context);
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                messageId = PushUtils.getStringJson(jsonPush, "messageuniquekey");
                seqNo = PushUtils.getStringJson(jsonPush, "seqno");
                senderCode = PushUtils.getStringJson(jsonPush, "sender");
                sendDate = PushUtils.getStringJson(jsonPush, "senddate");
                dbIn = PushUtils.getStringJson(jsonPush, "db_in");
                pnsid = "GCM";
            }

            ack_msg.setPnsid(pnsid);
            ack_msg.setAppId(PushUtils.getAppId(context));
            ack_msg.setStatus("2");
            ack_msg.setSeqNo(seqNo);
            ack_msg.setSenderCode(senderCode);
            ack_msg.setSendDate(sendDate);
            ack_msg.setMsgUniqueKey(messageId);
            ack_msg.setPsid(psid);
            ack_msg.setCuid(cuid);
            ack_msg.setDbIn(dbIn);
            // The agent version comes from PushHandler's config, not from the payload.
            ack_msg.setVersion(PushHandler.getInstance().getPushConfigInfo(context).getVersion());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // 알림 권한이 거부된 경우 수신 확인을 보내지 않는다
                if(!PermissionUtil.isDenied(Manifest.permission.POST_NOTIFICATIONS))
                {
                    // On API 33 and above the acknowledgement is sent only if PermissionUtil does
                    // not report POST_NOTIFICATIONS as denied.
                    PushHandler.getInstance().pushMessageReceiveConfirm(context, ack_msg);
                }
            }
            else
            {
                // Below API 33 there is no runtime notification permission, so the acknowledgement
                // is sent unconditionally.
                PushHandler.getInstance().pushMessageReceiveConfirm(context, ack_msg);
            }
        }
        catch (Exception e)
        {
            // Any parse error or missing mps content drops the acknowledgement, leaving only the
            // stack trace.
            e.printStackTrace();
        }
    }
    /**
     * 메시지 전송
     *
     * @param context
     * @param title : 메시지 제목
     * @param msg   : 전송할 메시지
     * @param cuid  : 푸시를 받을 단말의 CUID
     */
    @Deprecated
    public void sendPushMessage(Context context, String title, String msg, String cuid)
    {
        if (!initialized) initConfig(context);

        if (TextUtils.isEmpty(cuid))
        {
            // An empty cuid falls back to the stored CUID, so the message goes to this device's
            // own user.
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        // Sends with fixed values for sound, type, device, badge, popup and a message type of
        // "0002"; only the title, message and recipient come from the caller.
        PushHandler.getInstance().sendPushMessage(context, cuid, context.getPackageName(), title, "alert.aif", "", "E", "device-android", msg, "3", "N", "0002");
    }
    /**
     * 푸쉬 서비스 등록
     *
     * @param context
     */
    public void registerPushService(Context context)
    {
        if (!PushUtils.checkNetwork(context))
        {
            // When offline it returns before initializing, so initialized stays as it was.
            DebugLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if (!initialized) initConfig(context);

        // A device that is not yet registered gets a full registration. One already registered
        // only starts services through startServices, so calling this again does not register
        // twice.
        if(!PushUtils.isDoneRegisterService(context))
        {
            PushHandler.getInstance().registerPushService(context);
        }
        else
        {
            getInstance().startServices(context);
        }
    }
    /**
     * 사용자 인증 등록 서비스
     *
     * @param context
     * @param cuid
     * @param cname
     */
    @Deprecated
    public void registerPushUser(Context context, String cuid, String cname)
    {
        if (!initialized) initConfig(context);

        // Passes cuid and cname unchanged; no network check is made here, unlike the
        // registerServiceAndUser overloads.
        PushHandler.getInstance().registPushUser(context, cuid, cname);
    }
    /**
     * 서비스 등록과 사용자 인증 등록을 함께 요청
     *
     * @param context
     * @param cuid
     * @param cname
     */
    public void registerServiceAndUser(Context context, String cuid, String cname)
    {
        if (!PushUtils.checkNetwork(context))
        {
            // When offline it returns without initializing or contacting PushHandler, and no error
            // reaches the caller.
            DebugLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        if (!initialized) initConfig(context);

        PushHandler.getInstance().registerServiceAndUser(context, cuid, cname);
    }
    /**
     * 그룹에 등록합니다.
     *
     * @param context
     * @param target 그룹 이름
     */
    public void registerUserGroup(Context context, String target)
    {
        if (!initialized) initConfig(context);

        // The group name is passed as given; an empty or null target is not checked here.
        PushHandler.getInstance().registerUserGroup(context, target);
    }
    /**
     * 푸시 Json 데이터 삭제
     *
     * @param context
     */
    public void removePushJsonData(Context context)
    {
        // No initialization check: PushHandler removes its stored JSON data whatever the config
        // state.
        PushHandler.getInstance().removePushJsonData(context);
    }
    /**
     * 사용자 정보 삭제
     *
     * @param context
     */
    public void removeUserInfo(Context context)
    {
        // Like removePushJsonData, it runs without loading config first.
        PushHandler.getInstance().removeUserInfo(context);
    }
    /**
     * PushAgent Apk를 실행한다.
     *
     * @param context
     */
    public void runPushAgent(Context context)
    {
        if (!initialized) initConfig(context);

        // Starting the agent needs the config loaded, which is why initConfig runs first.
        PushHandler.getInstance().runPushAgent(context);
    }
    /**
     * 현재 푸시를 수신한 Activity 정보를 설정한다.
     *
     * @param context
     * @param callback 푸시 수신 Activity
     */
    public void setCurrentCallback(Context context, String callback) {
        // No init check; the stored value is what getCurrentCallback later returns.
        PushHandler.getInstance().setCurrentCallback(context, callback);
    }
    /**
     * [CustomInstance] 커스텀 푸시 등록
     * showNotification 메소드를 가진 클래스를 커스텀 푸시로 저장한다.
     */
    public void setCustomInstance(Context context,Class _clazz)
    {
        // Saves the class name under CUSTOM_PUSH only if the class has a public getInstance
        // callable without a receiver and a public method named showNotification. Any reflection
        // failure stores an empty string instead.
        try {
            Class<?> clazz = _clazz;

            Method method = clazz.getMethod("getInstance");
            // invoke(null) succeeds only for a static getInstance; an instance method throws
            // NullPointerException here and leads to the catch below.
            Object object = method.invoke(null);

            Method method2 = clazz.getMethod("getInstance");
            // For a static method the receiver passed to invoke is ignored, so this calls
            // getInstance a second time.
            method2.invoke(object);

            // getMethods lists public methods including inherited ones, so an inherited
            // showNotification also qualifies.
            Method[] _methods = clazz.getMethods();
            String _customPush = "";
            for(Method method3 : _methods) {
                if(method3.getName().equals("showNotification")) {
                    _customPush = clazz.getName();
                    break;
                }
            }
            // When no showNotification is found, _customPush stays empty, and any earlier
            // registration is cleared.
            PushUtils.setStringToStorage("CUSTOM_PUSH", _customPush, context);
        } catch (Exception e) {
            Log.e("exception:", String.valueOf(e.getMessage()));
            PushUtils.setStringToStorage("CUSTOM_PUSH", "", context);
        }
    }
    /**
     * BadgeCount 변경
     *
     * @param context
     * @param count: 변경할 카운트
     */
    public void setDeviceBadgeCount(Context context, String count) {
        if (!initialized) initConfig(context);

        // Sends the BADGE_COUNT_UPDATE broadcast with the package, launcher class and count.
        // Integer.parseInt throws NumberFormatException for a non-numeric count, and that
        // exception reaches the caller.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PushUtils.getLauncherClassName(context));
        intent.putExtra("badge_count", Integer.parseInt(count));

        context.sendBroadcast(intent);
    }
    /**
     * 푸쉬 data keepalive(송수신 간격) 설정
     *
     * @param context
     * @param interval: 송신간격
     */
    public void setKeepAliveInterval(Context context, long interval)
    {
        // Passes the interval to PushHandler without loading config first.
        PushHandler.getInstance().setKeepAliveInterval(context, interval);
    }
    /**
     * 매니패스트 파일 변경 설정
     *
     * @param context
     * @param fn : 파일명
     */
    public void setManifestFile(Context context, String fn)
    {
        if(!initialized) initConfig(context);

        // Prefixes the name with "res/": "push.xml" is stored as "res/push.xml". It is stored
        // through setUserStringToStorage, not setStringToStorage.
        fn = "res/" + fn;
        PushUtils.setUserStringToStorage("KEY_MANIFEST_FILE", fn, context);
    }
    /**
     * mqtt keepalive(송수신 간격) 설정
     *
     * @param context
     * @param interval: 송신간격
     */
    public void setMqttKeepAliveInterval(Context context, long interval)
    {
        // Like setKeepAliveInterval, but for the MQTT connection interval; it also skips
        // initialization.
        PushHandler.getInstance().setMqttKeepAliveInterval(context, interval);
    }
    /**
     * 푸쉬 모듈 로그 출력 여부 설정
     *
     * @param print true: log 출력 on, false: log 출력 off
     */
    public void setPushDebugOn(boolean print)
    {
        // Sets a DebugLog flag that is not tied to this instance, so it affects logging for the
        // whole push module.
        DebugLog.setDebugOn(print);
    }
    /**
     * Push Json 데이터를 저장
     *
     * @param context
     * @param push_json_data
     */
    public void setPushJsonData(Context context, String push_json_data)
    {
        // Stores the raw string through PushHandler; no JSON validation is done here.
        PushHandler.getInstance().setPushJsonData(context, push_json_data);
    }
    public void setUserInfo(Context context, String cuid, String cname, String stbid)
    {
        // Passes stbid to PushHandler together with the user ids; no initialization or STB_ID
        // storage happens here.
        PushHandler.getInstance().setUserInfo(context, cuid, cname, stbid);
    }
    /**
     * 푸시 서비스를 시작한다.
     * @param context
     */
    public void startPushService(Context context)
    {
        // Starts the service without an init check or network check.
        PushHandler.getInstance().startPushService(context);
    }
    /**
     * PushAgent를 종료한다.
     *
     * @param context
     */
    public void stopPushAgent(Context context)
    {
        if (!initialized) initConfig(context);

        // Loads config first so PushHandler knows which agent to stop.
        PushHandler.getInstance().stopPushAgent(context);
    }
    /**
     * 푸시서비스 stop을 대기시킨다.
     * @param context
     */
    public void stopPushService(Context context)
    {
        // Delegates directly with no init check.
        PushHandler.getInstance().stopPushService(context);
    }
    /**
     * 푸쉬 서비스 해제
     *
     * @param context
     */
    public void unregisterPushService(Context context)
    {
        if (!initialized) initConfig(context);

        // Clearing initialized after unregistering makes the next call reload config through
        // initConfig.
        PushHandler.getInstance().unregisterPushService(context);
        initialized = false;
    }
    /**
     * 사용자 인증 해제(해지) 서비스
     *
     * @param context
     * @param cuid
     * @param cname
     */
    public void unregisterPushUser(Context context, String cuid, String cname)
    {
        if (!initialized) initConfig(context);

        // The cuid and cname from the caller are passed on unchanged.
        PushHandler.getInstance().unregistPushUser(context, cuid, cname);
    }
    /**
     * 그룹에서 해제합니다.
     *
     * @param context
     * @param target 그룹 이름
     */
    public void unregisterUserGroup(Context context, String target)
    {
        if (!initialized) initConfig(context);

        // Mirrors registerUserGroup; the target name is passed through unchecked.
        PushHandler.getInstance().unregisterUserGroup(context, target);
    }
    /**
     * [UPDATE] 가입자 앱구매 정보
     *
     * @param context
     * @param id    : 가입자 앱구매 ID
     * @param cuid  : 가입자 CUID
     * @param callback: 요청 결과 콜백 함수
     */
    public void updatePurchase(Context context, String id, String cuid, final Callback callback) {
        if (!initialized) initConfig(context);

        try {
            // The timeout defaults to 10000 ms when UMPC_UMPC_TIMEOUT is not stored.
            int defaultTimeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10 * 1000); // umpc 기본 사용 값 10초

            String _url = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");
            // Without a stored server URL it returns without calling the callback.
            if (TextUtils.isEmpty(_url)) return;

            Map<String, String> updatePurchaseParams = new HashMap<>();
            // The path is appended directly to the stored URL: a base ending in "/" gives
            // ".../mobile/purchase".
            updatePurchaseParams.put("url", _url + "mobile/purchase");
            updatePurchaseParams.put("timeout", defaultTimeout + "");
            updatePurchaseParams.put("appId", PushUtils.getAppId(context));
            updatePurchaseParams.put("cuid", cuid);
            updatePurchaseParams.put("id", id);

            String _saved_ids = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");
            // Ids already recorded by handleResult stop here. For example, with saved "a,b,c" and
            // id "b", the callback gets code 201 on the caller's thread and no request is sent.
            if (TextUtils.isEmpty(_saved_ids) == false) {
                String[] _ids_arr = _saved_ids.split(",");
                List<String> _array_id = new ArrayList<>(Arrays.asList(_ids_arr));

                if (_array_id.contains(id)) {
                    try {
                        JSONObject resultJson = new JSONObject();
                        resultJson.put("code", 201);
                        resultJson.put("message", "campain id " + id + " is already purchase");
                        callback.onResult(resultJson);
                        return;
                    } catch (JSONException e) {
                    }
                }
            }

            // Each request needs a new task, because an AsyncTask can run only once.
            ServerRequestTask serverRequestTask = new ServerRequestTask(context);
            serverRequestTask.setListener(callback);

            // Runs on the shared thread pool, so several requests can be in flight at once.
            serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updatePurchaseParams);
        }
        catch (Exception e)
        {

        }
    }
    /**
     * [UPDATE] 가입자 최신 세션 업데이트
     *
     * @param context
     * @param cuid: 가입자 CUID
     * @param callback: 요청 결과 콜백 함수
     */
    public void updateSession(Context context, String cuid, final Callback callback)
    {
        if (!initialized) initConfig(context);

        try
        {
            // The same 10000 ms default timeout as the purchase request.
            int defaultTimeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10 * 1000); // umpc 기본 사용 값 10초
            String _url = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");
            // With no stored server URL, nothing is sent and the callback is not called.
            if (TextUtils.isEmpty(_url)) return;

            Map<String, String> updateSessionParams = new HashMap<>();
            // The session path is appended to the stored base URL in the same way as for
            // purchases.
            updateSessionParams.put("url", _url + "mobile/last-session");
            updateSessionParams.put("timeout", defaultTimeout + "");
            updateSessionParams.put("appId", PushUtils.getAppId(context));
            updateSessionParams.put("cuid", cuid);

            // The session map has no id, so handleResult tags the response with "-1" and does not
            // record it as a purchase.
            ServerRequestTask serverRequestTask = new ServerRequestTask(context);
            serverRequestTask.setListener(callback);
            serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateSessionParams);
        }
        catch (Exception e)
        {}
    }
    /**
     * [UPNS] 수신확인 전송 함수
     *
     * @param context
     * @param pushMsg
     */
    public void upnsMessageReceiveConfirm(Context context, String pushMsg)
    {
        if (!initialized) initConfig(context);

        // The receive-confirm type must be set and differ from "auto". An empty or "auto" type
        // only logs and sends nothing.
        PushConfigInfo pushConfigInfo = getPushConfigInfo(context);
        String mReceiveConfirmType = pushConfigInfo.getReceiveConfirmType();
        if (TextUtils.isEmpty(mReceiveConfirmType) || "auto".equals(mReceiveConfirmType))
        {
            DebugLog.d(TAG, "[upnsMessageReceiveConfirm] Not Supported type.");
        }
        else
        {
            AckRequest ack_msg = new AckRequest();
            // Status "1", with the raw pushMsg itself as the unique key, unlike the parsed status
            // "2" acknowledgement in pushMessageReceiveConfirm.
            ack_msg.setStatus("1");
            ack_msg.setMsgUniqueKey(pushMsg);
            ack_msg.setPnsid("UPNS");

            // The action is the package name plus ".ACTION_UPNS", and the BUNDLE extra tells the
            // receiver what to do.
            Intent serviceIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
            serviceIntent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
            serviceIntent.putExtra("receive_msg_info", ack_msg);
            PushUtils.sendBroadcast(context, serviceIntent);
        }
    }
    /**
     * [UPNS] 구독 리퀘스트 전송 함수
     *
     * @param context
     */
    public void upnsSubscribe(Context context)
    {
        if (!initialized) initConfig(context);

        // The same action as the receive confirm, with BUNDLE set to subscribe; the push service
        // is then started directly.
        Intent serviceIntent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        serviceIntent.putExtra("BUNDLE", ".UPNS_SUBSCRIBE");
        PushUtils.sendBroadcast(context, serviceIntent);

        PushHandler.getInstance().startPushService(context);
    }
    /**
     * Posts one request map as JSON on a background thread and gives the parsed response to
     * listener on the main thread. The response is tagged with url and id so handleResult can
     * record purchases.
     */
    private class ServerRequestTask extends AsyncTask<Map, Void, JSONObject>
    {
        /**
         * Must be set before execute; handleResult calls it for every non-null result.
         */
        Callback listener;
        private Context context;

        public ServerRequestTask(Context $context)
        {
            // Kept for the network post and for the campaign id storage in handleResult.
            context = $context;
        }
        protected JSONObject requestInBackground(Map... params)
        {
            PushNetworkManager net = new PushNetworkManager();
            JSONObject resultObj = null;
            // Only the first map is used; the callers always pass exactly one.
            Map<String, String> requestInfo = (Map<String, String>) params[0];
            String url = requestInfo.get("url");
            // A missing timeout falls back to 30000 ms; the callers always supply one, usually
            // 10000.
            int timeout = Integer.parseInt(requestInfo.getOrDefault("timeout", "30000"));

            net.setTimeout(timeout);

            // Removing url and timeout changes the caller's map, so only appId, cuid and id, if
            // present, go into the JSON body.
            params[0].remove("url");
            params[0].remove("timeout");

            try
            {
                String result = net.postJSON(url, new JSONObject(params[0]), context, "application/json; charset=utf-8");
                resultObj = new JSONObject(result);

                // url and id are added to the response so handleResult can recognize a purchase
                // reply and its campaign id; id is "-1" for session requests.
                resultObj.put("url", url);
                resultObj.put("id", requestInfo.getOrDefault("id", "-1"));
            } catch (IOException e) {
                // A network failure returns code 9999 with the exception message, so the callback
                // still runs.
                e.printStackTrace();
                try {
                    resultObj = new JSONObject();
                    resultObj.put("code", 9999);
                    resultObj.put("message", e.getMessage());
                }
                catch (Exception ee)
                {

                }
            } catch (JSONException e) {
                // A response that is not valid JSON leaves resultObj null, so handleResult returns
                // and the callback never runs.
                e.printStackTrace();
            }
            return resultObj;
        }
        protected void handleResult(JSONObject result)
        {
            if (result == null)
            {
                return;
            }

            // The url tag added in the background step decides whether the reply is for a
            // purchase.
            String url = result.optString("url");

            // Any non-null purchase response records the id, whatever its code, including 9999
            // failures, which carry the id "-1" tag through optString as an empty string.
            if (url.contains("mobile/purchase"))
            {
                String id = result.optString("id");
                String saved = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");

                StringBuffer sb = new StringBuffer();
                if (TextUtils.isEmpty(saved) == false)
                {
                    String[] _ids_arr = saved.split(",");
                    List<String> _array_id = new ArrayList<>(Arrays.asList(_ids_arr));

                    // Appends a new id and drops the oldest once there are more than ten. For
                    // example, saved "1,...,10" with id "11" becomes "2,...,11"; an id already
                    // present leaves the list as it is.
                    if (_array_id.contains(id) == false)
                    {

                        _array_id.add(id);
                        if (_array_id.size() > 10) _array_id.remove(0);
                    }


                    // All but the last element are joined with commas, and the last one becomes id
                    // so it is appended without a trailing comma.
                    for (int i=0; i < _array_id.size() - 1; i++) {
                        String item = _array_id.get(i);
                        sb.append(item);
                        sb.append(",");
                    }
                    id = _array_id.get(_array_id.size() - 1);
                }

                // With nothing saved before, the stored list is just this id.
                sb.append(id);
                PushUtils.setStringToStorage("UMPC_CAMPAIN_IDS", sb.toString(), context);
            }

            try {
                // The internal tags are removed so the callback sees only the server's fields.
                result.remove("url");
                result.remove("id");
            }
            catch (Exception e)
            {

            }
            // Runs for every non-null result, including error codes 9999 and the server's own
            // codes.
            listener.onResult(result);
        }
        @Override
        protected JSONObject doInBackground(Map... params) {

            // Runs off the main thread; the network post happens in requestInBackground.
            return requestInBackground(params);

        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // onPostExecute runs on the main thread, so the storage update and the callback happen
            // there.
            handleResult(result);
        }
        public void setListener(Callback listener) {
            this.listener = listener;
        }

    }
    /**
     * [Init Server] 푸쉬 서버 초기화 설정
     *
     * @param context
     */
    public void initPushServer(Context context, JSONObject jsonObject)
    {
        // Server settings are applied on every call, even after initialization, so URLs and push
        // type can be changed later; the rest runs only once.
        applyServerSettings(context, jsonObject);

        if (initialized)
        {
            DebugLog.d(TAG, "[initPushServer] Already Registered.");
            return;
        }

        // Called for its side effect: getPushConfigInfo runs initConfig, which sets initialized,
        // so later calls return early at the check above.
        getInstance().getPushConfigInfo(context);
        // Encryption runs before the config is applied, so the stored shared values are already
        // encrypted when PushHandler reads them.
        PushUtils.encryptSharedInfo(context);
        applyPushConfig(context, jsonObject);
        // 기타 설정
        PushUtils.setEtcParamSettings(context, jsonObject);
    }
    /**
     * 푸시 메시지 읽음 처리
     *
     * @param context
     * @param pushMsg :  Push수신을 통해 전달받은 메시지 원문
     * @param type:    "1"이면 메시지의 뱃지 번호를, 그 외에는 이 값을 현재 뱃지 번호로 사용
     */
    public void pushMessageReadConfirm(Context context, String pushMsg, String type)
    {
        // When not initialized, the full initPushServer runs with null settings before the message
        // is parsed.
        if (!initialized) getInstance().initPushServer(context);

        String cuid, psid, messageId, seqNo, senderCode, sendDate, dbIn, pnsid;
        AckRequest ack_msg = new AckRequest();
        // The badge defaults to type. Only "1" reads BADGENO or badgeno from the message, falling
        // back to "0"; type "-1" therefore sends badge "-1".
        String badgeno = type;
        try
        {
            JSONObject jsonObject = new JSONObject(pushMsg);

            // Same UPNS and GCM split as pushMessageReceiveConfirm, but UPNS DB_IN has no explicit
            // empty default here.
            if(!jsonObject.has("mps"))
            {
                cuid = PushUtils.getStringJson(jsonObject, "CUID");
                psid = PushUtils.getStringJson(jsonObject, "PSID");
                messageId = PushUtils.getStringJson(jsonObject, "MESSAGEID");
                seqNo = PushUtils.getStringJson(jsonObject, "SEQNO");
                senderCode = PushUtils.getStringJson(jsonObject, "SENDERCODE");
                sendDate = PushUtils.getStringJson(jsonObject, "SENDDATE");
                dbIn = PushUtils.getStringJson(jsonObject, "DB_IN");

                if(type.equals("1"))
                {
                    badgeno = PushUtils.getStringJson(jsonObject, "BADGENO", "0");
                }

                pnsid = "UPNS";
            }
            else
            {
                JSONObject jsonPush = jsonObject.getJSONObject("mps");
                psid = PushUtils.getStringFromStorage("GCM_PSID", context);
                cuid = PushUtils.getStringFromStorage("CUID", context);
                messageId = PushUtils.getStringJson(jsonPush, "messageuniquekey");
                seqNo = PushUtils.getStringJson(jsonPush, "seqno");
                senderCode = PushUtils.getStringJson(jsonPush, "sender");
                sendDate = PushUtils.getStringJson(jsonPush, "senddate");
                dbIn = PushUtils.getStringJson(jsonPush, "db_in");
                // The push key exists only in GCM-form payloads, so UPNS acknowledgements leave it
                // unset.
                ack_msg.setPushKey(PushUtils.getStringJson(jsonPush, "pushkey"));

                if(type.equals("1"))
                {
                    badgeno = PushUtils.getStringJson(jsonPush, "badgeno", "0");
                }

                pnsid = "GCM";
            }

            ack_msg.setCuid(cuid);
            ack_msg.setPsid(psid);
            ack_msg.setSeqNo(seqNo);
            ack_msg.setAppId(PushUtils.getAppId(context));
            ack_msg.setSenderCode(senderCode);
            ack_msg.setSendDate(sendDate);
            ack_msg.setDbIn(dbIn);
            // Status "3" marks a read confirmation, unlike "2" for receipt and "1" for the UPNS
            // receive confirm.
            ack_msg.setStatus("3");
            ack_msg.setBadgeNo(badgeno);
            ack_msg.setMsgUniqueKey(messageId);
            // Server URLs and the restart interval travel with the acknowledgement, taken from
            // PushHandler's current config.
            ack_msg.setReceivertServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl());
            ack_msg.setUpnsServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getUpnsServerUrl());
            ack_msg.setUpnsRestartInterval(PushHandler.getInstance().getPushConfigInfo(context).getUpnsRestartInterval());
            ack_msg.setPnsid(pnsid);

            PushHandler.getInstance().pushMessageReadConfirm(context, ack_msg);
        }
        catch (Exception e)
        {
            // Parse failures and missing keys are logged, and no read confirmation is sent.
            Log.e("Exception::", e.getMessage());
        }
    }
    /**
     * 푸시 서비스 등록 함수
     *
     * @param context
     * @param jsonObject
     */
    public void registerPushService(Context context, JSONObject jsonObject)
    {
        // The network is checked before anything else, so an offline call changes no settings.
        if (!PushUtils.checkNetwork(context))
        {
            DebugLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if (!initialized)
        {
            initConfig(context);
        }

        // 기타 설정
        PushUtils.setEtcParamSettings(context, jsonObject);
        // 푸시 서비스 등록
        PushHandler.getInstance().registerPushService(context);
    }
    /**
     * 메시지 전송
     *
     * @param context
     * @param title   : 메시지 제목
     * @param msg     : 전송할 메시지
     * @param cuid    : 푸시를 받을 단말의 CUID
     * @param msgType : 메시지 카테고리
     */
    public void sendPushMessage(Context context, String title, String msg, String cuid, String msgType)
    {
        if (!initialized) initConfig(context);

        if (TextUtils.isEmpty(cuid))
        {
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        // The same fixed fields as the deprecated overload, but the caller supplies the message
        // type.
        PushHandler.getInstance().sendPushMessage(context, cuid, context.getPackageName(), title, "alert.aif", "", "E", "device-android", msg, "3", "N", msgType);
    }
    /**
     * 푸쉬 서비스 등록
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void registerPushService(Context context, String stbId)
    {
        // Deprecated path: the STB id is saved, then the one-argument overload runs, which repeats
        // the network and init checks.
        if (!PushUtils.checkNetwork(context))
        {
            DebugLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if (!initialized)
        {
            initConfig(context);
        }

        // STB ID 저장
        if (!TextUtils.isEmpty(stbId))
        {
            // STB_ID is written to storage and also handed to PushUtils.setStbId.
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }
        else
        {
            DebugLog.e(TAG, "[registerPushService] stbId is null.");
        }
        // Skips registration when it has already been done, as registerPushService(Context) does.
        registerPushService(context);
    }
    /**
     * [RegisterPush] 사용자 등록 함수
     *
     * @param context
     * @param jsonObject
     */
    public void registerPushUser(Context context, JSONObject jsonObject)
    {
        if (!initialized) initConfig(context);

        try {
            // Extra settings are stored before the user registration request goes out.
            PushUtils.setEtcParamSettings(context, jsonObject);

            // A missing CUID or CNAME becomes an empty string rather than failing.
            String _cuid = jsonObject.has("CUID") ? jsonObject.getString("CUID") : "";
            String _cname = jsonObject.has("CNAME") ? jsonObject.getString("CNAME") : "";

            PushHandler.getInstance().registPushUser(context, _cuid, _cname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 사용자 인증 등록 서비스 : stbId 포함
     *
     * @param context
     * @param cuid
     * @param cname
     * @param stbId
     */
    @Deprecated
    public void registerServiceAndUser(Context context, String cuid, String cname, String stbId)
    {
        // Saves the STB id like the deprecated registerPushService, then delegates to the
        // three-argument form, which checks the network again.
        if (!PushUtils.checkNetwork(context))
        {
            DebugLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        if (!initialized) initConfig(context);

        // STB ID 저장
        if (!TextUtils.isEmpty(stbId))
        {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }
        else
        {
            DebugLog.e(TAG, "[registerServiceAndUser] stbId is null.");
        }
        // 푸쉬 서비스 + 인증 서비스 동시참여
        registerServiceAndUser(context, cuid, cname);
    }
    /**
     * 메시지 전송
     *
     * @param context
     * @param title    : 메시지 제목
     * @param msg      : 전송할 메시지
     * @param cuid     : 푸시를 받을 단말의 CUID
     * @param msgType  : 메시지 카테고리
     * @param reserved : 사용하지 않음
     */
    public void sendPushMessage(Context context, String title, String msg, String cuid, String msgType, String reserved)
    {
        if (!initialized) initConfig(context);

        if (TextUtils.isEmpty(cuid))
        {
            cuid = PushUtils.getStringFromStorage("CUID", context);
        }
        // reserved is not read; the call matches the five-argument overload.
        PushHandler.getInstance().sendPushMessage(context, cuid, context.getPackageName(), title, "alert.aif", "", "E", "device-android", msg, "3", "N", msgType);
    }
    public void unregisterPushService(Context context, JSONObject jsonObject)
    {
        // Like unregisterPushService(Context), but the extra settings from the JSON are stored
        // before the service is removed.
        if (!initialized) initConfig(context);

        // 기타 설정
        PushUtils.setEtcParamSettings(context, jsonObject);
        // 푸시 서비스 탈퇴
        PushHandler.getInstance().unregisterPushService(context);
        // Cleared so the next call loads config again.
        initialized = false;
    }
    /**
     * [UnregisterPush] 사용자 해지 함수
     *
     * @param context
     * @param jsonObject
     */
    public void unregisterPushUser(Context context, JSONObject jsonObject)
    {
        if (!initialized) initConfig(context);
        try
        {
            // The user to remove is read from CUID and CNAME, defaulting to empty strings.
            String _cuid = jsonObject.has("CUID") ? jsonObject.getString("CUID") : "";
            String _cname = jsonObject.has("CNAME") ? jsonObject.getString("CNAME") : "";

            PushHandler.getInstance().unregistPushUser(context, _cuid, _cname);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * [UPDATE] 가입자 앱구매 정보
     *
     * @param context
     * @param jsonObject
     * @param callback:  요청 결과 콜백 함수
     */
    public void updatePurchase(Context context, JSONObject jsonObject, final Callback callback)
    {
        if (!initialized) initConfig(context);

        Map<String, String> updatePurchaseParams = new HashMap<>();

        // The "url" key supplies the server base, held in the variable id, and the campaign id
        // comes from the "id" key.
        String id = jsonObject.optString("url");
        int timeout = jsonObject.optInt("timeout");
        String cuid = jsonObject.optString("cuid");
        String campaign_ids = jsonObject.optString("id");
        String _saved_ids = PushUtils.getStringFromStorage("UMPC_CAMPAIN_IDS", context, "");
        if (TextUtils.isEmpty(_saved_ids) == false)
        {
            String[] _ids_arr = _saved_ids.split(",");
            List<String> _array_id = new ArrayList<>(Arrays.asList(_ids_arr));

            // The duplicate check runs before the URL fallback, with the same 201 reply as the
            // string overload.
            if (_array_id.contains(campaign_ids))
            {
                try {
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("code", 201);
                    resultJson.put("message", "campain id " + campaign_ids + " is already purchase");
                    callback.onResult(resultJson);
                    return;
                }
                catch (JSONException e)
                {
                }
            }
        }

        // An empty url falls back to the stored UMPC_SERVER_URL.
        if (TextUtils.isEmpty(id)) id = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");

        // optInt returns 0 for a missing timeout, so 0 or a negative value uses the stored timeout
        // or 10000 ms.
        if (timeout <= 0)
        {
            int defaultTimeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10 * 1000); // umpc 기본 사용 값 10초
            timeout = defaultTimeout;
        }

        // The path is appended to whichever base was chosen above, exactly as in the string
        // overload.
        updatePurchaseParams.put("url", id + "mobile/purchase");
        updatePurchaseParams.put("timeout", timeout + "");
        updatePurchaseParams.put("appId", PushUtils.getAppId(context));
        updatePurchaseParams.put("cuid", cuid);
        updatePurchaseParams.put("id", campaign_ids);


        ServerRequestTask serverRequestTask = new ServerRequestTask(context);
        serverRequestTask.setListener(callback);

        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updatePurchaseParams);
    }
    /**
     * [UPDATE] 가입자 최신 세션 업데이트
     *
     * @param context
     * @param jsonObject
     * @param callback:   요청 결과 콜백 함수
     */
    public void updateSession(Context context, JSONObject jsonObject, final Callback callback)
    {
        if (!initialized) initConfig(context);

        Map<String, String> updateSessionParams = new HashMap<>();

        // As in updatePurchase, "url" holds the base URL despite the variable name.
        String id = jsonObject.optString("url");
        int timeout = jsonObject.optInt("timeout");
        String cuid = jsonObject.optString("cuid");

        // A missing url falls back to the stored server URL.
        if (TextUtils.isEmpty(id)) id = PushUtils.getStringFromStorage("UMPC_SERVER_URL", context, "");

        // A timeout of 0 or less uses the stored or default 10000 ms.
        if (timeout <= 0)
        {
            int defaultTimeout = PushUtils.getIntFromStorage("UMPC_UMPC_TIMEOUT", context, 10 * 1000); // umpc 기본 사용 값 10초
            timeout = defaultTimeout;
        }

        updateSessionParams.put("url", id + "mobile/last-session");
        updateSessionParams.put("timeout", timeout + "");
        updateSessionParams.put("appId", PushUtils.getAppId(context));
        updateSessionParams.put("cuid", cuid);

        ServerRequestTask serverRequestTask = new ServerRequestTask(context);
        serverRequestTask.setListener(callback);

        serverRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, updateSessionParams);
    }
    /**
     * [Init Server] stbId 저장 후 서버 초기화
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void initPushServer(Context context, JSONObject jsonObject, String stbId)
    {
        // STB ID 저장
        if (!TextUtils.isEmpty(stbId))
        {
            // Saves the STB id before delegating, so it is stored even if initialization was
            // already done.
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }
        else
        {
            DebugLog.e(TAG, "[initPushServer] stbId is null.");
        }
        // The server settings and one-time initialization follow in initPushServer(Context,
        // JSONObject).
        initPushServer(context, jsonObject);
    }
    /**
     * 푸시 메시지 읽음 처리
     *
     * @param context
     * @param seqno    Push 수신을 통해 전달받은 메시지의 일련번호
     * @param senderCode: Push 수신을 통해 전달받은 메시지의 SenderCode
     * @param dbIn:    Push 수신을 통해 전달받은 메시지의 Push메시지 내부 DatabaseIn 여부
     *
     * @see PushManager#pushMessageReadConfirm
     */
    public void pushMessageReadConfirm(Context context, String seqno, String senderCode, String dbIn)
    {
        // Sends only when PushUtils.isServerVersionOver41 is true; otherwise pushServiceType stays
        // "upms" and nothing is sent.
        AckRequest ack_msg = new AckRequest();
        String pushServiceType = "upms";
        if(PushUtils.isServerVersionOver41(context))
        {
            pushServiceType = "posm";
        }
        if(!pushServiceType.equals("upms"))
        {
            // An empty dbIn becomes "N".
            if(dbIn.isEmpty()) dbIn = "N";

            String gcmPsid = PushUtils.getStringFromStorage("GCM_PSID", context);
            String cuid = PushUtils.getStringFromStorage("CUID", context);

            ack_msg.setStatus("3");
            // These three reads use PushHandler directly, before getPushConfigInfo below runs
            // initConfig on an uninitialized instance.
            ack_msg.setReceivertServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getReceiverServerUrl());
            ack_msg.setUpnsServerUrl(PushHandler.getInstance().getPushConfigInfo(context).getUpnsServerUrl());
            ack_msg.setUpnsRestartInterval(PushHandler.getInstance().getPushConfigInfo(context).getUpnsRestartInterval());
            // pnsid is the configured push type rather than one taken from a message, since no
            // payload is given; no unique key or badge is set.
            ack_msg.setPnsid(getPushConfigInfo(context).getPushType());
            ack_msg.setSeqNo(seqno);
            ack_msg.setCuid(cuid);
            ack_msg.setAppId(PushUtils.getAppId(context));
            ack_msg.setPsid(gcmPsid);
            ack_msg.setDbIn(dbIn);
            ack_msg.setSenderCode(senderCode);

            PushHandler.getInstance().pushMessageReadConfirm(context, ack_msg);
        }
    }
    /**
     * 푸쉬 서비스 등록
     *
     * @param context
     * @param stbId
     * @param nextStbId
     *
     * @see PushManager#registerPushService
     */
    @Deprecated
    public void registerPushService(Context context, String stbId, String nextStbId)
    {
        // The first id is saved, then the one-string overload saves nextStbId. For example,
        // ("A","B") leaves STB_ID "B", while ("A","") keeps "A" and logs that stbId is null.
        if (!PushUtils.checkNetwork(context))
        {
            DebugLog.e(TAG, "[registerPushService] network is not connected.");
            return;
        }

        if (!initialized)
        {
            initConfig(context);
        }

        // STB ID 저장
        if (!TextUtils.isEmpty(stbId))
        {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }
        else
        {
            DebugLog.e(TAG, "[registerPushService] stbId is null.");
        }
        registerPushService(context, nextStbId);
    }
    /**
     * 서비스 등록과 사용자 인증 등록을 함께 요청 (설정 정보 포함)
     *
     * @param context
     * @param jsonObject
     */
    public void registerServiceAndUser(Context context, JSONObject jsonObject)
    {
        // When offline it returns before logging or applying any settings.
        if (!PushUtils.checkNetwork(context))
        {
            DebugLog.e(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        try {
            DebugLog.i("custom setting info", jsonObject != null ? jsonObject.toString(2) : "null");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!initialized) initConfig(context);

        try
        {
            // Server URLs and push type are applied first, then the extra settings, and only then
            // is the combined registration sent.
            applyServerSettings(context, jsonObject);
            PushUtils.setEtcParamSettings(context, jsonObject);

            // CUID and CNAME default to empty strings when absent.
            String _cuid = jsonObject.has("CUID") ? jsonObject.getString("CUID") : "";
            String _cname = jsonObject.has("CNAME") ? jsonObject.getString("CNAME") : "";

            PushHandler.getInstance().registerServiceAndUser(context, _cuid, _cname);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    /**
     * 메시지 전송
     *
     */
    public void sendPushMessage(Context context, String register_id, String applicationId, String title, String sound, String extra, String push_type, String device_type, String msg, String badgeno, String popup, String msgType)
    {
        // All message fields come from the caller; only an empty register_id is replaced by the
        // stored CUID.
        if (!initialized) initConfig(context);

        if (TextUtils.isEmpty(register_id))
        {
            register_id = PushUtils.getStringFromStorage("CUID", context);
        }
        PushHandler.getInstance().sendPushMessage(context, register_id, applicationId, title, sound, extra, push_type, device_type, msg, badgeno, popup, msgType);
    }
    /**
     * 메시지 전송
     *
     * @param context
     * @param register_id: 푸시를 받을 단말의 CUID
     * @param title     : 메시지 제목
     * @param msg       : 전송할 메시지
     * @param msgType   : 메시지 카테고리
     */
    public void sendPushMessage(Context context, String register_id, String applicationId, String title, String sound, String extra, String push_type, String device_type, String msg, String badgeno, String popup, String msgType, String pushKey)
    {
        // Same as the twelve-argument form, with pushKey also passed to PushHandler.
        if (!initialized) initConfig(context);

        if (TextUtils.isEmpty(register_id))
        {
            register_id = PushUtils.getStringFromStorage("CUID", context);
        }
        PushHandler.getInstance().sendPushMessage(context, register_id, applicationId, title, sound, extra, push_type, device_type, msg, badgeno, popup, msgType, pushKey);
    }
    /**
     * 푸쉬 서비스 해제
     *
     * @param context
     * @param stbId
     */
    @Deprecated
    public void unregisterPushService(Context context, String stbId)
    {
        // Saves the STB id before unregistering and then clears initialized like the other
        // unregister overloads.
        if (!initialized) initConfig(context);

        // STB ID 저장
        if (!TextUtils.isEmpty(stbId))
        {
            PushUtils.setStringToStorage("STB_ID", stbId, context);
            PushUtils.setStbId(stbId);
        }
        else
        {
            DebugLog.e(TAG, "[unregisterPushService] stbId is null.");
        }
        // 푸시 서비스 탈퇴
        PushHandler.getInstance().unregisterPushService(context);
        // Cleared so the next call loads config again through initConfig.
        initialized = false;
    }
}
