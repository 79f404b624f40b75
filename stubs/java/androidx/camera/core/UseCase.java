// Stand-in for androidx.camera.core.UseCase (CameraX, not served): what ProcessCameraProvider binds to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
