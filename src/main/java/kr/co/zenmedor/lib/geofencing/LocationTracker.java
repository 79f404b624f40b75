/*
 * Gets a single location fix and hands it to one registered listener. startTracking first requires
 * GPS or network location to be enabled and fine-location permission to be granted; otherwise it
 * returns without calling the listener. The first successful call on an instance answers at once
 * from the last known GPS fix, or the network one if GPS has none; once a fix has been reported it
 * requests live updates instead. Every fix, cached or live, goes through notifyLocationResult,
 * which stores it, removes the updates and then calls the listener, so tracking stops after the
 * first fix.
 */
package kr.co.zenmedor.lib.geofencing;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class LocationTracker implements LocationListener {

    private static final String TAG = "a";
    private Context context;

    private OnTrackingResultListener listener;
    /**
     * Stays null until the first fix is reported and is never cleared afterward, which limits the
     * cached-fix shortcut to calls made before that.
     */
    private Location lastLocation;

    public LocationTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged(Location location)");
        // 위치 구하면 트래킹 스탑하고 값 리턴함
        notifyLocationResult(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.i(TAG, "onStatusChanged(String provider, int status, Bundle extras)");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "onProviderEnabled(String provider)");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "onProviderDisabled(String provider)");
    }

    public void setOnTrackingResultListener(OnTrackingResultListener listener) {
        this.listener = listener;
    }

    public void startTracking(Context context) {
        Log.i(TAG, "startTracking(Context context)");
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager == null) return;

        // 위치제공자 기능
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // With both providers off the call returns without notifying the listener, so the caller
        // gets no result this round.
        if(!isGPSEnabled && !isNetworkEnabled) {
            Log.e(TAG, "if (!isGPSEnabled && !isNetworkEnabled)");
            return;
        }

        // 위치정보 권한 체크
        int checkSelfPermission = ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION);
        // A denied permission also ends the call silently, with no result passed to the listener.
        if(checkSelfPermission != PackageManager.PERMISSION_GRANTED) {

            Log.e(TAG, "ACCESS_FINE_LOCATION PERMISSION_DENIED");
            return;
        }

        Location lastKnownLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Log.e(TAG, "gpsLastKnownLocation = " + lastKnownLocationGPS);
        Location lastKnownLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Log.e(TAG, "netLastKnownLocation = " + lastKnownLocationNetwork);

        if(lastLocation == null) {
            // GPS is preferred over network; if neither has a cached fix, the code falls through
            // to live updates.
            lastLocation = lastKnownLocationGPS == null ? lastKnownLocationNetwork : lastKnownLocationGPS;
            if(lastLocation != null) {
                notifyLocationResult(lastLocation);
                return;
            }
        }

        String providerName = "";
        if(isGPSEnabled) {
            providerName = LocationManager.GPS_PROVIDER;
        } else if(isNetworkEnabled) {
            providerName = LocationManager.NETWORK_PROVIDER;
        } else {
            return;
        }
        // A minimum time and distance of zero let the first update arrive as soon as the provider
        // has one; GPS is chosen whenever it is enabled.
        locationManager.requestLocationUpdates(providerName, 0, 0, this);
    }

    private void notifyLocationResult(Location location) {
        this.lastLocation = location;
        // Updates are removed before the listener runs, so if the listener starts tracking again,
        // the new registration is not undone by this call.
        stopTracking(context);

        if(listener != null) {
            listener.onResult(this.lastLocation);
        }
    }

    public void stopTracking(Context context) {
        Log.i(TAG, "stopTracking(Context context)");
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
    }

    public interface OnTrackingResultListener {
        void onResult(Location location);
    }
}
