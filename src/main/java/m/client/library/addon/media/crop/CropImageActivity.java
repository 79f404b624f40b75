/*
 * Reads the request, resolves the source and destination paths, decodes the image upright and
 * shows it in a CropView above Cancel and OK buttons. OK maps the frame to picture pixels through
 * CropView.getCropRect, cuts that part from the decoded bitmap and writes it; Cancel and the back
 * key end with status CANCEL. Each ending here goes through finishWith, so the caller gets
 * RESULT_OK with a JSON string and tells outcomes apart by its status. A success also reports the
 * crop's width and height in pixels.
 */
package m.client.library.addon.media.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.Logger;
import app.util2.PathUtils;

/**
 * Crop screen of wn2MediaCrop. In: extra "req-json-object", the page's
 * {"path": image, "callback": name, "destination": optional output path}. The person moves or
 * resizes the frame over the image and confirms; the framed part is written to the destination
 * (default: beside the image, "<name>_crop.<ext>"). Out: RESULT_OK with "CROP_RESULT_OBJ"
 * {status, path, alias, source, callback} ({status: CANCEL|FAIL, error, callback} otherwise).
 */
public class CropImageActivity extends Activity {

	public static final String EXTRA_REQUEST = "req-json-object";
	public static final String EXTRA_RESULT = "CROP_RESULT_OBJ";

	private CropView cropView;
	private Bitmap bitmap;
	/**
	 * Starts empty so that a failure before the request is parsed still carries a callback key.
	 */
	private String callback = "";
	private String sourcePath;
	private String destinationPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A malformed request or one without "path" ends the screen with FAIL and "invalid
			// parameter."; callback and destination are optional.
			JSONObject request = new JSONObject(getIntent().getStringExtra(EXTRA_REQUEST));
			callback = request.optString("callback");
			sourcePath = PathUtils.getRealPath(this, request.getString("path"));
			String destination = request.optString("destination");
			// An empty destination is derived from the source path; a given one is resolved the
			// same way as the source.
			destinationPath = TextUtils.isEmpty(destination) ? defaultDestination(sourcePath) : PathUtils.getRealPath(this, destination);
		} catch (Exception e) {
			finishWith(failure("FAIL", "invalid parameter."));
			return;
		}
		// A path that is not a regular file, or a file that cannot be decoded, ends the screen
		// with FAIL and "cannot read image.".
		bitmap = new File(sourcePath).isFile() ? loadBitmap(sourcePath) : null;
		if (bitmap == null) {
			finishWith(failure("FAIL", "cannot read image."));
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		cropView = new CropView(this);
		cropView.setImage(bitmap);
		// Zero height with weight 1 lets the crop view take all the space above the button row.
		root.addView(cropView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		LinearLayout buttons = new LinearLayout(this);
		Button cancel = new Button(this);
		cancel.setText(AppUtils.getResourceString(this, "mp_cancel", "Cancel"));
		cancel.setOnClickListener(v -> onBackPressed());
		Button crop = new Button(this);
		crop.setText(AppUtils.getResourceString(this, "mp_ok", "OK"));
		crop.setOnClickListener(v -> finishWith(crop()));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(crop, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons);
		setContentView(root);

		AppConfigLoader.getInstance().setActivityInset(this);
	}

	@Override
	public void onBackPressed() {
		// The Cancel button comes here too, so both end with status CANCEL.
		finishWith(failure("CANCEL", "canceled"));
	}

	public CropView getCropView() {
		return cropView;
	}

	private static String defaultDestination(String source) {
		File file = new File(source);
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// For /a/b/photo.png this gives /a/b/photo_crop.png; a name without a dot, or whose only
		// dot is first as in ".jpg", keeps the whole name, giving ".jpg_crop.jpg".
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : ".jpg";
		return new File(file.getParentFile(), base + "_crop" + ext).getAbsolutePath();
	}

	/** The image turned upright by its EXIF orientation, or null. */
	private static Bitmap loadBitmap(String path) {
		Bitmap decoded = BitmapFactory.decodeFile(path);
		if (decoded == null) {
			return null;
		}
		// BitmapFactory ignores EXIF orientation, so a non-zero angle is applied with a rotation
		// matrix and the crop is made on the upright image the person sees.
		int degrees = DeviceUtils.getImageExifOrientation(path);
		if (degrees == 0) {
			return decoded;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// For 90 or 270 degrees the new bitmap has width and height swapped.
		return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
	}

	private JSONObject crop() {
		Rect area = cropView.getCropRect();
		// The rectangle is in pixels of the upright bitmap and is at least one pixel wide and
		// high.
		Bitmap cropped = Bitmap.createBitmap(bitmap, area.left, area.top, area.width(), area.height());
		// The format follows the destination's extension: ".png" in any letter case gives PNG,
		// anything else JPEG at quality 100.
		boolean png = destinationPath.toLowerCase().endsWith(".png");
		File out = new File(destinationPath);
		// Missing parent folders are made; if that fails, opening the stream throws and the result
		// is FAIL with "cannot write image.".
		if (out.getParentFile() != null) {
			out.getParentFile().mkdirs();
		}
		try (FileOutputStream stream = new FileOutputStream(out)) {
			cropped.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (IOException e) {
			Logger.printTrace(e);
			return failure("FAIL", "cannot write image.");
		}
		JSONObject result = new JSONObject();
		try {
			result.put("status", "SUCCESS");
			// path and alias are derived from the full destination path, while source is the full
			// path itself.
			result.put("path", PathUtils.getRelativePathFromFullpath(destinationPath));
			result.put("alias", PathUtils.getSchemeFromFullpath(destinationPath));
			result.put("source", destinationPath);
			result.put("width", area.width());
			result.put("height", area.height());
			result.put("callback", callback);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return result;
	}

	private JSONObject failure(String status, String error) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
			result.put("error", error);
			result.put("callback", callback);
		} catch (JSONException e) {
			Logger.printTrace(e);
		}
		return result;
	}

	private void finishWith(JSONObject result) {
		Intent data = new Intent();
		// The result travels as JSON text under CROP_RESULT_OBJ, and the screen closes at once.
		data.putExtra(EXTRA_RESULT, result.toString());
		setResult(RESULT_OK, data);
		finish();
	}
}
