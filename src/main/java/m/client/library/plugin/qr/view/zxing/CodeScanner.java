/*
 * Reads codes from camera preview frames: decoding runs on a single-thread executor, the handler
 * posts to the main looper, and the two volatile flags pass state between these threads.
 * startPreview opens the camera the first time and builds the CameraPreview with the frame and
 * focus callbacks; later calls restart a stopped preview and the autofocus cycle. A frame is
 * decoded only while reading is on and no decode is running; a found code turns reading off, stops
 * the preview through the handler and reaches the callback on the decoding thread.
 * releaseResources turns reading off, frees the camera, removes the preview and shuts the executor
 * down.
 */
package m.client.library.plugin.qr.view.zxing;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.CameraPreview;
import com.google.zxing.client.android.QRScannActivity;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.AppUtils;
import app.util2.Logger;

/**
 * Reads codes with zxing core from the frames of the back camera, shown through a CameraPreview in
 * the CodeScannerView. One frame is decoded at a time on a decoding thread; the first code read
 * goes to the DecodeCallback and stops reading until startPreview is called again.
 */
public class CodeScanner {
	private static final String TAG = "CodeScanner";
	/**
	 * Delay between one autofocus finishing and the next one starting.
	 */
	private static final long FOCUS_INTERVAL_MS = 1500;

	private final Context context;
	private final CodeScannerView scannerView;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Used by setFormats and by every decode, so both lock on it.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	private DecodeCallback decodeCallback;
	private ExecutorService decoder;
	private Camera camera;
	private CameraPreview preview;
	/**
	 * Frame size in pixels, read once when the camera opens and used for every frame decoded
	 * afterwards.
	 */
	private int previewWidth;
	private int previewHeight;
	private boolean flashEnabled = false;
	/** Frames are read only while this is set; the first code read clears it. */
	private volatile boolean reading = false;
	/**
	 * Set while a frame is queued or being decoded, so later frames are dropped instead of piling
	 * up on the executor.
	 */
	private volatile boolean decoding = false;

	public CodeScanner(Context context, CodeScannerView scannerView) {
		this.context = context;
		this.scannerView = scannerView;
		// All formats by default; a later setFormats call replaces the hints.
		setFormats(Arrays.asList(BarcodeFormat.values()));
	}

	/** The formats to read; names that were not understood come as null and are left out. */
	public void setFormats(List<BarcodeFormat> formats) {
		EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
		for (BarcodeFormat format : formats) {
			if (format != null) {
				wanted.add(format);
			}
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
		// TRY_HARDER makes each frame's search more thorough at the cost of time.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		synchronized (reader) {
			reader.setHints(hints);
		}
	}

	public void setDecodeCallback(DecodeCallback decodeCallback) {
		this.decodeCallback = decodeCallback;
	}

	/** Opens the camera and starts reading, or reads again after a code was read. */
	public void startPreview() {
		// Made here again because releaseResources shuts the executor down and clears the field.
		if (decoder == null) {
			decoder = Executors.newSingleThreadExecutor();
		}
		if (camera == null) {
			try {
				// Camera.open() with no argument opens the first back-facing camera and gives null
				// when there is none; a camera already in use throws, which is logged.
				camera = Camera.open();
			} catch (RuntimeException e) {
				Logger.e(TAG, "camera not available: " + e.getMessage());
			}
			if (camera == null) {
				return;
			}
			// The preview size is read once here, so every frame is later treated as this size.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			preview = new CameraPreview(context, camera, previewCallback, focusCallback, "N");
			scannerView.setPreview(preview);
		} else {
			// After a code is read the preview is stopped, so the frame callback is set again and
			// the preview restarted; pending refocus posts are dropped before a new autofocus
			// cycle starts.
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			handler.removeCallbacksAndMessages(null);
			try {
				camera.autoFocus(focusCallback);
			} catch (RuntimeException e) {
				Logger.e(TAG, "autofocus: " + e.getMessage());
			}
		}
		// Set last, once the camera is ready, so no frame is taken earlier; decoding is cleared
		// because it stays set after a code is read.
		decoding = false;
		reading = true;
	}

	/** Stops reading and gives the camera back. */
	public void releaseResources() {
		// Turned off first so that a decode finishing afterwards does not report its code.
		reading = false;
		// Drops pending refocus and stop-preview posts.
		handler.removeCallbacksAndMessages(null);
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			scannerView.removeView(preview);
			preview = null;
			flashEnabled = false;
		}
		if (decoder != null) {
			// shutdown takes no new frames; decoder stays null until the next startPreview, and
			// the frame callback checks for that.
			decoder.shutdown();
			decoder = null;
		}
	}

	public boolean isFlashEnabled() {
		return flashEnabled;
	}

	public void setFlashEnabled(boolean enabled) {
		if (camera == null) {
			return;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// Torch mode is required; without it a toast shows the
		// mp_plugin_qrcode_not_supported_flash text, or not_supported_flash when that text is
		// empty, and the flash state stays as it was.
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			String message = AppUtils.getResourceString(context, "mp_plugin_qrcode_not_supported_flash");
			Toast.makeText(context, TextUtils.isEmpty(message) ? "not_supported_flash" : message, Toast.LENGTH_SHORT).show();
			return;
		}
		parameters.setFlashMode(enabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
		flashEnabled = enabled;
	}

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, Camera frameCamera) {
			// Frames are dropped while a decode runs, after a code was read, after release or when
			// the frame has no data.
			if (!reading || decoding || decoder == null || data == null) {
				return;
			}
			decoding = true;
			// Size and orientation are read now, on the callback's thread, and handed to the
			// decode as fixed values.
			final int width = previewWidth;
			final int height = previewHeight;
			final int rotation = QRScannActivity.currentDisplayOrientation;
			decoder.execute(new Runnable() {
				@Override
				public void run() {
					Result result = decode(data, width, height, rotation);
					// With no code, or with reading turned off meanwhile, decoding is cleared for
					// the next frame; after a code it stays set until startPreview clears it.
					if (result == null || !reading) {
						decoding = false;
						return;
					}
					reading = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The camera may have been released before this post runs.
							if (camera != null) {
								camera.stopPreview();
							}
						}
					});
					// Called on the decoding thread, not on the main thread.
					if (decodeCallback != null) {
						decodeCallback.onDecoded(result);
					}
				}
			});
		}
	};

	private final Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, final Camera focusCamera) {
			// focus again a little later while the preview runs
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Refocusing stops once reading ends or the camera was replaced; each refocus
					// schedules the next one through this same callback.
					if (reading && camera == focusCamera) {
						try {
							camera.autoFocus(focusCallback);
						} catch (RuntimeException e) {
							Logger.e(TAG, "autofocus: " + e.getMessage());
						}
					}
				}
			}, FOCUS_INTERVAL_MS);
		}
	};

	/**
	 * Reads the brightness of an NV21 frame, turned by the display orientation (degrees clockwise) so
	 * the code stands as the person sees it. Gives null when no code is found.
	 */
	private Result decode(byte[] nv21, int width, int height, int rotation) {
		byte[] luminance = nv21;
		int w = width;
		int h = height;
		// Any other value, 0 included, leaves the frame as it is.
		if (rotation == 90 || rotation == 180 || rotation == 270) {
			// Only the first width times height bytes, the Y plane, are copied; the colour data
			// that follows in NV21 is not needed for brightness.
			luminance = new byte[width * height];
			boolean sideways = rotation != 180;
			w = sideways ? height : width;
			h = sideways ? width : height;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// For 90 degrees in a 640x480 frame, the pixel at x=0, y=0 lands in column
					// 479, row 0 of a 480x640 image, so the top row becomes the right column.
					int tx = rotation == 90 ? height - 1 - y : rotation == 180 ? width - 1 - x : y;
					int ty = rotation == 90 ? x : rotation == 180 ? height - 1 - y : width - 1 - x;
					luminance[ty * w + tx] = nv21[y * width + x];
				}
			}
		}
		// The whole image is the area searched, and it is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false);
		synchronized (reader) {
			try {
				return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (ReaderException noCode) {
				return null;
			} finally {
				// reset runs whether or not a code was found, clearing the state that
				// decodeWithState keeps in the reader.
				reader.reset();
			}
		}
	}
}
