/*
 * Hosts one page of a hybrid web app in an Android activity: it builds a RelativeLayout with an
 * optional status-bar strip, header and bottom bars, plus a ViewFlipper that holds MPWebView
 * pages, then loads the page named by the TARGET_URL request parameter. Lifecycle, key and error
 * events are turned into `javascript:` calls on the current web view, such as onPause(),
 * onResume(), onRestorePage(), onKey() and onDestroyPage(). Camera, gallery, crop, voice and
 * picker results come back through onActivityResult, are converted into JSON and passed to
 * callback names that the page stored earlier in mParams. When the old-version flag is set,
 * lifecycle calls are also forwarded by reflection to a configured extension class. On API 35 and
 * above, an edge-to-edge inset listener and an IME animation callback keep the page padded and
 * resized around the system bars and the keyboard.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.config.AppConfigLoader;
import app.config.PacketBuffer;
import app.config.RequestParams;

import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileCopier;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;
import app.util2.PermissionUtils;
import app.util2.ProgressDialog2;
import app.util2.WebPathUtils;

import app.webview.NavigationStack;
import app.webview.PluginManager;

import network.NetworkOptions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.WNInterfaceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbstractActivity {

	/**
	 * Tag passed to every Logger call this activity makes about its own lifecycle and page
	 * loading.
	 */
	private String logTag = "MainActivity";
	/**
	 * Shared configuration singleton; restoreParameters re-reads it, and lifecycle methods read
	 * and write its willMoveOtherActivity flag to tell an in-app screen change apart from leaving
	 * the app.
	 */
	private AppConfigLoader appConfig = AppConfigLoader.getInstance();

	/**
	 * Page web view that scripts are sent to; createWebView sets it, and destroyWebView and
	 * onDetachedFromWindow clear it. While it is null, getWebView hands out a fresh detached view
	 * instead.
	 */
	private MPWebView currentMPWebView;

	/**
	 * Script URL queued by mediaScanner(String); mediaScanReceiver loads it once the scan finishes
	 * and then resets it to "".
	 */
	private String pendingUrl = "";
	/**
	 * Path pattern that mediaScanReceiver looks up in MediaStore when a scan finishes with no
	 * queued script URL.
	 */
	private String mediaPath = "";

	/**
	 * Created by mediaScanner_init and shown by mediaScanner(String), so init has to run before a
	 * scan is requested or show() has no dialog to act on.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays true until mediaScanner_init registers mediaScanReceiver; onDestroy unregisters the
	 * receiver only once this is false, so it is never unregistered without having been
	 * registered.
	 */
	private boolean mediaScannerInitPending = true;
	/**
	 * Set when a full-storage scan is requested and cleared by mediaScanReceiver after it handles
	 * the finish event, so finish broadcasts that arrive while nothing is waiting only close the
	 * dialog.
	 */
	private boolean waitingForMediaScan = false;

	/**
	 * Subclasses set this to keep onCreate from applying the default no-title light theme.
	 */
	protected boolean hasCustomTheme = false;
	/**
	 * Substrings that mark a target URL for clear-top handling; matchesUrlPattern tests them and
	 * createWebView passes the result to WNInterfaceManager.
	 */
	protected String[] urlPatterns = null;

	/**
	 * Result of matchesUrlPattern for the starting TARGET_URL, computed in onCreate before
	 * createWebView reads it.
	 */
	private boolean clearTopMatch = false;
	/**
	 * Replaced through setLoadingProgressDialog, which dismisses the previous dialog first so two
	 * are never left showing.
	 */
	private ProgressDialog2 loadingProgressDialog = null;

	/**
	 * Built only by setupStackInfoLayout, where it wraps mainLayout together with the stack
	 * overlay.
	 */
	private FrameLayout rootLayout = null;
	private RelativeLayout mainLayout = null;
	/**
	 * Created lazily by ensureSubViewFlipper and anchored between the top and bottom bars; page
	 * web views live inside it as children.
	 */
	private ViewFlipper subViewFlipper = null;
	/**
	 * While set, onCreate records page-load status 1 instead of 0 and does not add the first web
	 * view to the flipper.
	 */
	private ImageView fakeImageView = null;
	private TextView stackInfoView;
	private LinearLayout stackInfoLayout;
	/**
	 * Created, resized or removed by updateHeaderAndBottomLayouts according to the configured
	 * pixel height, or replaced through setBottomLayout; applyWindowInsets adds its height to the
	 * bottom padding while it is visible.
	 */
	private LinearLayout bottomLayout = null;
	/**
	 * Managed like bottomLayout but kept directly after the status strip in child order;
	 * applyWindowInsets adds its height to the top padding while it is visible.
	 */
	private LinearLayout headerLayout = null;
	/**
	 * Exists only on API 35 and above; its height follows the status-bar inset and its colour
	 * follows the configured status-bar colour.
	 */
	private LinearLayout statusBarBackgroundLayout = null;
	/**
	 * Makes the page's onPause()/onResume() scripts run once per background trip: onPause, onStop
	 * and onUserLeaveHint set it, and onRestart clears it when it sends onResume().
	 */
	private boolean wasPaused = false;

	/**
	 * Full user agent of the last created web view: the default string plus the configured suffix.
	 */
	private String userAgentString = "";

	/**
	 * Completion hook for mediaScanner(Uri, listener); that method calls only onScanCompleted,
	 * right after sending the scan broadcast.
	 */
	public interface ScanCompletionListener {
		public void onScanCompleted();
		public void onMediaScannerConnected();
	}

	/**
	 * Padding of mainLayout captured once by setInsets; applyWindowInsets starts from these values
	 * and adds bar and inset sizes on top, so repeated inset dispatches never stack padding.
	 */
	private int baseInsetLeft;
	private int baseInsetTop;
	private int baseInsetRight;
	private int baseInsetBottom;

	/**
	 * Anchors a view vertically between the bars: below topBarView, or below headerLayout when
	 * none is given, and above bottomBarView, or against the parent bottom when none is given. The
	 * old vertical rules are removed first so that re-running it after a bar appears or disappears
	 * leaves no stale or conflicting anchor.
	 */
	private void layoutBetweenBars(RelativeLayout.LayoutParams layoutParams, View mainView, View topBarView, View bottomBarView) {
		removeRule(layoutParams, RelativeLayout.BELOW);
		removeRule(layoutParams, RelativeLayout.ALIGN_PARENT_TOP);
		// With no top bar and no header, no top rule is added, so the view starts at the top of
		// mainLayout.
		if (topBarView != null) {
			layoutParams.addRule(RelativeLayout.BELOW, topBarView.getId());
		} else if (headerLayout != null) {
			layoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
		}

		removeRule(layoutParams, RelativeLayout.ABOVE);
		removeRule(layoutParams, RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (bottomBarView != null) {
			layoutParams.addRule(RelativeLayout.ABOVE, bottomBarView.getId());
		} else {
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
	}

	/**
	 * Takes the one-shot back parameter from AppConfigLoader and hands it to the pages: it is
	 * added to this activity's parameter map and pushed into every MPWebView in the flipper, or
	 * into the current web view when the flipper is empty. Called after an activity result and on
	 * a new intent, before onRestorePage() runs, so the restored page can read it.
	 */
	private void restoreParameters() {

		appConfig = AppConfigLoader.getInstance();
		String stack = getParamsHashMap();
		String restParam = appConfig.getBackParameter();
		// Cleared right after reading so the same parameter is not applied again on the next
		// result or new intent.
		appConfig.setBackParameter("");
		String restoreParamStr = "";

		if (stack != null && !stack.equals("")) {
			// "%26" is the URL-encoded '&', used to join the stored parameters and the restored
			// one into a single query-like string for the log.
			restoreParamStr = stack + "%26";
		}
		if (restParam != null && !restParam.equals("")) {
			restoreParamStr += restParam;
			addParamsHashMap(restParam);

			ViewGroup flipViewGroup = getSubViewFlipper();
			int count = flipViewGroup.getChildCount();
			// An empty flipper means the page web view is not held there, so the parameter goes to
			// the current web view instead.
			if (count <= 0) {
				if (getWebView() != null) {
					getWebView().putParameters(restParam);
				}

			} else {
				for (int i = 0; i < count; i++) {
					View view = flipViewGroup.getChildAt(i);
					if (view instanceof MPWebView) {
						((MPWebView) view).putParameters(restParam);
					}
				}
			}

		}

		try {
			if (restoreParamStr != null && !restoreParamStr.equals("")) {
				Logger.i(logTag, "////////////////////////////////////////////////////////////////////////////////");
			}
			Logger.i(logTag, "// Activity Restore Parameter[" + (restParam.trim().equals("") ? "" : restParam) + "]");
			Logger.i(logTag, "////////////////////////////////////////////////////////////////////////////////");
		} catch (Exception e) {
			Logger.printTrace(e);
		}

	}


	/**
	 * Media-scanner client for camera captures in the non-"IS_MAM" path. Callers create it, store
	 * a MediaScannerConnection built with it in the outer mediaScannerConnection field, then
	 * connect. On connect it scans the captured file; on completion it renames, moves or copies
	 * the file as requested, builds a JSON result and calls TakeMovie_Callback or
	 * TakePhoto_Callback. Finally it disconnects and clears the outer field so the next capture
	 * starts a fresh connection.
	 */
	public class MediaCaptureScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private final String mediaType;
		private final String newName;
		private final String sourcePath;
		private boolean internalStorage;

		/**
		 * Created with the activity as context when the scanner is built, and shown only while a
		 * movie is being copied to an explicit destination path.
		 */
		private final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

		/**
		 * Renames only when both the source file and its parent directory exist; otherwise it
		 * returns false without trying.
		 */
		private boolean renameIfParentExists(File sourceFile, File targetFile) {
			File sourceParent = sourceFile.getParentFile();
			if (sourceParent.exists() && sourceFile.exists()) {
				return sourceFile.renameTo(targetFile);
			} else {
				return false;
			}
		}

		public MediaCaptureScanner(String mediaType, String orgPath, String newName, boolean isInternal) {
			this.mediaType = mediaType;
			this.sourcePath = orgPath;
			this.newName = newName;
			this.internalStorage = isInternal;
		}

		@Override
		public void onMediaScannerConnected() {
			// Uses the outer connection field, which the caller set before connect(), so this
			// client relies on that field still holding its own connection at this point.
			mediaScannerConnection.scanFile(sourcePath, DeviceUtils.getMimeType(sourcePath));
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {

			JSONObject object = new JSONObject();

			// For a movie, newName decides what happens: a bare name renames the file in its own
			// folder to name + ".mp4", a value containing a separator is a full destination for a
			// copy, and an empty value only normalises the extension. If the source file is gone,
			// the object stays empty and the callback still receives {}.
			if (mediaType.equals("MOVIE")) {

				File file = new File(sourcePath);
				if (file.exists()) {
					String newFilePath = null;
					String copyFilePath = null;
					if (!TextUtils.isEmpty(newName)) {
						if (newName.indexOf(File.separator) < 0) {
							String[] strs = sourcePath.split(File.separator);
							// For example, source "/d/VID.3gp" with newName "clip" gives
							// "/d/clip.mp4".
							newFilePath = sourcePath.substring(0, sourcePath.lastIndexOf(File.separator) + 1) + newName + ".mp4";
						} else {
							copyFilePath = newName;
						}

						// For external storage with a rename target, the file at that target is
						// first moved to the path the scanner reported, and the rename target then
						// becomes the scanned path.
						if (!internalStorage && newFilePath != null) {
							boolean ret = renameIfParentExists(new File(newFilePath), new File(path));
							newFilePath = path;
						}

					} else {

						// Without newName, any ".3gp" or ".mov" in the path becomes ".mp4", for
						// example "/d/a.3gp" gives "/d/a.mp4". Other extensions leave newFilePath
						// null, so nothing is renamed.
						if (sourcePath.contains(".3gp")) {
							newFilePath = sourcePath.replace(".3gp", ".mp4");
						} else if (sourcePath.contains(".mov")) {
							newFilePath = sourcePath.replace(".mov", ".mp4");
						}
					}

					File orgFile = file;
					// orgFile switches to the new name only if renameTo succeeds, so the result
					// always describes a file that was actually left on disk.
					if (newFilePath != null) {
						File tmpFile = new File(newFilePath);
						if (file.renameTo(tmpFile)) {
							orgFile = tmpFile;
						}
					}

					// The dialog is touched through runOnUiThread because this callback can run
					// off the UI thread.
					if (copyFilePath != null) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.setMessage(AppUtils.getResourceString(MainActivity.this, "mp_please_wait"));
								progressDialog.show();
							}
						});

						try {
							// For internal storage, the external files directory prefix in the
							// destination is swapped for the app's private files directory.
							if (internalStorage) {
								copyFilePath = newName.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
										getFilesDir().getAbsolutePath());
							}

							// Copy plus remove acts as a move; it is skipped when source and
							// destination are the same, which would otherwise delete the file just
							// copied onto itself.
							if (!sourcePath.equals(copyFilePath)) {
								FileCopier.copyFile(sourcePath, copyFilePath, "YES");
								FileCopier.removeFile(sourcePath);
							}

							// After moving into private storage, the MediaStore row for the
							// scanned path is deleted so media listings do not show a file that no
							// longer lives there.
							if (internalStorage) {
								deleteFileFromMediaStore(getContentResolver(), new File(path));
							}

							AppUtils.createVideoThumbnail(MainActivity.this, copyFilePath);
							orgFile = new File(copyFilePath);
						} catch (IOException e) {
							e.printStackTrace();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								progressDialog.cancel();
							}
						});
					}

					// The result carries the absolute path, its scheme alias, a relative web path
					// under both "webpath" and "path", the size in bytes and a 14-digit
					// yyyyMMddHHmmss timestamp used for both created and updated.
					try {
						String fileSize = String.valueOf(orgFile.length());

						Date updateDate = new Date(orgFile.lastModified());
						Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
						String savedDate = formatter.format(updateDate);
						String media_name = orgFile.getName();
						String realPath = orgFile.getAbsolutePath();
						String alias = PathUtils.getSchemeFromFullpath(realPath);
						String webPath = PathUtils.getRelativePathFromFullpath(realPath);
						object.put("status", "SUCCESS");
						object.put("source", realPath);
						object.put("alias", alias);
						object.put("webpath", webPath);
						object.put("path", webPath);
						object.put("size", fileSize);
						object.put("created", savedDate);
						object.put("updated", savedDate);
						object.put("name", media_name);
					} catch (JSONException e) {
						try {
							object.put("status", "FAIL");
							object.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}

			} else if (mediaType.equals("PHOTO")) {

				// For a photo, file stays null on external storage, which sends the code to the
				// MediaStore lookup by URI below; on internal storage it points to the private
				// copy or to the original path.
				File file = null;

				if (internalStorage) {

					// Only files under the external files directory are moved into private
					// storage; any other internal-mode path is reported where it is.
					if (sourcePath.contains(AppConfigLoader.getInstance().getExternalFilesDir())) {

						String internalPath = sourcePath.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
								getFilesDir().getAbsolutePath());
						LogHelper.i(AppConfigLoader.getInstance().getExternalFilesDir());
						LogHelper.i(AppConfigLoader.getInstance().getInternalFilesDir());
						LogHelper.i(getFilesDir().getAbsolutePath());

						try {
							if (!sourcePath.equals(internalPath)) {
								FileCopier.copyFile(sourcePath, internalPath, "YES");
								FileCopier.removeFile(sourcePath);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							file = new File(internalPath);
						}
					} else {
						LogHelper.i("ori file :" + sourcePath);
						file = new File(sourcePath);
					}

				}

				// Reads DATA, DISPLAY_NAME, DATE_MODIFIED, SIZE and ORIENTATION as columns 0 to 4
				// of the row for the URI the scanner returned.
				if (file == null) {
					Cursor c = null;
					try {
						// A failed query, for example with a null URI, leaves c null, and the code
						// then falls back to reading the original file from disk.
						c = queryImageByUri(uri);
					} catch (Exception e) {
					}

					String tmpPath = "";

					if (c == null) {
						tmpPath = sourcePath;
					} else if (c.getCount() > 0) {
						c.moveToFirst();
						tmpPath = c.getString(0);
					}

					try {
						String webPath = PathUtils.getRelativePathFromFullpath(tmpPath);
						String alias = PathUtils.getSchemeFromFullpath(tmpPath);

						object.put("status", "SUCCESS");
						object.put("source", tmpPath);
						object.put("alias", alias);
						object.put("webpath", webPath);
						object.put("path", webPath);

						if (c != null) {
							object.put("name", c.getString(1));
							Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long modifiedTime = c.getLong(2);
							// Values below 1000000000000 are scaled by 1000 so that a
							// seconds-based time becomes milliseconds before formatting; for
							// example 1700000000 becomes 1700000000000, while a value already in
							// milliseconds is left alone.
							if (modifiedTime < 1000000000000L) {
								modifiedTime *= 1000L;
							}
							object.put("saveDate", formatter.format(modifiedTime));
							object.put("size", c.getLong(3));
							object.put("orientation", c.getLong(4));
						} else {
							// Without a cursor, name, time and size come from the file itself and
							// orientation from its EXIF data.
							File mFile = new File(tmpPath);
							object.put("name", mFile.getName());
							Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long modifiedTime = mFile.lastModified();
							if (modifiedTime < 1000000000000L) {
								modifiedTime *= 1000L;
							}
							object.put("saveDate", formatter.format(modifiedTime));
							object.put("size", mFile.length());
							int mOrientation = DeviceUtils.getImageExifOrientation(tmpPath);
							object.put("orientation", mOrientation);
						}
					} catch (JSONException e) {
						try {
							object.put("status", "FAIL");
							object.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
					// Closed only after all columns have been read into the JSON.
					if (c != null) {
						c.close();
					}
				} else {

					// For internal storage the file is described directly from disk; size and
					// orientation are stored as strings here, unlike the numbers in the cursor
					// branch.
					try {
						String realPath = file.getAbsolutePath();
						String webPath = PathUtils.getRelativePathFromFullpath(realPath);
						String alias = PathUtils.getSchemeFromFullpath(realPath);

						object.put("status", "SUCCESS");
						object.put("source", realPath);
						object.put("alias", alias);
						object.put("webpath", webPath);
						object.put("path", webPath);
						object.put("path", webPath);
						object.put("name", file.getName());
						Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						long lastModified = file.lastModified();
						if (lastModified < 1000000000000L) {
							lastModified *= 1000L;
						}
						object.put("created", formatter.format(lastModified));
						object.put("updated", formatter.format(lastModified));
						object.put("size", "" + file.length());
						int orientation = 0;
						orientation = DeviceUtils.getImageExifOrientation(realPath);
						object.put("orientation", String.valueOf(orientation));

					} catch (JSONException e) {
						try {
							object.put("status", "FAIL");
							object.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
				}
			}

			// Wraps the callback in a 200 ms setTimeout. For example, with TakePhoto_Callback "cb"
			// the URL is "javascript:setTimeout(function () {cb( {...})}, 200);". A media type
			// other than MOVIE or PHOTO would leave the JSON without a function name in front.
			StringBuffer str = new StringBuffer();
			str.append("javascript:setTimeout(function () {");
			if (mediaType.equals("MOVIE")) {
				str.append((String) mParams.getParam("TakeMovie_Callback"));
				str.append("( ");
			} else if (mediaType.equals("PHOTO")) {
				str.append((String) mParams.getParam("TakePhoto_Callback"));
				str.append("( ");
			}

			str.append(object);
			str.append(")");

			str.append("}, 200);");
			final String script = str.toString();

			// loadUrl has to run on the UI thread, and this callback can arrive on another thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl(script);
				}
			});

			if (uri != null) {
				Logger.i("TAG", "onScanCompleted(" + path + ", " + uri + ")");
			}

			// Disconnecting and nulling the shared field lets the next capture see null and open
			// its own connection.
			if (mediaScannerConnection != null) {
				mediaScannerConnection.disconnect();
				mediaScannerConnection = null;
			}
		}
	}

	/**
	 * Scanner used for the cropped copy of a gallery photo (request 61467). The constructor
	 * connects at once, the connect callback scans the file, and the completion callback turns the
	 * resulting MediaStore URI into file JSON for GetPhoto_Callback before disconnecting.
	 */
	public class PhotoFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private final MediaScannerConnection scanConnection;
		private final File photoFile;

		public PhotoFileScanner(Context context, File photoFile) {
			this.photoFile = photoFile;
			this.scanConnection = new MediaScannerConnection(context, this);
			scanConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			// A null MIME type lets the media scanner infer the type from the file extension.
			scanConnection.scanFile(photoFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {

			JSONArray jArr = AppUtils.getJSONdata(MainActivity.this, uri, "PHOTO");
			JSONObject dObj = new JSONObject();
			try {
				// The status is decided by text length: an empty array serialises as "[]", which
				// is 2 characters, so it gives FAIL and any entry gives SUCCESS.
				dObj.put("status", (jArr.toString().length() > 2) ? "SUCCESS" : "FAIL");
				dObj.put("files", jArr);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			StringBuffer str = new StringBuffer();
			str.append("javascript:").append((String) mParams.getParam("GetPhoto_Callback")).append("( ").append(dObj).append(")");

			Logger.d("TAG", "" + str.toString());
			final String script = str.toString();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl(script);
				}
			});

			// Disconnects its own private connection, unlike MediaCaptureScanner, which uses the
			// shared outer field.
			scanConnection.disconnect();

		}

	}

	/**
	 * Starts an image-crop activity for the picture and returns true only if one was launched.
	 * With isOrigin the crop overwrites the same URI (used for camera shots, whose result arrives
	 * as 61465); otherwise the output goes to "<name>_crop.jpg" next to the source, and that path
	 * is kept in cropOutputPath for request 61467. Returns false when no crop activity resolves or
	 * starting it throws, and callers then process the uncropped file.
	 */
	public boolean crop(Uri mPicUri, int requestCode, boolean isOrigin) {

		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(mPicUri, "image/*");
		List<ResolveInfo> cropActivitys = getPackageManager().queryIntentActivities(intent, 0);
		if (cropActivitys != null && cropActivitys.size() > 0) {
			// Read and write access is granted to the first resolved package straight away; if
			// another candidate is chosen below, it is granted access as well.
			String topPackage = cropActivitys.get(0).activityInfo.packageName;
			grantUriPermission(topPackage, mPicUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

			final int size = cropActivitys.size();
			if (size == 0) {
				return false;
			} else {
				intent.putExtra("crop", "true");
				intent.putExtra("scale", true);

				if (isOrigin) {
					intent.putExtra("output", mPicUri);
				} else {

					String strTmpPath = AppUtils.getRealPathFromURI(MainActivity.this, mPicUri);
					// When no real file path can be resolved for the URI, the URI's own path is
					// used as the file path.
					if (TextUtils.isEmpty(strTmpPath)) {
						strTmpPath = mPicUri.getPath();
					}

					File tmpFile = new File(strTmpPath);

					Logger.d("MainActivity", "crop filePath: " + tmpFile.getParentFile().getAbsolutePath());
					String justName = tmpFile.getName();
					// Only the last extension is removed, and only when the dot is not the first
					// character, so "IMG.1.jpeg" gives "IMG.1_crop.jpg" and ".hidden" gives
					// ".hidden_crop.jpg".
					int dotIndex = justName.lastIndexOf(".");
					if (dotIndex > 0) {
						justName = justName.substring(0, dotIndex);
					}
					Logger.d("MainActivity", "crop justName: " + justName);
					File newFile = new File(tmpFile.getParentFile().getAbsolutePath(), justName + "_crop" + ".jpg");

					tmpFile = newFile;

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

					// The output location is passed as a URI from FileUtil, and the intent carries
					// read and write grant flags, so the crop app can write to it.
					intent.putExtra("output", FileUtil.getUri(getApplicationContext(), tmpFile.getAbsolutePath()));

					// Read later by the 61467 result handler to find the cropped file.
					cropOutputPath = tmpFile.getAbsolutePath();

				}

				intent.putExtra("return-data", false);
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

				try {

					// Copies the prepared intent so the chosen component can be set on the copy
					// without changing the query intent.
					final Intent thumbIntent = new Intent(intent);
					ResolveInfo res = cropActivitys.get(0);
					// Prefers the first candidate whose activity class name contains the fixed
					// substring; if none matches, the first resolved activity is used.
					Iterator<ResolveInfo> iter = cropActivitys.iterator();
					while (iter.hasNext()) {
						ResolveInfo candi = iter.next();
						if (candi.activityInfo.name.contains("google")) {
							res = candi;
							break;
						}
					}

					String cropPackage = res.activityInfo.packageName;
					grantUriPermission(cropPackage, mPicUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					thumbIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					startActivityForResult(thumbIntent, requestCode);

				} catch (Exception e) {
					return false;
				}
				return true;
			}
		} else {
			return false;
		}
	}

	private String cropOutputPath = null;

	/**
	 * Deletes the MediaStore Files rows whose DATA column equals the file's path. The canonical
	 * path is tried first; if no row was deleted and the absolute path is spelled differently, for
	 * example because it runs through a symbolic link, the absolute path is tried as well.
	 */
	public void deleteFileFromMediaStore(final ContentResolver contentResolver, final File file) {
		String canonicalPath;
		try {
			// If the canonical path cannot be resolved, the absolute path is used for the first
			// attempt, and the second attempt is then skipped because both spellings are equal.
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		final Uri uri = MediaStore.Files.getContentUri("external");
		final int result = contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { canonicalPath });
		if (result == 0) {
			final String absolutePath = file.getAbsolutePath();
			if (!absolutePath.equals(canonicalPath)) {
				contentResolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", new String[] { absolutePath });
			}
		}
	}

	/**
	 * Fills the debug overlay with the navigation stack, listing the top activity first with
	 * 1-based numbers and, for MainActivity entries, their extra flipper pages. Does nothing
	 * unless the stack display is enabled and the overlay view exists.
	 */
	public void displayStackInfo() {
		if (appConfig.g_bIsDiaplayStackInfo) {
			if (stackInfoView != null) {
				if (stackInfoLayout != null) {
					stackInfoLayout.setVisibility(View.VISIBLE);
				}
				int count = NavigationStack.getInstance().getActivityHistoryCount();
				int subCount;

				StringBuffer sb = new StringBuffer();
				for (int i = count - 1; i >= 0; i--) {

					// replaceAll treats the HTML directory setting as a regular expression and
					// strips every match of it from the page name.
					sb.append("[" + (i + 1) + "] " + NavigationStack.getInstance().getCurrentAcitvityName(i).replaceAll(appConfig.g_strHTMLDirForWeb, "") + "\n");
					Activity activity = NavigationStack.getInstance().getCurrentActivityByIndex(i);

					if (activity != null && activity instanceof MainActivity) {
						ViewFlipper viewFlipper = ((MainActivity) activity).getSubViewFlipper();

						// subCount is the child count minus one, and extra pages are listed only
						// when it exceeds 1. For example, 4 children give subCount 3 and lines
						// (3), (2) and (1); child 0 is never listed.
						subCount = viewFlipper != null ? viewFlipper.getChildCount() - 1 : 0;
						if (subCount > 1) {
							for (int j = subCount; j > 0; j--) {
								MPWebView webView = (MPWebView) viewFlipper.getChildAt(j);
								sb.append(
										"   ->(" + j + ") " + webView.getName().replaceAll(appConfig.g_strHTMLDirForWeb, "") + "\n");
							}
						}
					}
				}

				stackInfoView.setText(sb.toString());
				stackInfoView.refreshDrawableState();
			}
		}
	}

	public LinearLayout getBottomLayout() {
		return bottomLayout;
	}

	public MPWebView getCurrentMPWebView() {
		return currentMPWebView;
	}

	/**
	 * Returns null rather than a placeholder when no page web view exists, unlike getWebView.
	 */
	public WNInterfaceManager getCurrentWNInterfaceManager() {

		final MPWebView currentMPWebView = getCurrentMPWebView();
		if (currentMPWebView != null) {
			return currentMPWebView.getWNInterfaceManager();
		}

		return null;
	}

	/**
	 * Same view as getWebView, including the detached fallback when no current view is set.
	 */
	public MPWebView getCurrentWebView() {
		return getWebView();
	}

	/**
	 * Start timestamp in milliseconds; getElapsedTime returns this timestamp itself, and
	 * resetElapsedTime moves it to now.
	 */
	private long elapsedStartTime = System.currentTimeMillis();

	public long getElapsedTime() {
		return elapsedStartTime;
	}

	public ImageView getFakeImageView() {
		return fakeImageView;
	}

	public LinearLayout getHeaderLayout() {
		return headerLayout;
	}

	/**
	 * Maps the handled key codes to the names sent in onKey(); anything else gives "undefined",
	 * for which onKeyToScript sends no script.
	 */
	public String getKeyNameFromKeyCode(int keyCode) {
		String keyName;
		switch (keyCode) {

		case KeyEvent.KEYCODE_HOME:
			keyName = "home";
			break;

		case KeyEvent.KEYCODE_BACK:
			keyName = "back";
			break;

		case KeyEvent.KEYCODE_MENU:
			keyName = "menu";
			break;

		case KeyEvent.KEYCODE_CAMERA:
			keyName = "camera";
			break;

		case KeyEvent.KEYCODE_VOLUME_UP:
			keyName = "volume_up";
			break;

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			keyName = "volume_down";
			break;

		case KeyEvent.KEYCODE_POWER:
			keyName = "power";
			break;

		default:
			keyName = "undefined";
			break;
		}

		return keyName;

	}

	public RelativeLayout getMainLayout() {
		return mainLayout;
	}

	/**
	 * Describes this activity for a page-stack query: its normalised page key, real path, scheme
	 * alias and relative path, its action type as text, and a "tabs" array with one entry per
	 * MPWebView in the flipper, holding name, paths, parameters as JSON and orientation. "tabs" is
	 * always present and is [] when there is no flipper or it holds no web views.
	 */
	public JSONObject getStack2JSON() {

		JSONObject rsvObj = new JSONObject();

		try {
			String pageName = (String) getParameters().getParam("TARGET_URL");
			pageName = WebPathUtils.getRegularPageName(pageName);
			String realPath = PathUtils.getRealPath(this, pageName);

			rsvObj.put("key", pageName);

			rsvObj.put("path", PathUtils.getRelativePathFromFullpath(realPath));
			rsvObj.put("alias", PathUtils.getSchemeFromFullpath(realPath));
			rsvObj.put("source", realPath);
			// actionType is a numeric string; it defaults to "0" and onCreate overwrites it from
			// the ACTION_TYPE parameter.
			rsvObj.put("action", AppUtils.getActionTypeString(Integer.parseInt(actionType)));

			ViewGroup flipViewGroup = getSubViewFlipper();
			if (flipViewGroup != null) {
				int count = flipViewGroup.getChildCount();
				JSONArray tabs = new JSONArray();
				for (int i = 0; i < count; i++) {
					View _view = flipViewGroup.getChildAt(i);
					if (_view instanceof MPWebView) {
						JSONObject jsonObject = new JSONObject();
						pageName = ((MPWebView) _view).getName();
						pageName = WebPathUtils.getRegularPageName(pageName);
						realPath = PathUtils.getRealPath(this, pageName);
						jsonObject.put("key", pageName);
						jsonObject.put("path", PathUtils.getRelativePathFromFullpath(realPath));
						jsonObject.put("alias", PathUtils.getSchemeFromFullpath(realPath));
						jsonObject.put("source", realPath);
						jsonObject.put("param", ((MPWebView) _view).getParameter().toJSON());
						jsonObject.put("orient", AppUtils.getOrientation(((MPWebView) _view).getOrientationType()));

						tabs.put(jsonObject);
					}
				}

				if (tabs.length() > 0) {
					rsvObj.put("tabs", tabs);
				} else {
					rsvObj.put("tabs", new JSONArray());
				}
			} else {
				rsvObj.put("tabs", new JSONArray());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rsvObj;
	}

	public ViewFlipper getSubViewFlipper() {
		return subViewFlipper;
	}

	public String getUserAgentString() {
		return userAgentString;
	}

	/**
	 * Never returns null: without a current page view it builds a new MPWebView on the application
	 * context, which sits in no layout. Scripts sent to that fallback do not reach any page on
	 * screen. The background is made transparent on every call.
	 */
	public MPWebView getWebView() {

		MPWebView mpWebView = getCurrentMPWebView();
		if (mpWebView == null) {
			mpWebView = new MPWebView(getApplicationContext());
		}
		mpWebView.setBackgroundColor(Color.TRANSPARENT);
		return mpWebView;

	}

	/**
	 * Asks the system media scanner to scan one URI by broadcast and calls the listener at once,
	 * without waiting for the scan to finish.
	 */
	public void mediaScanner(final Uri uri, final ScanCompletionListener scanCompletionListener) {
		final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(uri);
		sendBroadcast(intent);
		scanCompletionListener.onScanCompleted();
	}

	/**
	 * Queues a script URL to run after a scan of the whole external storage root and shows a
	 * non-cancelable progress dialog meanwhile. The scan callback fires once per scanned path, and
	 * with one path given here it fires once; it feeds a synthetic ACTION_MEDIA_SCANNER_FINISHED
	 * intent to mediaScanReceiver, which closes the dialog and loads the queued URL. Requires
	 * mediaScanner_init first, since that creates the dialog.
	 */
	public void mediaScanner(String jsonParam) {
		waitingForMediaScan = true;
		pendingUrl = jsonParam;
		progressDialog.setMessage(AppUtils.getResourceString(this, "mp_media_scanning"));
		progressDialog.setCancelable(false);
		progressDialog.show();
		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
		intent.putExtra("JSON_DATA", jsonParam);
		MediaScannerConnection.scanFile(this, new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
				(path, uri) -> mediaScanReceiver.onReceive(MainActivity.this, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED)));
	}

	/**
	 * Registers mediaScanReceiver for media-scanner start and finish broadcasts on file: URIs and
	 * creates the dialog. The flag makes later calls do nothing, so the receiver is registered at
	 * most once per activity.
	 */
	public void mediaScanner_init() {
		if (mediaScannerInitPending) {
			IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			iFilter.addDataScheme("file");
			registerReceiver(mediaScanReceiver, iFilter);
			progressDialog = new ProgressDialog(this);

			mediaScannerInitPending = false;
		}
	}

	/**
	 * Shared connection for MediaCaptureScanner. Each capture path disconnects any earlier
	 * connection, assigns a new one and connects; the scanner clears it when done.
	 */
	private MediaScannerConnection mediaScannerConnection = null;

	/**
	 * Routes results from launched activities. The order is: give the page's JS interface first
	 * look, drop the loading dialog, restore the back parameter, schedule onRestorePage() unless
	 * this is a clear-top page, run the per-request-code handling, then forward to plugins and, in
	 * old-version mode, to the extension class. A return inside the switch skips the plugin and
	 * extension steps.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		// Cleared first and set again only when onRestorePage() is actually sent; onNewIntent
		// checks it to skip its own restore once.
		restoringPage = false;
		try {
			// Failures here, such as no current web view or no interface, are ignored so that the
			// result handling below still runs.
			getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().onActivityResult(requestCode, resultCode, intent);
		} catch (Exception e1) {
		}

		// The loading dialog that was kept open while the other activity ran is removed before
		// anything is reported.
		NavigationStack.getInstance().removeLoadingDialog();

		Logger.i(logTag, "-- onActivityResult() [" + mParams.getParam("TARGET_URL") + "], requestCode[" + requestCode + "], resultCode["
				+ resultCode + "]");

		// Runs before onRestorePage() so that the restored page can already read the returned
		// parameter.
		restoreParameters();

		// A stored UI_THREAD of "N" loads the restore script directly on the calling thread; any
		// other value posts it to the UI thread and also clears the web view cache unless
		// CACHE_ENABLE parses as true. Boolean.valueOf gives false for null, so an unset
		// CACHE_ENABLE clears the cache.
		String mainThread = AppUtils.getVariableFromStorage("UI_THREAD", getApplicationContext());
		if (mainThread != null && mainThread.equalsIgnoreCase("N")) {
			if (!isClearTop) {
				LogHelper.i("onRestorePage()");
				restoringPage = true;
				getCurrentWebView().loadUrl("javascript:onRestorePage();");
			} else {
				LogHelper.i("is ClearTop");
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!Boolean.valueOf(AppUtils.getVariableFromStorage("CACHE_ENABLE", getCurrentWebView().getContext()))) {
						getCurrentWebView().clearCache(true);
					}
					if (!isClearTop) {

						restoringPage = true;
						getCurrentWebView().loadUrl("javascript:onRestorePage();");
					} else {
						LogHelper.i(getWebView().getName() + " [ is Clear top ]");
					}
				}
			});
		}


		// The media picker that answers 61446 closes with RESULT_CANCELED, which 61446 reports as a cancel.
		if (resultCode == Activity.RESULT_OK || requestCode == 61446) {
			// Each case builds a status object, usually with a "files" array, and loads
			// "javascript:<callback>(json)", where the callback name was stored in mParams when
			// the request was made.
			switch (requestCode) {
				case 61444: { // photo picked from the gallery
					// With TakePhoto_EDIT "Y" the picked image goes to the crop activity first;
					// its output comes back as 61467 and is reported through PhotoFileScanner
					// instead of here.
					String mEdit = (String) mParams.getParam("TakePhoto_EDIT");
					if (!TextUtils.isEmpty(mEdit) && mEdit.equals("Y")) {
						crop(intent.getData(), 61467, false);
						break;
					}

					JSONArray jArr = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "PHOTO");
					JSONObject dObj = new JSONObject();
					try {
						// Same length rule as the scanners: "[]" gives FAIL, and any entry gives
						// SUCCESS.
						dObj.put("status", (jArr.toString().length() > 2) ? "SUCCESS" : "FAIL");
						dObj.put("files", jArr);
						Logger.i("photo::", jArr.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer str = new StringBuffer();
					str.append("javascript:").append((String) mParams.getParam("GetPhoto_Callback")).append("( ").append(dObj).append(")");
					Logger.d("TAG", str.toString());
					final String script = str.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(script);
						}
					});
					break;
				}
				case 61445: { // movie picked from the gallery

					JSONArray movieData = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "MOVIE");
					JSONObject dObj = new JSONObject();
					try {
						dObj.put("status", (movieData.toString().length() > 2) ? "SUCCESS" : "FAIL");
						dObj.put("files", movieData);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer str = new StringBuffer();
					str.append("javascript:").append((String) mParams.getParam("GetMovie_Callback")).append("( ").append(dObj).append(")");
					Logger.d("TAG", "" + str.toString());
					final String script = str.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(script);
						}
					});

					break;
				}
				case 61446: { // photo list returned as the "images" extra (the media picker's "jsonValue")

					// Reads "images" when present, otherwise "jsonValue". A null intent, an empty
					// string or "[]" is reported as CANCEL, which is why this code is handled even
					// when the result is not OK.
					final String images = intent == null ? null : intent.hasExtra("images") ? intent.getStringExtra("images") : intent.getStringExtra("jsonValue");

					JSONObject dataObj = new JSONObject();
					try {
						if (images != null && !images.equals("") && !images.equals("[]")) {
							dataObj.put("status", "SUCCESS");
							dataObj.put("files", new JSONArray(images));
						} else {
							dataObj.put("status", "CANCEL");
							dataObj.put("error", "canceled");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final String javascript = new StringBuffer().append("javascript:").append((String) mParams.getParam("PhotoList_Callback")).append("(").append(dataObj).append(")").toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(javascript);
						}
					});

					break;
				}
				case 61448: { // photo taken with the camera

					// "IS_MAM" = "Y" takes a path that broadcasts a scan and finishes
					// synchronously through finishMediaCapture; any other value uses
					// MediaCaptureScanner with a live MediaScannerConnection.
					String isMAM = (String) mParams.getParam("IS_MAM");
					ArrayList<HashMap<String, String>> arrResponse = new ArrayList<HashMap<String, String>>();

					if (!TextUtils.isEmpty(isMAM) && isMAM.equals("Y")) {
						String filePath = (String) mParams.getParam("TakePhoto_URI");
						String mEdit = (String) mParams.getParam("TakePhoto_EDIT");
						// The edit flag is reset before it is tested, so a later capture crops
						// only if the page asks again.
						mParams.putParam("TakePhoto_EDIT", "N");

						if (!TextUtils.isEmpty(mEdit) && mEdit.equals("Y")) {

							Uri dstUri = null;

							// An empty photo path leaves the crop URI null. The parent directory
							// is created first so the crop app can write its output into it.
							if (filePath.length() != 0) {
								File myFile = new File(filePath);
								File parentFile = myFile.getParentFile();
								parentFile.mkdirs();
								dstUri = FileUtil.getUri(getApplicationContext(), filePath);
							}

							// If cropping cannot start, the uncropped photo is scanned and
							// reported; if it starts, its result returns as 61465.
							if (!crop(dstUri, 61465, true)) {
								if (mediaScannerConnection != null) {
									mediaScannerConnection.disconnect();
									mediaScannerConnection = null;
								}
								final String tmpPath = filePath;

								if (mediaScannerConnection == null) {

									boolean isInternal = false;

									String strStorage = (String) mParams.getParam("TARGET_STORAGE");
									// TARGET_STORAGE null, "" or "EXTERNAL" in any letter case
									// means external storage; any other value, for example
									// "INTERNAL", selects private app storage.
									if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
										isInternal = false;
									} else {
										isInternal = true;
									}

									// The photo keeps its path, so source and new name are the
									// same and no rename or copy target is given.
									MediaCaptureScanner scanner = new MediaCaptureScanner("PHOTO", tmpPath, tmpPath, isInternal);
									mediaScannerConnection = new MediaScannerConnection(MainActivity.this, scanner);
									mediaScannerConnection.connect();
								}
							}
							break;
						}

						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						boolean isInternal = false;
						if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
							isInternal = false;
						} else {
							isInternal = true;
						}

						final boolean internalCopy = isInternal;

						// Converts the capture path to a content URI for the scan broadcast;
						// finishMediaCapture then runs immediately because mediaScanner(Uri, ...)
						// does not wait.
						Uri contentUri = FileUtil.getUri(getApplicationContext(), filePath);
						Logger.d("MainActivity", "contentUri: " + contentUri.toString());
						final Uri contentUriCopy = contentUri;

						mediaScanner(contentUri, new ScanCompletionListener() {
							@Override
							public void onScanCompleted() {
								finishMediaCapture("PHOTO", filePath, filePath, internalCopy, contentUriCopy);
							}

							@Override
							public void onMediaScannerConnected() {

							}
						});

						break;
					}

					final String filePath;
					filePath = (String) mParams.getParam("TakePhoto_URI");

					// When TakePhoto_URI is missing from mParams, all six capture parameters are
					// reloaded from AppUtils variables before they are read below.
					if (filePath == null || filePath.equals("")) {
						mParams.putParam("path", AppUtils.getVariable("path"));
						mParams.putParam("TakePhoto_Callback", AppUtils.getVariable("TakePhoto_Callback"));
						mParams.putParam("TakePhoto_URI", AppUtils.getVariable("TakePhoto_URI"));
						mParams.putParam("TakePhoto_Direction", AppUtils.getVariable("TakePhoto_Direction"));
						mParams.putParam("TakePhoto_EDIT", AppUtils.getVariable("TakePhoto_EDIT"));
						mParams.putParam("TARGET_STORAGE", AppUtils.getVariable("TARGET_STORAGE"));
					}

					String imgFilePath = (String) mParams.getParam("TakePhoto_URI");
					String mEdit = (String) mParams.getParam("TakePhoto_EDIT");
					// Reset to "N" before the test, as in the branch above, so the crop request
					// applies to this capture only.
					mParams.putParam("TakePhoto_EDIT", "N");

					if (!TextUtils.isEmpty(mEdit) && mEdit.equals("Y")) {

						Uri dstUri = null;

						if (imgFilePath.length() != 0) {
							File myFile = new File(imgFilePath);
							File parentFile = myFile.getParentFile();
							parentFile.mkdirs();
							dstUri = FileUtil.getUri(getApplicationContext(), imgFilePath);
						}

						if (!crop(dstUri, 61465, true)) {
							if (mediaScannerConnection != null) {
								mediaScannerConnection.disconnect();
								mediaScannerConnection = null;
							}
							String strStorage = (String) mParams.getParam("TARGET_STORAGE");
							if (mediaScannerConnection == null) {

								boolean isInternal = false;

								if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
									isInternal = false;
								} else {
									isInternal = true;
								}

								MediaCaptureScanner scanner = new MediaCaptureScanner("PHOTO", imgFilePath, imgFilePath, isInternal);
								mediaScannerConnection = new MediaScannerConnection(MainActivity.this, scanner);
								mediaScannerConnection.connect();
							}

						}
						break;
					}

					// Any connection left from an earlier capture is dropped so that the new
					// scanner becomes the one its callbacks use.
					if (mediaScannerConnection != null) {
						mediaScannerConnection.disconnect();
						mediaScannerConnection = null;
					}

					String strStorage = (String) mParams.getParam("TARGET_STORAGE");
					if (mediaScannerConnection == null) {

						boolean isInternal = false;
						if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
							isInternal = false;
						} else {
							isInternal = true;
						}

						MediaCaptureScanner scanner = new MediaCaptureScanner("PHOTO", imgFilePath, imgFilePath, isInternal);
						mediaScannerConnection = new MediaScannerConnection(MainActivity.this, scanner);
						mediaScannerConnection.connect();
					}

					break;
				}
				case 61449: { // movie taken with the camera
					String isMAM = (String) mParams.getParam("IS_MAM");

					// For a movie, the returned URI gives the source path: first the URI text
					// without "file:", then the real path resolved from it if that lookup does not
					// throw.
					if (!TextUtils.isEmpty(isMAM) && isMAM.equals("Y")) {

						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						boolean isInternal = false;
						if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
							isInternal = false;
						} else {
							isInternal = true;
						}

						String contentUri = intent.getData() != null ? intent.getData().toString() : "";
						String realPath = contentUri;

						if (intent.getData() != null) {
							realPath = realPath.replace("file:", "");
						}

						try {
							realPath = AppUtils.getRealPathFromURI(MainActivity.this, intent.getData());
						} catch (Exception e) {
						}

						contentUri = realPath;
						final String orgPath = contentUri;

						Logger.d("MainActivity", "contentUri: " + contentUri);

						// TakeMovie_URI becomes the new name: a plain name renames the clip next
						// to the original, and a value with a separator is a full path it is
						// copied to.
						final String tmpPath = (String) mParams.getParam("TakeMovie_URI");
						File mfile = new File(contentUri);
						Uri mContUri = FileUtil.getUri(getApplicationContext(), contentUri);

						Logger.d("MainActivity", "contentUri2: " + mContUri.toString());
						final Uri mContUriTamp = mContUri;
						final boolean internalCopy = isInternal;

						mediaScanner(mContUri, new ScanCompletionListener() {
							@Override
							public void onScanCompleted() {
								finishMediaCapture("MOVIE", orgPath, tmpPath, internalCopy, mContUriTamp);
							}

							@Override
							public void onMediaScannerConnected() {

							}
						});

						break;
					}

					if (mediaScannerConnection != null) {
						mediaScannerConnection.disconnect();
						mediaScannerConnection = null;
					}

					if (mediaScannerConnection == null) {
						String contentUri = intent.getData() != null ? intent.getData().toString() : "";
						String realPath = contentUri;

						if (intent.getData() != null) {
							realPath = realPath.replace("file:", "");
						}

						try {
							realPath = AppUtils.getRealPathFromURI(MainActivity.this, intent.getData());
						} catch (Exception e) {
						}

						contentUri = realPath;

						Logger.d("MainActivity", "contentUri: " + contentUri);

						String tmpPath = (String) mParams.getParam("TakeMovie_URI");
						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						boolean isInternal = false;

						// The check here is case-sensitive, so "external" in lower case selects
						// internal storage on this path, while the other cases ignore letter case.
						if (TextUtils.isEmpty(strStorage) || strStorage.equals("EXTERNAL")) {
							isInternal = false;
						} else {
							isInternal = true;
						}

						MediaCaptureScanner scanner = new MediaCaptureScanner("MOVIE", contentUri, tmpPath, isInternal);
						mediaScannerConnection = new MediaScannerConnection(MainActivity.this, scanner);
						mediaScannerConnection.connect();
					}

					break;
				}
				case 61450: { // voice recording
					// The recorder returns the file path in the TakeVoice_PATH extra. For
					// non-external storage the file is moved from the external files directory to
					// the internal one; if the move throws, the case ends without any callback.
					final String imgFilePath = intent.getStringExtra("TakeVoice_PATH");

					final String strStorage = (String) mParams.getParam("TARGET_STORAGE");
					final File voiceFile;
					if (!TextUtils.isEmpty(strStorage) && !strStorage.equals("EXTERNAL")) {
						String dstPath = imgFilePath.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
								AppConfigLoader.getInstance().getInternalFilesDir());
						try {
							FileCopier.copyFile(imgFilePath, dstPath, "YES");
							FileCopier.removeFile(imgFilePath);
							voiceFile = new File(dstPath);
						} catch (IOException e) {
							e.printStackTrace();
							break;
						}
					} else {
						voiceFile = new File(imgFilePath);
					}

					if (voiceFile != null) {
						JSONObject dObj = new JSONObject();

						// A missing recording file sends no callback at all.
						if (voiceFile.exists()) {
							try {
								String fileSize = String.valueOf(voiceFile.length());
								Date updateDate = new Date(voiceFile.lastModified());
								Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
								String savedDate = formatter.format(updateDate);
								String media_name = voiceFile.getName();
								String source = voiceFile.getAbsolutePath();
								String alias = PathUtils.getSchemeFromFullpath(source);
								String path = PathUtils.getRelativePathFromFullpath(source);
								dObj.put("status", "SUCCESS");
								dObj.put("source", source);
								dObj.put("alias", alias);
								dObj.put("path", path);
								dObj.put("size", fileSize);
								dObj.put("created", savedDate);
								dObj.put("updated", savedDate);
								dObj.put("name", media_name);

							} catch (Exception e) {
								try {
									dObj.put("status", "FAIL");
									dObj.put("error", e.getLocalizedMessage());
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}

							final String script = "javascript:" + (String) mParams.getParam("TakeVoice_Callback") + "(" + dObj + ")";
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									getCurrentWebView().loadUrl(script);
								}
							});

						}
					}
					break;
				}

				case 61454: { // voice file picked
					// The picked voice file is reported as an array; "[]" gives FAIL by the same
					// length rule.
					final String voiceData = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "VOICE").toString();
					JSONObject dObj = new JSONObject();
					try {
						dObj.put("status", (voiceData.length() > 2) ? "SUCCESS" : "FAIL");
						dObj.put("files", new JSONArray(voiceData));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer str = new StringBuffer();
					str.append("javascript:").append((String) mParams.getParam("GetVoice_Callback")).append("( ").append(dObj).append(")");
					Logger.d("TAG", "" + str.toString());
					final String script = str.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(script);
						}
					});
					break;
				}
				case 61453: { // security keypad
					try {

						// The result goes to the extension class by reflection, through a new
						// instance built with (activity, web view) and its
						// wnCBSecurityKeyboard(Intent) method. Any failure is only logged.
						Class<?> extWNIClass = Class.forName(appConfig.g_strExtWNIClassPackageName);
						Object extWNIObject = extWNIClass.getConstructor(AbstractActivity.class, WebView.class).newInstance(this,
								getCurrentWebView());

						Method targetMethod = extWNIClass.getMethod("wnCBSecurityKeyboard", Intent.class);
						targetMethod.invoke(extWNIObject, intent);

					} catch (Exception e) {
						Logger.printTrace(e);
					}

					// Focus returns to the web view and the soft keyboard is hidden after the
					// secure keypad closes.
					getCurrentWebView().setFocusable(true);
					getCurrentWebView().setFocusableInTouchMode(true);
					getCurrentWebView().requestFocus(View.FOCUS_DOWN);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentWebView().getWindowToken(), 0);
					break;
				}
				case 61465: { // result of cropping a taken photo
					String isMAM = (String) mParams.getParam("IS_MAM");

					if (!TextUtils.isEmpty(isMAM) && isMAM.equals("Y")) {
						final String filePath = (String) mParams.getParam("TakePhoto_URI");
						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						// Same storage rule as the other cases, written as one expression: null,
						// "" or any-case "EXTERNAL" gives false.
						final boolean internalCopy = strStorage != null && !strStorage.equals("") && !strStorage.equalsIgnoreCase("EXTERNAL");

						new File(filePath);
						final Uri contentUri = FileUtil.getUri(getApplicationContext(), filePath);
						Logger.d("MainActivity", "contentUri: " + contentUri.toString());

						mediaScanner(contentUri, new ScanCompletionListener() {
							@Override
							public void onScanCompleted() {
								finishMediaCapture("PHOTO", filePath, filePath, internalCopy, contentUri);
							}

							@Override
							public void onMediaScannerConnected() {

							}
						});

						break;
					}

					// The cropped camera photo was written over the original URI, so the original
					// path is scanned and reported.
					String filePath = (String) mParams.getParam("TakePhoto_URI");

					if (mediaScannerConnection != null) {
						mediaScannerConnection.disconnect();
						mediaScannerConnection = null;
					}

					if (mediaScannerConnection == null) {
						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						boolean isInternal = false;
						if (strStorage == null || strStorage.equals("") || strStorage.equalsIgnoreCase("EXTERNAL")) {
							isInternal = false;
						} else {
							isInternal = true;
						}

						MediaCaptureScanner scanner = new MediaCaptureScanner("PHOTO", filePath, filePath, isInternal);
						mediaScannerConnection = new MediaScannerConnection(MainActivity.this, scanner);
						mediaScannerConnection.connect();
					}

					break;
				}
				case 61466: { // photo or movie picked

					LogHelper.i(intent.getData().toString());
					JSONArray jArr = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "PHOTO");
					JSONObject dObj = new JSONObject();
					try {
						String status;
						// First tries the picked item as a photo and then as a movie. isNull(0) is
						// also true for an empty array, so an empty photo result falls through to
						// the movie lookup, and FAIL is sent if that is empty too.
						if (jArr == null || jArr.isNull(0)) {
							JSONArray movieArr = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "MOVIE");
							if (movieArr == null || movieArr.isNull(0)) {
								status = "FAIL";
							} else {
								LogHelper.e("" + movieArr.length());
								jArr = movieArr;
								status = "SUCCESS";
							}
						} else {
							status = "SUCCESS";
						}

						dObj.put("status", status);
						dObj.put("files", jArr);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer str = new StringBuffer();
					str.append("javascript:").append((String) mParams.getParam("GetMedia_Callback")).append("( ").append(dObj).append(")");
					Logger.d("TAG", "" + str.toString());
					final String script = str.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(script);
						}
					});

					break;

				}
				case 61467: { // result of cropping a picked photo

					// Uses the path that crop() stored when it wrote to a separate "_crop.jpg"
					// file.
					File cropFile = new File(cropOutputPath);

					PhotoFileScanner scanner = new PhotoFileScanner(MainActivity.this, cropFile);

					break;
				}
				case 61468: { // result of the image editor
					JSONObject dataObj = null;
					String callback = "";

					try {
						// The editor returns a JSON object that also names the callback to call.
						// path, alias and source are written back with "" defaults whenever path
						// is non-empty.
						dataObj = new JSONObject(intent.getStringExtra("CROP_RESULT_OBJ"));

						String webPath = DeviceUtils.getJsonObjectToString(dataObj, "path", "");
						String alias = DeviceUtils.getJsonObjectToString(dataObj, "alias", "");
						String source = DeviceUtils.getJsonObjectToString(dataObj, "source", "");
						callback = DeviceUtils.getJsonObjectToString(dataObj, "callback", "");

						if (webPath.length() > 0) {
							dataObj.put("path", webPath);
							dataObj.put("alias", alias);
							dataObj.put("source", source);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final StringBuffer str = new StringBuffer();
					str.append("javascript:").append(callback).append("( ").append(dataObj.toString()).append(")");

					Logger.d("TAG", str.toString());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(str.toString());
						}
					});
					break;
				}
				case 61469: { // one or more photos picked

					JSONObject dObj = new JSONObject();
					try {
						String status = "";
						ClipData receivedClipData;
						// Without ClipData a single picked item comes from getData. Otherwise an
						// empty clip returns from onActivityResult at once, which skips the plugin
						// and extension forwarding below. One item is reported directly, 2 to 9998
						// items are merged, and 9999 or more give FAIL.
						if (intent.getClipData() == null) {

							Log.i("TAG", "1. getData / single choice " + intent.getData());
							JSONArray ret = AppUtils.getJSONdata(MainActivity.this, intent.getData(), "PHOTO");
							dObj.put("files", ret);

							status = "SUCCESS";

						} else {

							receivedClipData = intent.getClipData();

							if (receivedClipData.getItemCount() < 1) {
								return;
							} else if (receivedClipData.getItemCount() == 1) {
								JSONArray ret = AppUtils.getJSONdata(MainActivity.this, intent.getClipData().getItemAt(0).getUri(), "PHOTO");
								dObj.put("files", ret);

								status = "SUCCESS";
							} else if ((receivedClipData.getItemCount() > 1) && (receivedClipData.getItemCount() < 9999)) {
								StringBuilder mBuild = new StringBuilder();
								String value = "";
								mBuild.append("[");
								for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
									value = String.valueOf(AppUtils.getJSONdata(MainActivity.this, intent.getClipData().getItemAt(i).getUri(), "PHOTO"));
									// Merges the per-item arrays by dropping their outer brackets
									// and joining with commas, for example "[{a}]" and "[{b}]"
									// give "[{a},{b}]". The trailing comma is removed before the
									// closing bracket.
									mBuild.append(value.substring(1, value.length() - 1) + ",");
									status = "SUCCESS";
								}
								mBuild.deleteCharAt(mBuild.length() - 1);
								mBuild.append("]");

								dObj.put("files", new JSONArray(mBuild.toString()));
							} else {
								status = "FAIL";
							}
						}
						dObj.put("status", status);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					StringBuffer str = new StringBuffer();
					str.append("javascript:").append((String) mParams.getParam("PhotoList_Callback")).append("(").append(dObj).append(")");
					Logger.d("TAG", "" + str.toString());
					final String script = str.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(script);
						}
					});
					break;
				}
				case 61470: { // media picker

					// The picker's jsonValue extra is taken as the files array and reported as
					// SUCCESS.
					final String jsonValue = intent.getStringExtra("jsonValue");

					JSONObject dataObj = new JSONObject();
					try {
						dataObj.put("status", "SUCCESS");
						dataObj.put("files", new JSONArray(jsonValue));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					final String javascript = new StringBuffer().append("javascript:").append((String) mParams.getParam("MediaPickerOpen_Callback")).append("( ").append(dataObj).append(")").toString();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(javascript);
						}
					});

					break;
				}

				default: {
					Logger.i(logTag, "// Here is default of MainActivity");
					break;
				}
			}
		} else {

			// Results that are not OK. Camera and voice cancels are reported to the page as
			// CANCEL, and the other known request codes are only logged.
			switch (requestCode) {

				case 61448: { // photo capture canceled

					// Before reporting the cancel, the capture folder is deleted if it is empty.
					// For TARGET_STORAGE exactly "INTERNAL", the internal files directory is
					// checked instead of the external one. Any error, such as a missing folder, is
					// only logged.
					final String imgFilePath = (String) mParams.getParam("TakePhoto_URI");

					try {
						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						String scanPath = imgFilePath;

						if (!TextUtils.isEmpty(strStorage) && strStorage.equals("INTERNAL")) {

							scanPath = imgFilePath.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
									AppConfigLoader.getInstance().getInternalFilesDir());
						}

						File scanDir = new File(scanPath);

						if (scanDir.getParentFile() != null) {
							if (scanDir.getParentFile().list().length == 0) {
								scanDir.getParentFile().delete();
							}
						}

					} catch (Exception e) {
						Log.e(logTag, "error: " + e.getMessage());
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject object = new JSONObject();

							try {
								object.put("status", "CANCEL");
								object.put("error", "canceled");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							final String script = "javascript:" + (String) mParams.getParam("TakePhoto_Callback") + "( " + object + ")";
							getCurrentWebView().loadUrl(script);
						}
					});

					break;
				}

				case 61449: { // movie capture canceled

					final String imgFilePath = (String) mParams.getParam("TakeMovie_URI");

					try {
						String strStorage = (String) mParams.getParam("TARGET_STORAGE");
						String scanPath = imgFilePath;
						if (!TextUtils.isEmpty(strStorage) && strStorage.equals("INTERNAL")) {

							scanPath = imgFilePath.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
									AppConfigLoader.getInstance().getInternalFilesDir());
						}

						File scanDir = new File(scanPath);

						if (scanDir.getParentFile() != null) {
							if (scanDir.getParentFile().list().length == 0) {
								scanDir.getParentFile().delete();
							}
						}

					} catch (Exception e) {
						Log.e(logTag, "error: " + e.getMessage());
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject object = new JSONObject();
							try {
								object.put("status", "CANCEL");
								object.put("error", "canceled");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							final String script = "javascript:" + (String) mParams.getParam("TakeMovie_Callback") + "( " + object + ")";
							getCurrentWebView().loadUrl(script);
						}
					});

					break;
				}

				case 61450: { // voice recording canceled
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONObject object = new JSONObject();
							try {
								object.put("status", "CANCEL");
								object.put("error", "canceled");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}

							StringBuffer str = new StringBuffer();
							str.append("javascript:").append((String) mParams.getParam("TakeVoice_Callback")).append("(").append(object).append(")");
							Logger.d("ACTY_TAKE_VOICE", "ACTY_TAKE_VOICE:: result cancel..." + str);
							getCurrentWebView().loadUrl(str.toString());
						}
					});
					break;
				}
				default: {
					switch (requestCode) {
						case 61457:
							Logger.i("onActivityResult", "SYS_CALL");
							break;

						case 61458:
							Logger.i("onActivityResult", "SYS_CALL_MARKET");
							break;

						case 61459:
							Logger.i("onActivityResult", "SYS_ANOTHER_APP");
							break;

						case 61460:
							Logger.i("onActivityResult", "SYS_CONNECT_MAP");
							break;

						case 61461:
							Logger.i("onActivityResult", "SYS_SEND_MAIL");
							break;

						case 61462:
							Logger.i("onActivityResult", "SYS_SEND_MSG");
							break;

						case 61463:
							Logger.i("onActivityResult", "SYS_URL");
							break;

						default:
							break;
					}
					break;
				}
			}
		}

		// Plugins receive every result, whatever its code and whether or not it was handled above.
		PluginManager.getInstance().pluginActivityResult(requestCode, resultCode, intent, this, currentMPWebView);

		// Outside old-version mode, the extension class is not called for results.
		if (!AppConfigLoader.getInstance().m_bIsOldVersion) {
			return;
		}

		try {
			Class<?> extWNIClass = Class.forName(appConfig.g_strExtWNIClassPackageName);
			Object extWNIObject = extWNIClass.getConstructor(AbstractActivity.class, WebView.class).newInstance(this,
					getCurrentWebView());

			Method targetMethod = extWNIClass.getMethod("onExtendActivityResult", Integer.class, Integer.class, Intent.class);
			targetMethod.invoke(extWNIObject, requestCode, resultCode, intent);
		} catch (Exception e) {
			Logger.printTrace(e);
		}
	}

	@Override
	public void onApplicationWillTerminate() {
		// In old-version mode, forwards to the extension's onExtendApplicationWillTerminate;
		// otherwise invokeExtension returns without calling anything.
		invokeExtension("onExtendApplicationWillTerminate", null);
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() is never called, so the system does not finish the activity here.
		// In new mode back is reported to the page through onKeyToScript from the key callbacks;
		// in old mode onHistoryBackPage() runs after 500 ms and the extension is told.
		if (!AppConfigLoader.getInstance().m_bIsOldVersion) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				getCurrentWebView().loadUrl("javascript:setTimeout(function () { onHistoryBackPage(); }, 500);");
			}
		});

		invokeExtension("onExtendBackPressed", null);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The saved language and country are forced onto the new configuration before super, so a
		// system locale change does not replace the app's chosen locale.
		String locLang = AppUtils.getConfigInfomation("CF_SAVED_LOCALE_LANG", this);
		String locCountry = AppUtils.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", this);
		Logger.i("onConfigurationChanged", "_locLang::" + locLang);
		Logger.i("onConfigurationChanged", "_locCountry::" + locCountry);
		newConfig.locale = new Locale(locLang, locCountry);

		super.onConfigurationChanged(newConfig);

		Logger.i("onConfigurationChanged", "Now ORIENTATION[" + newConfig.orientation + "]");
		Locale.setDefault(newConfig.locale);
		getBaseContext().getResources().updateConfiguration(newConfig, getResources().getDisplayMetrics());
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// nLCD_W and nLCD_H are refreshed from the new display metrics; setupStackInfoLayout
		// limits the overlay height to half of nLCD_H.
		nLCD_W = displayMetrics.widthPixels;
		nLCD_H = displayMetrics.heightPixels;
		// Insets are requested again and the bars re-laid out, because rotation changes both the
		// system bar insets and the configured header and bottom heights.
		ViewCompat.requestApplyInsets(getCurrentWebView());

		layoutMainView();

		invokeExtension("onExtendConfigurationChanged", newConfig);
	}

	/**
	 * Builds the screen in a fixed order. The theme and the no-title feature are set before any
	 * content view. clearTopMatch is computed before createWebView reads it. The layout comes from
	 * the mcore_main_layout resource when it exists, otherwise from code. Bars and flipper are
	 * laid out and insets installed before the first web view is created and its page loaded. Any
	 * exception in that block is logged, and onCreate continues with the extension call and the
	 * opening animation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppUtils.showLoadingProgress(this);

		// The intent is parsed only while no open is pending; a successful parse sets the flag,
		// and onRestart later consumes it with onOpen(data).
		if (!AppConfigLoader.getInstance().getonOpenFlag()) {
			from_Base_IntentData = AppConfigLoader.getInstance().parseIntentUri(this.getIntent());
			Logger.e("from_Base_IntentData::", String.valueOf(from_Base_IntentData));

			if (from_Base_IntentData == true) {
				AppConfigLoader.getInstance().setonOpenFlag(true);
			}
		}

		if (!AppConfigLoader.getInstance().getIsUserTheme() && !hasCustomTheme) {
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}
		Logger.v(logTag, "-- onCreate() [" + mParams.getParam("TARGET_URL") + "]");
		Logger.v(logTag, "-- onCreate() intent getData[" + this.getIntent().getDataString() + "]");

		// A null TARGET_URL here would make matchesUrlPattern throw, unless urlPatterns is null.
		clearTopMatch = matchesUrlPattern((String) mParams.getParam("TARGET_URL"));

		// requestWindowFeature has to be called before setContentView, which is why it comes
		// before the layout block.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Entering this activity completes any in-app move, so the next onPause counts as leaving
		// the app.
		appConfig.willMoveOtherActivity = false;

		currentMPWebView = null;

		if (mParams.getParam("ACTION_TYPE") != null) {
			actionType = (String) mParams.getParam("ACTION_TYPE");
		}

		try {
			// Set Orientation
			AppUtils.setOrientation(this, (String) mParams.getParam("ORIENT_TYPE"));

			int mainLayoutId = -1;
			// getDynamicID returns a positive id only when the app defines the named resource; a
			// value of 0 or less selects the layout built in code.
			mainLayoutId = DeviceUtils.getDynamicID(this, "layout", "mcore_main_layout");

			if (mainLayoutId > 0) {
				setContentView(mainLayoutId);
				mainLayout = (RelativeLayout) findViewById(DeviceUtils.getDynamicID(this, "id", "mainLayout"));
			} else {
				mainLayout = new RelativeLayout(this);
				mainLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}

			// From API 35 the window draws behind the system bars, and setInsets and the status
			// strip supply the padding instead.
			if (Build.VERSION.SDK_INT >= 35) {
				WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			}

			layoutMainView();
			setInsets();

			final MPWebView m_page1 = createWebView();
			loadPage(m_page1);

			if (fakeImageView == null) {
				appConfig.g_nPageLoadStatus = 0;

				// Only in the code-built layout is the first web view added here; with the
				// resource layout, ensureSubViewFlipper already moved the layout's own web view or
				// content root into the flipper.
				if (subViewFlipper != null && mainLayoutId <= 0) {
					subViewFlipper.addView(m_page1);
				}

			} else {
				appConfig.g_nPageLoadStatus = 1;
			}

			// With the stack display enabled, setupStackInfoLayout sets its own root view;
			// otherwise a code-built mainLayout has to be set as content here, because the
			// resource layout was set earlier.
			if (appConfig.g_bIsDiaplayStackInfo) {

				setupStackInfoLayout();

			} else {
				if (mainLayoutId <= 0) {
					setContentView(mainLayout);
				}
			}

		} catch (Exception e) {
			Logger.printTrace(e);
		}

		invokeExtension("onExtendCreate", null);

		if (mParams.getParam("ANI_TYPE") != null) {
			animationType = (String) mParams.getParam("ANI_TYPE");
		}

		// ANI_TYPE overrides the default "DEFAULT" transition before it is applied.
		AppUtils.activityAnimation(animationType, this);

	}

	@Override
	protected void onDestroy() {
		Logger.i(logTag, "-- onDestroy() [" + mParams.getParam("TARGET_URL") + "]");

		// Stops cookie syncing started in onResume.
		CookieSyncManager.getInstance().stopSync();

		// Sends onDestroyPage() to every MPWebView in the flipper, or to the current web view when
		// the flipper is empty. The typeof guard keeps pages without that function from raising a
		// script error.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final ViewGroup subViewFlipper = getSubViewFlipper();
				if (subViewFlipper != null && subViewFlipper.getChildCount() <= 0) {
					Logger.i(logTag, "-- javascript:onDestroyPage(); [" + getWebView().getName() + "]");
					getWebView().loadUrl("javascript:if (typeof onDestroyPage === 'function'){ onDestroyPage();}");
				} else {

					for (int i = 0; i < subViewFlipper.getChildCount(); i++) {
						View child = subViewFlipper.getChildAt(i);
						if (child instanceof MPWebView) {
							MPWebView _webView = (MPWebView) child;
							Logger.i(logTag, "-- javascript:onDestroyPage(); [" + _webView.getName() + "]");
							_webView.loadUrl("javascript:if (typeof onDestroyPage === 'function'){ onDestroyPage();}");
						}
					}
				}
			}
		});

		// The receiver is unregistered only if mediaScanner_init registered it, since
		// unregistering an unknown receiver throws.
		if (!mediaScannerInitPending) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog.cancel();
			}
			unregisterReceiver(mediaScanReceiver);
		}

		invokeExtension("onExtendDestroy", null);
		// Device cache is cleared after the extension has been told about the destroy.
		DeviceUtils.clearCache(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		// If super throws, flipping is stopped and the method carries on, so the web view below is
		// still destroyed.
		try {
			super.onDetachedFromWindow();
		} catch (Exception e) {
			getSubViewFlipper().stopFlipping();
		}

		// After this, getWebView returns fresh detached views.
		if (currentMPWebView != null) {
			currentMPWebView.destroy();
			currentMPWebView = null;
		}
	}

	@Override
	public void onFinishedCaptureView() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each key-down is reported to the page, but super still decides whether the event is
		// consumed.
		onKeyToScript(keyCode, event, "keydown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Old-version mode handles only a long back press itself, sending onBackKeyLongPress()
		// after 100 ms and consuming the event; new mode reports every long press through onKey().
		if (AppConfigLoader.getInstance().m_bIsOldVersion) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					runOnUiThread(new Runnable() {
						public void run() {
							getCurrentWebView().loadUrl("javascript:setTimeout(function () { onBackKeyLongPress(); }, 100);");
						}
					});
					return true;

				default:
					return super.onKeyLongPress(keyCode, event);
			}

		} else {
			onKeyToScript(keyCode, event, "keylongpress");

			return super.onKeyLongPress(keyCode, event);
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {

		onKeyToScript(keyCode, event, "keymultiple");
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	public void onKeyToScript(int keyCode, KeyEvent event, String keyType) {
		// Old-version mode never gets onKey() scripts; its key handling lives in the long-press
		// and back-press paths.
		if (AppConfigLoader.getInstance().m_bIsOldVersion) {
			return;
		}

		String keyName = getKeyNameFromKeyCode(keyCode);
		String eventScript = null;

		if (!keyName.equalsIgnoreCase("undefined")) {
			JSONObject keyObj = new JSONObject();
			try {
				keyObj.put("key", keyName);
				keyObj.put("event", keyType);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// For example, releasing back gives "javascript:setTimeout(function () {
			// onKey('{"key":"back","event":"keyup"}'); }, 100);". The JSON sits inside single
			// quotes, which the fixed key and event names never contain.
			eventScript = "javascript:setTimeout(function () { onKey('" + keyObj + "'); }, 100);";
		}

		if (eventScript != null) {
			final String finalEventScript = eventScript;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl(finalEventScript);
				}
			});

		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		onKeyToScript(keyCode, event, "keyup");

		// Menu sends onOptionMenu() after 100 ms in both modes, in addition to the onKey() report
		// above.
		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU: {

				runOnUiThread(new Runnable() {
					public void run() {

						getCurrentWebView().loadUrl("javascript:setTimeout(function () { onOptionMenu(); }, 100);");

					}
				});
				return super.onKeyUp(keyCode, event);

			}

			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Skips the restore once when onActivityResult has just sent onRestorePage(), so the page
		// is not restored twice for one return. Otherwise the extension may take the intent: when
		// it returns true (always true in new mode) and no application context is stored yet, the
		// PARAMS extra replaces mParams and the page is reloaded.
		super.onNewIntent(intent);

		Logger.i(logTag, "-- onNewIntent() [" + mParams.getParam("TARGET_URL") + "]");

		// Skip once when the page was just restored from onActivityResult()
		if (restoringPage) {
			LogHelper.i("== ");
			restoringPage = false;
			return;
		} else {

			if (invokeExtension("onExtendNewIntent", intent)) {

				if (appConfig.getApplicationContext() == null) {
					appConfig.setApplicationContext(this.getApplicationContext());

					// Set Parameter
					mParams = (RequestParams) intent.getSerializableExtra("PARAMS");
					Logger.i(logTag, "-- onNewIntent Load URL[" + mParams.getParam("TARGET_URL") + "]");

					loadPage(getCurrentWebView());
				}
			}

		}
		// Runs after either branch above; only the restoring case returns earlier. The back
		// parameter is applied before onRestorePage() is evaluated.
		runOnUiThread(new Runnable() {

			public void run() {

				restoreParameters();

				LogHelper.i("onRestore()");

				final StringBuffer url = new StringBuffer();
				url.append("javascript: onRestorePage();");
				getWebView().evaluateJavascript(url.toString(), null);
			}
		});

	}

	public void onPageFinished(WebView view, String strPageName) {
		Logger.d(logTag, "onPageFinished");
	}

	public void onPageStarted(WebView view, String strPageName, Bitmap bitmap) {
		Logger.d(logTag, "onPageStarted");

		// While copyandpaste is true the listener consumes long clicks, so the web view's own
		// long-press handling, such as text selection, does not start.
		view.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {

				if (copyandpaste) {
					return true;
				}

				return false;
			}
		});
	}

	public boolean copyandpaste = false;

	@Override
	protected void onPause() {
		super.onPause();
		// A restore flag left over from a result is dropped when the activity pauses.
		restoringPage = false;
		Logger.i(logTag, "-- onPause() [" + mParams.getParam("TARGET_URL") + "]");

		// Pairs with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();

		// The page gets onPause() only when the app is really going to the background, meaning not
		// during an in-app activity change, and only once until onRestart clears wasPaused.
		if (!appConfig.willMoveOtherActivity && !wasPaused) {
			wasPaused = true;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();");
				}
			});
		}

		invokeExtension("onExtendPause", null);
	}

	public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {

		// Handles a failed page load by URL kind. For a local asset or file that does not exist,
		// the page's onHistoryBackPage is redefined to go back through the Native interface. For
		// http or https, the page is replaced with a back button and the HTML-escaped error text.
		// Any other scheme, and any exception, leave the page as it is; the error is always
		// logged.
		try {

			if (failingUrl.startsWith("file:///android_asset")) {
				String assetPath = failingUrl.replace("file:///android_asset/", "");
				AssetManager assetManager = getAssets();
				try {
					// Opening and closing the asset only tests whether it exists; an IOException
					// means it does not.
					InputStream is = assetManager.open(assetPath);
					is.close();
				} catch (IOException e) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
					e.printStackTrace();
				}

			} else if (failingUrl.startsWith("file://")) {

				Uri _url = Uri.parse(failingUrl);

				String strPath = _url.getPath();
				File _file = new File(strPath);

				if (!_file.exists()) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
				}

			} else if (failingUrl.toLowerCase().startsWith("http://") || failingUrl.toLowerCase().startsWith("https://")) {

				// description and failingUrl are escaped with htmlEncode before being written into
				// the HTML; both branches of the button's condition make the same Native call.
				String html = "<html><body><button onclick=\"(function(){ " + "if(Native.wnGetTabPageCount() > 1) Native.wnActionHistoryBack('', 'DEFAULT'); " +
						"else Native.wnActionHistoryBack('', 'DEFAULT'); })(); return false;\">GO BACK</button><br>" +
						TextUtils.htmlEncode(String.valueOf(description)) + " : " + TextUtils.htmlEncode(failingUrl) + "</body></html>";

				view.loadData(html, "text/html", "utf-8");
			}

		} catch (Exception e) {
		}

		Logger.e(logTag, "onReceivedError:" + errorCode + ":" + description);
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.d(logTag, "AbstractActivity onRequestPermissionsResult");

		// Only request code 999 is handled, and only when a listener was set: all permissions
		// granted calls permissionGranted, anything else calls permissionDenied.
		if (requestCode == 999) {

			if (mRequestPermissionsListener != null) {
				if (PermissionUtils.verifyPermissions(grantResults)) {
					mRequestPermissionsListener.permissionGranted();
				} else {
					mRequestPermissionsListener.permissionDenied();
				}
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.i(logTag, "-- onRestart() [" + mParams.getParam("TARGET_URL") + "]");
		Logger.i(logTag, "-- onRestart() intent STR1[" + this.getIntent().getStringExtra("STR1") + "]");
		Logger.i(logTag, "-- onRestart() intent STR2[" + this.getIntent().getStringExtra("STR2") + "]");
		Logger.i(logTag, "-- onRestart() intent getData[" + this.getIntent().getDataString() + "]");

		// The open data is embedded in a single-quoted JS string and parsed with JSON.parse. A
		// missing value becomes "{}".
		String resume_data = AppUtils.getVariable("m_parseIntentUri");
		if (resume_data.isEmpty()) {
			resume_data = "{}";
		}

		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslashes just added. For example {"t":"it's"} becomes {"t":"it\'s"}.
		resume_data = resume_data.replace("\\", "\\\\");
		resume_data = resume_data.replace("'", "\\'");
		final String escapedJsonString = resume_data;

		// Runs only after a real background trip, as marked by onPause, onStop or onUserLeaveHint.
		// With an open pending, onResume() and onOpen(data) run in one try block and the flag is
		// cleared so the data is delivered once; otherwise only onResume() is sent.
		if (!appConfig.willMoveOtherActivity && wasPaused) {
			wasPaused = false;
			runOnUiThread(new Runnable() {
				public void run() {

					if (AppConfigLoader.getInstance().getonOpenFlag()) {

						String resume_script =
								"javascript:(function(){  try {    if (typeof onResume === 'function') {      onResume();    }    var data = JSON.parse('" +
										escapedJsonString +
										"');    if (typeof onOpen === 'function') {      onOpen(data);    }  } catch(e) {    console.error('[JS_INJECTION] ', e);  }})();";

						Logger.e("MainActivity::", resume_script);

						AppConfigLoader.getInstance().setonOpenFlag(false);
						getCurrentWebView().loadUrl(resume_script);
					} else {
						getCurrentWebView().loadUrl("javascript:onResume();");
					}
				}
			});
		}
		invokeExtension("onExtendRestart", null);

		// Hides the loading indicator that onCreate showed with showLoadingProgress.
		AppUtils.hideLoadingProgress(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle outState) {
		Logger.i(logTag, "-- onSaveInstanceState() [" + outState + "]");
		super.onRestoreInstanceState(outState);

		// Puts back the session value that onSaveInstanceState stored under the same session key.
		String strSession = outState.getString(AppUtils.getSessionKey(getApplicationContext()));
		AppUtils.setVariable(AppUtils.getSessionKey(getApplicationContext()), strSession, true);
	}

	@Override
	public void onRestoreActivity(RequestParams requestParams) {
	}

	@Override
	public void requestData(String trCode, String requestBody, PacketBuffer packet, NetworkOptions netOptions) {
		// When AppConfigLoader finds no server entry for the request, the failure is reported
		// through handlingError with trCode "-1" and a localized message.
		if (!AppConfigLoader.getInstance().requestDataUsingNetworkInfo(trCode, requestBody, packet, this, netOptions)) {
			Logger.e(logTag, "[\uc694\uccad \uc11c\ubc84 \uc774\ub984\uc774 \uc5c6\uc2b5\ub2c8\ub2e4.]");
			handlingError("", "-1", "", AppUtils.getResourceString(this, "mp_cannot_find_server_name"), netOptions);
		}
	}

	@Override
	public synchronized void responseData(int responseType, String trCode, String responseCode, String responseBody, NetworkOptions netOptions) {
		// A null body is ignored. Otherwise the page receives [trCode, responseCode, responseBody]
		// as JSON text: type 0 goes to wnResponseDataToWeb through the async interface, type 1 to
		// wnResponseSocketDataToWeb through the common interface, and other types are dropped.
		// synchronized keeps concurrent network replies from interleaving.
		if (responseBody != null) {
			try {
				JSONArray response = new JSONArray();
				response.put(trCode);
				response.put(responseCode);
				response.put(responseBody);
				if (responseType == 0) {
					getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS()
							.asyncCommonInterface("wnResponseDataToWeb", response.toString(), netOptions);
				} else if (responseType == 1) {
					getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS()
							.wnCommonInterface("wnResponseSocketDataToWeb", response.toString(), netOptions);
				}
			} catch (Exception e) {
				Logger.printTrace(e);
			}
		}
	}

	public void setLoadingProgressDialog(ProgressDialog2 dialog) {
		if (loadingProgressDialog != null) {
			loadingProgressDialog.dismiss();
			loadingProgressDialog = null;
		}
		loadingProgressDialog = dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Returning to this screen ends any in-app move, so the next pause counts as leaving the
		// app.
		appConfig.willMoveOtherActivity = false;

		Logger.i(logTag, "-- onResume() [" + mParams.getParam("TARGET_URL") + "]");

		CookieSyncManager.getInstance().startSync();

		if (appConfig.g_bIsDiaplayStackInfo) {
			if (stackInfoLayout != null) {
				stackInfoLayout.setVisibility(View.VISIBLE);
			}
		}

		// Inset application is posted so it runs after the next layout pass, when the header and
		// bottom heights are known.
		if (mainLayout != null) {
			mainLayout.post(() -> requestInsets());
		}

		// A loading dialog left from navigation is removed once this screen is showing.
		NavigationStack.getInstance().removeLoadingDialog();

		invokeExtension("onExtendResume", null);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the session value under the session key so onRestoreInstanceState can put it back.
		String strSession = AppUtils.getVariable(AppUtils.getSessionKey(getApplicationContext()), true);
		outState.putString(AppUtils.getSessionKey(getApplicationContext()), strSession);

		Logger.i(logTag, "-- onSaveInstanceState() [" + outState + "]");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.i(logTag, "-- onStart() [" + mParams.getParam("TARGET_URL") + "]");

		// The cookie sync manager is created here, before onResume and onPause call getInstance on
		// it.
		CookieSyncManager.createInstance(this);

		// Set Orientation
		AppUtils.setOrientation(this, (String) mParams.getParam("ORIENT_TYPE"));

		invokeExtension("onExtendStart", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the activity as backgrounded so that onRestart sends onResume().
		wasPaused = true;
		Logger.i(logTag, "-- onStop() [" + mParams.getParam("TARGET_URL") + "]");
		invokeExtension("onExtendStop", null);

		AppUtils.hideLoadingProgress(this);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Forwards each user interaction to the registered handler as a message with what 0 and
		// the text "onUserInteraction".
		if (eventHandler != null) {
			Message message = eventHandler.obtainMessage(0, "onUserInteraction");
			eventHandler.sendMessage(message);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		Logger.i(logTag, "-- onUserLeaveHint[" + mParams.getParam("TARGET_URL") + "]");

		// Runs just before onPause when the user leaves the app. Setting wasPaused here sends
		// onPause() now and makes onPause skip its own copy.
		if (!appConfig.willMoveOtherActivity) {
			wasPaused = true;
			runOnUiThread(new Runnable() {
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();");
				}
			});
		}

		invokeExtension("onExtendUserLeaveHint", null);
	}

	public void recoverWebView(String javascript) {
		try {
			// Replaces the page web view: the old one is destroyed and the flipper emptied, then a
			// new view is created and loads TARGET_URL. With the resource layout, the layout's web
			// view was inside the flipper and is gone now, so createWebView finds nothing by id
			// and builds a new one. The given script runs afterwards, or onInitPage() when it is
			// null.
			destroyWebView();

			MPWebView webView = createWebView();
			loadPage(webView);

			if (subViewFlipper != null) {
				subViewFlipper.addView(webView);
			}

			if (javascript == null) {
				Logger.e("recoverWebView", "");
				javascript = "javascript: onInitPage();";
			}

			webView.loadUrl(javascript);

		} catch (Exception e) {
			Logger.e("recoverWebView", e.toString());
		}
	}


	BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Acts only on finish events; start events registered by mediaScanner_init are
			// ignored. The dialog is closed on any finish, while results are sent only when a scan
			// was requested through mediaScanner(String).
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog.cancel();
				}
				if (waitingForMediaScan) {
					// A queued script URL takes priority. Without one, the image at mediaPath is
					// looked up and TakePhoto_Callback is called with two arguments: the quoted
					// status and the row JSON as a quoted string.
					if (pendingUrl.length() > 0) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCurrentWebView().loadUrl(pendingUrl);
								pendingUrl = "";
							}
						});

					} else {

						JSONObject dObj = new JSONObject();

						// Cursor columns 0 to 4 follow the projection in queryImageByPath; if no
						// row matches, status stays FAIL and the object stays empty.
						Cursor c = queryImageByPath(mediaPath);
						String status = "FAIL";
						if (c.getCount() > 0) {
							try {
								c.moveToFirst();
								dObj.put("path", c.getString(0));
								dObj.put("name", c.getString(1));
								Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
								long modifiedTime = c.getLong(2);
								if (modifiedTime < 1000000000000L) {
									modifiedTime *= 1000L;
								}
								dObj.put("saveDate", formatter.format(modifiedTime));
								dObj.put("size", c.getLong(3));
								dObj.put("orientation", c.getLong(4));
								status = "SUCCESS";
							} catch (JSONException e) {
								Logger.printTrace(e);
							}
						}
						c.close();

						StringBuffer str = new StringBuffer();
						str.append("javascript:").append((String) mParams.getParam("TakePhoto_Callback")).append("( ").append("'" + status + "'").append(", ")
								.append(JSONObject.quote(dObj.toString())).append(")");
						final String script = str.toString();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCurrentWebView().loadUrl(script);
							}
						});

					}

					// Cleared only after handling, so later finish events from other scans do
					// nothing more than close the dialog.
					waitingForMediaScan = false;
				}
			}
		}
	};

	private Cursor queryImageByPath(String path) {
		// Matches DATA with LIKE, so a path without % or _ finds only the exact entry in the
		// external images collection.
		String[] columnNames = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION};
		String[] whereCauses = new String[]{path};
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columnNames, MediaStore.Images.Media.DATA + " like ?",
				whereCauses, null);
		return c;
	}

	private Cursor queryImageByUri(Uri uri) {
		String[] columnNames = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION};
		// Same five columns as queryImageByPath, for a single content URI.
		Cursor c = getContentResolver().query(uri, columnNames, null, null, null);
		return c;
	}

	/**
	 * Synchronous counterpart of MediaCaptureScanner.onScanCompleted, used by the "IS_MAM" capture
	 * paths after a scan broadcast. It moves or renames the file in the same way and sends the
	 * same callback script, with these differences: internal movie copies also map the shared
	 * camera folder to internal storage, internal photos are always moved, no MediaStore row is
	 * deleted, and photo orientation is "".
	 */
	private void finishMediaCapture(String mMediaType, String mOrgPath, String mNewName, boolean mIsInternal, Uri contentUri) {

		Logger.d(logTag, "mMediaType: " + mMediaType + ", mIsInternal " + mIsInternal);
		Logger.d(logTag, "mOrgPath: " + mOrgPath + ", contentUri " + contentUri);

		// The progress dialog is local, so each call shows and dismisses its own dialog.
		final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

		JSONObject object = new JSONObject();

		if (mMediaType.equals("MOVIE")) {

			File file = new File(mOrgPath);
			if (file.exists()) {
				String newFilePath = null;
				String copyFilePath = null;
				if (!TextUtils.isEmpty(mNewName)) {
					if (mNewName.indexOf(File.separator) < 0) {
						String[] strs = mOrgPath.split(File.separator);
						newFilePath = mOrgPath.substring(0, mOrgPath.lastIndexOf(File.separator) + 1) + mNewName + ".mp4";
					} else {
						copyFilePath = mNewName;
					}
				} else {

					if (mOrgPath.contains(".3gp")) {
						newFilePath = mOrgPath.replace(".3gp", ".mp4");
					} else if (mOrgPath.contains(".mov")) {
						newFilePath = mOrgPath.replace(".mov", ".mp4");
					}
				}

				File orgFile = file;
				if (newFilePath != null) {
					File tmpFile = new File(newFilePath);
					if (file.renameTo(tmpFile)) {
						orgFile = tmpFile;
					}
				}

				if (copyFilePath != null) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage(AppUtils.getResourceString(MainActivity.this, "mp_please_wait"));
							progressDialog.show();
						}
					});

					try {
						if (mIsInternal) {
							copyFilePath = mNewName.replace(AppConfigLoader.getInstance().getExternalFilesDir(),
									AppConfigLoader.getInstance().getInternalFilesDir());

							// After the external-to-internal swap, paths in the device camera
							// folder are mapped to internal storage as well.
							copyFilePath = copyFilePath.replace("/storage/emulated/0/DCIM/Camera", AppConfigLoader.getInstance().getInternalFilesDir());

							Logger.d(logTag, "copyPath: " + copyFilePath);
						}

						if (!mOrgPath.equals(copyFilePath)) {
							FileCopier.copyFile(mOrgPath, copyFilePath, "YES");
							FileCopier.removeFile(mOrgPath);
						}

						AppUtils.createVideoThumbnail(MainActivity.this, copyFilePath);
						orgFile = new File(copyFilePath);
					} catch (IOException e) {
						e.printStackTrace();
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							progressDialog.cancel();
						}
					});
				}

				try {
					String fileSize = String.valueOf(orgFile.length());

					Date updateDate = new Date(orgFile.lastModified());
					Format formatter = new SimpleDateFormat("yyyyMMddHHmmss");
					String savedDate = formatter.format(updateDate);
					String media_name = orgFile.getName();
					String realPath = orgFile.getAbsolutePath();
					String alias = PathUtils.getSchemeFromFullpath(realPath);
					String webPath = PathUtils.getRelativePathFromFullpath(realPath);
					object.put("status", "SUCCESS");
					object.put("source", realPath);
					object.put("alias", alias);
					object.put("webpath", webPath);
					object.put("path", webPath);
					object.put("size", fileSize);
					object.put("created", savedDate);
					object.put("updated", savedDate);
					object.put("name", media_name);
				} catch (JSONException e) {
					try {
						object.put("status", "FAIL");
						object.put("error", e.getLocalizedMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

		} else if (mMediaType.equals("PHOTO")) {

			File file = null;

			// For internal storage the photo is moved from the external files directory to the
			// internal one. file is set only after the move succeeds, so a failed move ends in
			// FAIL "File Not Found.".
			if (mIsInternal) {

				String internalPath = mOrgPath.replace(AppConfigLoader.getInstance().getExternalFilesDir(), AppConfigLoader.getInstance().getInternalFilesDir());
				LogHelper.i(AppConfigLoader.getInstance().getExternalFilesDir());
				LogHelper.i(AppConfigLoader.getInstance().getInternalFilesDir());

				try {
					if (!mOrgPath.equals(internalPath)) {
						FileCopier.copyFile(mOrgPath, internalPath, "YES");
						FileCopier.removeFile(mOrgPath);
					}

					file = new File(internalPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {

				try {
					file = new File(mOrgPath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// A null file can only come from a failed internal move, which is reported as FAIL.
			if (file != null) {
				try {
					String realPath = file.getAbsolutePath();
					String webPath = PathUtils.getRelativePathFromFullpath(realPath);
					String alias = PathUtils.getSchemeFromFullpath(realPath);
					object.put("status", "SUCCESS");
					object.put("source", realPath);
					object.put("alias", alias);
					object.put("webpath", webPath);
					object.put("path", webPath);
					object.put("path", webPath);
					object.put("name", file.getName());
					Format formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					long lastModified = file.lastModified();
					if (lastModified < 1000000000000L) {
						lastModified *= 1000L;
					}
					object.put("created", formatter.format(lastModified));
					object.put("updated", formatter.format(lastModified));
					object.put("size", "" + file.length());
					object.put("orientation", "");

				} catch (JSONException e) {
					try {
						object.put("status", "FAIL");
						object.put("error", e.getLocalizedMessage());
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

				}
			} else {
				try {
					object.put("status", "FAIL");
					object.put("error", "File Not Found.");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		}
		// Builds the same 200 ms delayed callback script as MediaCaptureScanner, using
		// TakeMovie_Callback or TakePhoto_Callback.
		final StringBuffer str = new StringBuffer();
		str.append("javascript:setTimeout(function () {");
		if (mMediaType.equals("MOVIE")) {
			str.append((String) mParams.getParam("TakeMovie_Callback"));
			str.append("( ");
		} else if (mMediaType.equals("PHOTO")) {
			str.append((String) mParams.getParam("TakePhoto_Callback"));
			str.append("( ");

		}

		str.append(object);
		str.append(")");

		str.append("}, 200);");
		final String script = str.toString();

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getCurrentWebView().loadUrl(script);
			}
		});
	}

	public void resetElapsedTime() {
		elapsedStartTime = System.currentTimeMillis();
	}

	/**
	 * Only a LinearLayout can be passed: any other view type throws ClassCastException. The next
	 * applyWindowInsets pass counts its height when it is visible.
	 */
	public LinearLayout setBottomLayout(View bottomLayout) {
		this.bottomLayout = (LinearLayout) bottomLayout;
		return this.bottomLayout;
	}

	public void setCurrentMPWebView(MPWebView mpWebView) {
		this.currentMPWebView = mpWebView;
	}

	/**
	 * Optional handler that onUserInteraction notifies.
	 */
	private Handler eventHandler = null;

	public void setEventHandler(Handler handler) {
		this.eventHandler = handler;
	}

	public void setFakeImageView(ImageView fakeImageView) {
		this.fakeImageView = fakeImageView;
	}

	public LinearLayout setHeaderLayout(View headerLayout) {
		this.headerLayout = (LinearLayout) headerLayout;
		return this.headerLayout;
	}

	/**
	 * Installs inset handling on mainLayout. On API 35 and above: bars draw over the window, and
	 * SET_INSET "false" gives transparent bars with a hidden status strip and no system-bar
	 * padding. Any other value gives a black status bar until applyWindowInsets applies the
	 * configured colour. An IME animation callback resizes mainLayout to sit above the keyboard.
	 * Below API 35 it only tints the status strip with the theme background colour.
	 */
	public void setInsets() {

		if (Build.VERSION.SDK_INT >= 35) {

			Window window = getWindow();

			View insetTarget = mainLayout;

			String insetsSetting = AppUtils.getConfigInfomation("SET_INSET", this);
			boolean isInsetsDisabled = "false".equals(insetsSetting);

			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			if (isInsetsDisabled) {
				getWindow().setStatusBarColor(Color.TRANSPARENT);
				getWindow().setNavigationBarColor(Color.TRANSPARENT);
			} else {
				setDarkStatusBar(window);
			}

			if (statusBarBackgroundLayout != null) {
				statusBarBackgroundLayout.setVisibility(isInsetsDisabled ? View.GONE : View.VISIBLE);
			}

			// Base padding is captured only while all four values are zero. If mainLayout really
			// has zero padding it is read again on each call, giving the same zeros.
			if (baseInsetLeft == 0 && baseInsetTop == 0 && baseInsetRight == 0 && baseInsetBottom == 0) {
				baseInsetLeft = insetTarget.getPaddingLeft();
				baseInsetTop = insetTarget.getPaddingTop();
				baseInsetRight = insetTarget.getPaddingRight();
				baseInsetBottom = insetTarget.getPaddingBottom();
			}

			ViewCompat.setOnApplyWindowInsetsListener(insetTarget, (view, windowInsets) -> applyWindowInsets(isInsetsDisabled, window, view, windowInsets));

			// DISPATCH_MODE_CONTINUE_ON_SUBTREE lets child views receive the same animation
			// callbacks after this one.
			WindowInsetsAnimationCompat.Callback insetsAnimationCallback = new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {

				@Override
				public void onEnd(WindowInsetsAnimationCompat animation) {

					// Cleared on every animation end; onPrepare set it for IME animations so that
					// applyWindowInsets kept the navigation bar out of the bottom padding while
					// the keyboard moved.
					insetKeyEvent = false;
					int typeMask = animation.getTypeMask();
					// Only keyboard animations change the height; system-bar animations return
					// here.
					if ((typeMask & WindowInsetsCompat.Type.ime()) == 0) {
						return;
					}

					WindowInsetsCompat windowInsets = ViewCompat.getRootWindowInsets(insetTarget);
					if (windowInsets == null) {
						return;
					}

					int imeBottom = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
					int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

					Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
					boolean isImeVisible = imeBottom > 0;
					Insets navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

					int finalBottomPadding = baseInsetBottom;
					int totalHeight = insetTarget.getRootView().getHeight();

					insetTarget.setTranslationY(0);

					ViewGroup.LayoutParams layoutParams = insetTarget.getLayoutParams();

					// Final height is the root height minus the keyboard inset, for example 2400 -
					// 900 = 1500 px. When the keyboard is hidden, -1 (MATCH_PARENT) restores full
					// height.
					if (isImeVisible) {
						layoutParams.height = totalHeight - imeBottom;
					} else {
						layoutParams.height = -1;
					}
					insetTarget.setLayoutParams(layoutParams);

					Logger.d("InsetsAnimProgress", "L:" + insetTarget.getPaddingLeft() + ", T:" + insetTarget.getPaddingTop() + ", R:" +
							insetTarget.getPaddingRight() + ", B:" + insetTarget.getPaddingBottom() + " (IME:" + imeInsets.bottom + ", Nav:" + navInsets.bottom +
							", finalBottomPadding: " + finalBottomPadding + ")");

					// Insets are requested again on the next animation frame, so padding is
					// recomputed now that insetKeyEvent is false.
					ViewCompat.postOnAnimation(insetTarget, () -> reapplyInsets(insetTarget));
				}

				@NonNull
				@Override
				public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets, @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {

					// Follows only the first running IME animation and resizes on each frame,
					// clamped at 0 height. Layout params are set again only when the height
					// actually changes, which avoids needless layout passes.
					for (WindowInsetsAnimationCompat animation : runningAnimations) {
						int typeMask = animation.getTypeMask();
						if ((typeMask & WindowInsetsCompat.Type.ime()) == 0) {
							continue;
						}

						Insets imeInsetsProgress = insets.getInsets(WindowInsetsCompat.Type.ime());
						int imeBottomProgress = imeInsetsProgress.bottom;

						int physicalHeight = insetTarget.getRootView().getHeight();
						int animatedHeight = Math.max(0, physicalHeight - imeBottomProgress);

						ViewGroup.LayoutParams layoutParams = insetTarget.getLayoutParams();
						if (layoutParams.height != animatedHeight) {
							layoutParams.height = animatedHeight;
							insetTarget.setLayoutParams(layoutParams);
						}
						break;
					}

					return insets;
				}

				@Override
				public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {

					// Marks a keyboard animation before it starts, so the first inset dispatch
					// already leaves out the navigation-bar padding.
					int typeMask = animation.getTypeMask();
					if ((typeMask & WindowInsetsCompat.Type.ime()) != 0) {
						insetKeyEvent = true;
					}
					super.onPrepare(animation);
				}

				private static void reapplyInsets(@NonNull View v) {

					ViewCompat.requestApplyInsets(v);
				}
			};

			// Registered on the same view as the inset listener.
			ViewCompat.setWindowInsetsAnimationCallback(insetTarget, insetsAnimationCallback);

		} else {

			TypedValue typedValue = new TypedValue();
			getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);

			int backgroundColor;
			// A theme attribute may resolve to something other than a colour, such as a drawable
			// reference; only colour-int types are used, and anything else gives white.
			if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
				backgroundColor = typedValue.data;
			} else {
				backgroundColor = Color.WHITE;
			}

			if (statusBarBackgroundLayout != null) {
				statusBarBackgroundLayout.setBackgroundColor(backgroundColor);
			}
		}
	}

	public void setUserAgentString(String userAgentString) {
		this.userAgentString = userAgentString;
	}

	/**
	 * Key events are never taken over from the web view.
	 */
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return false;
	}

	/**
	 * Only file, http, https and about:blank URLs load inside the web view. Any other scheme, such
	 * as tel: or mailto:, is handed to ACTION_VIEW with request 61463, which onActivityResult only
	 * logs. If no app can open it, false lets the web view try the URL itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.d(logTag, "shouldOverrideUrlLoading");
		if (url.startsWith("file://") || url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:blank")) {
			return false;
		} else {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivityForResult(intent, 61463);
				return true;
			} catch (Exception e1) {
				return false;
			}
		}
	}

	/**
	 * Defaults; onCreate replaces them with ACTION_TYPE and ANI_TYPE when those parameters are
	 * present.
	 */
	public String actionType = "0";
	public String animationType = "DEFAULT";


	/**
	 * Returns the page web view and makes it current. When the resource layout defines
	 * mcore_webview, that view is reused; otherwise a new full-size view is made. It gets
	 * TARGET_URL as its name, PARAMETERS as initial values, a WNInterfaceManager exposed to
	 * scripts as "Native" (the name the error-page scripts call), and the configured user-agent
	 * suffix.
	 */
	protected MPWebView createWebView() {
		MPWebView mpWebView = null;

		/* ---------------------------------------------------------------------
		 * Set Page
		 * --------------------------------------------------------------------- */

		int mainLayoutID = -1;
		int webViewId = -1;

		mainLayoutID = DeviceUtils.getDynamicID(this, "layout", "mcore_main_layout");
		webViewId = DeviceUtils.getDynamicID(this, "id", "mcore_webview");

		// Both ids must exist; a web view id without the main layout resource still leads to a new
		// view.
		if (webViewId > 0 && mainLayoutID > 0) {
			mpWebView = (MPWebView) mainLayout.findViewById(webViewId);
		}

		if (mpWebView == null) {
			mpWebView = new MPWebView(this);
			mpWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		setCurrentMPWebView(mpWebView);
		mpWebView.setName((String) mParams.getParam("TARGET_URL"));
		mpWebView.initParameters((String) mParams.getParam("PARAMETERS"));
		mpWebView.setWNInterfaceManager(new WNInterfaceManager("Native", this, mpWebView, false, clearTopMatch));
		// The suffix is appended to the current user agent, so a view reused and initialised again
		// would carry it twice.
		mpWebView.getSettings().setUserAgentString(mpWebView.getSettings().getUserAgentString() + AppConfigLoader.getInstance().g_strAddUserAgent);

		setUserAgentString(mpWebView.getSettings().getUserAgentString());

		return mpWebView;
	}

	public ProgressDialog2 getLoadingProgressDialog() {
		return loadingProgressDialog;
	}

	/**
	 * Reports a network error to the page on the UI thread. A failed resource-update request in
	 * new mode goes to CBUpdateResourceFilesOnNetworkError(code, message). Without a per-request
	 * errorHandler, or in old mode, CBCommonNetworkHandlingError gets six arguments. Otherwise the
	 * errorHandler named in userData is called with (code, message). Every script goes to the
	 * current web view of the top activity, which is cast to MainActivity.
	 */
	@Override
	public void handlingError(final String callerName, final String trCode, final String errorCode, final String errorMessage, final NetworkOptions netOptions) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String updateUri = "rsc.auto_update";
				String errorHandler = "";
				String tagId;
				String userData;
				// Without network options, tagId is "" and userData is "{}".
				if (netOptions != null) {
					tagId = netOptions.tagId;
					userData = netOptions.userData;
				} else {
					userData = "{}";
					tagId = "";
				}
				// Escapes the message for a single-quoted JS string literal: a backslash becomes
				// two, ' becomes \', and CR and LF become the two-character \r and \n. For example
				// it's plus a newline becomes it\'s\n.
				String escapedMessage = errorMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
				if (userData != null && userData.length() > 0) {
					try {
						errorHandler = new JSONObject(userData).optString("errorHandler", "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// The selected server's RESOURCEUPDATEURI, when non-empty, replaces the default
				// "rsc.auto_update". Any lookup failure, including null network options, keeps the
				// default.
				String serverUpdateUri = "rsc.auto_update";
				try {
					serverUpdateUri = (String) appConfig.getSelectedNetInfo(netOptions.targetServerName).get("RESOURCEUPDATEURI");
					if (serverUpdateUri != null && serverUpdateUri.length() >= 1) {
						updateUri = serverUpdateUri;
					}
				} catch (Exception e) {
					Logger.i(logTag, "handlingError ::" + e);
					e.printStackTrace();
					updateUri = serverUpdateUri;
				}

				boolean isOldVersion = appConfig.m_bIsOldVersion;
				StringBuffer script = new StringBuffer();
				String scriptHead;
				if (trCode.equals(updateUri) && !isOldVersion) {
					scriptHead = "javascript:CBUpdateResourceFilesOnNetworkError('";
				} else {
					if (errorHandler == null || errorHandler.length() <= 0 || isOldVersion) {
						script.append("javascript:CBCommonNetworkHandlingError('");
						script.append(callerName);
						script.append("', '");
						script.append(trCode);
						script.append("', '");
						script.append(errorCode);
						script.append("', '");
						script.append(escapedMessage);
						script.append("', '");
						script.append(tagId);
						script.append("', ");
						// userData goes in as a quoted JSON string literal, not as an object.
						script.append(JSONObject.quote(userData));
						script.append(");");
						((MainActivity) NavigationStack.getInstance().getTopActivity()).getCurrentWebView()
								.evaluateJavascript(script.toString(), null);
						return;
					}
					script.append("javascript:");
					script.append(errorHandler);
					scriptHead = "('";
				}
				script.append(scriptHead);
				script.append(errorCode);
				script.append("', '");
				script.append(errorMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n"));
				script.append("');");
				((MainActivity) NavigationStack.getInstance().getTopActivity()).getCurrentWebView()
						.evaluateJavascript(script.toString(), null);
			}
		});
	}

	/**
	 * True when the URL contains any non-empty pattern after trimming. For example, pattern "
	 * main.html " matches "www/main.html". Null patterns give false.
	 */
	private boolean matchesUrlPattern(String url) {
		if (urlPatterns == null) {
			return false;
		}
		for (String pattern : urlPatterns) {
			if (!TextUtils.isEmpty(pattern) && url.contains(pattern.trim())) {
				return true;
			}
		}
		return false;
	}

	private static void removeRule(RelativeLayout.LayoutParams layoutParams, int verb) {
		layoutParams.removeRule(verb);
	}

	/**
	 * Destroys the current web view, tolerating errors, and empties the flipper; recoverWebView
	 * then builds a replacement.
	 */
	private void destroyWebView() {

		if (currentMPWebView != null) {
			try {
				currentMPWebView.destroy();
			} catch (Exception e) {
				Logger.printTrace(e);
			}
			currentMPWebView = null;
		}

		if (subViewFlipper != null) {
			subViewFlipper.removeAllViews();
		}
	}

	private void loadPage(final MPWebView mpWebView) {

		Logger.i(logTag, "-- Orientation type[" + mParams.getParam("ORIENT_TYPE") + "]");
		Logger.i(logTag, "-- Will Load Page[" + mParams.getParam("TARGET_URL") + "], Parameter[" + mParams.getParamString() + "]");

		String mRemoveQuery = "";
		if (mParams.getParam("REMOVE_QUERY") != null) {
			Logger.i(logTag, "REMOVE_QUERY[" + mParams.getParam("REMOVE_QUERY") + "]");
			mRemoveQuery = (String) mParams.getParam("REMOVE_QUERY");
		}

		applyHardwareAcceleration(mpWebView);

		String pathname = (String) mParams.getParam("TARGET_URL");
		// Without TARGET_URL, the file path falls back to the top activity's screenName, but the
		// load itself still reads TARGET_URL.
		if (pathname == null) {
			Activity currentActivity = NavigationStack.getInstance().getTopActivity();
			if (currentActivity instanceof MainActivity) {
				pathname = ((MainActivity) currentActivity).screenName;
			}
		}

		if ((pathname.startsWith("http://") || pathname.startsWith("https://")) && (!mRemoveQuery.equals("true"))) {
			try {
				String params = (String) mParams.getParam("PARAMETERS");
				LogHelper.i("-- Will Load Remove Page [" + mParams.getParam("TARGET_URL") + "?" + params);
				if (!TextUtils.isEmpty(params)) {
					mpWebView.setFilePath(pathname);
					mpWebView.getWNInterfaceManager().loadWebpage(mParams.getParam("TARGET_URL") + "?" + params);
				} else {
					mpWebView.setFilePath(pathname);
					mpWebView.getWNInterfaceManager().loadWebpage((String) mParams.getParam("TARGET_URL"));
				}

			} catch (Exception e) {
				Logger.printTrace(e);
			}

		} else {
			LogHelper.i("-- Will Load Remove Page [" + mParams.getParam("TARGET_URL"));
			mpWebView.setFilePath(pathname);
			mpWebView.getWNInterfaceManager().loadWebpage((String) mParams.getParam("TARGET_URL"));

		}
	}

	/**
	 * Config value "hardware" turns on window acceleration and a hardware layer for every page.
	 * Otherwise only pages whose PARAMETERS contain the accelerate marker get window acceleration,
	 * plus a flag on the web view instead of a layer type.
	 */
	private void applyHardwareAcceleration(final MPWebView mpWebView) {
		if (AppConfigLoader.getInstance().getHardWareAccelerated().equals("hardware")) {
			MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			mpWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		} else {
			if (mParams.getParam("PARAMETERS") != null) {
				final String params = (String) mParams.getParam("PARAMETERS");
				if (!(params.isEmpty()) && params.contains("__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y")) {
					MainActivity.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
					mpWebView.setHwAccelerateFlag(true);
				}
			}
		}
	}

	/**
	 * Wraps mainLayout in a FrameLayout together with a bottom-aligned overlay: a 70 px dismiss
	 * button above a scrolling text view limited to half the screen height. The button only hides
	 * the overlay; onResume and displayStackInfo show it again. It replaces the activity content
	 * and fills in the text at once.
	 */
	private void setupStackInfoLayout() {
		rootLayout = new FrameLayout(this);
		FrameLayout.LayoutParams mainLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(mainLayoutParams);
		rootLayout.addView(mainLayout);

		stackInfoLayout = new LinearLayout(this);
		FrameLayout.LayoutParams stackInfoLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		stackInfoLayout.setLayoutParams(stackInfoLayoutParams);
		stackInfoLayout.setOrientation(LinearLayout.VERTICAL);
		stackInfoLayout.setGravity(Gravity.BOTTOM);
		stackInfoLayout.setBackgroundColor(Color.TRANSPARENT);

		stackInfoView = new TextView(this);
		FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		stackInfoView.setLayoutParams(textLayoutParams);
		stackInfoView.setMovementMethod(new ScrollingMovementMethod());
		stackInfoView.setTextColor(Color.parseColor("#000000"));
		stackInfoView.setBackgroundColor(Color.parseColor("#c0ffffff"));
		stackInfoView.setMaxHeight(nLCD_H / 2);

		TextView buttonLeft = new TextView(this);
		FrameLayout.LayoutParams buttonLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 70);
		buttonLeft.setLayoutParams(buttonLayoutParams);
		buttonLeft.setTextColor(Color.parseColor("#ffffff"));
		buttonLeft.setText("확인");

		buttonLeft.setBackgroundColor(Color.parseColor("#c0000000"));
		buttonLeft.setGravity(Gravity.CENTER);
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stackInfoLayout.setVisibility(View.INVISIBLE);
			}
		});

		stackInfoLayout.addView(buttonLeft);
		stackInfoLayout.addView(stackInfoView);

		rootLayout.addView(stackInfoLayout);
		setContentView(rootLayout);

		displayStackInfo();

	}

	private void requestInsets() {
		ViewCompat.requestApplyInsets(mainLayout);
	}

	/**
	 * Creates, resizes or removes the header and bottom bars from the configured heights; used
	 * only for the layout built in code. The header is kept right after the status strip in child
	 * order and anchored below it, or to the parent top. The bottom bar is pinned to the parent
	 * bottom. A height of 0 or less removes the bar and nulls the field.
	 */
	private void updateHeaderAndBottomLayouts() {

		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

		int headerPx = appConfig.calculateHeaderPx(displayMetrics);

		if (headerPx > 0) {
			if (headerLayout == null) {
				headerLayout = new LinearLayout(this);
				headerLayout.setId(View.generateViewId());
				if (statusBarBackgroundLayout != null) {
					// indexOfChild returns -1 for a view that is not a child, so Math.max(0, index
					// + 1) inserts at 0 in that case.
					int statusBarIndex = mainLayout.indexOfChild(statusBarBackgroundLayout);
					int insertIndex = Math.max(0, statusBarIndex + 1);
					mainLayout.addView(headerLayout, insertIndex);
				} else {
					mainLayout.addView(headerLayout, 0);
				}
			}

			// Moves an existing header back right after the status strip if later inserts have
			// shifted it.
			if (statusBarBackgroundLayout != null) {
				int statusBarIndex = mainLayout.indexOfChild(statusBarBackgroundLayout);
				int insertIndex = Math.max(0, statusBarIndex + 1);

				if (mainLayout.indexOfChild(headerLayout) != insertIndex) {
					mainLayout.removeView(headerLayout);
					mainLayout.addView(headerLayout, insertIndex);
				}
			}

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerPx);

			removeRule(params, RelativeLayout.ALIGN_PARENT_TOP);
			removeRule(params, RelativeLayout.BELOW);

			if (statusBarBackgroundLayout != null) {
				params.addRule(RelativeLayout.BELOW, statusBarBackgroundLayout.getId());
			} else {
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			}
			headerLayout.setLayoutParams(params);
			headerLayout.requestLayout();
		} else {
			if (headerLayout != null) {
				mainLayout.removeView(headerLayout);
				headerLayout = null;
			}
		}

		// Added at index 0, before the other children, and pinned to the bottom;
		// ensureSubViewFlipper and layoutBetweenBars keep the flipper above it.
		int bottomPx = appConfig.calculateBottomPx(displayMetrics);
		if (bottomPx > 0) {
			if (bottomLayout == null) {
				bottomLayout = new LinearLayout(this);
				bottomLayout.setId(View.generateViewId());
				mainLayout.addView(bottomLayout, 0);
			}

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, bottomPx);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomLayout.setLayoutParams(layoutParams);
			bottomLayout.requestLayout();
		} else {
			if (bottomLayout != null) {
				mainLayout.removeView(bottomLayout);
				bottomLayout = null;
			}
		}

	}

	/**
	 * Lays out the page area. The status strip is set up first so the header can anchor below it.
	 * With the resource layout, the content root, or failing that the web view, is moved into the
	 * flipper; with the code-built layout, the header and bottom bars are rebuilt. Then the
	 * flipper is anchored between whichever bars exist. onCreate and onConfigurationChanged both
	 * call it, so bar sizes follow rotation.
	 */
	private void layoutMainView() {
		int mainLayoutID = DeviceUtils.getDynamicID(this, "layout", "mcore_main_layout");
		int webViewId = DeviceUtils.getDynamicID(this, "id", "mcore_webview");
		int rootContentId = DeviceUtils.getDynamicID(this, "id", "mcore_content_root");

		setupStatusBarLayout();

		View targetView;

		if (mainLayoutID > 0) {
			targetView = mainLayout.findViewById(rootContentId);
			if (targetView == null) {
				targetView = mainLayout.findViewById(webViewId);
			}
		} else {
			updateHeaderAndBottomLayouts();
			targetView = null;
		}

		View viewFlipper = ensureSubViewFlipper(targetView);

		// The flipper built by ensureSubViewFlipper always has RelativeLayout params, so it is
		// re-anchored on every call; the status strip is the top anchor when there is no header.
		if (viewFlipper.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewFlipper.getLayoutParams();
			layoutBetweenBars(layoutParams, viewFlipper, headerLayout != null ? headerLayout : statusBarBackgroundLayout, bottomLayout);
			viewFlipper.setLayoutParams(layoutParams);
		}

		mainLayout.requestLayout();
	}

	/**
	 * API 35 and above only: a strip pinned to the top of mainLayout whose height the inset
	 * listener sets to the status-bar inset. Until the first inset dispatch it wraps content and
	 * so has no height. Repeated calls reuse the strip and replace its params and listener.
	 */
	private void setupStatusBarLayout() {
		if (Build.VERSION.SDK_INT < 35) {
			return;
		}

		if (statusBarBackgroundLayout == null) {
			statusBarBackgroundLayout = new LinearLayout(this);
			statusBarBackgroundLayout.setId(View.generateViewId());
			statusBarBackgroundLayout.setBackgroundColor(Color.parseColor("#ffffff"));

			mainLayout.addView(statusBarBackgroundLayout, 0);
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		statusBarBackgroundLayout.setLayoutParams(params);

		ViewCompat.setOnApplyWindowInsetsListener(statusBarBackgroundLayout, (view, windowInsets) -> applyStatusBarHeight(view, windowInsets));

		ViewCompat.requestApplyInsets(statusBarBackgroundLayout);
		statusBarBackgroundLayout.requestLayout();
	}

	/**
	 * Creates the flipper once and returns the same one afterwards. It is inserted after the
	 * status strip and header in child order, for example at 2 when they sit at 0 and 1. An
	 * existing web view or content root is moved into it unless it already sits in a ViewFlipper.
	 */
	private ViewGroup ensureSubViewFlipper(View existingWebView) {
		if (subViewFlipper != null) {
			return subViewFlipper;
		}

		subViewFlipper = new ViewFlipper(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutBetweenBars(params, subViewFlipper, headerLayout != null ? headerLayout : statusBarBackgroundLayout, bottomLayout);
		subViewFlipper.setLayoutParams(params);

		int insertIndex = 0;

		if (statusBarBackgroundLayout != null) {
			int statusBarIndex = mainLayout.indexOfChild(statusBarBackgroundLayout);
			insertIndex = Math.max(0, statusBarIndex + 1);
		}

		if (headerLayout != null) {
			int headerIndex = mainLayout.indexOfChild(headerLayout);
			insertIndex = Math.max(insertIndex, headerIndex + 1);
		}

		mainLayout.addView(subViewFlipper, insertIndex);

		// A view can have only one parent, so it is removed from its current parent before being
		// added here.
		if (existingWebView != null && !(existingWebView.getParent() instanceof ViewFlipper)) {
			if (existingWebView.getParent() instanceof ViewGroup) {
				((ViewGroup) existingWebView.getParent()).removeView(existingWebView);
			}
			subViewFlipper.addView(existingWebView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		return subViewFlipper;
	}

	/**
	 * Set when onActivityResult sends onRestorePage(); onNewIntent sees it, clears it and skips
	 * its own restore. onPause also clears it.
	 */
	private boolean restoringPage = false;

	/**
	 * Result of parsing the launch intent in onCreate; true marks an open that onRestart later
	 * reports through onOpen.
	 */
	public boolean from_Base_IntentData = false;

	/**
	 * Extension class and instance cached by invokeExtension; onActivityResult builds its own
	 * separate instances instead of using this cache.
	 */
	private Class extWNInterfaceClass = null;
	private Object extWNInterface = null;

	/**
	 * True during a keyboard inset animation; applyWindowInsets keeps the navigation-bar inset out
	 * of the bottom padding while it is set.
	 */
	public boolean insetKeyEvent = false;

	/**
	 * Calls the given method of the extension interface by reflection (old version mode only).
	 */
	private boolean invokeExtension(String methodName, Object param) {

		// Returns true at once in new mode. In old-version mode it creates the extension instance
		// on first use with (activity, current web view), finds methodName with no parameter or
		// with a Configuration or Intent parameter, chosen by the argument's type, and returns the
		// method's result. Exceptions are logged and the result stays true.
		Logger.i(logTag, "-- onResume() [m_bIsOldVersion: " + AppConfigLoader.getInstance().m_bIsOldVersion + "]");
		if (!AppConfigLoader.getInstance().m_bIsOldVersion) {
			return true;
		}

		Object flag = Boolean.TRUE;
		try {
			if (extWNInterface == null || extWNInterfaceClass == null) {
				Logger.i(logTag, "-- onResume() [extWNInterface: " + "is null" + "]");
				extWNInterfaceClass = Class.forName(appConfig.g_strExtWNIClassPackageName);
				extWNInterface = extWNInterfaceClass
						.getConstructor(new Class[] { AbstractActivity.class, WebView.class })
						.newInstance(new Object[] { this, getCurrentWebView() });
			}

			if (param != null) {
				Class paramClass = param instanceof Configuration ? Configuration.class : Intent.class;
				Method targetMethod = extWNInterfaceClass.getMethod(methodName, paramClass);
				Logger.i(logTag, "-- onResume() [targetMethod1: " + targetMethod.getName() + "]");
				flag = targetMethod.invoke(extWNInterface, param);
			} else {
				Method targetMethod = extWNInterfaceClass.getMethod(methodName);
				Logger.i(logTag, "-- onResume() [targetMethod2: " + targetMethod.getName() + "]");
				flag = targetMethod.invoke(extWNInterface);
			}
		} catch (Exception e) {
			Logger.printTrace(e);
			Logger.e("Exception::", e.toString());
		}

		return (Boolean) flag;
	}

	/**
	 * Treats a colour as light when its weighted brightness (299 R + 587 G + 114 B) / 1000 is
	 * above 180. For example, white gives 255 and is light, while gray #808080 gives 128 and is
	 * dark. An unparseable string counts as dark.
	 */
	private boolean isLightColor(String hexColor) {
		try {
			int color = Color.parseColor(hexColor);
			int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
			return brightness > 180;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Resolves the configured status-bar colour and, as a side effect, paints the status strip
	 * with it. An empty setting gives black in night mode and white otherwise. An integer setting
	 * is formatted as #AARRGGBB, so -1 becomes "#FFFFFFFF" and 16711680 becomes "#00FF0000", whose
	 * alpha is zero. Otherwise leading '#' signs are stripped and 6 to 8 hex digits are required.
	 */
	private String getStatusBarColor() {
		String statsBarColor = AppUtils.getConfigInfomation("SET_STATUS_BAR_COLOR", MainActivity.this);

		int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
		String defaultStatsBarColor = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) ? "#000000" : "#ffffff";

		if (statsBarColor == null || statsBarColor.trim().isEmpty()) {
			return applyFallbackStatusBarColor(defaultStatsBarColor);
		}

		statsBarColor = statsBarColor.trim();

		try {
			int colorInt = Integer.parseInt(statsBarColor);
			statsBarColor = String.format("#%08X", colorInt);
		} catch (NumberFormatException e) {

			// For example "##ff0000" becomes "#ff0000". A 7-digit value passes this check, but
			// parseColor rejects it below, which leads to the fallback colour.
			statsBarColor = statsBarColor.replaceAll("^#+", "");
			boolean isValidHex = statsBarColor.matches("^[0-9a-fA-F]{6,8}$");

			if (!isValidHex) {
				return applyFallbackStatusBarColor(defaultStatsBarColor);
			} else {
				statsBarColor = "#" + statsBarColor;
			}
		}

		try {
			if (statusBarBackgroundLayout != null) {
				statusBarBackgroundLayout.setBackgroundColor(Color.parseColor(statsBarColor));
			}
		} catch (IllegalArgumentException e) {
			Log.e("applyBackgroundColor", "Invalid color format: " + statsBarColor, e);
			return applyFallbackStatusBarColor(defaultStatsBarColor);
		}

		return statsBarColor;
	}

	/**
	 * Paints the strip with the default colour and returns it so callers use the same value for
	 * the window bar.
	 */
	private String applyFallbackStatusBarColor(String color) {
		if (statusBarBackgroundLayout != null) {
			statusBarBackgroundLayout.setBackgroundColor(Color.parseColor(color));
		}

		return color;
	}

	/**
	 * Sets the strip's height to the top status-bar inset. The params are reassigned only when the
	 * value changes, so inset passes do not keep triggering layouts. The insets are returned
	 * unconsumed so other views still receive them.
	 */
	private static WindowInsetsCompat applyStatusBarHeight(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
		Insets systemStatusBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());

		int topInset = systemStatusBar.top;

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params.height != topInset) {
			params.height = topInset;
			view.setLayoutParams(params);
		}

		return windowInsets;
	}

	/**
	 * Sets mainLayout padding from the base padding. In enabled mode it adds the system-bar left
	 * and right insets, and the bottom inset only while the keyboard is hidden and not animating.
	 * The status-bar height is left to the strip. Visible header and bottom bar heights are then
	 * added to top and bottom. For example, with zero base, a 48 px navigation bar, a visible 56
	 * px header and no keyboard, the padding is top 56 and bottom 48.
	 */
	private WindowInsetsCompat applyWindowInsets(boolean isInsetDisabled, Window window, @NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
		Insets systemStatusBar = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
		Insets navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

		int left = baseInsetLeft;
		int top = baseInsetTop;
		int right = baseInsetRight;
		int bottom = baseInsetBottom;

		if (!isInsetDisabled) {
// 시스템 바
			left += systemStatusBar.left;
			right += systemStatusBar.right;

			int keyBoardHeight = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
			if (keyBoardHeight <= 0 && insetKeyEvent != true) {
				bottom += systemStatusBar.bottom;
			}

			// The colour is resolved on every inset pass and applied to the window in a posted
			// task, after inset dispatch has finished.
			String statusBarColor = getStatusBarColor();

			view.post(() -> applyStatusBarColor(window, statusBarColor));
		}

		int imeInset = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
		int navInset = navigationBarInsets.bottom;

		if (headerLayout != null) {
			boolean isVisible = (headerLayout.getVisibility() == View.VISIBLE);

			if (isVisible) {
				top = Math.max(0, top + headerLayout.getHeight());
			}
		}

		if (bottomLayout != null) {
			boolean isVisible = (bottomLayout.getVisibility() == View.VISIBLE);

			if (isVisible) {
				bottom = Math.max(0, bottom + bottomLayout.getHeight());
			}
		}

		view.setPadding(left, top, right, bottom);

		return windowInsets;
	}

	private void applyStatusBarColor(Window window, String color) {
		applyStatusBarColorAndIcons(window, color);
	}

	/**
	 * Sets the status-bar colour and chooses icon contrast: light backgrounds get dark icons
	 * through the light-status-bar appearance, and dark ones get light icons. On API 30 and above
	 * only that appearance bit is changed, through the mask; older versions toggle the matching
	 * system UI flag.
	 */
	private void applyStatusBarColorAndIcons(Window window, String hexColor) {
		if (hexColor == null || hexColor.isEmpty()) {
			hexColor = "#ffffff";
		}

		boolean isLight = isLightColor(hexColor);
		window.setStatusBarColor(Color.parseColor(hexColor));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				controller.setSystemBarsAppearance(isLight ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
			}
		} else {
			View decorView = window.getDecorView();
			int flags = decorView.getSystemUiVisibility();
			if (isLight) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}

			decorView.setSystemUiVisibility(flags);
		}
	}

	/**
	 * Initial enabled-mode look on API 35 and above: a black status bar with light icons, until
	 * applyWindowInsets applies the configured colour. requireNonNull makes a missing controller
	 * fail at once.
	 */
	private void setDarkStatusBar(Window window) {

		window.setStatusBarColor(Color.BLACK);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

			WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
			Objects.requireNonNull(controller).setAppearanceLightStatusBars(false);
		} else {

			View decorView = window.getDecorView();
			int flags = decorView.getSystemUiVisibility();

			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

			decorView.setSystemUiVisibility(flags);
		}

	}

}
