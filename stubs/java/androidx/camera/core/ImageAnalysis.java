// Stand-in for androidx.camera.core.ImageAnalysis (CameraX, not served): hands the frames of the bound
// camera, one at a time, to the analyzer on its executor. A frame that comes while the analyzer still
// holds the last one open is dropped, as with STRATEGY_KEEP_ONLY_LATEST.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    private final int targetRotation;
    private Executor executor;
    private Analyzer analyzer;
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);

    ImageAnalysis(int targetRotation) {
        this.targetRotation = targetRotation;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** The display rotation (Surface.ROTATION_*) the frames are read for. */
    public int getTargetRotation() {
        return targetRotation;
    }

    /**
     * Called by the camera binding with one NV21 preview frame and the turn (degrees, clockwise)
     * that makes it upright.
     */
    public void onFrame(byte[] nv21, int width, int height, int rotationDegrees) {
        // Frames that come while the last one is still open are dropped. CameraX's
        // keep-only-latest instead holds the newest one and delivers it on close.
        if (analyzer == null || !frameOpen.compareAndSet(false, true)) {
            return;
        }
        final Analyzer target = analyzer;
        final ImageProxy frame = new Frame(new Nv21Image(nv21, width, height), rotationDegrees);
        executor.execute(() -> target.analyze(frame));
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private int targetRotation;

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        /**
         * The strategy is ignored, so every analysis drops frames as onFrame does.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetRotation);
        }
    }

    private final class Frame implements ImageProxy {
        private final Image image;
        private final int rotationDegrees;

        Frame(Image image, int rotationDegrees) {
            this.image = image;
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return () -> rotationDegrees;
        }

        @Override
        public void close() {
            image.close();
            frameOpen.set(false);
        }
    }

    /** An NV21 buffer seen as a YUV_420_888 image: a full Y plane, then V and U interleaved. */
    private static final class Nv21Image extends Image {
        private final int width;
        private final int height;
        private final Plane[] planes;

        Nv21Image(byte[] nv21, int width, int height) {
            this.width = width;
            this.height = height;
            int ySize = width * height;
            planes = new Plane[]{
                    plane(nv21, 0, ySize, width, 1),
                    plane(nv21, ySize + 1, nv21.length - ySize - 1, width, 2),
                    plane(nv21, ySize, nv21.length - ySize, width, 2)};
        }

        private static Plane plane(byte[] data, int offset, int length, int rowStride, int pixelStride) {
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, Math.max(length, 0)).slice();
            return new Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return pixelStride;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // This is always 0 here, while CameraX frames carry the sensor timestamp.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        @Override
        public void close() {
        }
    }
}
