package app.push.common;

import app.util2.LogHelper;

/**
 * The push code's caller-located log: LogHelper's members (d, i, w, e, v, getLog, getTraceLog,
 * setLevel) under the name the push files use.
 */
public class PushLog extends LogHelper {
}
