package permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.config.AppConfigLoader;

/**
 * Stand-in for the runtime-permission helper library (see u3.a_2).
 * Whether a runtime permission is currently refused to the app.
 */
public class PermissionUtil {

    public static boolean isDenied(String permission) {
        Context context = AppConfigLoader.getInstance().getApplicationContext();
        return context == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }
}
