package pushserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

import m.client.push.library.service.GCMIntentService;

/**
 * A plain stand-in for Google's part of FCM, which can't be had here (Google Play services and
 * Firebase's servers): the registration token, and delivering a message to the app.
 *
 * The app keeps firebase-messaging 22.0.0's own classes; this only plugs a token source into
 * FirebaseMessaging's extension point (a FirebaseInstanceIdInternal component) and starts the
 * default FirebaseApp with local options. The token is made here, one per install; deleteToken
 * drops it and the next getToken makes a new one. deliver hands a data message to the app's
 * FirebaseMessagingService (GCMIntentService) as FCM would.
 */
public final class FcmStandIn implements FirebaseInstanceIdInternal {

    private static final FcmStandIn INSTANCE = new FcmStandIn();
    private final List<NewTokenListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String token;

    /** Found by FirebaseApp's component discovery. */
    public static final class Registrar implements ComponentRegistrar {
        @Override
        public List<Component<?>> getComponents() {
            return Collections.singletonList(Component.of(INSTANCE, FirebaseInstanceIdInternal.class));
        }
    }

    /**
     * Puts the token source among the app's Firebase components and starts the default
     * FirebaseApp (once a process).
     */
    public static void install(Context context) throws PackageManager.NameNotFoundException {
        if (!FirebaseApp.getApps(context).isEmpty()) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        ServiceInfo discovery = pm.getServiceInfo(new ComponentName(context, "com.google.firebase.components.ComponentDiscoveryService"), PackageManager.GET_META_DATA);
        discovery.metaData.putString("com.google.firebase.components:" + Registrar.class.getName(), "com.google.firebase.components.ComponentRegistrar");
        shadowOf(pm).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApplicationId("1:0:android:0").setProjectId("local").setApiKey("local").setGcmSenderId("0").build());
    }

    /** The token the app holds now (made on first use). */
    public static String currentToken() {
        return INSTANCE.getToken();
    }

    /** A new token replaces the old one, as when FCM rotates it; FirebaseMessaging is told. */
    public static String rotateToken() {
        INSTANCE.token = newToken();
        for (NewTokenListener listener : INSTANCE.listeners) {
            listener.onNewToken(INSTANCE.token);
        }
        return INSTANCE.token;
    }

    /** FCM's delivery: a data message {"message": payload} to the app holding the token. */
    public static void deliver(final String token, final String payload) {
        deliver(token, payload, null);
    }

    /** The same, with the collapse key the sender gave the message. */
    public static void deliver(final String token, final String payload, final String collapseKey) {
        if (!token.equals(INSTANCE.token)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
            service.onMessageReceived(new RemoteMessage.Builder(token + "@fcm.googleapis.com").addData("message", payload)
                    .setMessageId(UUID.randomUUID().toString()).setCollapseKey(collapseKey).build());
        });
    }

    /** The push server's FCM channel: its messages reach the app through deliver. */
    public static PushServer.Channel channel() {
        return new PushServer.Channel() {
            @Override
            public void deliver(String token, String payload) {
                FcmStandIn.deliver(token, payload);
            }

            @Override
            public void deliver(String token, String seqNo, String payload) {
                FcmStandIn.deliver(token, payload, seqNo);
            }
        };
    }

    private static String newToken() {
        return "fcm:" + UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public String getId() {
        return "local-installation";
    }

    @Override
    public synchronized String getToken() {
        if (token == null) {
            token = newToken();
        }
        return token;
    }

    @Override
    public Task<String> getTokenTask() {
        return Tasks.forResult(getToken());
    }

    @Override
    public synchronized void deleteToken(String senderId, String scope) {
        token = null;
    }

    @Override
    public void addNewTokenListener(NewTokenListener listener) {
        listeners.add(listener);
    }
}
