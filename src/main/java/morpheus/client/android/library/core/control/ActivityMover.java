/*
 * Sends activity navigation through the inherited moveToActivity and keeps the most recently
 * constructed instance in a static field. getInstance creates an instance only when none exists,
 * but the public constructor overwrites the field on every construction. One overload passes no
 * intent. The other builds an explicit intent whose class is resolved from a package name through
 * ClassManager.
 */
package morpheus.client.android.library.core.control;

import android.app.Activity;
import android.content.Intent;

import app.config.RequestParams;

import m.client.android.library.core.utils.ClassManager;

public class ActivityMover extends AbstractController {
	private static ActivityMover instance;

	public ActivityMover() {
		instance = this;
	}
	
	public static ActivityMover getInstance() {
		if (instance == null) {
			synchronized (ActivityMover.class) {
				if (instance == null)
					instance = new ActivityMover();
			}
		}
		return instance;
	}

    /**
     * Move to Activity
     * @param requestCode
     * @param flags
     * @param parent
     * @param targetActivity
     */
    @Override
    public void actionMoveActivity(int requestCode, int flags, Activity parent, String targetActivity,
								   RequestParams params) {
        // Passes null as the intent, unlike the other overload, which builds one here.
        super.moveToActivity(null, requestCode, flags, parent, targetActivity, params);
    }


    /**
     * Move to Activity
     * @param requestCode
     * @param flags
     * @param parent
     * @param targetActivity
     */
    @Override
    public void actionMoveActivity(int requestCode, int flags, Activity parent, String targetActivity,
								   RequestParams params, String targetPackageName) {
        // The intent's class is resolved from targetPackageName rather than targetActivity, and
        // targetActivity is still handed on to moveToActivity.
        Intent intent = new Intent(parent, ClassManager.getClass(parent.getApplicationContext(), targetPackageName));

        super.moveToActivity(intent, requestCode, flags, parent, targetActivity, params);
    }
}
