// Stand-in for androidx.camera.core.ImageCapture (CameraX, not served): the still-capture use case, bound
// but taking no pictures.
package androidx.camera.core;

public final class ImageCapture extends UseCase {
    ImageCapture() {
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
