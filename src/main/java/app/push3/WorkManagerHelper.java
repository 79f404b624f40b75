/*
 * Returns the process WorkManager, first initializing it with a default Configuration when the
 * internal singleton reports none, since WorkManager.initialize throws if it is called a second
 * time.
 */
package app.push3;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

/**
 * Initializes WorkManager with a default configuration on first use.
 */

public class WorkManagerHelper {
    private static Boolean isWorkManagerInitialized() {
        return WorkManagerImpl.getInstance() != null;
    }

    public static WorkManager getInstance(Context context) {
        if (!isWorkManagerInitialized()) {
            WorkManager.initialize(context, new Configuration.Builder().build());
        }
        return WorkManager.getInstance(context);
    }
}
