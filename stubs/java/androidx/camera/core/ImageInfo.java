// Stand-in for androidx.camera.core.ImageInfo (CameraX, not served): how far a frame is turned from upright.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
