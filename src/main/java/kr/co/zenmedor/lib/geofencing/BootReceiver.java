/*
 * Restarts the geofencing service after the device boots, but only when the stored preferences say
 * it was running. The saved settings are read back from GeofencePrefs and passed as the same
 * intent extras that GeofencingService reads in onStartCommand, so the restarted service runs with
 * the values it had before the reboot.
 */
package kr.co.zenmedor.lib.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import app.geofence.util.GeofencePrefs;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, TAG + ".onReceive action = " + intent.getAction());
        if(GeofencingService.DEBUG_TOAST) Toast.makeText(context, TAG + " start GeofencingService", Toast.LENGTH_SHORT).show();

        // Any other action reaching this receiver only logs and, with debug toasts on, shows a
        // toast; nothing is started.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            if(GeofencePrefs.isServiceStarted(context)) {
                if(GeofencingService.DEBUG_TOAST) Toast.makeText(context, TAG + " PrefUtil.isServiceStarted(context)", Toast.LENGTH_SHORT).show();

                Intent geofencingService = new Intent(context, GeofencingService.class);
                geofencingService.putExtra(GeofencingService.PARAM_KEY_SERVER_URL, GeofencePrefs.getServerUrl(context));
                geofencingService.putExtra(GeofencingService.PARAM_KEY_CUID, GeofencePrefs.getCuid(context));
                geofencingService.putExtra(GeofencingService.PARAM_KEY_RADIUS, GeofencePrefs.getRadius(context));
                geofencingService.putExtra(GeofencingService.PARAM_KEY_LOCATION_REQUEST_PERIOD, GeofencePrefs.getLocationRequestPeriod(context));
                geofencingService.putExtra(GeofencingService.PARAM_KEY_PUSH_REQUEST_PERIOD, GeofencePrefs.getPushRequestPeriod(context));
                geofencingService.putExtra(GeofencingService.PARAM_KEY_NOTI_ICON_NAME, GeofencePrefs.getNotiIconName(context));
                // The stored boolean is turned back into the "Y"/"N" text form that the service
                // expects for this key.
                geofencingService.putExtra(GeofencingService.PARAM_KEY_DEBUG_TOAST, GeofencePrefs.getDebugToast(context) ? "Y" : "N");
                // From Android O on, a background start has to go through startForegroundService;
                // the service then calls startForeground from onCreate.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(geofencingService);
                } else {
                    context.startService(geofencingService);
                }
            }
        }
    }

}
