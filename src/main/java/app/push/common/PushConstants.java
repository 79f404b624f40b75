package app.push.common;

/**
 * Tunables of the push client. PushHandler.initPushConfigInfo overwrites the retry, reallocate,
 * attempt and slow-retry values from the <upns> part of the push config asset.
 */
public class PushConstants {
    public static final String PUSH_LIBRARY_RELEASE_VERSION = "5.2.0.25";

    /** Sender id from <gcm-sender-id> / <fcm-sender-id>. */
    public static String GCM_SENDER_ID = "";

    /** Reconnect back-off steps, ms. */
    public static long RETRY_INTERVAL_CNT1 = 5000;
    public static long RETRY_INTERVAL_CNT2 = 10000;
    public static long RETRY_INTERVAL_CNT3 = 30000;

    /** Reallocate back-off steps, ms. */
    public static int REALLOCATE_INTERVAL_CNT1 = 5000;
    public static int REALLOCATE_INTERVAL_CNT2 = 10000;
    public static int REALLOCATE_INTERVAL_CNT3 = 30000;

    /** UPNS keep-alive, ms (UpnsService sets it from <agent-restart-interval>). */
    public static int KEEP_ALIVE_INTERVAL = 60000;

    /** Retry interval after the fast steps are used up, ms. */
    public static int SLOW_RETRY_INTERVAL = 180000;

    /** Registration attempts: "auto" retries without limit, a number caps them. */
    public static String MAX_ATTEMPTS = "2";

    /** Minimum gap between two UPNS registrations, ms. */
    public static long REGISTER_DELAY = 3000;
}
