/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the PushMessageHandler singleton
 * with the application context. Incoming messages are passed on only when the PushUtils check
 * accepts them; token refreshes and task removal are always passed on.
 */
package m.client.push.library.service;

import app.push.PushMessageHandler;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push3.PushUtils;

public class GCMIntentService extends FirebaseMessagingService {
    public static final String TAG = "GCMIntentService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if(PushUtils.isMorpheusPush(message)) {
            PushMessageHandler.getInstance().messageReceived(getApplicationContext(), message);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        // The new token string is not passed on; the handler receives only the context.
        PushMessageHandler.getInstance().newToken(getApplicationContext());
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PushMessageHandler.getInstance().onTaskRemoved(getApplicationContext(), rootIntent);
    }

}
