/*
 * Keeps one MQTT connection to a push server alive for the app. It connects in the background,
 * subscribes to a topic named after the stored client id, and schedules new attempts when the link
 * or the network drops. Entry points such as actionStart, actionReconnect, the broadcast receiver
 * and the network callback all lead into reconnectIfNecessary or connect. Those methods build the
 * connection from values kept in storage and hand incoming traffic to a PushCallback. The
 * connection, the client id, the last-connect time and the singleton are static, so all callers
 * share them. Throttles of 3 and 10 seconds, measured from lastConnectTime, limit how often a
 * connect starts, and failed attempts go through scheduleReconnect, whose Timer calls
 * actionReconnect later.
 */
package app.push2;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import push.PushCallback;
import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;
import app.push.common.PushConstants;
import app.push.common.PushLog;
import app.logging.LogConfig;
import app.mqtt.ConnectionException;
import app.mqtt.MqttConnectOptions;
import app.mqtt.MqttConnection;
import app.persistence.ClientPersistence;
import app.push.PushHandler;
import app.push.PushManager;
import app.push3.PushUtils;
import app.push3.PushWorkerManager;
import push.network.NetworkChecker;

import m.client.push.library.receiver.ServiceHandleReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class UpnsService {
    private final String tag = UpnsService.class.getSimpleName();

    /**
     * Shared by every instance and thread. It is null when no connection exists, and non-null does
     * not imply connected, so callers test isConnected before using it.
     */
    public static MqttConnection mConnection;
    /**
     * The client id read from storage under UPNS_PSID at each connect. It is used as MQTT client
     * id, user name and subscription topic.
     */
    public static String mMqttClientId = "";
    /**
     * Holds the last AsyncTask built by connect. It is assigned only after the blocking wait in
     * connect ends.
     */
    public AsyncTask<Void, Void, Void> mConnectTask = null;

    /**
     * Set while an attempt is in flight so a second connect returns early. It is cleared in
     * onPostExecute, on the failure paths and by startService.
     */
    private boolean connecting = false;
    private boolean autoReconnect = true;
    private final String startedKey = "isStarted"; // key to isStarted preference
    private final String retryIntervalKey = "retryInterval"; // key to retry interval preference
    private final String reallocateIntervalKey = "retryReallocateInterval";

    /**
     * Time of the first scheduleReconnect since the last successful subscribe. Zero means unset;
     * it is only used for the elapsed-time log.
     */
    private long reconnectStartTime = 0;
    private int reconnectCount = 0;          // 재연결 횟수.
    /**
     * At most one pending reconnect Timer. scheduleReconnect cancels the old one before creating a
     * new one.
     */
    Timer reconnectTimer = null;

    /**
     * Loaded lazily from PushHandler when null, or replaced by the config passed in the
     * actionStart intent.
     */
    private PushConfigInfo pushConfig;

    // The broadcast receiver to allow for this service to respond to network
    // changes.
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Network state and the current connection reference are logged before acting.
            DebugLog.d(tag, "[UPNSService] 네트워크 상태:" + UpnsService.isNetworkAvailable(context) + " :: 브로커 연결상태 :" + mConnection);

            try {
                if (UpnsService.isNetworkAvailable(context)) {
                    // reconnectIfNecessary may return early under its 10-second throttle.
                    // subscribeTopic still runs and starts a connect on its own thread if no live
                    // connection exists.
                    reconnectIfNecessary(context);          // If necessary, reconnect to the server

                    subscribeTopic(context);
                } else {
                    // If the network is down and no connection is held, there is nothing to drop.
                    if (mConnection == null)
                        return;

                    try {
                        // Only the shared reference is cleared. The old connection object is not
                        // disconnected here, so the next attempt builds a new one.
                        mConnection = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Static flags set and read through setForegroundService/getIsForegroundService and
     * setScreenLock/getIsScreenOn. Nothing in this class acts on them.
     */
    static boolean foregroundService = false;
    static boolean screenOn = false;
    /**
     * Created in setScreenLock when turning on, released and nulled 500 ms after turning off.
     */
    static PowerManager.WakeLock screenWakeLock = null;
    static Executor executor;
    /**
     * Initialised to the class-load time, but getInstance sets it to 0 when it creates the
     * singleton. As a result, the first throttle checks always pass.
     */
    static long lastConnectTime = System.currentTimeMillis();
    /**
     * Static so the screen on/off receiver is registered once per process, on the application
     * context.
     */
    static ServiceHandleReceiver handleReceiver = null;
    static UpnsService instance = null;

    static {
        // Five core threads, with idle ones ending after 10 seconds. Because the
        // LinkedBlockingQueue is unbounded, extra tasks wait in the queue rather than growing the
        // pool toward 50.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(5, 50, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPool.allowCoreThreadTimeOut(true);
        executor = threadPool;
    }

    /**
     * Guards registerLollipopNetworkReceiver so the same callback is registered with
     * ConnectivityManager only once per instance.
     */
    private boolean networkCallbackRegistered = false;


    /**
     * UPNS 서버커넥션이 생성되었으면 닫는다.
     */
    public static void connectionStop() {
        try {
            if (mConnection != null) {
                // Disconnects with a zero quiesce time and drops the shared reference. Any
                // exception is ignored, and the reference then stays set.
                mConnection.disconnect(0);
                mConnection = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * 싱글톤 객체를 반환한다.
     *
     * @return 싱글톤 객체를 반환한다.
     */
    public static UpnsService getInstance() {
        // Lazy creation without locking. Creating the instance also clears lastConnectTime so the
        // first reconnect is not throttled.
        if (instance == null) {
            DebugLog.e("UPNSJOBSERVIE", "Crate UPNSJOBSERVICE Instance");
            instance = new UpnsService();
            lastConnectTime = 0;
        }
        return instance;
    }

    private static boolean serverConfigRequested = false;  // 서버설정 정보를 요청한적 있는지의 여부

    public UpnsService() {

    }

// pending(최초), running(pending-running), complete(pending-running-complete)

    /**
     * TCP/SSL 연결 생성.
     *
     * @param context
     */
    private void connect(final Context context) {

        // A stored UPNS_STOP flag blocks all connects and tears down any existing connection.
        boolean isServiceStop = PushUtils.getBoolFromStorage("UPNS_STOP", context, false);
        if (isServiceStop) {
            PushLog.i("UPNS SERVICE already stopped");

            connectionStop();
            return;
        }

        // Config is needed before connecting. It is initialised through PushHandler if actionStart
        // has not set it.
        if(pushConfig == null){
            PushHandler.getInstance().initPushConfigInfo(context);
            pushConfig = PushHandler.getInstance().getPushConfigInfo(context);
        }
        DebugLog.d(tag, "[UPNSService] Connecting...");
        // Quick check without the lock. The synchronized block below repeats it before claiming
        // the flag.
        if (connecting) {
            DebugLog.d(tag, "[UPNSService] isConnecting..." + connecting);
            return;
        }

        // When offline, nothing is scheduled here; network broadcasts or callbacks start the next
        // attempt.
        if (!isNetworkAvailable(context)) {        // In case the network is disabled return.
            return;
        }

        /* 최근 연결 시간을 기억 (너무 자주 재연결하는 상황을 제한하기 위한 변수) */
        lastConnectTime = System.currentTimeMillis();

        //최초 연결 및 재연결 시 워커 실행
        PushWorkerManager.startWorker(context);

        // Without a stored client id there is no topic or user name, so the attempt ends.
        // connecting has not been set yet, so nothing needs clearing.
        mMqttClientId = PushUtils.getStringFromStorage("UPNS_PSID", context);
        DebugLog.d(tag, "[UPNSService] connect mMqttClientId: " + mMqttClientId);
        if (TextUtils.isEmpty(mMqttClientId)) {
            DebugLog.e(tag, "[UPNSService] psid is null");
            return;
        }

        // 이미 커넥션이 연결되어있는경우
        if (mConnection != null && mConnection.isConnected()) {
            // Clearing the flag here lets a later drop start a new connect.
            connecting = false;
            /**
             * 켜져있으면 연결 중이 아니다 (already connected, nothing is connecting: a later drop can reconnect)
             */
            PushLog.e("is connect [ connected ]");
            return;
        }

        // two callers (the reconnect thread and a receiver) can pass the check above together: only the first goes on
        synchronized (this) {
            if (connecting) {
                return;
            }
            connecting = true;
        }
        // Runs on the static executor. doInBackground opens the connection, a main-thread Handler
        // subscribes 3.5 s later, and onPostExecute schedules a retry if the connection is not up.
        AsyncTask<Void, Void, Void> connectTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... v) {

                try {

                    boolean isSsl = PushUtils.getBoolFromStorage("KEY_IS_UPNS_SSL", context, false);

                    String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);      // UPNS URL 정보 가져온다.

                    String sslPort = PushUtils.getStringFromStorage("KEY_SSL_PORT", context);
                    String tcpPort = PushUtils.getStringFromStorage("KEY_TCP_PORT", context);

                    if (isSsl) {
                        serverUrl = serverUrl.replaceAll("tcp", "ssl");
                        if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                            serverUrl = serverUrl.replaceAll(tcpPort, sslPort);
                        }
                    } else {
                        serverUrl = serverUrl.replaceAll("ssl", "tcp");
                        if (!TextUtils.isEmpty(sslPort) && !TextUtils.isEmpty(tcpPort)) {
                            serverUrl = serverUrl.replaceAll(sslPort, tcpPort);
                        }
                    }

                    // A confirm type of "manual" selects the four-argument MqttConnection
                    // constructor; any other value, default "auto", uses the three-argument one.
                    String notiConfirmType = PushUtils.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", context, "auto");
                    LogConfig.setDebugOn(DebugLog.mDebugOn);
                    LogConfig.setUseLogging(DebugLog.mDebugOn?"Y":"N", context);
                    DebugLog.d(tag, "[UPNSService] Request upns server url:" + serverUrl);

                    if (!TextUtils.isEmpty(serverUrl)) {
                        if(!TextUtils.isEmpty(notiConfirmType) && "manual".equals(notiConfirmType)) {
                            // The callback is attached before connect so incoming messages reach
                            // PushCallback.
                            mConnection = new MqttConnection(serverUrl, mMqttClientId, new ClientPersistence(), true);
                        }else{
                            mConnection = new MqttConnection(serverUrl, mMqttClientId, new ClientPersistence());
                        }
                        mConnection.setCallback(new PushCallback(context));

                        MqttConnectOptions opts = new MqttConnectOptions();
                        // A non-clean session keeps the subscription and queued QoS 1 messages on
                        // the server between connections.
                        opts.setCleanSession(false);

                        String notiType = PushUtils.getStringFromStorage("KEY_RECEIVE_CONFIRM_TYPE", context, "auto");

                        // Connection timeout in seconds, defaulting to 10 if storage has no value
                        // or reading it throws.
                        int timeOut = 10;
                        try {
                            timeOut = PushUtils.getIntFromStorage( "KEY_MQTT_TIMEOUT", context, 10);
                            PushLog.i("mqtt timeout : " + timeOut +" sec");
                        }catch(Exception e) {}

                        opts.setConnectionTimeout(timeOut);
                        // Keep-alive and ping-ack wait values come from PushUtils and are narrowed
                        // to int.
                        opts.setKeepAliveInterval((int) PushUtils.getMqttKeepAliveTime(context));
                        opts.setKeepAliveWaitSecs((int) PushUtils.getMqttKeepAliveWaitTime(context));    //pingack wait time 설정.

                        // The password is the hex of the client id's String.hashCode. For example,
                        // "abc" has hashCode 96354, which gives "17862"; a negative hash yields an
                        // eight-digit two's-complement hex.
                        String password = Integer.toHexString(mMqttClientId.hashCode());
                        opts.setUserName(mMqttClientId);
                        opts.setPassword(password.toCharArray());

                        // ROLLBACK_CON 처리
                        String rollBackKey = PushUtils.getStringFromStorage("ROLLBACK_CON", context, "N");
                        // When ROLLBACK_CON is "Y", the user name is replaced by that literal. The
                        // flag is reset to "N" only after a successful subscribe.
                        if("Y".equals(rollBackKey)){
                            opts.setUserName("ROLLBACK_CON");
                        }

                        try {
                            // Exceptions from connect are swallowed here, so a failed connect ends
                            // normally. onPostExecute then sees isConnected false and schedules a
                            // retry.
                            mConnection.connect(opts);
                        }catch(Exception e) {}

                        final String finalServerUrl = serverUrl;

                        // 연결완료 후 구독신청
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        // The subscribe runs on the main thread 3500 ms after connect returns.
                        // When it does not throw, the reconnect counters and both stored backoff
                        // intervals return to their first step.
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    // Subscribes to the client id's own topic at QoS 1.
                                    mConnection.subscribe(mMqttClientId, 1);

                                    reconnectStartTime = 0;
                                    reconnectCount = 0;

                                    DebugLog.d(tag, "[UPNSService] 접속 성공!! upns server url:" + finalServerUrl);
                                    DebugLog.d(tag, "[UPNSService] 접속 성공!! 접속아이디:" + mMqttClientId + " ::: 구독정보:" + mMqttClientId);
                                    DebugLog.d(tag, "[UPNSService] 접속 성공!! Keep alive time:" + (int) PushUtils.getMqttKeepAliveTime(context));
                                    DebugLog.d(tag, "[UPNSService] 접속 성공!! Keep alive wait secs:" + (int) PushUtils.getMqttKeepAliveWaitTime(context));

                                    //rollback_con_lock
                                    PushUtils.setStringToStorage("ROLLBACK_CON", "N", context);

                                    //Setting retry interval
                                    PushUtils.setLongToStorage(retryIntervalKey, PushConstants.RETRY_INTERVAL_CNT1, context);
                                    PushUtils.setIntToStorage(reallocateIntervalKey, PushConstants.REALLOCATE_INTERVAL_CNT1, context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 3500L);
                    }


                } catch (Exception e) {
                    // Reached for failures outside the inner connect call, such as building the
                    // connection or reading storage. Reason codes 6 and 2 get extra log lines.
                    connecting = false;

                    if (e instanceof ConnectionException) {
                        ConnectionException timeOutE = (ConnectionException) e;

                        if (timeOutE.getReasonCode() == 6) {
                            DebugLog.d(tag, "[UPNSService] ResponseCode: 6 (접속할 다른 서버를 알아내는 로직 구현해야함.)");
                        } else if (timeOutE.getReasonCode() == 2) {
                            DebugLog.d(tag, "[UPNSService] ResponseCode: 2 (해당 클라이언트아이디 허용하지 않음.)");
                        }

                        DebugLog.d(tag, "[UPNSService] ResponseCode: " + timeOutE.getReasonCode());
                    }
                    PushLog.w(PushLog.getTraceLog(e));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // Runs on the main thread after the background work, or not at all if the task was
                // cancelled.
                connecting = false;

                if (mConnection == null || mConnection.isConnected() == false) {
                    // Retry with the stepped backoff interval when no live connection resulted.
                    scheduleReconnect(context);
                }

                // If the network is gone, this second call replaces the timer just set with a
                // 60-second one. It also advances the stored backoff again.
                if (UpnsService.isNetworkAvailable(context) == false) {
                    scheduleReconnect(context, 60000);
                }
            }
        };

        PushLog.e(connectTask.getStatus().toString());
        if (connectTask.getStatus() != AsyncTask.Status.PENDING) {
            connectTask.executeOnExecutor(executor, new Void[0]);
        }

        try {
            /**
             * 6초 안에 접속 작업이 끝나지 않으면 커넥션을 정리하고 재연결을 예약한다.
             */
            DebugLog.d(tag, "[UPNSService] Start 상태:" + connectTask.getStatus());

            // A new AsyncTask is PENDING, so it is started here and the calling thread waits up to
            // 6000 ms for it. That wait is why callers run connect on their own threads.
            if (connectTask.getStatus() == AsyncTask.Status.PENDING) {
                connectTask.executeOnExecutor(executor, new Void[0]).get(6000, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            // 6초 동안 접속이 이루어지지않았다면...
            DebugLog.e(tag, "[UPNSService] Connection Error: " + e.getMessage() + "::: mConnectTask.getStatus(): " + connectTask.getStatus() + " :::mConnection: " + mConnection);
            // On timeout or another failure of the wait, a still-running task is cancelled and the
            // state is cleared so a scheduled retry can start a fresh connect.
            if (mConnection == null || mConnection.isConnected() == false) {
                if (connectTask.getStatus() == AsyncTask.Status.RUNNING) {
                    connectTask.cancel(true);
                    connectTask = null;
                }
                connecting = false;
                mConnection = null;
                PushLog.e("scheduleReconnt 01");
                scheduleReconnect(context);
            }
        }
        mConnectTask = connectTask;
    }

    /**
     * 상태값을 가져온다.
     *
     * @param context
     * @return TRUE: 정상상태, FALSE: 비정정상태.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Connectivity is judged entirely by NetworkChecker.isConnected.
        boolean status = new NetworkChecker(context).isConnected(context);
        return status;
    }

    /**
     * 닫혀진 접속을 다시 열기 위해 Timer를 이용한다.
     */
    private TimerTask createReconnectTask(Context context) {
        // Runs on the Timer's own thread and calls actionReconnect with server-info enabled, which
        // applies the 3-second throttle first.
        return new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setClass(context, ServiceHandleReceiver.class);
                intent.setAction(context.getPackageName() + ".RESTART_PUSHSERVICE");
                intent.putExtra("ACTION", ".RESTART_PUSHSERVICE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                actionReconnect(context);
            }
        };
    }

    /**
     * 시스템콜백으로 인해 자동메시지 확인응답 전송이 이루어지도록 한다.
     *
     * @param pushSeqId
     */
    private void sendPubAck(String pushSeqId) {
        try {
            // The ack for pushSeqId is sent only on a live connection. Otherwise nothing is sent
            // and no error is reported.
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.pubAck(pushSeqId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 접속을 위한 Topic을 구독신청한다.
     *
     * @param context
     */
    private void subscribeTopic(Context context) {
        try {
            // With a live connection this only subscribes again. Otherwise it starts a connect on
            // a new thread.
            if (mConnection != null && mConnection.isConnected()) {
                mConnection.subscribe(mMqttClientId, 1);
                PushLog.i("subscribe [" + mMqttClientId + "]");
            }else{
                // start connection async: connect waits up to 6 seconds, and this is also called on the main thread
                (new Thread(new Runnable() {
                    public void run() {
                        connect(context);
                    }
                })).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 재연결시 서버에서 Reconnection 정보를 운영서버로부터 요청받는다.
     *
     * @param context
     */
    private void requestReconnectInfo(Context context) {
        // 우선 새로운 UPNS서버를 Request한다.
        final Context finalContext = context;
        // Asks the server for reconnect info only when the network is up and a server URL is
        // stored. Otherwise it logs the reason.
        final String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);
        if (PushUtils.checkNetwork(context) && (!TextUtils.isEmpty(serverUrl))) {
            UpnsPushService mTask = new UpnsPushService() {
                @Override
                public void taskCompleted(final Map<String, String> result) {
                    DebugLog.d(tag, tag + " RECONNECT_SERVERINFO task Completed! resultCode:: " + result.toString());

                    // 새로운 업스서버정보로 재접속하기 위해
                    if (mConnection != null && mConnection.isConnected()) {
                        try {
                            mConnection.disconnect(0);
                            mConnection = null;
                            reconnectCount = 0;
                        } catch (ConnectionException e) {
                            e.printStackTrace();
                        }
                    }

                    //UPNS접속 연결한다.
                    reconnectIfNecessary(finalContext);
                }
            };
            mTask.getReconnectInfo(context);
        } else {
            String reason = "";

            if (TextUtils.isEmpty(serverUrl)) {
                reason = "UPNS SERVER INFO( Url ) is NULL";
            } else if (!PushUtils.checkNetwork(context)) {
                reason = "Network Error: Not connected.";

            } else {
                return;
            }

            PushLog.e(reason);

        }
    }

    /**
     * 서비스 시작
     *
     * @param context
     */
    private synchronized void startService(Context context) {
        // Synchronized, so concurrent starts on the same instance run one at a time.
        DebugLog.d(tag, "[UPNSService] Starting service...");

        // Clears the in-flight flag before connecting, so this start is not blocked by an earlier
        // attempt that left it set.
        connecting = false;

        if ((mConnection != null && mConnection.isConnected())) {
            DebugLog.d(tag, "[UPNSService] Attempt to start connection that is already active");
            return;
        }

        // Establish an connection ASYNC:
        connect(context);

        try {
            // Unregistering first avoids a duplicate registration. If the receiver was never
            // registered, Android throws, and the exception is ignored.
            if (networkReceiver != null)
                context.unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }

        try {
            // From Android 13 on, registerReceiver needs an explicit exported or not-exported
            // flag; this passes RECEIVER_EXPORTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(networkReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
            }else {
                // Register a connectionListener to listen for when the network connects or disconnects
                context.registerReceiver(networkReceiver, new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (Exception e) {
        }
    }

    /**
     * 예약된 재연결 타이머를 취소한다.
     */
    private void cancelReconnectTimer() {
        // Timer.cancel discards pending tasks and ends the timer thread, so a cancelled timer
        // cannot be reused and is nulled.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        return;
    }

    public void actionPubAck(Context context, String pushSeqId){
        this.sendPubAck(pushSeqId);
    }

    public void actionReallocate(Context context) {
        Random randomGenerator = new Random();
        // The delay is random in 1..N ms, with N the stored reallocate interval (default CNT1).
        // For example, with N = 5000 the delay falls between 1 and 5000 ms. nextInt needs N > 0.
        int randomInt = randomGenerator.nextInt(PushUtils.getIntFromStorage(reallocateIntervalKey, context, PushConstants.REALLOCATE_INTERVAL_CNT1)) + 1;

        DebugLog.d(tag, "[UPNSService] actionReallocate..." + "interval: " + randomInt);

        // requestReconnectInfo runs on the main looper after that random delay.
        Handler mHandler = new Handler(context.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            public void run() {
                requestReconnectInfo(context);
            }
        }, randomInt);
    }

    public void actionReconnect(Context context) {
        actionReconnect( context, true);
    }


    /**
     * 서비스 진입점.
     *
     * @param context
     * @param intent
     */
    public void actionStart(final Context context, Intent intent) {
        DebugLog.d(tag, tag + " upnsservice actionStart");

        // A PushConfigInfo passed in the intent replaces the current config, and its restart
        // interval, push type and confirm type are saved to storage.
        if(intent.getSerializableExtra("push_config_info") != null){
            pushConfig = (PushConfigInfo) intent.getSerializableExtra("push_config_info");
            if(pushConfig != null){
                PushUtils.setStringToStorage("RESTART_INTERVAL", pushConfig.getUpnsRestartInterval(), context);
                PushUtils.setStringToStorage("API_TYPE", pushConfig.getPushType(), context);
                PushUtils.setStringToStorage("KEY_RECEIVE_CONFIRM_TYPE", pushConfig.getReceiveConfirmType(), context);
                try {
                    // The restart interval in seconds becomes the keep-alive interval in ms. For
                    // example, "30" gives 30000. If parsing fails, it falls back to 60000 and
                    // reloads the config from PushHandler.
                    PushConstants.KEEP_ALIVE_INTERVAL = Integer.parseInt(pushConfig.getUpnsRestartInterval()) * 1000;
                } catch (Exception e) {
                    PushConstants.KEEP_ALIVE_INTERVAL = 60000;

                    try {
                        PushHandler.getInstance().initPushConfigInfo(context);
                        pushConfig = PushHandler.getInstance().getPushConfigInfo(context);
                    }catch(Exception e1){

                    }

                }
            }
        }

        // With no config from the intent or an earlier call, it is loaded from PushHandler, and
        // file logging is turned on if that config asks for it.
        if (pushConfig == null) {
            PushHandler.getInstance().initPushConfigInfo(context);
            pushConfig = PushHandler.getInstance().getPushConfigInfo(context);

            // set FileLogging status
            if(pushConfig != null){
                if(pushConfig.getIsFileLog()){
                    DebugLog.setUseFileLogging(context, "Y", true );
                }
            }
        }

        // Nothing starts without a config or when the push type is "GCM".
        if (pushConfig == null || pushConfig.getPushType().equals("GCM")) {
            DebugLog.e("UPNSService", "[UPNSService] UPNS SERVICE ActionStop.");
            return;
        }

        // 네트워크 연결 처리.
        if (PushUtils.checkNetwork(context)) {
            PushLog.i(" [upnsservice actionStart] network true.");
            // 업스서버정보를 얻은 후 접속할수 있도록 유도..
            UpnsPushService mServerTask = new UpnsPushService() {
                @Override
                public void taskCompleted(final Map<String, String> result) {
                    try {
                        if (result == null) {
                            PushLog.i("result is null");

                        } else {
                            DebugLog.d(tag, "SERVER CONFIG task Completed! resultCode:: " + result.toString());

                            if (result.isEmpty() == false && result.containsKey("RESULT_CODE")) {
                                if (result.get("RESULT_CODE").equals("200")) {
                                    startService(context);
                                    PushLog.i("start");
                                } else {
                                    PushLog.i("result code :" + result.get("RESULT_CODE"));
                                    if (result.get("RESULT_CODE").equals("500")) {

                                        String cuid = PushUtils.getStringFromStorage("CUID", context);
                                        if (!TextUtils.isEmpty(cuid)) {
                                            String cname = PushUtils.getStringFromStorage("CNAME", context);
                                            PushManager.getInstance().registerServiceAndUser(context, cuid, cname);
                                        }
                                    }
                                }
                            } else {
                                PushLog.i("result key is null");

                            }
                        }
                    } catch (Exception e) {
                    }
                }
            };

            mServerTask.getServerConfig(context);
        } else {
            // Offline, startService still runs. Its connect returns at the network check, but the
            // network receiver gets registered so a later connection brings the service up.
            startService(context);
        }
    }

    public void actionStop( ) {
        connectionStop();
    }

    public void actionSubscribe(Context context) {
        subscribeTopic(context);
    }

    public boolean getIsForegroundService(){
        return foregroundService;
    }

    public boolean getIsScreenOn(){
        return screenOn;
    }

    public AsyncTask getTask(){
        return this.mConnectTask;
    }

    /**
     * Reports true whenever a connection object exists, even if it is not connected.
     */
    public boolean isJobServiceRunning() {
        UpnsService s = UpnsService.getInstance();
        if(mConnection != null)
            return true;

        return false;
    }

    ConnectivityManager.NetworkCallback networkCallback = null;

    ConnectivityManager.NetworkCallback getNetworkCallback(Context context){

        final ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(networkCallback == null)
        {
            // Created once and cached. onAvailable ignores networks without capabilities and
            // events within 3000 ms of the last connect. For example, the last connect at t and
            // the network at t + 2000 means it is skipped. Otherwise it subscribes, or connects if
            // not connected, through the singleton.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    boolean chk = conn.getNetworkCapabilities(network) != null;

                    if(chk) {
                        PushLog.e("network is actived");
                        long period = System.currentTimeMillis() - lastConnectTime;
                        if(period <= 3000) {
                            PushLog.v("getNetworkCallback_not yet time to reconnect.");
                            return;
                        }

                        UpnsService.getInstance().subscribeTopic(context);
                    }
                }
            };
        }

        return networkCallback;
    }

    NetworkRequest networkRequest = null;

    /**
     * The request is built once and cached. It lists every transport type from 0 up to a last type
     * chosen by SDK level, and a type the builder rejects is skipped through the caught exception.
     */
    NetworkRequest getNetworkRequest(Context context){
        int sdkVer = Build.VERSION.SDK_INT;

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(networkRequest == null){

            int lastType = NetworkCapabilities.TRANSPORT_VPN;
            NetworkRequest.Builder builder = new  NetworkRequest.Builder();

            // From API 27 the range ends at TRANSPORT_LOWPAN, on API 26 at TRANSPORT_WIFI_AWARE,
            // and otherwise at TRANSPORT_VPN.
            if(sdkVer >= 27){
                lastType = NetworkCapabilities.TRANSPORT_LOWPAN;
            }else if(sdkVer >= 26){
                lastType = NetworkCapabilities.TRANSPORT_WIFI_AWARE;
            }

            for(int i = 0; i <= lastType; i++){
                try {
                    builder.addTransportType(i);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            networkRequest = builder.build();
        }

        return networkRequest;

    }

    public synchronized void reconnectIfNecessary(Context context) {
        long currentTime = System.currentTimeMillis();

        // Offline, a slow retry is scheduled, but the method goes on to the throttle and checks
        // below rather than returning.
        if(isNetworkAvailable(context) == false){
            scheduleReconnect(context, PushConstants.SLOW_RETRY_INTERVAL);
        }

        // Returns if a connect started within the last 10 seconds. For example, a connect 8000 ms
        // ago stops here, while one 12000 ms ago continues.
        long period = currentTime - lastConnectTime;
        if(period <= 10000) {
            PushLog.v("reconnectIfNecessary_not yet time to reconnect.");
            return;
        }


        boolean isServiceStop = PushUtils.getBoolFromStorage("UPNS_STOP", context, false);
        if (isServiceStop) {
            connectionStop();
            PushLog.i("UPNS STOP");
            return;
        }

        // 화면 켜짐/꺼짐 이벤트 수신 등록
        if(handleReceiver == null) {
            handleReceiver = new ServiceHandleReceiver();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(handleReceiver, screenFilter, Context.RECEIVER_EXPORTED);
            }else{
                context.getApplicationContext().registerReceiver(handleReceiver, screenFilter);
            }
            PushLog.d("addAction [SCREEN_ON, SCREEN_OFF,PACKAGE_RESTARTED] ");
        }

        DebugLog.d(tag, "[UPNSService] reconnectIfNecessary Reconnecting...");

        // With a live connection there is no reconnect; sendNotifyAll is called on it instead.
        if (mConnection != null && mConnection.isConnected()) {
            DebugLog.d(tag, "[UPNSService] reconnectIfNecessary else.");
            try {
                mConnection.sendNotifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Reconnect if we have received notification that the network is available.

            if (isNetworkAvailable(context)) {
                DebugLog.d(tag, "[UPNSService] Reconnecting...isNetworkAvailable");
                DebugLog.d(tag, "[UPNSService] Reconnecting...mReconnectCount: " + reconnectCount);

                final String serverUrl = PushUtils.getStringFromStorage("UPNS_SERVER_URL", context);      // UPNS URL 정보 가져온다.


                // After three plain reconnect attempts (count 0, 1 and 2 each connect), the fourth
                // call reallocates a server instead. This requires a stored URL and a server
                // version over 4.1.
                if (PushUtils.isServerVersionOver41(context) && (!TextUtils.isEmpty(serverUrl)) && reconnectCount >= 3) {
                    Random randomGenerator = new Random();
                    // The stored reallocate interval steps CNT1 to CNT2 to CNT3, and CNT3 or any
                    // other value goes back to CNT1. The delay here uses the value before
                    // stepping.
                    int currentInterval = PushUtils.getIntFromStorage(reallocateIntervalKey, context, PushConstants.REALLOCATE_INTERVAL_CNT1);
                    int nextInterval = PushConstants.REALLOCATE_INTERVAL_CNT1;
                    if (currentInterval == PushConstants.REALLOCATE_INTERVAL_CNT1) {
                        nextInterval = PushConstants.REALLOCATE_INTERVAL_CNT2;
                    } else if (currentInterval == PushConstants.REALLOCATE_INTERVAL_CNT2) {
                        nextInterval = PushConstants.REALLOCATE_INTERVAL_CNT3;
                    }
                    PushUtils.setIntToStorage(reallocateIntervalKey, nextInterval, context);

                    int randomInt = randomGenerator.nextInt(currentInterval) + 1;


                    // The counter restarts, so after reallocation three more plain attempts are
                    // made before the next one.
                    reconnectCount = 0;
                    DebugLog.d(tag, "[UPNSService] Reconnecting...interval: " + randomInt);

                    Intent intent = new Intent();
                    intent.setClass(context, ServiceHandleReceiver.class);
                    intent.setAction(context.getPackageName() + ".RESTART_PUSHSERVICE");
                    intent.putExtra("ACTION", ".REALLOCATE_PUSHSERVICE");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


                    Handler mHandler = new Handler(Looper.getMainLooper());
                    // actionReallocate then waits a second random delay, bounded by the newly
                    // stored interval, before asking for reconnect info.
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            actionReallocate(context);
                        }
                    }, randomInt);

                } else {
                    // Counts attempts toward the reallocation threshold. A successful subscribe
                    // resets the counter to 0.
                    reconnectCount++;

                    // Instantiate and start connection async
                    (new Thread(new Runnable() {
                        public void run() {
                            connect(context);
                        }
                    })).start();
                }
            } else {
                PushLog.i("isNetworkAvailable : false");
                scheduleReconnect(context, PushConstants.SLOW_RETRY_INTERVAL);
            }
        }
    }

    @SuppressLint("MissingPermission")
    public void registerLollipopNetworkReceiver(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = getNetworkRequest(context);
        ConnectivityManager.NetworkCallback callback = getNetworkCallback(context);
        // Registers the cached request and callback once per instance.
        if (!networkCallbackRegistered) {
            connMgr.registerNetworkCallback(request, callback);
            networkCallbackRegistered = true;
        }
    }

    public void actionReconnect(Context context, String eventName, String notiId)
    {
        boolean networkChk = PushUtils.checkNetwork(context);

        // A PSID or server URL change drops a live connection so the next connect uses the new
        // value. Other event names go straight to reconnectIfNecessary.
        if(networkChk && TextUtils.isEmpty(eventName) == false){
            if(mConnection != null && mConnection.isConnected()) {
                try {
                    if ("CHANGED_PSID".equals(eventName) || "CHANGED_UPNS_URL".equals(eventName)) {
                        mConnection.disconnect(0);
                        mConnection = null;
                        reconnectCount = 0;
                    }
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
            }
        }
        // reconnectIfNecessary still applies its 10-second throttle, so a recent connect can delay
        // the new connection.
        reconnectIfNecessary(context);
    }

    public void actionReconnect(final Context context, boolean isServerInfo) {
        // 마지막 연결시간 3초 이하시 연결시도 제한.
        long currentTime = System.currentTimeMillis();
        long period = currentTime - lastConnectTime;
        // Returns if a connect started within the last 3000 ms.
        if(period <= 3000) {
            PushLog.v("actionReconnect_not yet time to reconnect.");
            return;
        }

        if(pushConfig == null){
            PushHandler.getInstance().initPushConfigInfo(context);
            pushConfig = PushHandler.getInstance().getPushConfigInfo(context);

            // set FileLogging status
            if(pushConfig != null){
                if(pushConfig.getIsFileLog()){
                    DebugLog.setUseFileLogging(context, "Y", true );
                }
            }
        }

        // The server config is requested at most once per process, since the static flag is set as
        // soon as the request is started. The result is only logged.
        if (serverConfigRequested == false && isServerInfo) {    // 아직 서버정보를 가져가오지 않았다면.

            UpnsPushService mServerTask = new UpnsPushService() {
                @Override
                public void taskCompleted(final Map<String, String> result) {
                    try {
                        JSONObject jo = new JSONObject(result);
                        PushLog.i(jo.toString(2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            mServerTask.getServerConfig(context);
            serverConfigRequested = true;
        }

        // The call to reconnectIfNecessary is made whether or not server info was requested.
        reconnectIfNecessary(context);
    }

    public void cancelReconnect(Context context) {
        DebugLog.d(tag, "[UPNSService] cancelReconnect...");

        // Drops a live connection and then asks reconnectIfNecessary to connect again.
        if (mConnection != null && mConnection.isConnected()) {
            try {
                mConnection.disconnect(0);
                mConnection = null;
                reconnectCount = 0;
            } catch (ConnectionException e) {
                e.printStackTrace();
            }
        }

        reconnectIfNecessary(context);
    }

    public void resetConnectionTime() {
        // Zeroing the time lets the next 3- and 10-second throttle checks pass.
        lastConnectTime = 0;
    }

    public void scheduleReconnect(Context context) {
        // -1 tells the two-argument form to use the stepped backoff interval.
        scheduleReconnect(context, -1);
    }

    public void setForegroundService(boolean value){
        foregroundService = value;
    }

    public void setScreenLock(boolean value, Context context){
        try {

            // Does nothing when KEY_USE_SCREEN_LOCK is false (default true). screenOn is then left
            // unchanged.
            boolean useScreenLock = PushUtils.getBoolFromStorage("KEY_USE_SCREEN_LOCK", context, true);
            if(!useScreenLock)
                return;

            screenOn = value;
            if(screenWakeLock == null && context != null){
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A dim screen wake lock that turns the screen on when acquired and keeps it on
                // briefly after release.
                int flag = PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE;
                screenWakeLock = powerManager.newWakeLock(flag, "MPUSH:POWER");
            }

            if(value) {
                if(screenWakeLock != null && !screenWakeLock.isHeld()){
                    // Acquired without a timeout; it stays held until a later call with false.
                    screenWakeLock.acquire();
                }
            }else{
                // Release happens 500 ms later on the main thread. The lock is then nulled so the
                // next true call creates a fresh one.
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        if(screenWakeLock != null){
                            if(screenWakeLock.isHeld()){
                                screenWakeLock.release();
                            }
                            screenWakeLock = null;
                        }
                    }
                }, 500L);
            }

        }catch(Exception e){

        }
    }

    public void scheduleReconnect(Context context,int reconnectTime){
        DebugLog.d(tag, "[UPNSService] scheduleReconnect...");
        // Set on the first schedule after a successful subscribe, which resets it to 0. Elapsed
        // time is only logged.
        if(reconnectStartTime == 0)
            reconnectStartTime = System.currentTimeMillis();

        long nowTime = System.currentTimeMillis();
        long elapsedTime = nowTime - reconnectStartTime;
        DebugLog.d(tag, "[UPNSService] (현재시간-시작시간) = 경과시간: (" + nowTime + "-" + reconnectStartTime + ") =" + elapsedTime + "ms.");

        // Stored backoff steps CNT1 to CNT2 to CNT3, and CNT3 or any other value goes back to
        // CNT1. The delay used is the stepped value, so a stored CNT1 waits CNT2. Even an explicit
        // reconnectTime advances the stored step.
        long retryInterval = PushUtils.getLongFromStorage(retryIntervalKey, context, PushConstants.RETRY_INTERVAL_CNT1);
        long nextInterval = PushConstants.RETRY_INTERVAL_CNT1;

        if(retryInterval == PushConstants.RETRY_INTERVAL_CNT1){
            nextInterval = PushConstants.RETRY_INTERVAL_CNT2;
        } else if(retryInterval == PushConstants.RETRY_INTERVAL_CNT2) {
            nextInterval = PushConstants.RETRY_INTERVAL_CNT3;
        }
        PushUtils.setLongToStorage(retryIntervalKey, nextInterval, context);

        try {
            // Only one reconnect is pending at a time, since the old timer is cancelled first.
            // Each new Timer starts its own background thread.
            cancelReconnectTimer();
            TimerTask reconnectTask = createReconnectTask(context);
            reconnectTimer = new Timer();

            // -1 selects the backoff interval; any other value is used directly as the delay in
            // ms, such as 60000 from onPostExecute.
            if(reconnectTime == -1){
                PushLog.d("[UPNSService] scheduleReconnect: " + nextInterval + "ms.");
                reconnectTimer.schedule(reconnectTask, nextInterval);
            } else {
                PushLog.d("[UPNSService] scheduleReconnect: " + reconnectTime + "ms.");
                reconnectTimer.schedule(reconnectTask, reconnectTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
