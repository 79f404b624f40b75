/*
 * Copies push-related string resource IDs from the app's generated R class into static fields, so
 * push code can refer to them through this class.
 */
package app.push;

import kr.co.pelterio.membership.R;

/**
 * Abstract, with no methods, it is only a holder for these static fields, which are not final and
 * can be reassigned at runtime.
 */
public abstract class PushResourceIds {
    public static int mcore_push_cancel = R.string.mcore_push_cancel;
    public static int mcore_push_confirm = R.string.mcore_push_confirm;
    public static int mcore_push_notice_button = R.string.mcore_push_notice_button;
    public static int mcore_push_notice_contents = R.string.mcore_push_notice_contents;
    public static int mcore_push_notice_title = R.string.mcore_push_notice_title;
    public static int mcore_push_permission_close = R.string.mcore_push_permission_close;
    public static int mcore_push_permission_confirm = R.string.mcore_push_permission_confirm;
    public static int mcore_push_permission_setting = R.string.mcore_push_permission_setting;
}
