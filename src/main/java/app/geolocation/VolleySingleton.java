/*
 * Keeps one process-wide Volley RequestQueue that every caller shares. The first getInstance call
 * creates the instance and fixes the context; later calls only log their context and get the same
 * object back. The queue is built from that context's application context and is created once, in
 * the constructor, so every request added goes to a single queue.
 */
package app.geolocation;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
    private static final String TAG = "b";

    /**
     * Set once by getInstance and never reset.
     */
    private static VolleySingleton instance;
    private RequestQueue requestQueue;
    /**
     * Static, so it outlives the instance. It must be assigned before getRequestQueue runs,
     * because that method reads it.
     */
    private static Context appContext;

    private VolleySingleton(final Context context) {
        Log.i(TAG, "VolleySingleton(Context context) = " + context);
        VolleySingleton.appContext = context;
        // Runs after appContext is assigned, so the lazy branch in getRequestQueue has a context
        // to use.
        requestQueue = getRequestQueue();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Contexts passed after
     * the first are ignored.
     */
    public static synchronized VolleySingleton getInstance(final Context context) {
        Log.i(TAG, "VolleySingleton getInstance(Context context) = " + context);
        if (instance == null) {
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(final Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * The constructor already fills requestQueue, so in practice this returns that same queue. The
     * null branch only guards a queue that was never created.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
