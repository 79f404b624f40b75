package u3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.config.AppConfigLoader;
import app.util2.PermissionUtils;
import app.webview.NavigationStack;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.PermissionListener;

/**
 * Stand-in for the runtime-permission helper library the push code calls (not served): the
 * fewest lines over the platform's permission request.
 * Runtime permission check: permissions already granted answer at once; the others are asked
 * through the screen on top (AbstractActivity.checkPermissionsFromInterface). A refusal shows the
 * denied title and message with a button to the app's settings, then answers onPermissionDenied.
 * Without a screen to ask from, missing permissions count as denied.
 */
public class a_2 {
    private c_2 listener;
    private String[] permissions = new String[0];
    private String deniedTitle;
    private String deniedMessage;
    private String settingButtonText;

    public static a_2 create() {
        return new a_2();
    }

    public a_2 setPermissionListener(c_2 listener) {
        this.listener = listener;
        return this;
    }

    public a_2 setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public a_2 setDeniedTitle(String title) {
        this.deniedTitle = title;
        return this;
    }

    public a_2 setDeniedMessage(String message) {
        this.deniedMessage = message;
        return this;
    }

    public a_2 setGotoSettingButtonText(String text) {
        this.settingButtonText = text;
        return this;
    }

    public void check() {
        Context context = AppConfigLoader.getInstance().getApplicationContext();
        final List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context == null || ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
            return;
        }
        final Activity top = NavigationStack.getInstance().getTopActivity();
        if (!(top instanceof AbstractActivity)) {
            listener.onPermissionDenied(denied);
            return;
        }
        ((AbstractActivity) top).checkPermissionsFromInterface(denied.toArray(new String[0]), PermissionUtils.REQUEST_PERMISSION_STATE, new PermissionListener() {
            @Override
            public void permissionGranted() {
                listener.onPermissionGranted();
            }

            @Override
            public void permissionDenied() {
                new AlertDialog.Builder(top).setTitle(deniedTitle).setMessage(deniedMessage)
                        .setPositiveButton(settingButtonText, (dialog, which) -> top.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", top.getPackageName(), null))))
                        .setNegativeButton(android.R.string.cancel, null).show();
                listener.onPermissionDenied(denied);
            }
        });
    }
}
