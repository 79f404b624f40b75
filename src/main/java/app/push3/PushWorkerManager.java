/*
 * Keeps one periodic background job, registered under the unique name UPNS-WORKER, for the push
 * connection work. startWorker checks the job's current state: it asks UpnsService to reconnect
 * when the job is already queued or running, and otherwise schedules the job. stopWorker cancels
 * the job and then stops the service connection.
 */
package app.push3;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;

import app.push.common.PushLog;
import app.push2.UpnsService;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import m.client.push.library.service.UPNSListenableWork;

public class PushWorkerManager {

    private static void enqueuePeriodicWorker(Context context) {
        // Runs every 15 minutes within a 5-minute flex window; the KEEP policy leaves an
        // already-scheduled job untouched.
        PeriodicWorkRequest periodicUploadTask = new PeriodicWorkRequest.Builder(UPNSListenableWork.class, 15L,
                TimeUnit.MINUTES, 5L, TimeUnit.MINUTES)
                .build();
        WorkManagerHelper.getInstance(context).enqueueUniquePeriodicWork("UPNS-WORKER",
                ExistingPeriodicWorkPolicy.KEEP, periodicUploadTask);
    }

    private static WorkInfo.State getWorkerState(Context context) {
        // CANCELLED also covers the cases where no job is found or the query fails. Only the first
        // WorkInfo for the name is read.
        WorkInfo.State state = WorkInfo.State.CANCELLED;
        try {
            List<WorkInfo> works =
                    WorkManagerHelper.getInstance(context).getWorkInfosForUniqueWork("UPNS-WORKER").get();

            if (works.size() > 0) {
                state = WorkManagerHelper.getInstance(context).getWorkInfosForUniqueWork("UPNS-WORKER").get()
                        .get(0).getState();
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        return state;
    }

    public static void startWorker( Context context) {

        if (getWorkerState(context) == WorkInfo.State.ENQUEUED ||
                getWorkerState(context) == WorkInfo.State.RUNNING) {
            PushLog.v(": server already working");

            UpnsService.getInstance().reconnectIfNecessary(context);

        } else {
            enqueuePeriodicWorker(context);
            PushLog.v(": server started");
        }
    }

    public static void stopWorker(Context context) {
        WorkManagerHelper.getInstance(context).cancelUniqueWork("UPNS-WORKER");
        try {
            UpnsService.connectionStop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
