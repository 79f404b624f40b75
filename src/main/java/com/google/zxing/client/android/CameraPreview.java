package com.google.zxing.client.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import app.util2.AppUtils;

/**
 * SurfaceView preview for the legacy android.hardware.Camera. The camera passed in is opened and
 * released by the owner, never here.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;
    private String mIsFlashOn;
    private boolean mIsTablet = false;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb,
                         String isFlashOn) {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        mIsFlashOn = isFlashOn;
        mIsTablet = isTablet(context);

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // deprecated setting, but required on Android versions prior to
        // 3.0
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public boolean isTablet(Context context) {
        // (screen size) >= Configuration.SCREENLAYOUT_SIZE_LARGE
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your preview can change or rotate, take care of those events
        // here.
        // Make sure to stop the preview before resizing or reformatting
        // it.

        if (mHolder.getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // The preview must be stopped before its parameters change. This throws when no
            // preview is running, which is expected on the first call.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // The Handler uses the current thread's looper, so the restart runs after this callback
        // returns.
        Handler handler = new Handler();
        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(0, info);
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = windowManager.getDefaultDisplay()
                            .getRotation();
                    // Converts the display rotation constant into degrees for the formulas below.
                    int degrees = 0;
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                    }
                    int _rotation;

                    // The front camera is mirrored, so the angle is inverted. Front sensor 270 at
                    // display 90 gives (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. Back sensor
                    // 90 at display 270 gives (90 - 270 + 360) % 360 = 180.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // front
                        _rotation = (info.orientation + degrees) % 360;
                        _rotation = (360 - _rotation) % 360;
                    } else {
                        // back-facing
                        _rotation = (info.orientation - degrees + 360) % 360;
                    }

                    QRScannActivity.currentDisplayOrientation = _rotation;
                    mCamera.setDisplayOrientation(_rotation);

                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.setPreviewCallback(previewCallback);

                    Camera.Parameters parameters = mCamera.getParameters();
                    // This rotation applies to captured pictures. setDisplayOrientation above only
                    // affects the on-screen preview.
                    parameters.setRotation(_rotation);

                    String whiteBalance = AppUtils.getVariableFromStorage("WHITE_BALANCE", getContext());
                    // 카메라 화이트 밸런스 설정
                    if (!whiteBalance.isEmpty()) {
                        Log.e("whitebalance", whiteBalance);
                        parameters.setWhiteBalance(whiteBalance);
                    }

                    // Setting the flag to "N" means the torch is requested only on the first
                    // start. Without flash hardware, only a message is shown and the preview
                    // still starts.
                    if (mIsFlashOn.equals("Y")) {
                        if (!getContext().getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA_FLASH)) {
                            String message = AppUtils.getResourceString(getContext(), "mp_plugin_qrcode_not_supported_flash");
                            Toast toast = TextUtils.isEmpty(message)
                                    ? Toast.makeText(getContext(), "not_supported_flash", Toast.LENGTH_SHORT)
                                    : Toast.makeText(getContext(), message, Toast.LENGTH_SHORT);
                            toast.show();
                        } else {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        }
                        mIsFlashOn = "N";
                    }
                    mCamera.setParameters(parameters);

                    mCamera.startPreview();
                    // autoFocus is only valid while a preview is running, so it must follow
                    // startPreview.
                    mCamera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    Log.e("CameraPreview", "Error starting camera preview: " + e.getMessage(), e);
                }
            }
        });

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The Surface has been created, now tell the camera where to draw
        // the preview.
        try {
            // This only attaches the surface. The preview is started in surfaceChanged.
            mCamera.setPreviewDisplay(holder);

        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // empty. Take care of releasing the Camera preview in your activity.
    }

}
