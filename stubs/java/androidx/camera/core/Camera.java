// Stand-in for androidx.camera.core.Camera (CameraX, not served): the camera a use-case binding opened.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
