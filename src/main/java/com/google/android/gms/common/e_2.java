package com.google.android.gms.common;

import android.app.NotificationChannel;

/**
 * Makes the notification channel UPNSConnectService posts its foreground notice to.
 */
public class e_2 {

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
