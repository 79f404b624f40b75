package app.push.common;

import android.content.Context;

import app.util2.Logger;

/**
 * The push code's tagged log: Logger's d, i, e, v and levels, plus the switches the push config
 * asset's <log> and <file-log> tags turn.
 */
public class DebugLog extends Logger {
    public static boolean mDebugOn;

    public static void setDebugOn(boolean debugOn) {
        mDebugOn = debugOn;
    }

    public static void setUseLogging(String logging, Context context) {
        Logger.setUseLogging(logging);
    }

    public static void setUseFileLogging(Context context, String logging, boolean value) {
        Logger.setUseFileLogging(value, context);
    }

    public static void setUseFileLogDisable() {
        Logger.useFileLog = false;
    }
}
