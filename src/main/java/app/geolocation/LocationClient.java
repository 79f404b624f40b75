/*
 * Sends geolocation queries as JSON POST requests through the shared Volley queue and reports each
 * outcome to an optional OnResultListener. Both request methods follow the same path: they build a
 * body that starts with cuid, append a fixed path to serverUrl, and enqueue the request, which
 * then runs asynchronously. On success the listener gets the server's JSON reply. On error it gets
 * a new local object that holds only the request's identifiers, so the error details are not
 * passed on. serverUrl and cuid are read when a request is built, so the setters must run before
 * the request methods.
 */
package app.geolocation;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient {
    private static final String TAG = "a";
    /**
     * Used only to reach the VolleySingleton. Only the first context ever passed to that singleton
     * takes effect.
     */
    private Context context;
    private String serverUrl;
    /**
     * Sent in every request body and copied into every failure object.
     */
    private String cuid;

    /**
     * Both callbacks receive a JSONObject. onFail gets an object built locally, not the server's
     * reply.
     */
    public interface OnResultListener {
        public void onSuccess(JSONObject jsonObject);

        public void onFail(JSONObject jsonObject);
    }

    /**
     * Leaves serverUrl and cuid null, so setServerUrl and setCuid have to be called before any
     * request is made.
     */
    public LocationClient(Context context) {
        this(context, null, null);
    }

    public LocationClient(Context context, String serverUrl, String cuid) {
        this.context = context;
        this.serverUrl = serverUrl;
        this.cuid = cuid;
    }

    /**
     * Calls location's getters directly, so location must be non-null. The call then delegates to
     * the coordinate overload.
     */
    public void requestLocations(final Location location, int radius, OnResultListener l) {
        Log.i(TAG, "requestLocations(final Location location, int radius, OnResultListener listener)");

        this.requestLocations(location.getLatitude(), location.getLongitude(), radius, l);
    }

    public void requestLocations(double latitude, double longitude, int radius, final OnResultListener l) {
        Log.i(TAG, "requestLocations()");

        // org.json rejects NaN or infinite doubles. In that case the exception is only printed and
        // the request is still sent with the fields added so far, so a NaN latitude gives a body
        // holding just cuid. A null cuid leaves its key out.
        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("cuid", this.cuid);
            paramJson.put("lat", latitude);
            paramJson.put("lng", longitude);
            paramJson.put("radius", radius);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Formed by plain concatenation, so a serverUrl ending in a slash produces a double slash
        // before "gw".
        String url = this.serverUrl + "/gw/api/geolocation/lists";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, paramJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "onResponse(JSONObject response) = " + response);
                        // A null listener is allowed. The reply is then only logged.
                        if (l != null) {
                            l.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "onErrorResponse(VolleyError error)");
                        if (l != null) {
                            // Built fresh on each error. The VolleyError is dropped, so the
                            // listener cannot tell a timeout from a server error.
                            JSONObject resultJson = new JSONObject();
                            try {
                                // Read through the outer instance when the error arrives. If
                                // setCuid ran after the request was built, this value can differ
                                // from the cuid that was sent.
                                resultJson.put("cuid", LocationClient.this.cuid);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            l.onFail(resultJson);
                        }
                    }
                });

        // Returns at once. Volley sends the request on its own threads and later calls one of the
        // two listeners above.
        VolleySingleton.getInstance(this.context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Posts cuid and eventId to the pushes endpoint and reports the outcome the same way as
     * requestLocations.
     */
    public void requestPush(final String eventId, final OnResultListener l) {
        Log.i(TAG, "requestPush()");

        JSONObject paramJson = new JSONObject();
        try {
            paramJson.put("cuid", this.cuid);
            // A null eventId removes the key, so the body then carries only cuid.
            paramJson.put("eventId", eventId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = this.serverUrl + "/gw/api/geolocation/pushes";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, paramJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, "onResponse(JSONObject response)");
                        if (l != null) {
                            l.onSuccess(response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(TAG, "onErrorResponse(VolleyError error)");
                        if (l != null) {
                            JSONObject resultJson = new JSONObject();
                            try {
                                resultJson.put("cuid", LocationClient.this.cuid);
                                // The failure object uses the lowercase key "eventid", while the
                                // request body uses "eventId". Listeners have to read this
                                // spelling.
                                resultJson.put("eventid", eventId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            l.onFail(resultJson);
                        }
                    }
                });

        VolleySingleton.getInstance(this.context).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Affects requests built afterwards and the failure objects of requests still pending.
     */
    public void setCuid(final String cuid) {
        this.cuid = cuid;
    }

    public void setServerUrl(final String serverUrl) {
        this.serverUrl = serverUrl;
    }

}
