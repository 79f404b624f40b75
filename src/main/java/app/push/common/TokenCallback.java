package app.push.common;

/**
 * Receives the FCM token from PushUtils.getFcmToken ("" when none could be had).
 */
public interface TokenCallback {
    void onCompleted(String token);
}
