/*
 * Runs a foreground service for the push connection and shares a foreground flag and a screen-lock
 * setting with the UpnsService singleton. onCreate and the restart action enter the foreground and
 * set the flag, and onDestroy clears both. Several paths end the service through
 * stopForegroundAndSelf, including a delayed timer and the platform timeout. Each onStartCommand
 * call posts the foreground notification under id 1 before it dispatches on the intent action, and
 * NotificationHelper builds that notification on a minimum-importance channel named after the app.
 */
package m.client.push.library.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;


import app.push2.UpnsService;

import app.push3.PushUtils;

import app.push.common.PushLog;

import app.notification.NotificationBuilder;

public class UPNSConnectService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        PushLog.e("Inside onCreate() API");

        // Setup is skipped whenever the shared UpnsService flag is already set, for example after
        // the restart action has run.
        if (!UpnsService.getInstance().getIsForegroundService()) {
            PushLog.i("start service");
            UpnsService.getInstance().setScreenLock(true, this);
            // KEY_USE_CHANNEL defaults to true when nothing is stored. When it is false on API 26
            // or later, the else branch still assigns a channel id through
            // ensureNotificationChannel.
            boolean useChannel = PushUtils.getBoolFromStorage("KEY_USE_CHANNEL", this, true);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && useChannel) {
                NotificationHelper.createNotification(this);
            } else {
                Notification.Builder builder;
                builder = new Notification.Builder(this);
                builder.setContentTitle("");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    builder.setChannelId(NotificationHelper.ensureNotificationChannel(this));
                }
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                // Id 1 is used on every path, so each start replaces the one foreground
                // notification instead of adding another.
                startForeground(1, builder.getNotification());

            }
            UpnsService.getInstance().setForegroundService(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PushLog.d("inside onDestroy() API");

        // Clearing the flag lets the next onCreate or restart action run setup again.
        UpnsService.getInstance().setScreenLock(false, this);
        UpnsService.getInstance().setForegroundService(false);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced below, so the intent and its action must be non-null.
        PushLog.d(intent.getAction());

        // The foreground notification is posted on every call before the action is checked, even
        // for actions that then stop the service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationHelper.createNotification(this);
        } else {
            Notification.Builder builder;
            builder = new Notification.Builder(this);
            builder.setContentTitle("");
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            startForeground(1, builder.getNotification());
        }


        // This uses contains, so any action containing this text matches. When the flag is set,
        // the branch falls through to stopForegroundAndSelf at the end.
        if (intent.getAction().contains(".ACTION_FOREGROUND_STOP")) {

            if (!UpnsService.getInstance().getIsForegroundService()) {
                return START_NOT_STICKY;
            }

        } else if (intent.getAction().equals(".RESTART_PUSHSERVICE")) {
            if (!UpnsService.getInstance().getIsForegroundService()) {
                PushLog.i("start service");
                UpnsService.getInstance().setScreenLock(true, this);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    NotificationHelper.createNotification(this);
                } else {
                    Notification.Builder builder;
                    builder = new Notification.Builder(this);
                    builder.setContentTitle("");
                    if (android.os.Build.VERSION.SDK_INT >= 31) {
                        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                    }
                    startForeground(1, builder.getNotification());
                }
                UpnsService.getInstance().setForegroundService(true);
            }

            // if this fails to get data then will take 15 sec as default;
            int forgroundTimeRun = 15000;
            try {
                // A stored value replaces the 15000 ms default, and an exception while reading
                // keeps the default.
                forgroundTimeRun = PushUtils.getIntFromStorage("KEY_FOREGROUND_SERVICE_RUN_TIME", this, 15000);
            } catch (Exception e) {
            }

            Handler handler = new Handler(Looper.getMainLooper());
            // After the delay the service stops only if the shared flag is still set, so the timer
            // does nothing once onDestroy has cleared the flag.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UpnsService.getInstance().getIsForegroundService()) {
                        stopForegroundAndSelf();
                    }
                }
            }, forgroundTimeRun);

            if (intent.getAction().equals(".RESTART_PUSHSERVICE")) {
                UpnsService.getInstance().actionReconnect(this, false);
            }

            // The restart action returns without stopping, which leaves the delayed runnable to
            // end the service.
            return START_NOT_STICKY;

        } else if (intent.getAction().equals("ACTION_UPNS_STOP")) {

            if (UpnsService.getInstance().getIsForegroundService()) {
                NotificationManager notificationManager = (NotificationManager) this.getBaseContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(".DOZE_DUMMY_STRING", 1);
            } else {
                return START_NOT_STICKY;
            }
        } else {
            // Unrecognised actions return without stopping, so the notification posted above stays
            // in the foreground.
            return START_NOT_STICKY;
        }

        stopForegroundAndSelf();

        return START_NOT_STICKY;
    }

    private void stopForegroundAndSelf() {
        // Below API 26 only stopSelf runs.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            stopForeground(true);
            stopForeground(STOP_FOREGROUND_REMOVE);
        }

        stopSelf();
    }

    @TargetApi(35)
    @Override
    public void onTimeout(int startId, int fgsType) {
        // Called on API 35 when the foreground service runs out of time. The service is stopped,
        // then put back in the foreground with the flag set again.
        super.onTimeout(startId, fgsType);
        PushLog.d("ForgroundTimeOut");
        stopForegroundAndSelf();
        NotificationHelper.createNotification(this);
        UpnsService.getInstance().setForegroundService(true);
    }


    public static class NotificationHelper {
        /**
         * Builds the foreground notification on the given channel, using a 1x1 ARGB bitmap as its
         * small icon.
         */
        private static Notification buildNotification(Service service,
                                                      String channelId) {
            Bitmap bitmap = Bitmap.createBitmap(1, 1,
                    Bitmap.Config.ARGB_8888);

            Notification.Builder notificationBuilder = NotificationBuilder.newBuilder(service, channelId);
            if (android.os.Build.VERSION.SDK_INT >= 31) {
                notificationBuilder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            notificationBuilder.setSmallIcon(Icon.createWithBitmap(bitmap));
            return notificationBuilder.build();
        }


        private static String ensureNotificationChannel(Service service) {
            // The package name is the fallback channel id and name when the app label lookup
            // fails.
            String channelName = service.getPackageName();
            try {
                channelName = (String) service.getPackageManager().getApplicationLabel(service.getPackageManager().getApplicationInfo(service.getPackageName(), 8192));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id and its visible name are the same string. NotificationChannel needs
            // API 26, which every caller checks first or runs under.
            NotificationChannel chan = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_MIN);
            long[] mVibratePattern = {0};
            chan.setVibrationPattern(mVibratePattern);
            notificationManager.createNotificationChannel(chan);
            return channelName;
        }

        @SuppressLint("WrongConstant")
        public static void createNotification(Service mainService) {
            String channelId = NotificationHelper.ensureNotificationChannel(mainService);
            Notification notification = NotificationHelper.buildNotification(mainService, channelId);
            // From API 34 the three-argument startForeground also passes a service type; earlier
            // versions use the two-argument form.
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                mainService.startForeground(1, notification, 1073741824);
            } else {
                mainService.startForeground(1, notification);
            }
        }
    }
}
