/*
 * Runs as a WorkManager task that chooses, from the configured push type, whether to shut down the
 * UPNS connection or keep it alive. For FCM or GCM it stops the UPNS service and ends. Otherwise
 * it reconnects, subscribes for UPNS or UPNC, and calls PushWorkerManager.startWorker.
 */
package m.client.push.library.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.push.PushHandler;

import app.push.PushManager;

import app.push2.UpnsService;

import app.push3.PushWorkerManager;

import app.push.common.PushLog;

public class UPNSListenableWork  extends Worker {


    public UPNSListenableWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            PushLog.i(PushManager.getInstance().getPushConfigInfo(getApplicationContext()).getPushType());
            // The FCM and GCM path returns before startWorker is called. Any exception here, such
            // as a missing config, is swallowed and falls through to reconnecting.
            if(PushManager.getInstance().getPushConfigInfo(getApplicationContext()).getPushType().equals("FCM")
                    || PushManager.getInstance().getPushConfigInfo(getApplicationContext()).getPushType().equals("GCM")) {
                PushHandler.getInstance().stopUPNSService(getApplicationContext());
                PushLog.e("upns stop");
                return Result.success();
            }
        } catch (Exception e) {
        }
        try {
            PushLog.e("reconnect");
            UpnsService.getInstance().reconnectIfNecessary(getApplicationContext());
            String val = PushManager.getInstance().getPushConfigInfo(getApplicationContext()).getPushType();
            if (!TextUtils.isEmpty(val)) {
                if(val.equals("UPNS") || val.equals("UPNC")) {
                    UpnsService.getInstance().actionSubscribe(getApplicationContext());
                }
            }

        } catch (Exception e) {
            PushLog.e("reconnect failed: " + e);
        }
        // This line is reached both after success and after a logged reconnect failure, and doWork
        // reports success in every case.
        PushWorkerManager.startWorker(getApplicationContext());

        return Result.success();
    }
}
