/*
 * Checks and requests Android runtime permissions for a caller that passes JSON and wants JSON
 * back. requestPermissions answers at once when parsing fails or nothing is missing. Otherwise it
 * stores the request in the singleton and asks the system, and onRequestPermissionsResult later
 * merges the system's answer with what was already granted and calls the stored listener once.
 * Only one request is held: a second one before the answer replaces the first, and the first
 * listener is not called.
 */
package app.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime permissions asked for by the page (ExtendWNInterface.exWNRequestPermissions). Requests use
 * code 1000; the screen hands the system's answer back through onRequestPermissionsResult.
 */
public class PermissionManager {
	public static final int REQUEST_CODE = 1000;

	private static PermissionManager instance;

	private String[] pendingPermissions;
	private PermissionResult.Listener pendingListener;
	private List<String> pendingMissing;

	public static synchronized PermissionManager getInstance() {
		if (instance == null) {
			instance = new PermissionManager();
		}
		return instance;
	}

	public boolean hasPermission(Context context, String permission) {
		// Anything but PERMISSION_GRANTED, unknown names included, counts as missing.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * @param params a JSON array of permission names, or an object holding it under "permissions"
	 */
	public void requestPermissions(Activity activity, String params, PermissionResult.Listener listener) {
		String[] permissions;
		try {
			String text = params == null ? "" : params.trim();
			// Text starting with "{" is read as an object, anything else as an array; null or
			// empty input fails the array parse and takes the error path.
			JSONArray array = text.startsWith("{") ? new JSONObject(text).getJSONArray("permissions") : new JSONArray(text);
			permissions = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				permissions[i] = array.getString(i);
			}
		} catch (JSONException e) {
			// A parse error answers FAIL, with empty lists and the parser's message under "error".
			listener.onResult(result(new String[0], new int[0], e.getMessage()));
			return;
		}

		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (!hasPermission(activity, permission)) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			// A new int array holds zeros, the value of PERMISSION_GRANTED, so every asked
			// permission is reported granted.
			listener.onResult(result(permissions, new int[permissions.length], null));
			return;
		}
		pendingPermissions = permissions;
		pendingListener = listener;
		pendingMissing = missing;
		// Only the missing ones are asked for; the activity must pass the system's answer on to
		// onRequestPermissionsResult.
		activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Answers with another request code, or with nothing pending, are ignored.
		if (requestCode != REQUEST_CODE || pendingListener == null) {
			return;
		}
		PermissionResult.Listener listener = pendingListener;
		String[] asked = pendingPermissions;
		List<String> notGranted = pendingMissing;
		// Pending state is cleared before the listener runs, so the listener may start a new
		// request.
		pendingListener = null;
		pendingPermissions = null;
		pendingMissing = null;

		int[] results = new int[asked.length];
		for (int i = 0; i < asked.length; i++) {
			// Starts from the state at request time (missing ones denied, the rest granted), then
			// takes the system's answer wherever a name matches. For example, asking [CAMERA,
			// LOCATION] with only LOCATION missing, and the system denying LOCATION, gives granted
			// [CAMERA] and denied [LOCATION]. An empty answer leaves the missing ones denied.
			results[i] = notGranted.contains(asked[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
			for (int j = 0; j < permissions.length && j < grantResults.length; j++) {
				if (asked[i].equals(permissions[j])) {
					results[i] = grantResults[j];
				}
			}
		}
		listener.onResult(result(asked, results, null));
	}

	private static JSONObject result(String[] permissions, int[] grantResults, String error) {
		JSONObject json = new JSONObject();
		try {
			JSONArray granted = new JSONArray();
			JSONArray denied = new JSONArray();
			for (int i = 0; i < permissions.length; i++) {
				(grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).put(permissions[i]);
			}
			// SUCCESS needs no error and nothing denied, so an empty permission list also gives
			// SUCCESS.
			json.put("status", error == null && denied.length() == 0 ? "SUCCESS" : "FAIL");
			json.put("granted", granted);
			json.put("denied", denied);
			if (error != null) {
				json.put("error", error);
			}
		} catch (JSONException ignored) {
		}
		return json;
	}
}
