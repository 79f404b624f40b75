// Stand-in for androidx.camera.lifecycle.ProcessCameraProvider (CameraX, not served): binds use cases to
// the device camera, here the platform camera (android.hardware.Camera). Its preview frames go to each
// bound ImageAnalysis; the torch is the camera's torch flash mode.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private android.hardware.Camera device;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new Done<>(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        // Each bind first releases the camera of any earlier bind. CameraX keeps use cases bound
        // earlier to the same owner.
        unbindAll();
        int id = -1;
        CameraInfo info = new CameraInfo();
        for (int i = 0; i < android.hardware.Camera.getNumberOfCameras() && id < 0; i++) {
            android.hardware.Camera.getCameraInfo(i, info);
            boolean back = info.facing == CameraInfo.CAMERA_FACING_BACK;
            if (back == (selector.getLensFacing() == CameraSelector.LENS_FACING_BACK)) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IllegalArgumentException("No camera for lens facing " + selector.getLensFacing());
        }
        // The camera opens at once and the owner is ignored; CameraX opens and closes it with the
        // owner's lifecycle.
        final android.hardware.Camera opened = android.hardware.Camera.open(id);
        device = opened;
        final boolean front = info.facing == CameraInfo.CAMERA_FACING_FRONT;
        final int sensor = info.orientation;

        final List<ImageAnalysis> analyses = new ArrayList<>();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                analyses.add((ImageAnalysis) useCase);
            }
        }
        final Size size = opened.getParameters().getPreviewSize();
        opened.setPreviewCallback((data, camera) -> {
            for (ImageAnalysis analysis : analyses) {
                int display = 90 * analysis.getTargetRotation();
                int degrees = front ? (sensor + display) % 360 : (sensor - display + 360) % 360;
                analysis.onFrame(data, size.width, size.height, degrees);
            }
        });
        try {
            // Preview frames go to an offscreen texture, so a bound Preview shows no picture.
            opened.setPreviewTexture(new SurfaceTexture(0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        opened.startPreview();
        return new BoundCamera(opened);
    }

    public void unbindAll() {
        if (device != null) {
            device.setPreviewCallback(null);
            device.stopPreview();
            device.release();
            device = null;
        }
    }

    private static final class BoundCamera implements Camera, androidx.camera.core.CameraInfo, CameraControl {
        private final android.hardware.Camera device;
        private final MutableLiveData<Integer> torch = new MutableLiveData<>(0);

        BoundCamera(android.hardware.Camera device) {
            this.device = device;
        }

        @Override
        public androidx.camera.core.CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public MutableLiveData<Integer> getTorchState() {
            return torch;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean on) {
            Parameters parameters = device.getParameters();
            parameters.setFlashMode(on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            device.setParameters(parameters);
            // The torch state changes at once and the future is already done. Nothing checks that
            // the lens has a flash, whereas CameraX fails the future in that case.
            torch.setValue(on ? 1 : 0);
            return new Done<>(null);
        }
    }

    /** A future that is already done. */
    private static final class Done<T> implements ListenableFuture<T> {
        private final T value;

        Done(T value) {
            this.value = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public T get() {
            return value;
        }

        @Override
        public T get(long timeout, TimeUnit unit) {
            return value;
        }
    }
}
