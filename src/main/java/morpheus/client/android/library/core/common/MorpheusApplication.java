package morpheus.client.android.library.core.common;

import android.app.Application;

import app.server.LocalWebServer;

public abstract class MorpheusApplication extends Application {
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
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        worker.stopThread();
    }
}
