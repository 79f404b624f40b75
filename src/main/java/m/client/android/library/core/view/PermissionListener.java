package m.client.android.library.core.view;

/**
 * Answer to a runtime permission request made through AbstractActivity.checkPermissionsFromInterface.
 */
public interface PermissionListener {
	void permissionGranted();

	void permissionDenied();
}
