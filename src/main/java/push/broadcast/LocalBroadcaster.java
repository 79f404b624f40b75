package push.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The push code's in-app broadcast bus (PushUtils.sendBroadcast): receivers registered here get
 * the push actions on the main thread, without leaving the process. They are handed the
 * application context of the latest getInstance call.
 */
public class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private static Context current;
    private final LocalBroadcastManager manager;

    private LocalBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context);
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        current = context.getApplicationContext();
        if (instance == null) {
            instance = new LocalBroadcaster(current);
        }
        return instance;
    }

    public void registerReceiver(final BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(current, intent);
            }
        }, filter);
    }

    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
