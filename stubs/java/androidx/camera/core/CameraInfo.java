// Stand-in for androidx.camera.core.CameraInfo (CameraX, not served): the torch state of a bound camera.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    /** 1 while the torch is on, 0 while it is off. */
    LiveData<Integer> getTorchState();
}
