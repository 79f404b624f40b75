/*
 * Gathers the class names of manifest-declared broadcast receivers that answer push actions. Each
 * action is given as a suffix and is prefixed with the package name before the query. The
 * constructor stores its context in a static field, so the most recently constructed instance's
 * context serves every instance.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public class ReceiverResolver {
	/**
	 * Static and overwritten by each constructor call. getReceivers needs at least one instance to
	 * have been built first.
	 */
	static Context context;

	public ReceiverResolver(Context context) {
		ReceiverResolver.context = context;
	}

	/**
	 *  Android 매니페스트에 정의된 Broadcast Receiver 정보로 부터 Push 수신을 위한 Receiver를 수집
	 */
	public List<String> getReceivers(String[] actionPushBroadcastIntent) {
		PackageManager pm = context.getPackageManager();
		List<String> rcvList = new ArrayList<>();

		for (String action : actionPushBroadcastIntent) {
			// Example: the suffix ".ACTION_GCM" becomes the package name followed by
			// ".ACTION_GCM", the same action the token callbacks broadcast.
			action = context.getPackageName() + action;

			// A PackageManager query with flags 0 sees only receivers declared in a manifest, not
			// those registered at runtime.
			for (ResolveInfo ri : pm.queryBroadcastReceivers(new Intent(action), 0)) {
				ActivityInfo ai = ri.activityInfo;
				// The contains check removes duplicates across actions and keeps first-seen order,
				// so a receiver that handles two actions is listed once.
				if (ai != null && !rcvList.contains(ai.name)) {
					rcvList.add(ai.name);
				}
			}
		}

		// Empty when no receiver matches or when the action array is empty.
		return rcvList;
	}
}
