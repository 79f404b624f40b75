/*
 * Runs a long-lived foreground service that periodically fetches nearby event locations from a
 * server and asks the server to send a push for events the device is currently near.
 * onStartCommand takes its settings from intent extras or keeps defaults, stores them in
 * GeofencePrefs for the boot receiver and configures LocationClient. It then fires one location
 * fetch at once and one push check 30 seconds later, and starts two self-restarting
 * CountDownTimers. The location path gets a fix from mGpsTracker and replaces mLocationInfoList on
 * a successful reply; the push path gets a fix from mGpsTracker2, filters that list by distance
 * and checks each event before requesting a push.
 */
package kr.co.zenmedor.lib.geofencing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.geolocation.LocationClient;

import java.util.ArrayList;

import kr.co.zenmedor.lib.geofencing.network.LocationInfo;
import kr.co.zenmedor.lib.geofencing.network.LocationsResponse;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.pelterio.membership.R;

import app.geofence.util.GeofencePrefs;
import app.geofence.util.TimeUtils;

public class GeofencingService extends Service {

    private static final String TAG = GeofencingService.class.getSimpleName();

    // 로케이션 주기, push 주기, server url, cuid, 반경, noti 아이콘

    private String mServerUrl = "http://10.10.10.82:8081";
    private String mCuid;
    private int mRadius;
    private String mNotiIconName = "ic_default_noti";
    /**
     * 12 × 3,600,000 ms = 43,200,000 ms, used directly as the length of the location
     * CountDownTimer.
     */
    private int mLocationRequestPeriod = 12 * (60 * 60 * 1000); // 12시간
    /**
     * 30 × 60,000 ms = 1,800,000 ms between push checks.
     */
    private int mPushRequestPeriod = 30 * (60 * 1000); // 30분
    public static final String PARAM_KEY_SERVER_URL = "serverUrl";                          // param key 서버 URL (String)
    public static final String PARAM_KEY_CUID = "cuid";                                     // param key CUID (String)
    public static final String PARAM_KEY_RADIUS = "radius";                                 // param key radius (int)
    public static final String PARAM_KEY_NOTI_ICON_NAME = "notiIconName";                   // param key notification icon resource name (String)
    public static final String PARAM_KEY_LOCATION_REQUEST_PERIOD = "locationPeriod";        // param key location request period (int)
    public static final String PARAM_KEY_PUSH_REQUEST_PERIOD = "pushPeriod";                // param key push request period (int)
    public static final String PARAM_KEY_DEBUG_TOAST = "debugToast";                        // param key toast 표시 여부를 디버깅용으로 (Y/N)

    /**
     * Only these keys are required by getParamJson; the debug toast key is left out, so JSON
     * without it still passes.
     */
    private static final String[] PARAM_KEYS = {                                            // getParamJson 에서 체크할 key들...
            PARAM_KEY_SERVER_URL,
            PARAM_KEY_CUID,
            PARAM_KEY_RADIUS,
            PARAM_KEY_LOCATION_REQUEST_PERIOD,
            PARAM_KEY_PUSH_REQUEST_PERIOD,
            PARAM_KEY_NOTI_ICON_NAME
    };

    /**
     * Cleared after the first onStartCommand, so the foreground notification is posted again just
     * once, this time with the icon name read from the intent.
     */
    private boolean mFirstStart = true; // 첫번째 onStartCommand 인지 여부
    /**
     * Static, so the value set by the latest onStartCommand is also what BootReceiver reads in the
     * same process.
     */
    public static boolean DEBUG_TOAST = false; // 디버깅용 토스트 표시 여부

    private LocationClient mGeofenceNetworkManager;
    /**
     * Written only by a locations reply with error code 200 and read by the push check; until the
     * first such reply it is null and the push check finds nothing.
     */
    private ArrayList<LocationInfo> mLocationInfoList;


    /**
     * Two trackers are kept because setOnTrackingResultListener replaces the single listener; one
     * tracker shared by the location and push paths would let one path's listener overwrite the
     * other's.
     */
    private LocationTracker mGpsTracker;
    private LocationTracker mGpsTracker2;

    private CountDownTimer mLocationRequestTimer;
    private CountDownTimer mPushRequestTimer;

    /**
     * Kept as a field so onDestroy can remove the delayed push check posted by
     * startInitialTracking.
     */
    private final Handler mInitialPushHandler = new Handler();


    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind(Intent intent)");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate()");
        if(DEBUG_TOAST) Toast.makeText(getApplicationContext(), TAG + " onCreate()", Toast.LENGTH_SHORT).show();

        super.onCreate();

        mGeofenceNetworkManager = new LocationClient(getApplicationContext());
        mGpsTracker = new LocationTracker(getApplicationContext());
        mGpsTracker2 = new LocationTracker(getApplicationContext());

        // Called here so that a start through startForegroundService is followed promptly by
        // startForeground; at this point mNotiIconName still holds its field default.
        startForegroundNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand(Intent intent, int flags, int startId)");

        String debugToast = null;
        // With a null intent every field keeps its previous value or field default, and the debug
        // toast flag is left unchanged.
        if(intent != null) {
            mServerUrl = intent.getStringExtra(PARAM_KEY_SERVER_URL);
            mCuid = intent.getStringExtra(PARAM_KEY_CUID);
            // Missing int extras fall back to 100 for the radius and to the same 12-hour and
            // 30-minute defaults as the fields; missing string extras come back as null and are
            // handled below.
            mRadius = intent.getIntExtra(PARAM_KEY_RADIUS, 100);
            mLocationRequestPeriod = intent.getIntExtra(PARAM_KEY_LOCATION_REQUEST_PERIOD, 12 * (60 * 60 * 1000));
            mPushRequestPeriod = intent.getIntExtra(PARAM_KEY_PUSH_REQUEST_PERIOD, 30 * (60 * 1000));
            mNotiIconName = intent.getStringExtra(PARAM_KEY_NOTI_ICON_NAME);
            debugToast = intent.getStringExtra(PARAM_KEY_DEBUG_TOAST);
        }

        // An empty or missing server URL or icon name falls back to the defaults. For the toast
        // flag, "Y" in any case turns toasts on, any other non-empty text turns them off, and an
        // absent value keeps the current setting.
        if(TextUtils.isEmpty(mServerUrl)) mServerUrl = "http://10.10.10.82:8081";
        if(TextUtils.isEmpty(mNotiIconName)) mNotiIconName = "ic_default_noti";
        if(!TextUtils.isEmpty(debugToast)) DEBUG_TOAST = debugToast.equalsIgnoreCase("Y") ? true : false;

        // 부팅 후 재시작 시 사용하기 위해 각각의 값을 preference 에 저장해둔다.
        GeofencePrefs.saveServiceInfo(
                getApplicationContext(),
                mServerUrl,
                mCuid,
                mRadius,
                mLocationRequestPeriod,
                mPushRequestPeriod,
                mNotiIconName,
                DEBUG_TOAST);

        // 서버와 통신을 위한 인터페이스
        initNetworkManager2();

        // Repeated starts skip this; the notification from onCreate used the default icon, and
        // this first call replaces it under the same id with the icon named in the intent.
        if(mFirstStart) {
            startForegroundNotification();
        }
        mFirstStart = false;

        // Runs on every start command, so each start triggers an immediate location fetch and
        // posts another delayed push check.
        startInitialTracking();

        // Both create methods cancel any running timer first, so a repeated start restarts both
        // periods from zero with the new values instead of stacking timers.
        createLocationRequestTimer();
        createPushRequestTimer();

        // The system redelivers the last start intent when it restarts the service. Null is
        // still handled above.
        return START_REDELIVER_INTENT;
    }

    // 위치정보 전송 요청 타이머 생성
    private void createLocationRequestTimer() {
        Log.i(TAG, "createLocationRequestPeriodTimer()");
        destroyLocationRequestTimer();

        // mLocationRequestPeriod 마다 한번씩 주변 위치정보 목록을 갱신한다.
        mLocationRequestTimer = new CountDownTimer(mLocationRequestPeriod, mLocationRequestPeriod) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, TAG + "$mLocationRequestTimer.onTick(long millisUntilFinished) = " + millisUntilFinished);
            }
            @Override
            public void onFinish() {
                Log.i(TAG, TAG + "$mLocationRequestTimer.onFinish()");
                onRequestLocationAlarm2();
                createLocationRequestTimer();
            }
        };
        mLocationRequestTimer.start();
    }

    // 위치정보 전송요청 타이머 취소
    private void destroyLocationRequestTimer() {
        Log.i(TAG, "destroyLocationRequestPeriodTimer()");
        // Does nothing when no timer exists, so createLocationRequestTimer can call it
        // unconditionally.
        if(mLocationRequestTimer != null) {
            mLocationRequestTimer.cancel();
            mLocationRequestTimer = null;
        }
    }

    // 푸시 요청 타이머 생성
    private void createPushRequestTimer() {
        Log.i(TAG, "createPushRequestPeriodTimer()");
        destroyPushRequestTimer();

        // mPushRequestPeriod 마다 한번씩 푸시 발송 조건을 확인한다.
        mPushRequestTimer = new CountDownTimer(mPushRequestPeriod, mPushRequestPeriod) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.i(TAG, TAG + "$mPushRequestTimer.onTick(long millisUntilFinished) = " + millisUntilFinished);
            }
            @Override
            public void onFinish() {
                Log.i(TAG, TAG + "$mPushRequestTimer.onFinish()");
                onRequestPushAlarm2();
                createPushRequestTimer();
            }
        };
        mPushRequestTimer.start();
    }

    // 푸시 요청 타이머 취소
    private void destroyPushRequestTimer() {
        Log.i(TAG, "destroyPushRequestPeriodTimer()");

        if(mPushRequestTimer != null) {
            mPushRequestTimer.cancel();
            mPushRequestTimer = null;
        }
    }

    // 위치정보 전송 알람에 의해 호출되는 메서드.
    private void onRequestLocationAlarm2() {
        Log.i(TAG, "onRequestLocationAlarm()");

        if(mGpsTracker == null) {
            mGpsTracker = new LocationTracker(getApplicationContext());
        }
        // The listener is replaced on every alarm before tracking starts, so the fix always goes
        // to requestLocations2.
        mGpsTracker.setOnTrackingResultListener(new LocationTracker.OnTrackingResultListener() {
            @Override
            public void onResult(Location location) {
                Log.i(TAG, "onRequestLocationAlarm OnTrackingResultListener.onResult(Location location)");
                Log.i(TAG, "location = " + location);
                requestLocations2(location);
            }
        });
        // The tracker may answer at once from a cached fix or later from a live update; either way
        // the listener set above receives it.
        mGpsTracker.startTracking(getApplicationContext());
    }

    // 푸시 알람에 의해 호출되는 메서드.
    private void onRequestPushAlarm2() {
        Log.i(TAG, "onRequestPushAlarm()");

        if(mGpsTracker2 == null) {
            mGpsTracker2 = new LocationTracker(getApplicationContext());
        }
        mGpsTracker2.setOnTrackingResultListener(new LocationTracker.OnTrackingResultListener() {
            @Override
            public void onResult(Location location) {
                Log.i(TAG, "onRequestPushAlarm OnTrackingResultListener.onResult(LocationInfo location)");
                Log.i(TAG, "location = " + location);

                ArrayList<LocationInfo> findLocationList = findLocationInfoList2(location);
                // Null (no fix, or no list loaded yet) and empty (nothing within the radius) both
                // mean there is nothing to push.
                if(findLocationList == null || findLocationList.isEmpty()) {
                    Log.e(TAG, "if(findLocationList == null || findLocationList.isEmpty())");
                    return;
                }

                // Each nearby event is judged on its own, so one fix can lead to several push
                // requests.
                for (LocationInfo item : findLocationList) {
                    if(needRequestPush2(item)) {
                        requestPush2(item.getEventId());
                    }
                }
            }
        });
        mGpsTracker2.startTracking(getApplicationContext());
    }

    // 주변에 있는 위치정보 목록 조회
    private void requestLocations2(Location location) {
        Log.i(TAG, "requestLocations(Location location) = " + location);
        // A null fix is only logged; mLocationInfoList then keeps its previous contents.
        if(mGpsTracker != null && location != null) {

            mGeofenceNetworkManager.requestLocations(location, mRadius, new LocationClient.OnResultListener() {
                @Override
                public void onFail(JSONObject response) {
                    Log.i(TAG, "requestLocations onFail(JSONObject response) = " + response);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    Log.i(TAG, "requestLocations onSuccess(JSONObject response) = " + response);
                    LocationsResponse locationsResponse = new LocationsResponse(response);

                    // Only error code 200 replaces the list; any other code, and onFail, leave the
                    // previous list in place, so push checks keep using the last good one.
                    if(locationsResponse.getErrorCode() == 200) {
                        mLocationInfoList = locationsResponse.getLocationList();
                    }
                }
            });

        } else {
            Log.e(TAG, "if(mGpsTracker == null || location == null)");
        }
    }

    // 푸시 발송 조건 판단
    private boolean needRequestPush2(LocationInfo locationInfo) {
        // The checks run in order and the first failing one returns false: event date range,
        // allowed push hours, then time since the last push for this event.
        Log.i(TAG, "needRequestPush(LocationInfo locationInfo) = " + locationInfo);
        boolean needRequestPush = true;
        // 1. 이벤트 진행기간 체크
        if(!TimeUtils.isBetweenDate(locationInfo.getEventStartTime(), locationInfo.getEventEndTime())) {
            Log.e(TAG, "종료된 이벤트 id = " + locationInfo.getEventId());
            return false;
        }

        // 2. 발송 가능 시간 체크
        if(!TimeUtils.isBetweenTime(locationInfo.getPushStartTime(), locationInfo.getPushEndTime())) {
            Log.e(TAG, "발송가능 시간 체크 이벤트 id = " + locationInfo.getEventId());
            return false;
        }

        // 3. 최종 요청 주기 체크
        long lastPushRequestTime = GeofencePrefs.getLastPushRequestTime(getApplicationContext(), locationInfo.getEventId());
        // A stored time of 0 or less means no push was recorded for this event, so the default
        // true stands. With a last push at 1,000,000, now at 2,800,000 and a push period of
        // 1,800,000, the gap is exactly 1,800,000 and the push is allowed; one millisecond less
        // would block it.
        if(lastPushRequestTime > 0) {
            needRequestPush = TimeUtils.nowMilli() - lastPushRequestTime >= locationInfo.getPushPeriod();
        }

        return needRequestPush;
    }

    // 푸시 발송 요청 (이벤트 id 전송)
    private void requestPush2 (String eventId) {
        Log.i(TAG, "requestPush(String eventId) = " + eventId);

        // An empty event id stops here, before any send time is stored.
        if(TextUtils.isEmpty(eventId)) {
            Log.e(TAG, "if(TextUtils.isEmpty(eventId))");
            return;
        }

        // 호출하였으면 호출 시각을 저장한다.
        GeofencePrefs.setLastPushRequestTime(getApplicationContext(), eventId, TimeUtils.nowMilli());

        // The send time was stored before this request, so a failed request still holds off the
        // next push for this event until its push period has passed.
        mGeofenceNetworkManager.requestPush(eventId, new LocationClient.OnResultListener() {
            @Override
            public void onFail(JSONObject response) {
                Log.i(TAG, "requestPush onFail(JSONObject response) = " + response);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.i(TAG, "requestPush onSuccess(JSONObject response) = " + response);
            }
        });
    }

    // 최초 실행 시 (어플 첫 실행 or 부팅 이후 첫 실행...) 보내기 위해서 고의로 타이머 30초 후에 돌려본다.
    private void startInitialTracking() {
        // 위치정보는 바로 날리고
        onRequestLocationAlarm2();

        // This Handler uses the main thread's looper, where the service is created.
        // Each start posts its own delayed run; pending ones are removed in onDestroy.
        Handler handler = mInitialPushHandler;
        // Fires 30,000 ms after each start. The delay gives the location fetch started just above
        // time to fill mLocationInfoList; if it has not, the push check finds no list and returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 푸시는 30초 후에
                onRequestPushAlarm2();
            }
        }, 30000); // 최초 30초후에 한번 돌려줌.
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind(Intent intent)");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        // Timers and pending delayed runs are removed before super.onDestroy, so none of their
        // callbacks run after the service is destroyed.
        destroyLocationRequestTimer();
        destroyPushRequestTimer();
        mInitialPushHandler.removeCallbacksAndMessages(null);

        GeofencePrefs.resetServerInfo(getApplicationContext()); // 서버정보 설정값 삭제 (onStartCommand에서 저장)
        super.onDestroy();
    }

    // 가까운 위치에 있는 정보조회
    private ArrayList<LocationInfo> findLocationInfoList2(Location myLocation) {
        Log.i(TAG, "findLocationInfoList(Location myLocation)");
        // Returns null when there is no fix or no list, and an empty list when nothing lies within
        // the radius.
        if(myLocation == null || mLocationInfoList == null || mLocationInfoList.isEmpty()) return null;

        ArrayList<LocationInfo> findLocationInfoList = new ArrayList<>();

        LocationInfo targetLocationInfo = null;

        // One reused array receives each result; distanceBetween writes the distance in meters
        // into element 0.
        float[] distance = new float [1];
        for (int i=0; i< mLocationInfoList.size(); i++) {
            targetLocationInfo = mLocationInfoList.get(i);
            Location.distanceBetween(myLocation.getLatitude(), myLocation.getLongitude(),
                    targetLocationInfo.getLatitude(), targetLocationInfo.getLongitude(), distance);

            // The bound is inclusive: with mRadius 100, points 80 m and 100 m away are kept, and a
            // point 100.5 m away is not.
            if(distance[0] <= mRadius) {
                findLocationInfoList.add(targetLocationInfo);
            }
        }
        return findLocationInfoList;
    }


    private void initNetworkManager2() {
        Log.i(TAG, "initNetworkManager()");
        // Called on every start, so a changed server URL or CUID from a new intent takes effect
        // for the next requests.
        mGeofenceNetworkManager.setServerUrl(mServerUrl);
        mGeofenceNetworkManager.setCuid(mCuid);
    }

    /**
     * Checks that the text parses as a JSON object and contains every key in PARAM_KEYS; either
     * failure surfaces as a JSONException after its stack trace is printed.
     */
    public static JSONObject getParamJson(String json) throws JSONException {
        return parseParamJson(json, PARAM_KEYS);
    }

    private static JSONObject parseParamJson(String json, String[] requiredKeys) throws JSONException {
        try {
            JSONObject result = new JSONObject(json);

            // 필수 키 존재 여부 확인
            for(String key : requiredKeys) {
                // 필수 키 미존재시 처리...
                if(!result.has(key)) {
                    // Checking stops at the first missing key, and the thrown exception carries
                    // the whole input string as its message.
                    Log.e(TAG, "getParamJson no has key = " + key);
                    throw new JSONException(json);
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        }
    }



    // 포그라운드 노티 발생
    private void startForegroundNotification() {
        // Below Android O nothing is posted and startForeground is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so this
            // method can run more than once.
            NotificationChannel channel = new NotificationChannel(
                    "CHANNEL_ID_GEOFENCING",
                    "위치기반 혜택 제공 서비스",
                    NotificationManager.IMPORTANCE_LOW);

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationManager.createNotificationChannel(channel);

            // getIdentifier returns 0 when no drawable has that name, and then the bundled ic_push
            // drawable is used instead.
            int smallIcon = getResources().getIdentifier(mNotiIconName, "drawable", getPackageName());
            if(smallIcon == 0) smallIcon = R.drawable.ic_push;

            Notification _notiBuilder = new Notification.Builder(this, "CHANNEL_ID_GEOFENCING")
                    .setContentTitle("위치기반 혜택 제공 서비스 실행 중입니다.")
                    .setContentText(null)
                    .setSmallIcon(smallIcon)
                    .setAutoCancel(true)
                    .build();
            // Every call uses the same notification id, so a later call updates the notification
            // instead of adding another.
            startForeground(12345, _notiBuilder);
        }
    }

}
