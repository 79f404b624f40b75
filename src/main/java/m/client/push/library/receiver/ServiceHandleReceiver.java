/*
 * Reacts to system broadcasts (boot, package replaced, screen on/off, unlock) and to the app's own
 * start, stop and restart broadcasts by starting or stopping the push worker and driving
 * UpnsService. A persisted "UPNS_STOP" flag decides whether automatic triggers may restart
 * anything. It is read once into userStop; an explicit start clears it and an explicit stop sets
 * it. When the push config is missing, has an empty push type, or names "GCM", the flag is forced
 * on and the worker stopped before the action dispatch runs, so the later branches see a stopped
 * state.
 */
package m.client.push.library.receiver;

import app.push.PushHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.push.common.DebugLog;
import app.push.common.PushConfigInfo;
import app.push.common.PushConstants;
import app.push.common.PushLog;

import app.push2.UpnsService;

import app.push3.PushUtils;
import app.push3.PushWorkerManager;

public class ServiceHandleReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushConfigInfo info = PushHandler.getInstance().getPushConfigInfo(context);
        String temp = "";
        String temp2 = "";
        String libraryVersion = PushConstants.PUSH_LIBRARY_RELEASE_VERSION;
        // Read before the config check because the GCM branch below overwrites both the stored
        // flag and this local, so the rest of the method sees the forced stop.
        boolean userStop = PushUtils.getBoolFromStorage("UPNS_STOP", context, false);

        String bundle = intent.getStringExtra("LOCAL_BROADCAST");
        PushLog.v(bundle);
        try {
            PushLog.i(intent.getAction());
        } catch (Exception e) {
            PushLog.i("[ServiceHandleReceiver] error Intent Bundle : " + e);
        }

        // In any of these three cases the stop flag is forced on and the worker stopped;
        // exceptions in that step are swallowed so the action dispatch still runs.
        if (info == null || TextUtils.isEmpty(info.getPushType()) || info.getPushType().equals("GCM")) {
            try {
                String message = "info null";
                if (info != null) {
                    message = "info : not null";
                }
                PushLog.i(message);
                if (info != null) {
                    PushLog.i(info.getPushType());
                }

                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                userStop = true;

                PushWorkerManager.stopWorker(context);
            } catch (Exception e) {
            }

            // A stop request is fully handled here and returns. Other actions fall through with
            // userStop already true: boot and screen events then only stop or skip, while
            // START_PUSHSERVICE still starts the worker and clears the flag.
            if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {

                PushLog.i("[ServiceHandleReceiver] Stop Intent received!");

                PushWorkerManager.stopWorker(context);

                PushUtils.setBoolToStorage("UPNS_STOP", true, context);
                return;
            }
        }

        int keepaliveTerm;
        try {
            // A null info makes this call throw too, as does a non-numeric string; both cases fall
            // back to PushConstants.KEEP_ALIVE_INTERVAL.
            keepaliveTerm = Integer.parseInt(info.getUpnsRestartInterval());
        } catch (Exception e) {
            keepaliveTerm = PushConstants.KEEP_ALIVE_INTERVAL;
        }

        // Used only for logging; an interval of 300 gives 360.
        int max_keepaliveTerm = 60 + keepaliveTerm;

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {

            temp = "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!";
            DebugLog.i("ServiceHandleReceiver", temp);

            // A stored stop wins over boot or package replacement; otherwise the service, the
            // worker and the cleared flag are restored together.
            if (userStop) {
                PushWorkerManager.stopWorker(context);
            } else {
                UpnsService.getInstance().actionStart(context, intent);

                PushWorkerManager.startWorker(context);

                PushUtils.setBoolToStorage("UPNS_STOP", false, context);

                temp2 = "restart interval : " + keepaliveTerm;
                PushLog.i(temp2);
                temp2 = "max restart interval : " + max_keepaliveTerm;
                PushLog.i(temp2);
            }
        } else if (intent.getAction().equals("android.intent.action.USER_PRESENT")
                || intent.getAction().equals("android.intent.action.SCREEN_OFF")
                || intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            // Screen and unlock events restart the worker only while not stopped, and never change
            // the stored flag.
            if (userStop) {
                PushLog.e("service stop");
            } else {
                PushWorkerManager.startWorker(context);
            }
        } else if (intent.getAction().equals(context.getPackageName() + ".START_PUSHSERVICE")) {
            PushWorkerManager.startWorker(context);

            temp2 = "restart interval : " + keepaliveTerm;
            PushLog.i(temp2);
            temp2 = "max restart interval : " + max_keepaliveTerm;
            PushLog.i(temp2);
            PushUtils.setBoolToStorage("UPNS_STOP", false, context);
            // the intent carries the push config (PushHandler.startPushService) for actionStart
            UpnsService.getInstance().actionStart(context, intent);
        } else if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
            PushLog.i("[ServiceHandleReceiver] Stop Intent received!");

            PushWorkerManager.stopWorker(context);

            PushLog.i(".STOP_PUSHSERVICE");
            // Persisting the flag keeps later boot and screen events from restarting the worker.
            PushUtils.setBoolToStorage("UPNS_STOP", true, context);
            PushLog.i("UPNSJobSerive stop");
        } else if (intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {

            PushLog.i("[ServiceHandleReceiver] Reconnect Intent received!");

            // In the stopped state a restart request stops the worker again instead of
            // reconnecting.
            if (userStop) {
                PushWorkerManager.stopWorker(context);
                PushLog.v("upns_stop");
                return;
            }

            // The "ACTION" extra picks the work: ".RESTART_PUSHSERVICE" reconnects and
            // ".REALLOCATE_PUSHSERVICE" reallocates. A keep-alive, empty or unknown value does
            // nothing.
            String extra = intent.getExtras().getString("ACTION");

            if (!TextUtils.isEmpty(extra)) {

                DebugLog.i("ServiceHandleReceiver", "[extra] " + extra);

                if (extra.equals(".RESTART_PUSHSERVICE")) {
                    UpnsService.getInstance().actionReconnect(context);
                } else if (extra.equals(".KEEPALIVE_PUSHSERVICE")) {
                    // keep-alive requests need no action here
                } else if (extra.equals(".REALLOCATE_PUSHSERVICE")) {
                    UpnsService.getInstance().actionReallocate(context);
                }
            }

        }

    }

}
