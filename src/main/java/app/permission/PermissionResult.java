/*
 * Holds only the Listener type through which PermissionManager delivers its JSON answer; the class
 * cannot be instantiated.
 */
package app.permission;

import org.json.JSONObject;

/**
 * The answer of PermissionManager.requestPermissions: {"status":"SUCCESS"|"FAIL","granted":[...],"denied":[...]}.
 */
public final class PermissionResult {

	private PermissionResult() {
	}

	public interface Listener {
		void onResult(JSONObject result);
	}
}
