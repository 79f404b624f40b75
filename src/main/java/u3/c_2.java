package u3;

import java.util.List;

/**
 * Answer of a permission check made with a_2.
 */
public interface c_2 {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
