/*
 * Application subclass that keeps itself as a static singleton and starts a LocalWebServer thread
 * when the process is created. It also registers an EventReceiver for screen on/off broadcasts,
 * and stops the server thread in onTerminate.
 */
package morpheus.client.android.library.core.common;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import app.server.LocalWebServer;

import m.client.android.library.core.receiver.EventReceiver;

public abstract class MorpheusApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null until the application object has been
     * created.
     */
    static MorpheusApplication instance;
    private LocalWebServer worker = null;
    public static MorpheusApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        worker = new LocalWebServer(this);
        worker.startThread();

        // Screen on/off reach only receivers registered at run time; EventReceiver hands them to the page.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new EventReceiver(), screenFilter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        // worker is always set here, because Android runs onCreate before onTerminate.
        worker.stopThread();
    }
}
