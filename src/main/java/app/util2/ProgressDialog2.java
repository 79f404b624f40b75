package app.util2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

public class ProgressDialog2 extends Dialog {
	public ProgressDialog2(Context context) {
		// The resource is resolved by name at runtime. getIdentifier returns 0 when it is absent,
		// and Dialog then uses its default theme.
		super(context, (context.getResources()).getIdentifier("core_progressdialoglayout", "layout", context.getPackageName()));
	}

    /**
     * Create and show a progress indicator dialog.
     *
     * @param context the context that will be the parent of this dialog
     * @param title the title text for this dialog
     * @param message unused
     */
    public static ProgressDialog2 show(Context context, CharSequence title,
            CharSequence message) {
        // Defaults: not indeterminate, not cancelable, no cancel listener.
        return show(context, title, message, false);
    }

    /**
     * Create and show a progress indicator dialog.
     *
     * @param context the context that will be the parent of this dialog
     * @param title the title text for this dialog
     * @param message unused
     * @param indeterminate unused
     */
    public static ProgressDialog2 show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate) {
        return show(context, title, message, indeterminate, false, null);
    }

    /**
     * Create and show a progress indicator dialog.
     *
     * @param context the context that will be the parent of this dialog
     * @param title the title text for this dialog
     * @param message unused
     * @param indeterminate unused
     * @param cancelable the cancelable state. A value of {@code true} is
     *                   cancelable; {@code false} is uncancelable
     */
    public static ProgressDialog2 show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable) {
        return show(context, title, message, indeterminate, cancelable, null);
    }

    /**
     * Create and show a full-screen progress indicator dialog with a transparent background.
     *
     * @param context the context that will be the parent of this dialog
     * @param title the title text for this dialog
     * @param message unused
     * @param indeterminate unused
     * @param cancelable the cancelable state. A value of {@code true} is
     *                   cancelable; {@code false} is uncancelable
     * @param cancelListener a listener for any cancel event on the dialog
     */
    public static ProgressDialog2 show(Context context, CharSequence title,
            CharSequence message, boolean indeterminate, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
    	// message and indeterminate are accepted but not applied here.
    	ProgressDialog2 dialog = new ProgressDialog2(context);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // Full-screen size is set before show(), so the window opens at that size.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);

        // 배경 투명화, dim 제거
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the dim flag cleared and the transparent background, nothing darkens or covers the
        // screen behind except the layout content.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Showing needs a window token, so context should be an Activity; an application context
        // fails here.
        dialog.show();

        return dialog;
    }	
}
