/*
 * Sends level-filtered messages to Android Log, and can also append each one to a file through
 * FileLogger. Each level method writes to Log only when setLevel is at most that level's number
 * and LogHelper.ISDEBUG() is true. Separately, when useFileLog is set, it appends "tag \t msg" to
 * the file whatever the level is. The static fields hold the shared settings: setUseLogging turns
 * a setting string into setLevel, and setUseFileLogging prepares FileLogger before it turns on
 * file output. consoleLog forwards a message into the web view's JavaScript console.
 */
package app.util2;

import android.content.Context;
import android.util.Log;

import m.client.android.library.core.customview.MPWebView;

public class Logger {
    public static int DEBUG = 2;
    public static int INFO = 3;
    public static int WARN = 4;
    public static int ERROR = 5;
    public static int NONE = 999;// 로그 찍지 않음
    /**
     * Never assigned here, so it is 0: lower than every other level, and setting it lets every
     * level pass.
     */
    public static int ALL;
    public static int VERBOSE = 1;
    /**
     * Starts at VERBOSE (1), so by default every level passes the level check.
     */
    public static int setLevel = 1;// 로그 레벨 지정
    public static boolean useFileLog;
    /**
     * Must be set before consoleLog is called, because both consoleLog and logToWebView
     * dereference it.
     */
    public static MPWebView webView;
	  
	  private static void logToWebView(String message) {
		  // Escaping runs backslashes first, so the backslashes added for quotes and newlines are
		  // not doubled again. This keeps the text valid inside the single-quoted JavaScript
		  // string.
		  String safeMsg = message
				  .replace("\\", "\\\\") // escape backslashes
				  .replace("'", "\\'") // escape single quotes
				  .replace("\n", "\\n")
				  .replace("\r", "\\r");
		
		  String js = "console.log('🛠 Native: " + safeMsg + "');";
			Logger.webView.evaluateJavascript(js, null);
		  }
    
    public static void consoleLog(String message) {
	    // The evaluation is queued through webView.post instead of running on the calling thread.
	    webView.post(() -> {
	    	 logToWebView(message);
		  });
	  }
	

    /**
     * DEBUG Level
     *
     * @param tag
     * @param msg
     */
    public static void d(String tag, String msg) {
        // Example: with setLevel = INFO (3), this DEBUG (2) call is skipped, while calls to i, w
        // and e still reach Log.
        if (Logger.setLevel <= Logger.DEBUG) {
            if (LogHelper.ISDEBUG()) {
                Log.d(tag, msg);
            }
        }

        // File output is not limited by setLevel, so even with NONE every call still reaches the
        // file once useFileLog is true.
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * ERROR Level
     *
     * @param tag
     * @param msg
     */
    public static void e(String tag, String msg) {
        if (Logger.setLevel <= Logger.ERROR) {
            if (LogHelper.ISDEBUG()) {
                Log.e(tag, msg);
            }
        }
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * ERROR Level
     *
     * @param tag
     * @param msg
     * @param tr    Throwable
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (Logger.setLevel <= Logger.ERROR) {
            if (LogHelper.ISDEBUG()) {
                Log.e(tag, msg, tr);
            }
        }
        // Only msg goes to the file; the Throwable reaches Android Log only.
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * INFO Level
     *
     * @param tag
     * @param msg
     */
    public static void i(String tag, String msg) {
        if (Logger.setLevel <= Logger.INFO) {
            if (LogHelper.ISDEBUG()) {
                Log.i(tag, msg);
            }
        }
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * VERBOSE Level
     *
     * @param tag
     * @param msg
     */
    public static void v(String tag, String msg) {
        if (Logger.setLevel <= Logger.VERBOSE) {
            if (LogHelper.ISDEBUG()) {
                Log.v(tag, msg);
            }
        }
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * WARN Level
     *
     * @param tag
     * @param msg
     */
    public static void w(String tag, String msg) {
        if (Logger.setLevel <= Logger.WARN) {
            if (LogHelper.ISDEBUG()) {
                Log.w(tag, msg);
            }
        }
        if (useFileLog) {
            FileLogger.write("%s \t %s", tag, msg);
        }
    }

    /**
     * Exception Trace Level
     *
     * @param e
     */
    public static void printTrace(Exception e) {
        try {
            if (e != null) {
                e(e.toString(), e.getMessage());

                // The stack trace goes to standard error only when setLevel is at most ALL (0), as
                // after setUseLogging("Y"), and the app is in debug mode.
                if (Logger.setLevel <= Logger.ALL && LogHelper.ISDEBUG()) {
                    e.printStackTrace();
                } else {
                    e(e.toString(), e.getMessage());
                }
            }
        } catch (Exception err) {
            e(err.toString(), "printTrace Exception");
            e(err.toString(), err.getMessage());
        }
    }

    /**
     * 로그의 사용 유무를 결정
     *
     * @param logging_Use
     */
    public static void setUseLogging(String logging_Use) {
        // USE_LOG is set to true here and is cleared again only in the fallback branch at the end.
        // The comparisons ignore case, and a null argument throws.
        LogHelper.USE_LOG = true;
        if (logging_Use.equalsIgnoreCase("Y")) {
            Logger.setLevel = Logger.ALL;
        } else if (logging_Use.equalsIgnoreCase("ERROR")) {
            Logger.setLevel = Logger.ERROR;
        } else if (logging_Use.equalsIgnoreCase("WARN")) {
            Logger.setLevel = Logger.WARN;
        } else if (logging_Use.equalsIgnoreCase("INFO")) {
            Logger.setLevel = Logger.INFO;
        } else if (logging_Use.equalsIgnoreCase("DEBUG")) {
            Logger.setLevel = Logger.DEBUG;
        } else if (logging_Use.equalsIgnoreCase("VERBOSE")) {
            Logger.setLevel = Logger.VERBOSE;
        } else {
            // Any value not matched above gives NONE (999), which is above every level, so nothing
            // reaches Log; file output is unaffected.
            Logger.setLevel = Logger.NONE;
            LogHelper.USE_LOG = false;
        }
    }

    /**
     * 파일 로깅을 설정한다.
     *
     * @param value    true/false
     * @param context
     */
    public static void setUseFileLogging(boolean value, Context context) {
        // Passing false does nothing, so this method cannot turn file logging back off. The folder
        // is initialized before the flag is set, so write does not fall back to lazy
        // initialization.
        if (value) {
            FileLogger.initialize(context);
            useFileLog = true;
        }
    }

    /**
     * The long-named methods only forward to the one-letter versions and add no behavior of their
     * own.
     */
    public static void info(String tag, String msg) { i(tag, msg); }

    public static void debug(String tag, String msg) { d(tag, msg); }

    public static void error(String tag, String msg) { e(tag, msg); }

    public static void error(String tag, String msg, Throwable tr) { e(tag, msg, tr); }

    public static void warn(String tag, String msg) { w(tag, msg); }

    public static void verbose(String tag, String msg) { v(tag, msg); }
}
