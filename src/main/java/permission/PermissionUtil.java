package permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.config.AppConfigLoader;

/**
 * Whether a runtime permission is currently refused to the app.
 */
public class PermissionUtil {

    public static boolean isDenied(String permission) {
        Context context = AppConfigLoader.getInstance().getApplicationContext();
        return context == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }
}
