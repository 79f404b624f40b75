package com.google.android.gms.common;

import android.app.NotificationChannel;

/**
 * Stand-in for the Google Play services helper the push code names, which can't be had.
 * Makes the notification channel UPNSConnectService posts its foreground notice to.
 */
public class e_2 {

    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
