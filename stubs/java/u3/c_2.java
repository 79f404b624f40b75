package u3;

import java.util.List;

/**
 * Stand-in for the runtime-permission helper library (see a_2).
 * Answer of a permission check made with a_2.
 */
public interface c_2 {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
