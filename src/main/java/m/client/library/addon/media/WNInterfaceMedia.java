/*
 * Connects a WebView page to native media features: capturing photos, video and voice, picking,
 * playing, listing, resizing and removing media files. JavaScript calls these methods with plain
 * strings or a JSON option string, and paths are resolved through PathUtils and the folder roots
 * held by AppConfigLoader. Quick answers come back as a returned JSON status string. Longer work
 * either hands off to another screen or answers later. A hand-off stores the callback name and
 * options in the caller activity's parameter store, then calls actionMoveActivity or
 * startActivityForResult. A later answer is a "javascript:callback(...)" URL loaded into webView
 * on the UI thread. Where a privacy argument exists, null, empty or "NO" selects the external
 * folder roots and any other value the internal ones.
 */
package m.client.library.addon.media;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import app.config.AppConfigLoader;
import app.config.RequestParams;

import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileCopier;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.PathUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.addon.media.crop.CropImageActivity;
import app.client.library.addon.media.ui_picker.MediaFileScanner;
import app.client.library.addon.media.ui_picker.MediaPicker;
import app.client.library.addon.media.ui_picker.MediaPickerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets callerObject (the hosting activity) and webView from CommonWebInterface through the
 * constructor. Nearly every method uses callerObject as its parameter store, content resolver and
 * UI-thread runner, and uses webView to deliver callbacks.
 */
public class WNInterfaceMedia extends CommonWebInterface {

    /**
     * Accepted as an alias of "VOICE" in every media-type comparison in this class. The field is
     * static and not final, so changing it changes what all instances accept.
     */
    static String audioMediaType = "AUDIO";

    /**
     * The three info strings are only written to the log by the constructor, and only the first
     * time an instance is built.
     */
    String versionInfo = "version  \t\t[ 2.1.5.50 ]";
    String releaseDateInfo = "release_date \t[ 2025.07.08 ]";
    String nameInfo = "name\t\t\t[ addon Media ]";

    /**
     * Static, so it is shared by all instances: the info lines are logged once per loaded class,
     * not once per WebView.
     */
    private static boolean loggedVersion = false;


    /**
     * Camera plus external storage read and write permissions, exposed as a public array.
     */
    public static final String[] PERMISSIONS = new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Returns path unchanged if no file exists there; otherwise it builds a numbered name and
     * calls itself until it finds a free one. Trace with "/a/img.jpg" and count 0, where
     * "/a/img.jpg" and "/a/img_0.jpg" both exist: the first call gives "/a/img_0.jpg", and the
     * recursive call sees the "_0" suffix and gives "/a/img_1.jpg". count only matters when the
     * name has no numeric suffix yet; after that the number is taken from the name itself.
     */
    public static String appendSuffixName(String path, int count) {
        if (new File(path).exists()) {
            String result = "";
            String suffix = "_" + count;
            // Splitting at the last "." needs an extension. An existing path with no dot makes
            // lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
            String pre = path.substring(0, path.lastIndexOf("."));
            String post = path.substring(path.lastIndexOf("."));
            int num = 1;
            // No underscore at all, or a name that ends in "_", starts a fresh suffix built from
            // count.
            if (path.lastIndexOf("_") == -1 || pre.endsWith("_")) {
                result = pre + suffix + post;
            } else {
                // Takes the text between the last "_" and the extension as the current number. If
                // that underscore is in a folder name, as in "/my_dir/img.jpg", the text is
                // "dir/img", which fails to parse and falls to the catch below.
                String number = path.substring(path.lastIndexOf("_") + 1, path.lastIndexOf(post));
                try {
                    num = Integer.parseInt(number) + 1;
                    result = pre.substring(0, pre.lastIndexOf("_")) + "_" + num + post;
                } catch (NumberFormatException e) {
                    // A non-numeric tail such as "photo_final" keeps the whole name and appends
                    // "_" plus count, giving "photo_final_0.jpg" when count is 0.
                    result = pre + suffix + post;
                }
            }
            // Recursion ends at the first candidate that does not exist on disk; each step raises
            // the suffix by one.
            return appendSuffixName(result, num + 1);
        } else {
            return path;
        }
    }

    /**
     * Decides whether file lies at or below base after both are made canonical, so ".." segments
     * and symbolic links are resolved before comparing. The remove methods use it to confine
     * deletions to their root folder.
     */
    private static boolean isInsideFolder(File file, String base) {
        try {
            // getCanonicalPath may touch the file system and throw IOException; the catch below
            // then reports false, so any path that cannot be resolved is treated as outside.
            String basePath = new File(base).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling folder with a longer name from matching. For
            // example, "/data/media2/x" does not start with "/data/media/", so it is not inside
            // "/data/media".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes depth first: every child (recursing into subfolders) goes before the folder itself,
     * because File.delete refuses to remove a non-empty directory. Return values of delete are
     * ignored, so a file that cannot be removed leaves its parent folder in place.
     */
    private void deleteRecursively(File dir) {
        for (File f : dir.listFiles()) {
            if (f.isDirectory())
                deleteRecursively(f);
            f.delete();
        }
        dir.delete();
    }

    /**
     * Returns the clockwise rotation in degrees (0, 90, 180 or 270) recorded in the EXIF
     * Orientation tag. Any other path, an unreadable file, a missing tag or a mirrored orientation
     * gives 0. wn2MediaGet and wn2MediaOptimize use the result to report or undo camera rotation.
     */
    private synchronized int getExifRotation(String path) {
        int degree = 0;
        // Only these suffixes are examined. "jpg" and "jpeg" are matched case-sensitively, so
        // "IMG.JPG" is skipped and gets 0, while "raw" and "heic" are lowercased first.
        if (path.endsWith("jpg") || path.endsWith("jpeg") || path.toLowerCase().endsWith("raw") || path.toLowerCase().endsWith("heic")) {
            ExifInterface exifReader = null;

            try {
                exifReader = new ExifInterface(path);
            } catch (IOException e) {
                Logger.error("exWNResizeImage", "cannot read exif");
            }

            if (exifReader != null) {
                // "Orientation" is the EXIF tag name; -1 is returned when the tag is absent, and
                // that skips the switch.
                int orientation = exifReader.getAttributeInt("Orientation", -1);
                if (orientation != -1) {
                    // The flip and transpose orientation values have no case here, so they leave
                    // degree at 0.
                    switch(orientation) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            degree = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            degree = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            degree = 270;
                            break;
                    }
                }
            }
        }
        return degree;
    }

    /**
     * Rotates the bitmap about its center by degrees and returns the rotated copy. The caller must
     * stop using the bitmap it passed in, because that one is recycled whenever a new bitmap is
     * produced. 0 degrees or a null bitmap returns the input untouched.
     */
    private synchronized Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees != 0 && bitmap != null) {
            Matrix m = new Matrix();
            // The pivot is the center. createBitmap then sizes the result to the rotated bounds,
            // so a 4000x3000 bitmap turned 90 degrees comes back as 3000x4000.
            m.setRotate(degrees, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            try {
                // The final true asks for filtering, which smooths the pixels when the matrix is
                // applied.
                Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                // createBitmap can return the same object when the matrix changes nothing.
                // Recycling then would destroy the result, hence the identity check.
                if (bitmap != b2) {
                    bitmap.recycle();
                    bitmap = b2;
                }
            } catch (OutOfMemoryError ex) {
                Logger.error("exWNResizeImage", "OutOfMemoryError");
                // We have no memory to rotate. Return the original bitmap.
            }
        }

        // On OutOfMemoryError the original, unrotated bitmap is returned, so callers cannot tell
        // from the result whether the rotation happened.
        return bitmap;
    }

    /**
     * Reads only the image header (inJustDecodeBounds) and returns {"width","height"} as a JSON
     * string with string values. When BitmapFactory cannot decode the file it leaves both outputs
     * at -1 rather than throwing, so a non-image usually reports "-1", not the "0" of the catch
     * branch.
     */
    private String getImageSize(String path) throws JSONException {
        JSONObject imageSizeObj = new JSONObject();
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null. Only
            // options.outWidth and options.outHeight are filled in, which keeps this cheap for
            // large photos.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            imageSizeObj.put("width", String.valueOf(options.outWidth));
            imageSizeObj.put("height", String.valueOf(options.outHeight));

        } catch (Exception e)
        {
            // Fallback values for any exception during the bounds decode; callers parse these
            // strings back into integers.
            imageSizeObj.put("width", "0");
            imageSizeObj.put("height", "0");
        }

        return imageSizeObj.toString();
    }

    /**
     * Returns obj[key] as a string, or defaultValue when obj is null or the key is absent. A
     * JSONException is only logged and also yields the default. getString converts numbers and
     * nested objects to their text, which wn2MediaOptimize relies on when it reads "dimension" as
     * a string.
     */
    private String getJsonStringOrDefault(JSONObject obj, String key, String defaultValue) {
        String result = defaultValue;

        try {
            if (obj != null && obj.has(key)) {
                // has() reports true for a key whose value is JSON null, so such a key does not
                // fall back to the default.
                result = obj.getString(key);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Finds a MIME type from a content resolver lookup for content URIs or from the file extension
     * otherwise; the result may be null. wn2MediaGet passes Uri.fromFile, whose scheme is "file",
     * so from there the extension branch is taken.
     */
    private String getMimeType(Uri uri) {
        String mimeType = null;
        // getScheme() returns null for a URI without a scheme, and calling equals on it would
        // throw.
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = callerObject.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            // getFileExtensionFromUrl works on the URI text, so a name with no recognizable
            // extension gives "", and the lookup below then returns null.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            // Only a lowercase "heic" is mapped by hand; other extensions are lowercased before
            // the MimeTypeMap lookup, so "HEIC" goes through that lookup instead.
            if (fileExtension.equals("heic")) {
                mimeType = "image/heic";
            } else {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
            }
        }
        return mimeType;
    }

    /**
     * Returns duration (ms), height, width and rotation of a video as a JSON string of strings.
     * setDataSource runs before the try, so a bad path throws straight to the caller without
     * reaching the finally, and the retriever is then not released.
     */
    private String getVideoMetadata(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // MediaMetadataRetriever.setDataSource throws IllegalArgumentException for a path it
        // cannot open; wn2MediaGet catches that and keeps its photo-derived values.
        retriever.setDataSource(path);
        JSONObject result = new JSONObject();
        try {
            // extractMetadata returns null for a missing key, and JSONObject.put with a null value
            // removes the key. Callers therefore see the key as absent and fall back to their
            // defaults.
            result.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            result.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            result.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            result.put("rotation", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The retriever holds native resources; releasing it in finally frees them even when a
            // put fails.
            retriever.release();
        }

        return result.toString();
    }

    /**
     * True only for a number in (0, 1], for example "0.5" or "1", which wn2MediaOptimize then
     * treats as a scale factor. "0", "1.5", "300", "auto" and non-numbers are false, so those
     * values are read as pixel sizes or keywords instead.
     */
    private boolean isValidRatio(String ratio){
        try{
            double dQuality = Double.parseDouble(ratio);
            // The value 1 itself counts as a ratio, so a dimension of "1" means full original
            // size, not one pixel.
            if(0 < dQuality && dQuality <= 1 ){
                return true;
            }

        } catch(NumberFormatException e) {
            return false;
        }

        return false;
    }

    /**
     * URL-encodes the values of the query parameters of the given url.
     * @param url : url to encode
     * @return            StringBuffer
     */
    private static StringBuffer encodeQueryParams(String url, String enc, StringBuffer fsb) throws UnsupportedEncodingException {
        if (fsb == null)
            fsb = new StringBuffer();

        // Only the first "?" splits the URL. Everything before it is copied unchanged, and
        // everything after it, including any "#fragment", is treated as query text.
        int index = url.indexOf("?");
        String http = (index != -1) ? url.substring(0, index) : url;
        String query = (index != -1) ? url.substring(index + 1) : null;
        fsb.append(http);

        if (query != null && !query.isEmpty()) {
            fsb.append("?");
            // Each "&"-separated argument is handled on its own, and the separators are put back
            // between them below.
            String[] args = query.split("&");

            for (int i = 0; i < args.length; i++) {
                Log.e("param::", args[i]);
                String key = null;
                String value = null;

                // Only the value is encoded; the key is copied as is. Splitting at the first "="
                // means "a=b=c" keeps key "a" and encodes "b=c" to "b%3Dc". URLEncoder writes
                // spaces as "+", so "q=a b" becomes "q=a+b". An already encoded value such as
                // "%20" is encoded again to "%2520".
                if (args[i].contains("=")) {
                    key = args[i].substring(0, args[i].indexOf('='));
                    value = args[i].substring(args[i].indexOf('=') + 1);

                    fsb.append(key);
                    fsb.append("=");
                    fsb.append(URLEncoder.encode(value, enc));
                } else {
                    // An argument with no "=", such as a bare flag, is appended unchanged.
                    fsb.append(args[i]);
                }

                // Puts "&" back only between arguments, so no trailing separator is added.
                if (i < args.length - 1)
                    fsb.append("&");
            }
        }

        return fsb;
    }

    /**
     * Legacy picker launcher. It stores the JS callback name under a key chosen by media type,
     * then moves to the matching screen. Single choice supports PHOTO, MOVIE/VIDEO and
     * VOICE/AUDIO; multi choice supports PHOTO only. Any other combination does nothing at all,
     * and the callback is never called.
     */
    public void wnGetCommonMediaFiles(final String choiceDivision, final String mediaDivision, String getJSMethod) {
        // trim() means a null choiceDivision throws NullPointerException here; surrounding spaces,
        // as in " SINGLE_CHOICE ", are tolerated.
        if ("SINGLE_CHOICE".equals(choiceDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {
                // 이미지
                this.callerObject.getParameters().putParam("GetPhoto_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61444, AppUtils.getActionType(null), this.callerObject, null, null);
            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                // 동영상
                this.callerObject.getParameters().putParam("GetMovie_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61445, AppUtils.getActionType(null), this.callerObject, null, null);
            } else if ("VOICE".equals(mediaDivision.trim()) || audioMediaType.equals(mediaDivision.trim())) {
                // 음성
                this.callerObject.getParameters().putParam("GetVoice_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61454, AppUtils.getActionType(null), this.callerObject, null, null);
            }
        } else if ("MULTI_CHOICE".equals(choiceDivision.trim())) {
            // Multi choice uses "PhotoList_Callback", which the wn2 launchers below also use for
            // their list screen.
            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("PhotoList_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61446, AppUtils.getActionType(null), this.callerObject, null, null);
            }
        }

    }

    /**
     * Legacy entry that fixes privacy to "NO", which selects the external folder roots.
     */
    public void wnGetMediaFilesInfo(String path, String mediaType, String getJSMethod) {
        wnGetMediaFilesInfo(path, mediaType, getJSMethod, "NO");
    }

    /**
     * Reports the media files found under the given path to the JS callback.
     *
     * @param path        : folder relative to the media root
     * @param mediaType   : PHOTO, MOVIE/VIDEO or VOICE/AUDIO
     * @param getJSMethod : JS callback name
     * @param privacy     : anything but empty or "NO" selects the internal folder
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wn2GetMediaFilesInfo(String path, String mediaType, String getJSMethod, String privacy) {

        // sb becomes the selection "<data column> like ?" and searchPath the absolute folder to
        // list. Both are filled by the media-type branch below.
        StringBuffer sb = new StringBuffer();
        StringBuffer searchPath = new StringBuffer();
        Uri media = null;
        String[] projection = null;
        boolean isPhoto = true;

        // Each branch chooses the content URI, the folder root (internal or external by privacy)
        // and the projection. The cursor is later read by position: 0 = file path, 1 = display
        // name, 2 = date modified, 3 = size, and 4 = orientation for photos or duration for video
        // and audio.
        if ("PHOTO".equals(mediaType.trim())) {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            sb.append(MediaStore.Images.Media.DATA);

            // Null, empty or "NO" privacy selects the external root; every other value, including
            // "YES", selects the internal one.
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNativeInternal);
            }
            // The ORIENTATION column is fetched but never read; photo orientation comes from EXIF
            // further down.
            projection = new String[] { Media.DATA, Media.DISPLAY_NAME, Media.DATE_MODIFIED, Media.SIZE,
                    Media.ORIENTATION };
            isPhoto = true;
        } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {

            media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            sb.append(MediaStore.Video.Media.DATA);
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strVideoForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strVideoForNativeInternal);
            }

            projection = new String[] { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED, MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DURATION };
            isPhoto = false;

        } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {
            media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            sb.append(MediaStore.Audio.Media.DATA);

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strRecForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strRecForNativeInternal);
            }
            projection = new String[] {Audio.Media.DATA, Audio.Media.DISPLAY_NAME, Audio.Media.DATE_MODIFIED,
                    Audio.Media.SIZE, Audio.Media.DURATION };
            isPhoto = false;
        } else {
            // any other media type is handled as a photo
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            sb.append(MediaStore.Images.Media.DATA);

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNativeInternal);
            }
            projection = new String[] { Media.DATA, Media.DISPLAY_NAME, Media.DATE_MODIFIED, Media.SIZE,
                    Media.ORIENTATION };
            isPhoto = true;
        }

        // "/" means the media root itself. Otherwise the first "/" is dropped before appending,
        // which assumes the root ends with a separator: root ".../photo/" plus path "/trip" gives
        // ".../photo/trip".
        if (!"/".equals(path)) {
            searchPath.append(path.replaceFirst("/", ""));
        }

        // The argument is bound as a parameter rather than spliced into the SQL, so quotes in
        // folder names need no escaping.
        sb.append(" like ?");

        // The pattern searchPath + "/%" matches files at any depth, for example both
        // ".../trip/a.jpg" and ".../trip/sub/b.jpg". The parent check below keeps only direct
        // children.
        Cursor mediaCursor = callerObject.getContentResolver().query(media, projection, sb.toString(),
                new String[] { (searchPath + "/%") }, null);

        // The cursor is moved to its first row before the count check, so the do-while below reads
        // that row first.
        mediaCursor.moveToFirst();
        JSONObject resultObj = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        String status = "SUCCESS";
        String error = "failed.";
        // files listed from the media store, which the disk listing below leaves out
        Set<File> listed = new HashSet<File>();

        try {
            // The getCount guard keeps the do-while from reading a row of an empty cursor.
            if (mediaCursor.getCount() > 0) {

                // SimpleDateFormat uses the device's default time zone, so "yyyyMMddHHmmss" values
                // are local times.
                SimpleDateFormat sdf_start = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat sdf_duration = new SimpleDateFormat("HHmmssSSS");

                do {
                    JSONObject dataObj = new JSONObject();

                    String fileRoot = mediaCursor.getString(0);

                    File file = new File(fileRoot);

                    if (file.exists()) {
                        // File.getParent has no trailing separator, so searchPath is compared
                        // against the folder exactly. This drops rows from subfolders, which are
                        // reported in name-only form further down.
                        if (searchPath.toString().equals(file.getParent())) {
                            String source = mediaCursor.getString(0);

                            // "source" and "fullpath" both hold the absolute path; "path" and
                            // "alias" are PathUtils' relative and scheme forms of the same file.
                            String path_ = PathUtils.getRelativePathFromFullpath(source);
                            String alias = PathUtils.getSchemeFromFullpath(source);

                            dataObj.put("source", source);
                            dataObj.put("fullpath", source);
                            dataObj.put("alias", alias);

                            dataObj.put("path", path_);
                            dataObj.put("name", mediaCursor.getString(1));
                            dataObj.put("size", mediaCursor.getLong(3));

                            // For video and audio, column 4 is the duration in milliseconds; it
                            // formats "duration" and also dates "created" back from "updated".
                            if(!isPhoto) {
                                // duration is shifted by a fixed 9 hour offset before formatting
                                dataObj.put("duration", sdf_duration.format((mediaCursor.getLong(4) - 32400000L)));

                                long endDate = mediaCursor.getLong(2);
                                // DATE_MODIFIED in the media store is in seconds. Anything below
                                // 10^12 is taken as seconds and scaled, so 1700000000 becomes
                                // 1700000000000 ms before formatting.
                                if( endDate < 1_000_000_000_000L ){ endDate *= 1000; }
                                dataObj.put("updated", sdf_start.format(endDate));
                                // "created" is the modification time minus the duration. For
                                // example, updated 10:00:30 with a 30000 ms clip gives created
                                // 10:00:00.
                                endDate = endDate - mediaCursor.getLong(4);
                                dataObj.put("created", sdf_start.format(endDate));

                            } else {
                                // Photos have no duration, so "created" and "updated" both get the
                                // same modification time.
                                long saveDate = mediaCursor.getLong(2);
                                if( saveDate < 1_000_000_000_000L ){ saveDate *= 1000; }

                                dataObj.put("created", sdf_start.format(saveDate));
                                dataObj.put("updated", sdf_start.format(saveDate));

                                // Orientation comes from the file's EXIF through DeviceUtils, not
                                // from the ORIENTATION column of the cursor.
                                dataObj.put("orientation", DeviceUtils.getImageExifOrientation(source));
                            }

                            jsonArray.put(dataObj);
                            // Remembered so that the disk pass below does not report this file a
                            // second time.
                            listed.add(file);
                        }
                    }

                } while (mediaCursor.moveToNext());
            }
        } catch (Exception e) {
            // An exception mid-loop marks the result FAIL but keeps every entry collected up to
            // that row; the finally still closes the cursor.
            Logger.printTrace(e);
            error = "failed";
            status = "FAIL";
        } finally {
            mediaCursor.close();
        }

        // also list the files and sub folders found on disk that the media store did not list
        File f = null;

        // The disk pass lists the same folder directly, which catches files the media store has
        // not indexed.
        f = new File(searchPath.toString());

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return (file.isDirectory());
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return (!file.isDirectory());
            }
        };

        if (f.isDirectory()) {
            // list holds only subfolders, used for the nested name listing. subDir, below, holds
            // every entry, so folders are also reported as entries of their own.
            File[] list = f.listFiles(dirFilter);

            SimpleDateFormat sdf_start = new SimpleDateFormat("yyyyMMddHHmmss");

            // listFiles returns null when the path cannot be read, and the .length in the loop
            // below would then throw outside the JSONException catch.
            File[] subDir = f.listFiles();
            try {
                for (int i = 0; i < subDir.length; i++) {
                    // File.equals compares path strings, so a disk entry is skipped only when its
                    // path is spelled exactly like the media store's path.
                    if (listed.contains(subDir[i])) {
                        continue;
                    }
                    JSONObject dataObj = new JSONObject();

                    String absolutePath = subDir[i].getAbsolutePath();
                    String path_ = PathUtils.getRelativePathFromFullpath(absolutePath);
                    String alias = PathUtils.getSchemeFromFullpath(absolutePath);

                    dataObj.put("source", absolutePath);
                    dataObj.put("alias", alias);
                    dataObj.put("path", path_);

                    dataObj.put("fullpath", absolutePath);
                    dataObj.put("name", subDir[i].getName());
                    // For a folder entry, File.length is not a content size; the value is reported
                    // as is.
                    dataObj.put("size", subDir[i].length());
                    // EXIF orientation is requested for every entry, including video, audio and
                    // folders.
                    dataObj.put("orientation", DeviceUtils.getImageExifOrientation(absolutePath));

                    long saveDate = subDir[i].lastModified();
                    // lastModified already returns milliseconds, so this guard only changes values
                    // below 10^12.
                    if (saveDate < 1_000_000_000_000L) {
                        saveDate *= 1000;
                    }

                    if (isPhoto) {
                        dataObj.put("updated", sdf_start.format(saveDate));

                    } else {
                        // Each non-photo entry opens its own retriever to read the duration. Any
                        // failure here (a folder, an unreadable file, a missing duration) leaves
                        // only "updated" on the entry.
                        try {
                            MediaMetadataRetriever duration = new MediaMetadataRetriever();
                            duration.setDataSource(searchPath + "/" + subDir[i].getName());

                            String time = duration.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                            // Subtracting the raw zone offset cancels the offset that the
                            // formatter adds back. With no daylight saving in effect, 75500 ms
                            // formats as "00:01:15.500", a different layout from the "HHmmssSSS"
                            // used for media store rows.
                            Date time2 = new Date(Long.parseLong(time) - TimeZone.getDefault().getRawOffset());
                            dataObj.put("duration", sdf.format(time2));
                            // As in the media store pass, "created" is the modification time minus
                            // the duration.
                            long endDate = saveDate - Long.parseLong(time);
                            dataObj.put("created", sdf_start.format(endDate));
                            dataObj.put("updated", sdf_start.format(saveDate));
                            duration.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                            dataObj.put("updated", sdf_start.format(saveDate));
                        }
                    }

                    jsonArray.put(dataObj);
                }
            } catch (JSONException e) {
                // A JSONException in this loop ends the disk pass silently; entries added before
                // it stay in the array.
                e.getLocalizedMessage();
            }

            try {
                // Adds one extra level: each direct file of each subfolder appears as a name-only
                // entry "folder/file" without path, size or dates.
                for (int i = 0; i < list.length; i++) {
                    File[] inList = list[i].listFiles(fileFilter);
                    for (int m = 0; m < inList.length; m++) {
                        JSONObject dataObj = new JSONObject();
                        // For example, subfolder "sub" with file "b.jpg" yields
                        // {"name":"sub/b.jpg"}.
                        dataObj.put("name", list[i].getName() + "/" + inList[m].getName());
                        jsonArray.put(dataObj);
                    }
                }
                // "files" is attached only inside the folder-exists branch, so when the folder is
                // missing the callback's JSON has no "files" key even if the media store returned
                // rows.
                resultObj.put("files", jsonArray);
            } catch (JSONException e) {
                Logger.printTrace(e);
                error = "failed";
                status = "FAIL";
            }
        }
        // No entries at all turns the status to FAIL with error "Empty.", even when no exception
        // occurred.
        if (jsonArray.length() <= 0) {
            error = "Empty.";
            status = "FAIL";
        }
        try {
            resultObj.put("status", status);
            // "error" is written only for a non-success status, so a successful payload carries
            // just "status" and "files".
            if (!status.equals("SUCCESS")) {
                resultObj.put("error", error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON object is spliced in as a literal argument, so the page receives an object, not
        // a string.
        final StringBuffer sb_MediaFilesInfo = new StringBuffer("javascript:" + getJSMethod + "(" + resultObj + ")");
        // loadUrl must run on the UI thread, while this method may be called from the JavaScript
        // bridge thread.
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(sb_MediaFilesInfo.toString());
            }
        });
    }

    /**
     * Legacy entry that fixes privacy to "NO", which selects the external folder roots.
     */
    public void wnGetMediaFolderInfo(String path, String mediaType, String getJSMethod) {
        wnGetMediaFolderInfo(path, mediaType, getJSMethod, "NO");
    }

    /**
     * Reports the sub folders of a media folder and their file counts to the JS callback.
     */
    public void wnGetMediaFolderInfo(String path, String mediaType, String getJSMethod, String privacy) {
        // dir stays null when mediaType matches none of the branches, and the isDirectory call
        // below then throws.
        File dir = null;

        // path.substring(1) drops the first character, so path is expected to start with "/":
        // "/trip" under the photo root lists ".../trip". An empty path throws
        // StringIndexOutOfBoundsException.
        if ("PHOTO".equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNativeInternal + path.substring(1));
            }

        } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strVideoForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strVideoForNativeInternal + path.substring(1));
            }

        } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strRecForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strRecForNativeInternal + path.substring(1));
            }
        }

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return (file.isDirectory());
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return (!file.isDirectory());
            }
        };

        // When the folder is missing or not a directory, no callback is sent at all.
        if (dir.isDirectory()) {
            File[] list = dir.listFiles(dirFilter);

            JSONObject resultObj = new JSONObject();

            JSONArray jsonArray = new JSONArray();

            try {
                for (int i = 0; i < list.length; i++) {
                    JSONObject dataObj = new JSONObject();
                    // The file filter counts only direct files in each subfolder; deeper files and
                    // nested folders are not counted.
                    File[] inList = list[i].listFiles(fileFilter);

                    dataObj.put("name", list[i].getName());
                    // listFiles returns null for an unreadable folder, which is reported as 0
                    // files.
                    dataObj.put("subFileCnt", (inList != null ? inList.length : 0));
                    jsonArray.put(dataObj);
                }
                resultObj.put("mediaFolderInfo", jsonArray);
            } catch (JSONException e) {
                Logger.printTrace(e);
            }

            // The callback receives an object literal
            // {"mediaFolderInfo":[{"name":..,"subFileCnt":..}]}.
            final StringBuffer sb_MediaFolderInfo = new StringBuffer("javascript:" + getJSMethod + "( " + resultObj
                    + ")");
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(sb_MediaFolderInfo.toString());
                }
            });
        }
    }

    /**
     * Legacy entry fixing privacy to "NO", which selects the external folder roots.
     */
    public void wnRemoveMediaFilesInfo(String files, String mediaType, String getJSMethod) {
        wnRemoveMediaFilesInfo(files, mediaType, getJSMethod, "NO");
    }

    /**
     * Legacy entry fixing privacy to "NO" before reaching wn2TakeMovie.
     */
    public void wnTakeMovie(String path, String getJSMethod, String fileName) {
        this.wnTakeMovie(path, getJSMethod, fileName, "NO");
    }

    /**
     * Forwards unchanged to wn2TakeMovie, which also fixes the MAM flag to "N".
     */
    public void wnTakeMovie(String path, String getJSMethod, String fileName, String privacy) {

        this.wn2TakeMovie( path, getJSMethod, fileName, privacy);
    }

    /**
     * Legacy entry fixing privacy to "NO", which wn2TakePhoto maps to EXTERNAL storage.
     */
    public void wnTakePhoto(String path, String getJSMethod, String fileName) {
        this.wnTakePhoto(path, getJSMethod, fileName, "NO");
    }

    /**
     * Forwards unchanged to wn2TakePhoto.
     */
    public void wnTakePhoto(String path, String getJSMethod, String fileName, String privacy) {
        this.wn2TakePhoto(path, getJSMethod, fileName, privacy);
    }

    /**
     * Routes to wn2TakeVoice with privacy "NO", not to the four-argument wnTakeVoice; both bodies
     * store the same parameters.
     */
    public void wnTakeVoice(String recodeName, String fileName, String getJSMethod) {
        this.wn2TakeVoice(recodeName, fileName, getJSMethod, "NO");
    }

    /**
     * Defaults maxCount to "0" and the raw options to "".
     */
    public void wn2GetCommonMediaFiles(String reserved, String choiceDivision, String mediaDivision,
            String columns, String zoomMode, String detailMode, String getJSMethod) {
        this.wn2GetCommonMediaFiles(reserved, choiceDivision, mediaDivision, columns, zoomMode, detailMode, "0", getJSMethod, "");
    }

    /**
     * Defaults maxCount to "0" for the older picker routing.
     */
    public void wn2GetCommonMediaFiles_old(String choiceDivision, String mediaDivision, String getJSMethod) {
        this.wn2GetCommonMediaFiles_old(choiceDivision, mediaDivision, "0", getJSMethod);
    }

    /**
     * Always writes the shared picker settings first. Then a single-choice VOICE/AUDIO or ALL
     * request leaves early for its own screen, and every other request ends at the list screen
     * with "PhotoList_Callback". The "mediaType" value set on the way tells that screen what to
     * show.
     */
    public void wn2GetCommonMediaFiles(String reserved, String choiceDivision, String mediaDivision, String columns,
            String zoomMode, String detailMode, String maxCount, String getJSMethod, String options) {

        // The tag spelling "NAVITE_INTERFACE" is kept as is; log filters depend on the exact
        // string.
        Logger.debug("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision + ", mediaDivision: " + mediaDivision + ", maxCount : " + maxCount);

        // "path" carries the reserved argument, which wn2MediaPicker fills from its "path" option.
        callerObject.getParameters().putParam("path", reserved);
        callerObject.getParameters().putParam("detailMode", detailMode);
        callerObject.getParameters().putParam("zoomMode", zoomMode);
        callerObject.getParameters().putParam("columns", columns);
        callerObject.getParameters().putParam("maxCount", maxCount);

        // The raw options JSON is passed on whole under "object" so the next screen can read keys
        // not unpacked here.
        callerObject.getParameters().putParam("object", options);

        // Both the long ("SINGLE_CHOICE") and short ("SINGLE") spellings are accepted; an
        // unmatched choice writes no mediaType and still falls through to the list screen.
        if ("SINGLE_CHOICE".equals(choiceDivision.trim()) ||
                "SINGLE".equals(choiceDivision.trim())){

            if ("PHOTO".equals(mediaDivision.trim())) {

                callerObject.getParameters().putParam("mediaType", "single_image");

            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {

                callerObject.getParameters().putParam("mediaType", "single_video");

            } else if ("VOICE".equals(mediaDivision.trim()) || audioMediaType.equals(mediaDivision.trim())) {

                callerObject.getParameters().putParam("GetVoice_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61454, AppUtils.getActionType(null), this.callerObject, null, null);
                return;
            } else if ("ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetMedia_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61466, AppUtils.getActionType(null), this.callerObject, null, null);
                return;
            }

        } else if ("MULTI_CHOICE".equals(choiceDivision.trim()) ||
                "MULTI".equals(choiceDivision.trim())) {

            // This if and the PHOTO/ALL chain below are separate statements. For "MOVIE" the
            // second chain matches nothing, so "multi_video" stays and control falls through to
            // the list screen.
            if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("mediaType", "multi_video");

            } if ("PHOTO".equals(mediaDivision.trim())) {

                // "PHOTO" overwrites nothing set above, because the video check cannot also have
                // matched.
                callerObject.getParameters().putParam("mediaType", "multi_image");

            } else if ("ALL".equals(mediaDivision.trim())) {

                // ALL in multi mode stores "multi_image" but goes to a different screen from the
                // list screen at the end.
                callerObject.getParameters().putParam("mediaType", "multi_image");
                callerObject.getParameters().putParam("PhotoList_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61469, AppUtils.getActionType(null), this.callerObject, null, null);
                return;
            }

        }
        // Reached by single PHOTO/VIDEO, multi PHOTO/VIDEO and unmatched combinations; each stores
        // its callback under the same key.
        callerObject.getParameters().putParam("PhotoList_Callback", getJSMethod);
        AppConfigLoader.getInstance().getController().actionMoveActivity(61446, AppUtils.getActionType(null), this.callerObject, null, null);
    }


    /**
     * Older routing used when wn2MediaPicker's options lack zoom, column or detail. Each branch
     * writes its own callback key and moves directly. Unmatched combinations do nothing, and no
     * callback is ever called.
     */
    public void wn2GetCommonMediaFiles_old(String choiceDivision, String mediaDivision, String maxCount, String getJSMethod) {

        Logger.debug("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision + ", mediaDivision: " + mediaDivision + ", maxCount :" + maxCount);

        // Like the newer launcher, both the long and short choice spellings are accepted here.
        if("SINGLE_CHOICE".equals(choiceDivision.trim()) ||
                "SINGLE".equals(choiceDivision.trim())){

            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "single_image");
                this.callerObject.getParameters().putParam("GetPhoto_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61444, AppUtils.getActionType(null), this.callerObject, null, null);

            } else if ("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "single_video");
                this.callerObject.getParameters().putParam("GetMovie_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61445, AppUtils.getActionType(null), this.callerObject, null, null);

            } else if ("VOICE".equals(mediaDivision.trim()) || audioMediaType.equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetVoice_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61454, AppUtils.getActionType(null), this.callerObject, null, null);

            } else if ("ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("GetMedia_Callback", getJSMethod);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61466, AppUtils.getActionType(null), this.callerObject, null, null);
            }

        } else if("MULTI_CHOICE".equals(choiceDivision.trim()) ||
                "MULTI".equals(choiceDivision.trim())){

            // Multi choice supports only PHOTO and ALL here; MOVIE/VIDEO multi choice is handled
            // only by the newer launcher.
            if ("PHOTO".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "multi_image");
                this.callerObject.getParameters().putParam("PhotoList_Callback", getJSMethod);
                // maxCount is stored only for multi choice; single choice ignores it.
                this.callerObject.getParameters().putParam("maxCount", maxCount);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61446, AppUtils.getActionType(null), this.callerObject, null, null);
                
            } else if ("ALL".equals(mediaDivision.trim())) {
                this.callerObject.getParameters().putParam("mediaType", "multi_image");
                this.callerObject.getParameters().putParam("PhotoList_Callback", getJSMethod);
                this.callerObject.getParameters().putParam("maxCount", maxCount);
                AppConfigLoader.getInstance().getController().actionMoveActivity(61469, AppUtils.getActionType(null), this.callerObject, null, null);

            }
        }

    }

    /**
     * Defaults privacy to "NO", which selects the external folder roots.
     */
    public void wn2GetMediaFilesInfo(String path, String mediaType, String getJSMethod) {
        wn2GetMediaFilesInfo(path, mediaType, getJSMethod, "NO");
    }

    /**
     * Defaults the MAM flag to "N".
     */
    public void wn2MediaMovie(String path, String getJSMethod, String fileName, String direction, String overwrite, String edit,
            String save) {
        wn2MediaMovie(path, getJSMethod, fileName, direction, overwrite, edit, save, "N");
    }

    /**
     * Prepares a video capture. It frees the shared camera, works out the target file name and
     * storage, stores them with the callback, and moves to the recording screen; the path is
     * chosen there, not here.
     */
    public void wn2MediaMovie(String path, String getJSMethod, String fileName, String direction, String overwrite, String edit,
            String save, String is_mam) {
        // AppConfigLoader.camera is static and shared. Releasing and clearing it here frees the
        // device camera before the capture screen opens; wn2MediaPhoto, wn2TakePhoto and
        // wn2TakeMovie do the same.
        if(AppConfigLoader.camera != null ) {
            AppConfigLoader.camera.release();
            AppConfigLoader.camera = null;
        }
        // An empty path or any path under "/media/video" is reset to the root "/" and keeps the
        // caller's save flag. A media link or media path forces save to "Y" instead.
        if(TextUtils.isEmpty(path) || path.startsWith("/media/video")) {
            path = "/";
        } else  if(PathUtils.isMediaLink(path) || PathUtils.isMediaPath(path)) {
            save = "Y";
        }

        String filePath = "";
        // Unsaved captures get a numbered name inside the app path through getNameWithNumber, with
        // "//" collapsed to "/". With save "Y" the file name is passed through raw. A null save
        // throws here.
        if (!save.equals("Y")) {
            filePath = AppUtils.getNameWithNumber(path, "MOVIE", fileName,
                    overwrite).replaceAll("//", "/");
        } else {
            filePath = fileName;
        }

        this.callerObject.getParameters().putParam("TakeMovie_Callback", getJSMethod);
        this.callerObject.getParameters().putParam("TakeMovie_URI", filePath);
        this.callerObject.getParameters().putParam("TakeMovie_Direction", direction);
        this.callerObject.getParameters().putParam("IS_MAM", is_mam);
        // The save flag decides storage: "Y" means EXTERNAL, anything else INTERNAL.
        this.callerObject.getParameters().putParam("TARGET_STORAGE", ((save.equals("Y")) ? "EXTERNAL" : "INTERNAL"));

        AppConfigLoader.getInstance().getController().actionMoveActivity(61449, AppUtils.getActionType(null), this.callerObject, null, null);

    }

    /**
     * Plays audio either in the native player (NATIVE) or the internal browser (WEB); any other
     * viewMode does nothing.
     */
    public void wn2PlayAudio(String path, String viewMode) {

        if("NATIVE".equals(viewMode)){
            RequestParams bundle = new RequestParams();

            bundle.putParam("url", AppUtils.isLocalSchema(path) ? "file://"+PathUtils.getRealPath(callerObject, path) : path);
            AppConfigLoader.getInstance().getController().actionMoveActivity(61464, AppUtils.getActionType(null), this.callerObject, null, bundle);

        }else if("WEB".equals(viewMode)){

            wnInternalWebBrowserCall(path,  "UTF-8");
        }
    }

    /**
     * Its second parameter is passed on as openType, and the view mode is fixed to "ORIGIN".
     */
    public void wn2ShowVideo(String path, String viewMode) {

        wn2ShowVideo(path, "ORIGIN",  viewMode);
    }

    public void wnPlayAudio(String path, String viewMode) {

        if("NATIVE".equals(viewMode)){
            RequestParams bundle = new RequestParams();
            bundle.putParam("url", AppUtils.isLocalSchema(path) ? "file://"+path : path);
            AppConfigLoader.getInstance().getController().actionMoveActivity(61464, AppUtils.getActionType(null), this.callerObject, null, bundle);

        }else if("WEB".equals(viewMode)){

            wnInternalWebBrowserCall(path,  "UTF-8");
        }
    }

    /**
     * Forwards to the two-argument wn2ShowVideo, so the view mode ends up as "ORIGIN".
     */
    public void wnShowVideo(String path, String viewMode) {

        wn2ShowVideo(path,  viewMode);
    }

    /**
     * openType selects the route: NATIVE opens the video screen with viewMode as its "mode"; WEB
     * and YOUTUBE open the internal browser; any other value does nothing.
     */
    public void wn2ShowVideo(String path, String viewMode, String openType) {

        if("NATIVE".equals(openType)){
            RequestParams bundle = new RequestParams();
            bundle.putParam("url", AppUtils.isLocalSchema(path) ? "file://" + PathUtils.getRealPath(callerObject, path) : path);

            bundle.putParam("mode", viewMode);
            AppConfigLoader.getInstance().getController().actionMoveActivity(61451, AppUtils.getActionType(null), this.callerObject, null, bundle);
        } else if("WEB".equals(openType) ||
                "YOUTUBE".equals(openType)) {
            wnInternalWebBrowserCall(path,  "UTF-8");
        }
    }

    /**
     * Opens the url in the internal web browser.
     *
     * @param urlParam : url to open
     * @param Encoding : encoding used for the query parameter values
     */
    public void wnInternalWebBrowserCall(String urlParam, String Encoding) {
        // The URL is logged before encoding, together with the chosen encoding.
        LogHelper.info("url :  "+urlParam+", encoding : "+Encoding);
        // The same buffer is passed into the encoder, so if encoding throws partway the text
        // appended so far is still used below.
        StringBuffer sb = new StringBuffer();

        try {
            // An unsupported encoding name raises UnsupportedEncodingException; it is only logged,
            // and the partial URL continues.
            sb = encodeQueryParams(urlParam, Encoding, sb);
            Log.e("fsb::", sb.toString());
        } catch (Exception e) {
            Logger.printTrace(e);
        }

        String url = sb.toString();
        RequestParams bundle = new RequestParams();



        if(!url.startsWith("http")){
            url = "http://"+url;
        }



        bundle.putParam("url", url);

        // Uses a fixed action type 0 and the "SLIDE_LEFT" transition, unlike the other launchers,
        // which ask AppUtils.getActionType.
        AppConfigLoader.getInstance().getController().actionMoveActivity(61452, 0, this.callerObject, "SLIDE_LEFT", bundle);

    }

    /**
     * Copies a file into the media folder, asks for it to be scanned, and reports the copy's
     * location through the JS callback. The returned string is normally {"status":"PROCESSING"};
     * it becomes FAIL only when an exception reaches the outer catch.
     */
    public String wn2MediaAlbum(String reserved_1) {

        JSONObject resultObj = new JSONObject();
        try {
            // "PROCESSING" stays in the returned JSON on success; the real outcome goes to the
            // callback.
            resultObj.put("status", "PROCESSING");

            String path = "";
            String getJSMethod = "";
            String isMAM = "N";
            // With empty input, path and callback stay "", and the later filename steps throw,
            // which ends in FAIL.
            if (!TextUtils.isEmpty(reserved_1)) {
                JSONObject json = new JSONObject(reserved_1);
                // "path" and "callback" are required: getString throws on a missing key, which
                // gives FAIL. "isMAM" is optional.
                path = json.getString("path");
                getJSMethod = json.getString("callback");
                if (json.has("isMAM")) {
                    isMAM = json.getString("isMAM");
                }
            }

            // The path is resolved through PathUtils before the name is taken from its last
            // segment.
            path = PathUtils.getRealPath(callerObject, path);
            String name = getFileNameFromPath(path);
            Logger.debug("fileNameWithExtension", "fileNameWithExtension: " + name);

            // Splits at the first dot, so "a.b.jpg" gives base "a" and extension ".b.jpg". A name
            // with no dot gives -1, and substring then throws, which gives FAIL.
            int dotIndex = name.indexOf(".");

            // getMeidaPath builds the destination in the media folder from the base name and
            // extension, with "Y" passed as its third argument.
            String fullpath = AppUtils.getMeidaPath(name.substring(0, dotIndex), name.substring(dotIndex), "Y");

            File Inputfile = null;

            try {
                // "YES" is passed to the copier as its third argument. If the copy throws,
                // Inputfile stays null and the getPath call below throws NullPointerException,
                // which gives FAIL without a callback.
                FileCopier.copyFile(path, fullpath, "YES");
                Inputfile = new File(fullpath);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Any isMAM value other than "N" (and non-empty) uses a scanner broadcast with a URI
            // from FileUtil; otherwise MediaFileScanner scans the path.
            if (!TextUtils.isEmpty(isMAM) && !isMAM.equals("N")) {
                File file = new File(Inputfile.getPath());
                Uri uri = FileUtil.getUri(callerObject.getApplicationContext(), file.getAbsolutePath());

                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                callerObject.sendBroadcast(mediaScanIntent);

            } else {
                // The scanner object is created only for its side effect; no reference is kept.
                new MediaFileScanner(callerObject, Inputfile.getPath(), null);
            }
            // The callback payload describes the copy, not the source: relative path, scheme alias
            // and absolute source.
            JSONObject callbackObj = new JSONObject();
            callbackObj.put("status", "SUCCESS");

            callbackObj.put("path", PathUtils.getRelativePathFromFullpath(fullpath));
            callbackObj.put("alias", PathUtils.getSchemeFromFullpath(fullpath));
            callbackObj.put("source", fullpath);

            // The callback gets an object literal argument, built on this thread and loaded on the
            // UI thread.
            final StringBuffer sb_OpenNFC = new StringBuffer("javascript:");
            sb_OpenNFC.append(getJSMethod).append("(").append(callbackObj).append(")");

            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(sb_OpenNFC.toString());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        // Returns the synchronous status only; on success that is "PROCESSING".
        return resultObj.toString();
    }

    /**
     * Returns the text after the last "/", or the whole string when there is none. A path ending
     * in "/" gives "".
     */
    public String getFileNameFromPath(String path) {
        if (path.contains("/")) {
            return path.substring(path.lastIndexOf("/") + 1);
        } else {
            return path;
        }
    }

    /**
     * Checks the target path, then starts photo or video capture through wn2MediaPhoto or
     * wn2MediaMovie. It returns PROCESSING on hand-off, or FAIL for a rejected area or bad input.
     */
    public String wn2MediaCamera(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        // These defaults apply only when the input is empty.
        String path = "";
        String getJSMethod = "";
        String filename = "";
        String mediaType = "PHOTO";
        String direction = "BACK";
        String overwrite = "Y";
        String save = "Y";
        String edit = "Y";
        try {
            resultObj.put("status", "PROCESSING");

            // The empty-input branch is blank on purpose, so the defaults above are used as they
            // are.
            if(TextUtils.isEmpty(reserved_1)) {

            }else {
            	// When JSON is given, all eight keys are required: each getString throws on a
            	// missing key, so one absent option such as "allowEdit" gives FAIL.
            	JSONObject json = new JSONObject(reserved_1);

                path = json.getString("path");
                filename = json.getString("filename");
                mediaType = json.getString("mediaType");
                direction = json.getString("direction");
                overwrite = json.getString("overwrite");
                edit = json.getString("allowEdit");
                save = json.getString("saveAlbum");
                getJSMethod = json.getString("callback");

            }

            String absolutePath_ = PathUtils.getRealPath(callerObject, path);
            // Refuses to write into packaged assets or any path containing "/res" and returns FAIL
            // at once, without calling the callback.
            if( PathUtils.isAssetResource(absolutePath_) || path.contains("/res")){
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Can't create file or directory in the area!!");
                return resultObj.toString();
            }

            // Only the exact string "PHOTO" selects photo; "VIDEO", "MOVIE" and any other value
            // start video capture.
            if (mediaType.equals("PHOTO")) {
                wn2MediaPhoto(path, getJSMethod, filename, direction, overwrite, edit, save);
            } else {
                wn2MediaMovie(path, getJSMethod, filename, direction, overwrite, edit, save);
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    /**
     * Starts the crop screen with the raw JSON options and returns PROCESSING, or FAIL if the
     * start throws. This method does not deliver the crop result itself.
     */
    public String wn2MediaCrop(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("status", "PROCESSING");

            // The options are not parsed here; CropImageActivity receives the untouched string
            // under "req-json-object".
            Intent intent = new Intent(callerObject, CropImageActivity.class);
            intent.putExtra("req-json-object", reserved_1);
            // The request code identifies this crop request when the result comes back to the
            // activity.
            callerObject.startActivityForResult(intent, 61468);

        } catch (Exception e) {
            // Only failures to build or start the intent arrive here.
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "\ud3ec\uba67 \uc624\ub958");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    /**
     * Answers synchronously with one file's details: dates, paths, size, pixel size, orientation,
     * duration and type, as one JSON string. There is no callback, and any failure returns status
     * FAIL with the exception text.
     */
    public String wn2MediaGet(String reserved_1) {

        // {"path":"/folder/media_file.png"}
        // "path" mandatory

        JSONObject resultObj = new JSONObject();
        try {
            // An empty input gives path "" rather than failing; a JSON input must contain "path".
            String path = TextUtils.isEmpty(reserved_1) ? "" : new JSONObject(reserved_1).getString("path");

            // "status" SUCCESS and an empty "error" are written first and replaced only if a later
            // step throws.
            path = PathUtils.getRealPath(callerObject, path);
            resultObj.put("error", "");
            resultObj.put("status", "SUCCESS");

            JSONObject fileInfoObj = null;
            // Packaged assets are described through the asset manager; other paths come from the
            // file system through PathUtils.
            if(PathUtils.isAssetResource(path)){
                fileInfoObj = new JSONObject(PathUtils.getAssetFileInfo(callerObject.getApplicationContext(), path));
            } else {
                fileInfoObj = new JSONObject(PathUtils.getFileInfo(path));
            }
            // Every value is copied as a string, with "" when PathUtils leaves the key out.
            resultObj.put("created", getJsonStringOrDefault(fileInfoObj, "created", ""));
            resultObj.put("updated", getJsonStringOrDefault(fileInfoObj, "updated", ""));
            resultObj.put("path", getJsonStringOrDefault(fileInfoObj, "path", ""));
            resultObj.put("alias", getJsonStringOrDefault(fileInfoObj, "alias", ""));
            resultObj.put("source", getJsonStringOrDefault(fileInfoObj, "source", ""));
            resultObj.put("name", getJsonStringOrDefault(fileInfoObj, "name", ""));
            resultObj.put("size", getJsonStringOrDefault(fileInfoObj, "size", ""));
            // "fullpath" mirrors "source"; there is no separate key for it in the file info.
            resultObj.put("fullpath", getJsonStringOrDefault(fileInfoObj, "source", ""));

            // Photos report the EXIF rotation in degrees (0, 90, 180 or 270); the video branch
            // below replaces it with the container's rotation.
            int exRotation = getExifRotation(path);
            resultObj.put("orientation", exRotation);
            resultObj.put("duration", "0");

            // The bounds decode gives pixel size for images; for a non-image it reports the
            // decoder's failure value until the video branch overwrites it.
            JSONObject imageSizeObj = new JSONObject(getImageSize(path));
            resultObj.put("pixelWidth", getJsonStringOrDefault(imageSizeObj, "width", "0"));
            resultObj.put("pixelHeight", getJsonStringOrDefault(imageSizeObj, "height", "0"));

            // Uri.fromFile gives a "file" URI, so getMimeType goes by extension here.
            Uri uri = Uri.fromFile(new File(path));
            String mimeType = getMimeType(uri);
            String mediaType = "";
            String extension = "";

            // A null MIME type leaves "type" and "format" as "".
            if (mimeType != null) {
                String[] mimeTypeArray = null;
                try {
                    // "format" is the MIME subtype, not the file suffix: "image/jpeg" gives "jpeg"
                    // even for a ".jpg" file.
                    mimeTypeArray = mimeType.split("/");
                    extension = mimeTypeArray[mimeTypeArray.length - 1];
                }  catch (Exception e) {
                    LogHelper.error("unknown mimetype");
                }
                // contains rather than startsWith is used, so any MIME string holding "image/"
                // counts as PHOTO.
                if (mimeType.contains("image/")) {
                    mediaType = "PHOTO";
                }else if (mimeType.contains("video/")) {
                    mediaType = "VIDEO";
                    // add the 'duration', 'height', 'width', 'rotation' to the resultdata object.
                    try {
                        // A retriever failure is swallowed, leaving duration "0" and the
                        // photo-derived size and orientation in place.
                        JSONObject metaObject = new JSONObject(getVideoMetadata(path));
                        resultObj.put("duration", getJsonStringOrDefault(metaObject, "duration", "0"));
                        resultObj.put("pixelHeight", getJsonStringOrDefault(metaObject, "height", "0"));
                        resultObj.put("pixelWidth", getJsonStringOrDefault(metaObject, "width", "0"));
                        // The rotation from the metadata replaces the EXIF value, so for video
                        // "orientation" is a string from the container, not an integer.
                        resultObj.put("orientation", getJsonStringOrDefault(metaObject, "rotation", "0"));
                    } catch (Exception e) {
                    }
                }
            }
            // Anything that is neither image nor video, such as audio, keeps type "" but still
            // gets its subtype in "format".
            resultObj.put("type", mediaType);
            resultObj.put("format", extension);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", e.toString());
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return resultObj.toString();
    }

    /**
     * Parses folder-listing options and hands them to wn2GetMediaFolderInfo, which replies through
     * the callback. Nothing is returned, and parse errors are only logged, so the page gets no
     * answer then.
     */
    public void wn2MediaGetFoldersInfo(String reserved) {

        try {

            String mediaType = "";
            String getJSMethod = "";
            String path = "";
            // Privacy defaults to "YES" (internal folders) here, unlike the legacy entries that
            // fix "NO".
            String privacy = "YES";
            if(!TextUtils.isEmpty(reserved)) {
            	JSONObject json = new JSONObject(reserved);
                mediaType = json.getString("media");

                path = json.getString("path");

                getJSMethod = json.getString("callback");
                // optString keeps the default when "privacy" is absent; "media", "path" and
                // "callback" are required.
                privacy = json.optString("privacy", privacy);
            }
            // An empty input passes an empty path, which makes the folder builder's substring(1)
            // throw; that is logged by the catch.
            wn2GetMediaFolderInfo(path, mediaType, getJSMethod, privacy);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the media picker and returns PROCESSING, or FAIL if setting it up throws. The picker's
     * result is not delivered from this method.
     */
    public String wn2MediaImagePicker(String reserved_json_str) {

        JSONObject resultObj = new JSONObject();
        try {

            resultObj.put("status", "PROCESSING");

            // With an empty input these stay as they are: no paging, page size 0 and no selection
            // limit.
            boolean paging = false;
            int pagingCount = 0;
            int maxCount = Integer.MAX_VALUE;
            String callback = "";

            if(!TextUtils.isEmpty(reserved_json_str)) {
            	JSONObject jsonOption = new JSONObject(reserved_json_str);
                Log.e("options::", reserved_json_str);
                paging = jsonOption.optBoolean("paging");
                pagingCount = jsonOption.optInt("pagingCount");
                // optInt gives 0 for a missing or non-numeric "maxCount", and 0 then means
                // unlimited.
                maxCount = jsonOption.optInt("maxCount");
                callback = jsonOption.getString("callback");

                // For example, maxCount 0 becomes Integer.MAX_VALUE, while 5 stays 5.
                maxCount = maxCount == 0 ? Integer.MAX_VALUE : maxCount;

                // Paging size 0 (missing) defaults to 20; it is sent even when paging is off.
                pagingCount = pagingCount != 0 ? pagingCount : 20;
            }

            // The picker pages only when "paging" is true.
            MediaPickerConfig.PagingType pagingType = paging ? MediaPickerConfig.PagingType.PAGING : MediaPickerConfig.PagingType.NONE;

            // The callback name is stored before the picker opens, so it is in place when the
            // result comes back.
            callerObject.getParameters().putParam("MediaPickerOpen_Callback", callback);

            // An empty selected-list string starts the picker with nothing preselected; the
            // request code ties the result to this call.
            MediaPicker.from(callerObject)
                    .setPagingType(pagingType)
                    .setPagingCount(pagingCount)
                    .setSelectableCount(maxCount)
                    .setSelectedMediaInfoList("")
                    .forResult(61470);

        } catch (Exception e) {
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Media picker is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultObj.toString();
    }

    /**
     * Parses listing options and starts wn2GetMediaFilesInfo, which answers through the callback.
     * The returned PROCESSING only confirms the hand-off.
     */
    public String wn2MediaInfo(String reserved_1) {

        JSONObject resultObj = new JSONObject();
        try {

            resultObj.put("status", "PROCESSING");
            String path = "";
            String mediaType = "";
            String getJSMethod = "";
            // Privacy defaults to "YES" (internal folders) here; "path", "mediaType" and
            // "callback" are required keys.
            String privacy = "YES";
            if(!TextUtils.isEmpty(reserved_1)) {
            	JSONObject json = new JSONObject(reserved_1);
                path = json.getString("path");
                mediaType = json.getString("mediaType");

                getJSMethod = json.getString("callback");

                if( json.has("privacy") ) {
                    privacy = json.getString("privacy");
                }
            }

            // Any exception thrown inside the listing, such as a null cursor, also ends in the
            // FAIL below.
            wn2GetMediaFilesInfo(path, mediaType, getJSMethod, privacy);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultObj.toString();
    }

    /**
     * Resizes and re-encodes one image, then saves it to the destination and reports the saved
     * file. Two steps run in order: sizing decides the output pixels from "dimension", and
     * encoding decodes with subsampling, undoes EXIF rotation, scales and compresses. Read
     * failures return FAIL synchronously with no callback. Success is both returned and sent to
     * the callback, and write failures only return FAIL.
     */
    public String wn2MediaOptimize(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        String source = "";
        String destination = "";
        String callback = "";
        // These defaults apply to an empty input. With JSON input, a missing width or height
        // becomes "auto" instead.
        String width = "0";
        String height = "0";
        String format = "png";
        String quality = "1.0";
        String widthOrigin = "0";
        String heightOrigin = "0";
        String overwrite = "false";
        String path = "";

        try {
            resultObj.put("status", "PROCESSING");

            if(!TextUtils.isEmpty(reserved_1)){
                // Missing options fall back to their defaults; the keys are read leniently, and
                // none is strictly required.
                JSONObject options = new JSONObject(reserved_1);
                source = getJsonStringOrDefault(options, "source", "");
                callback = getJsonStringOrDefault(options, "callback", "");
                destination = getJsonStringOrDefault(options, "destination", "");
                // Overwrite is lowercased, and Boolean.parseBoolean later accepts only "true"; "Y"
                // or "yes" count as false.
                overwrite = (getJsonStringOrDefault(options, "overwrite", "false")).toLowerCase();

                // "dimension" is read as text, an object's string form, and then parsed again; a
                // missing dimension becomes "{}", so both sides are "auto".
                String dimension = getJsonStringOrDefault(options, "dimension","{}");
                JSONObject dimensionObject = new JSONObject(dimension);
                // Values are lowercased so that "AUTO" is treated like "auto".
                width = (getJsonStringOrDefault(dimensionObject, "width", "auto")).toLowerCase();
                height = (getJsonStringOrDefault(dimensionObject, "height", "auto")).toLowerCase();
                // Quality is a fraction of 1; it becomes a 0..100 percentage later, for JPEG only.
                quality = getJsonStringOrDefault(options, "quality", "1.0");
                format = (getJsonStringOrDefault(options, "format", "png")).toLowerCase();

                LogHelper.debug(options.toString(2));
            }

            LogHelper.error("quality : " + quality);

            // keep the raw values for ratio checks, use the integer part as pixel size
            widthOrigin = width;

            // width keeps only the part before the dot for use as a pixel count, while widthOrigin
            // keeps the full text for the ratio check. "0.5" gives width "0" with widthOrigin
            // "0.5", and "320.7" gives width "320".
            try {
                if(!TextUtils.isEmpty(widthOrigin)&&widthOrigin.contains(".")){
                    LogHelper.error(widthOrigin);
                    width = widthOrigin.substring(0, widthOrigin.indexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Height is split the same way as width.
            heightOrigin = height;

            try {
                if(!TextUtils.isEmpty(heightOrigin)&&heightOrigin.contains(".")){
                    LogHelper.error(heightOrigin);
                    height = heightOrigin.substring(0, heightOrigin.indexOf("."));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Resolved here inside the try; if parsing failed earlier, path stays "" and the read
            // below fails with FAIL.
            path = PathUtils.getRealPath(callerObject, source);
            LogHelper.debug(path);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The destination is resolved even when parsing failed; an empty destination leads to
        // substring calls that throw outside any catch.
        String fullpath = PathUtils.getRealPath(callerObject.getApplicationContext(), destination);
        File f = new File(fullpath);
        // An existing destination is either kept, with output going to a new temp name, or deleted
        // first when overwrite is "true".
        if(f.exists()){
            if(!Boolean.parseBoolean(overwrite)){
                // The extension is taken from the last dot, so the temp file keeps the
                // destination's type, for example ".jpg".
                String ext = fullpath.substring(fullpath.lastIndexOf("."));
                try {
                    f = File.createTempFile("TEMP", ext);
                    // createTempFile makes the file in the cache folder; the path is rewritten to
                    // the sibling "files" folder, so ".../cache/TEMP123.jpg" is written as
                    // ".../files/TEMP123.jpg".
                    fullpath = f.getCanonicalPath().replace("/cache", "/files");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                // With overwrite "true" the old file is removed so the new image replaces it at
                // the same path.
                FileCopier.removeFile(fullpath);
            }
        }


        // The parent folders of the destination are created when missing, because FileOutputStream
        // does not create them.
        String savePath = fullpath.substring(0, fullpath.lastIndexOf("/"));
        File f2 = new File(savePath);
        if (!f2.exists())
            f2.mkdirs();

        int outWidth;
        int outHeight;
        int nQuality;
        FileInputStream fis;
        Bitmap bitmap;

        try {
            // The original size comes from a bounds-only decode of the source; the values are not
            // rotated, so sizes refer to the image as stored.
            JSONObject jsonObject = new JSONObject(getImageSize(path));

            String oriWidth = getJsonStringOrDefault(jsonObject, "width", "0");
            String oriHeight = getJsonStringOrDefault(jsonObject, "height", "0");

            // Integer.valueOf throws NumberFormatException on a bad value, which the generic catch
            // below reports as FAIL.
            int oriWidthInt = Integer.valueOf(oriWidth);
            int oriHeightInt = Integer.valueOf(oriHeight);

            // Both sides "auto" keeps the original size, so only the format and quality change.
            if(width.equals("auto") && height.equals("auto")) {
                width = oriWidth;
                height = oriHeight;

            } else if ( width.equals("auto") ){
                // When width is auto and height is a ratio, both sides are scaled by it: 4000x3000
                // with height "0.5" gives 2000x1500.
                if(isValidRatio(heightOrigin)){
                    width = String.valueOf((int)(oriWidthInt*Double.parseDouble(heightOrigin)));
                    height = String.valueOf((int)(oriHeightInt*Double.parseDouble(heightOrigin)));
                }else {
                    // A pixel height with width auto keeps the aspect ratio by integer division:
                    // 4000x3000 with height "600" gives width 600*4000/3000 = 800.
                    width = String.valueOf(Integer.valueOf(height)*oriWidthInt/oriHeightInt);
                }

            } else if ( height.equals("auto") ){
                // The mirror case: a ratio width scales both sides, and a pixel width derives the
                // height from the aspect ratio.
                if(isValidRatio(widthOrigin)){
                    height = String.valueOf((int)(oriHeightInt*Double.parseDouble(widthOrigin)));
                    width = String.valueOf((int)(oriWidthInt*Double.parseDouble(widthOrigin)));
                }else{
                    // For example, width "800" on 4000x3000 gives height 800*3000/4000 = 600.
                    height = String.valueOf(Integer.valueOf(width)*oriHeightInt/oriWidthInt);
                }

            } else {
                // With both sides given, each ratio is applied to its own side and pixel values
                // are kept, so the aspect ratio can change: "0.5" and "300" on 4000x3000 give
                // 2000x300.
                if(isValidRatio(widthOrigin)){
                    width = String.valueOf((int)(oriWidthInt*Double.parseDouble(widthOrigin)));
                }
                if(isValidRatio(heightOrigin)){
                    height = String.valueOf((int)(oriHeightInt*Double.parseDouble(heightOrigin)));
                }
            }

            // Non-numeric leftovers, such as a width of "abc", throw NumberFormatException, which
            // the generic catch below turns into FAIL.
            outWidth = Integer.valueOf(width);
            outHeight = Integer.valueOf(height);
            // For example, "0.8" gives nQuality 80; "1.0" gives 100.
            nQuality = (int)(Double.valueOf(quality)*100);

            double dQuality = Double.valueOf(quality);
            LogHelper.error("dQuality" + dQuality);
            LogHelper.error("nQuality" + dQuality);

            // The larger of the two scale factors drives subsampling, so decoding never shrinks
            // below what the larger side needs.
            double widthScale = outWidth / (double) oriWidthInt;
            double heightScale = outHeight / (double) oriHeightInt;
            // For example, 800/4000 = 0.2 and 600/3000 = 0.2 give scale 0.2.
            double scale = widthScale > heightScale ? widthScale : heightScale;

            fis = new FileInputStream( path );

            BitmapFactory.Options options = new BitmapFactory.Options();
            // 1/0.2 gives inSampleSize 5, which BitmapFactory rounds down to a power of two (4),
            // giving 1000x750 before the exact scaling below. An upscale (scale above 1) casts to
            // 0, which the decoder treats as 1.
            options.inSampleSize = (int) (1 / scale);

            // Decoding straight from the stream at a reduced sample size keeps memory use down for
            // large sources; the stream stays open until the encode step finishes.
            bitmap = BitmapFactory.decodeStream( fis, null, options );
        } catch (IOException e) {
            try {
                // A missing or unreadable source returns FAIL at once, without the callback.
                resultObj.put("status", "FAIL");
                resultObj.put("error", "\ud30c\uc77c\uc744 \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return resultObj.toString();
        } catch (Exception e) {
            try {
                // Any other failure during sizing or decoding also returns FAIL synchronously,
                // with a different message.
                resultObj.put("status", "FAIL");
                resultObj.put("error", "\uc774\ubbf8\uc9c0\ub97c \uc800\uc7a5\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return resultObj.toString();
        }

        try {
            // The output file is created or truncated before rotation and compression, so a later
            // failure can leave an empty or partial file at fullpath.
            FileOutputStream outputStream = new FileOutputStream(fullpath);

            // Rotation is read from the source's EXIF; only jpg, jpeg, raw and heic names can
            // report non-zero.
            int orientation = getExifRotation(path);
            Logger.debug("exWNResizeImage", "GetExifOrientation:"+orientation);

            // The pixels are turned upright first, so the saved image no longer depends on EXIF to
            // display correctly.
            if (orientation != 0)
                bitmap = rotateBitmap(bitmap, orientation);

            Bitmap resizeBitmap = null;

            // After a 90 or 270 degree rotation the axes are swapped, and so are the targets. A
            // stored 4000x3000 image with EXIF 90 and target 800x600 is saved as 600x800 upright.
            if(orientation == 90 || orientation == 270 ){
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, outHeight, outWidth, true);
            } else {
                resizeBitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
            }

            // createScaledBitmap returns the same object when no scaling is needed; recycling it
            // then would destroy the result.
            if( bitmap != resizeBitmap)
                bitmap.recycle();

            // PNG ignores the quality argument, so 100 is passed; "quality" affects JPEG only.
            if(format.equalsIgnoreCase("png")){
                resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);

            } else if (format.equalsIgnoreCase("jpg")){
                // Quality outside 0..100, for example "1.5" giving 150, is logged and replaced by
                // 50.
                if( nQuality < 0 || nQuality > 100){
                    LogHelper.error("quality must be 0..100, but this quality is : " + nQuality);
                    nQuality = 50;
                }
                resizeBitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, outputStream);
            }

            outputStream.flush();
            outputStream.close();

            Logger.debug("exWNResizeImage", " save image: " + fullpath );

            resizeBitmap.recycle();

            System.gc();

            fis.close();

            // The re-encoded pixels are already upright, so a non-PNG result gets Orientation set
            // to normal; otherwise a viewer could rotate it a second time.
            if(!format.equalsIgnoreCase("png")){
                ExifInterface exif = new ExifInterface(fullpath);
                exif.setAttribute("Orientation", String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                exif.saveAttributes();
            }

            // The success fields describe the saved file, which may be the temp path rather than
            // the requested destination.
            resultObj.put("status", "SUCCESS");
            resultObj.put("path", PathUtils.getRelativePathFromFullpath((fullpath)));
            resultObj.put("alias", PathUtils.getSchemeFromFullpath(fullpath));
            resultObj.put("source", fullpath);

            resultObj.put("fullpath", fullpath);

            // The same JSON goes to the callback as an object literal and is returned by the
            // method.
            final StringBuffer sb_OpenNFC = new StringBuffer("javascript:");
            sb_OpenNFC.append(callback).append("( ").append(resultObj).append(")");

            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(sb_OpenNFC.toString());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "\uc774\ubbf8\uc9c0\ub97c \uc800\uc7a5\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj.toString();

    }

    /**
     * Prepares a photo capture. It frees the shared camera, decides storage and a collision-free
     * file name, and stores the settings in two places: the activity's parameter store and
     * AppUtils variables. It then moves to the capture screen.
     */
    public void wn2MediaPhoto(String path, String getJSMethod, String fileName, String direction, String overwrite, String edit,
            String save ) {

        // Releasing the static camera frees the device camera before the capture screen opens.
        if(AppConfigLoader.camera != null ) {
            AppConfigLoader.camera.release();
            AppConfigLoader.camera = null;
        }

        // An empty path or any path under "/media/photo" is reset to "/" and keeps the caller's
        // save flag.
        if(TextUtils.isEmpty(path) || path.startsWith("/media/photo")) {
            path = "/";
        } else {
            // Media links, media paths and external links all force save "Y", so the capture goes
            // to external storage.
            if(PathUtils.isMediaLink(path) ||
                    PathUtils.isMediaPath(path) ||
                    PathUtils.isExtLink(path) ||
                    path.contains("ext://")) {
                save = "Y";
            }
        }

        String filePath = "";
        // Unsaved captures get a numbered name inside the app path, with "//" collapsed to "/".
        if (!save.equals("Y")) {
            filePath = AppUtils.getNameWithNumber(path, "PHOTO", fileName, overwrite).replaceAll("//", "/");
            Logger.debug("NAVITE_INTERFACE", "image file name:: " + filePath);
        } else {
            // Saved captures go to the media folder with a ".jpg" extension; overwrite is passed
            // on to getMeidaPath.
            String meidaPath = AppUtils.getMeidaPath(fileName, ".jpg", overwrite);
            Logger.debug("NAVITE_INTERFACE", "getMeidaPath name:: " + meidaPath);
            // If that name is already taken, a numeric suffix is added: an existing ".../pic.jpg"
            // becomes ".../pic_0.jpg".
            filePath = appendSuffixName(meidaPath, 0);
        }

        // The same six values are written to the parameter store here and to AppUtils variables
        // below.
        this.callerObject.getParameters().putParam("path", path);
        this.callerObject.getParameters().putParam("TakePhoto_Callback", getJSMethod);
        this.callerObject.getParameters().putParam("TakePhoto_URI", filePath);
        this.callerObject.getParameters().putParam("TakePhoto_Direction", direction);
        this.callerObject.getParameters().putParam("TakePhoto_EDIT", edit);
        this.callerObject.getParameters().putParam("TARGET_STORAGE", ((save.equals("Y")) ? "EXTERNAL" : "INTERNAL"));

        // The AppUtils copy holds the same values as the parameter store.
        AppUtils.setVariable("path", path);
        AppUtils.setVariable("TakePhoto_Callback", getJSMethod);
        AppUtils.setVariable("TakePhoto_URI", filePath);
        AppUtils.setVariable("TakePhoto_Direction", direction); //BACK or FRONT
        AppUtils.setVariable("TakePhoto_EDIT", edit);
        AppUtils.setVariable("TARGET_STORAGE", ((save.equals("Y")) ? "EXTERNAL" : "INTERNAL"));

        // Moves only after both copies are written.
        AppConfigLoader.getInstance().getController().actionMoveActivity(61448, AppUtils.getActionType(null), this.callerObject, null, null);
    }

    /**
     * Parses picker options and routes them to the newer or older picker launcher. It returns
     * PROCESSING on hand-off or FAIL on bad input.
     */
    public String wn2MediaPicker(String reserved_1) {
    	
    	JSONObject resultObj = new JSONObject();

        String path = "";
        String getJSMethod = "";
        String mediaType = "";
        String getType = "";
        String maxCount = "0";
        String zoomMode = "N";
        String columns = "3";
        String detailMode = "N";

        try {
            resultObj.put("status", "PROCESSING");

            // An empty input goes on with blank mode and mediaType; those match no branch in
            // wn2GetCommonMediaFiles, so the list screen opens.
            if(TextUtils.isEmpty(reserved_1)) {

            }else {
            	JSONObject json = new JSONObject(reserved_1);

                // "path", "mode", "mediaType" and "callback" are required; a missing one throws,
                // which gives FAIL.
                path = json.getString("path");

                getType = json.getString("mode");
                mediaType = json.getString("mediaType");

                getJSMethod = json.getString("callback");

                // maxCount is optional and defaults to "0".
                maxCount = getJsonStringOrDefault(json,"maxCount", "0");

                // Newer callers send "zoom", "column" and "detail"; if any of the three is
                // missing, the request is treated as an old-style call.
                try {
                    zoomMode = json.getString("zoom") ;
                    columns = json.getString("column") ;
                    detailMode = json.getString("detail") ;

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug("NAVITE_INTERFACE", "Old Version.");
                    // The old launcher ignores path, zoom, columns, detail and the raw options.
                    wn2GetCommonMediaFiles_old(getType, mediaType, maxCount, getJSMethod);
                    return resultObj.toString();
                }
            }

            // The whole input JSON goes along as "options", and the launcher stores it under
            // "object".
            wn2GetCommonMediaFiles(path, getType, mediaType, columns, zoomMode, detailMode, maxCount, getJSMethod, reserved_1);

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Media picker is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    /**
     * Plays a file by choosing the audio or video route from the path text, and returns PROCESSING
     * or FAIL.
     */
    public String wn2MediaPlay(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        String path = "";
        String viewMode = "";

        try {
            resultObj.put("status", "PROCESSING");

            if(TextUtils.isEmpty(reserved_1)) {

            }else {
            	JSONObject json = new JSONObject(reserved_1);

                path = json.getString("path");
                viewMode = json.getString("playType");

            }

            // Any path containing "audio" anywhere, such as "/media/audio/a.mp3", counts as audio;
            // everything else is shown as video, with "playType" used as the open type and view
            // mode "ORIGIN".
            if ( path.contains("audio") ) {
                wn2PlayAudio(path, viewMode);
            } else {
                wn2ShowVideo(path, viewMode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        return resultObj.toString();
    }

    /**
     * Checks the target area and starts voice recording through wn2MediaVoice, returning
     * PROCESSING, or FAIL for a rejected area or bad input.
     */
    public String wn2MediaRecord(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        String fileName = "";
        String overwrite = "Y";
        String path = "";
        String getJSMethod = "";

        try {
            resultObj.put("status", "PROCESSING");

            if(TextUtils.isEmpty(reserved_1)) {

            }else {
            	JSONObject json = new JSONObject(reserved_1);
                path = json.getString("path");
                fileName = json.getString("filename");
                overwrite = json.getString("overwrite");

                getJSMethod = json.getString("callback");
            }

            // Unlike wn2MediaCamera, external links and media links are also rejected here, along
            // with assets and "/res" paths.
            String absolutePath_ = PathUtils.getRealPath(callerObject, path);
            if( PathUtils.isAssetResource(absolutePath_) || PathUtils.isExtLink(path) ||
                    PathUtils.isMediaLink(path) || path.contains("/res")){
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Can't create file or directory in the area!!");
                return resultObj.toString();
            }

            // The overwrite flag is passed on to the recording screen.
            wn2MediaVoice(path, fileName, getJSMethod, overwrite);

        } catch (Exception e) {
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Recoding is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultObj.toString();
    }

    /**
     * Parses removal options and runs removeMediaFiles, returning its result. An empty input does
     * nothing and returns PROCESSING without calling any callback.
     */
    public String wn2MediaRemove(String reserved_1) {

        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("status", "PROCESSING");

            String mediaType = "";
            String callback = "";
            String privacy = "YES";
            // Privacy defaults to "YES" (internal roots); "callback" and "privacy" are optional.
            if(TextUtils.isEmpty(reserved_1)) {

            }else {
            	JSONObject json = new JSONObject(reserved_1);

                // "mediaType" is required.
                mediaType = json.getString("mediaType");
                // fails early when "removeFiles" is missing
                json.getString("removeFiles");
                // Without a callback, removeMediaFiles deletes without notifying the page.
                if(json.has("callback"))
                    callback = json.getString("callback");

                if( json.has("privacy") ) {
                    privacy = json.getString("privacy");
                }
                // The JSON already parsed is passed on, so removeMediaFiles reads "removeFiles"
                // from it again as an array.
                return removeMediaFiles(json, mediaType, callback, privacy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return resultObj.toString();
    }

    /**
     * Deletes the listed files or folders that lie inside an allowed base and removes their media
     * store rows. Each name is resolved through PathUtils first. Names under the app's external or
     * internal files folder stay there; all others are joined to the media root chosen by type and
     * privacy. The returned JSON keeps PROCESSING on success; the outcome goes to the callback.
     */
    private String removeMediaFiles(JSONObject options, String mediaType, String callback, String privacy) {

        JSONObject resultObj = new JSONObject();
        String status;

        try {
            resultObj.put("status", "PROCESSING");

            StringBuffer sb = new StringBuffer();
            String fileRoot;
            Uri media;
            // Unknown media types fall back to the photo root and image table, the same as
            // "PHOTO".
            if ("PHOTO".equals(mediaType.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNative;
                }
                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strVideoForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strVideoForNative;
                }
                media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strRecForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strRecForNative;
                }
                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else {
                // any other media type is handled as a photo
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNative;
                }
                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            }

            // DATA is the shared media-columns name, so the same selection works on the image,
            // video and audio tables.
            sb.append(MediaStore.Images.Media.DATA);
            // The root's trailing separator is dropped so that joining with a name starting with
            // "/" gives a single slash: ".../photo/" plus "/a.jpg" gives ".../photo/a.jpg".
            fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
            sb.append(" like ? ");

            // A missing or non-array "removeFiles" throws JSONException, which gives FAIL.
            JSONArray jsonArray = options.getJSONArray("removeFiles");

            for (int i = 0; i < jsonArray.length(); i++) {
                String fileName = jsonArray.getString(i);
                // Names are resolved through PathUtils first, so scheme-prefixed names reach their
                // real location before the base is chosen.
                String realPath = PathUtils.getRealPath(callerObject, fileName);

                File f = null;
                String base;
                String externalDir = AppConfigLoader.getInstance().getExternalFilesDir();
                String internalDir = AppConfigLoader.getInstance().getInternalFilesDir();

                // Paths already under an app files folder are used as they are, and that folder
                // becomes the limit they must stay inside.
                if (realPath.startsWith(externalDir)) {
                    base = externalDir;
                    f = new File(realPath);
                } else if (realPath.startsWith(internalDir)) {
                    base = internalDir;
                    f = new File(realPath);
                } else {
                    // Any other name is taken as relative to the media root, and that root is the
                    // limit.
                    base = fileRoot;
                    f = new File(fileRoot + realPath);
                }
                // Missing files and anything resolving outside its base (for example "/../x") are
                // skipped silently, without any error.
                if (f.exists() && isInsideFolder(f, base)) {
                    if (f.isDirectory()) {
                        deleteRecursively(f);
                        // For a folder, every media store row whose path starts with the folder
                        // path is removed, through the "%" wildcard.
                        callerObject.getContentResolver().delete(media, sb.toString(),
                                new String[] { (f.getAbsolutePath() + "%") });

                    } else {
                        // For a file the pattern has no wildcard, so only the row with exactly
                        // that path is removed.
                        f.delete();
                        callerObject.getContentResolver().delete(media, sb.toString(),
                                new String[] { (f.getAbsolutePath()) });
                    }
                }
            }
            // SUCCESS means the loop finished, even if some names were skipped or failed to
            // delete.
            status = "SUCCESS";
        } catch (JSONException e) {
            Logger.printTrace(e);
            try {
                // Only JSON errors are caught here; other exceptions go up to wn2MediaRemove's
                // catch.
                resultObj.put("status", "FAIL");
                resultObj.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            status = "FAIL";
        }

        // The callback is called only when a name was given.
        if (!TextUtils.isEmpty(callback)) {
            JSONObject callbackObj = new JSONObject();
            try {
                callbackObj.put("status", status);
                if (status.equals("FAIL")) {
                    callbackObj.put("error", "Remove failed.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This callback gets the JSON wrapped in single quotes, so the page receives a string
            // to parse rather than an object.
            final StringBuffer sb_MediaRemove = new StringBuffer("javascript:").append(callback).append("('")
                    .append(callbackObj).append("')");
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(sb_MediaRemove.toString());
                }
            });
        }

        return resultObj.toString();
    }

    /**
     * Parses voice options and starts wn2TakeVoice; errors are only logged, and no callback or
     * return value reports them.
     */
    public void wn2MediaTakeVoice(String reserved_1) {

        // Privacy defaults to "NO" (external) here, unlike wn2MediaRemove and wn2MediaInfo.
        String privacy = "NO";
        String name = "";
        String fileName = "";
        String callback = "";
        try {

            if(TextUtils.isEmpty(reserved_1)){

            }else{
            	JSONObject json = new JSONObject(reserved_1);
                if( json.has("privacy") ) {
                    privacy = json.getString("privacy");
                }

                name = json.getString("path");
                fileName = json.getString("filename");
                callback = json.getString("callback");
            }

            // An empty input starts recording with an empty path and callback; the file name
            // becomes "sample_1".
            wn2TakeVoice(name, fileName, callback, privacy);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares voice recording. It stores a scheme-stripped path, the file name and the overwrite
     * flag in a request bundle, picks storage from the path, and moves to the recording screen.
     */
    public void wn2MediaVoice(String path, String fileName, String callback, String overwrite) {

        // A missing file name defaults to "sample_1".
        if (TextUtils.isEmpty(fileName)) {
            fileName = "sample_1";
        }

        RequestParams bundle = new RequestParams();
        // Unlike wn2TakeVoice, the path has its scheme removed before it goes to the recording
        // screen.
        bundle.putParam("path", PathUtils.removeSCHEME(path));
        bundle.putParam("FileName", fileName);
        bundle.putParam("overwrite", overwrite);


        Logger.debug("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callback);
        this.callerObject.getParameters().putParam("TakeVoice_Callback", callback);

        // Empty paths and paths under "/media/voice" keep the default INTERNAL storage.
        boolean save = false;
        // Only media paths, media links and external links select EXTERNAL storage.
        if(!TextUtils.isEmpty(path) && !path.startsWith("/media/voice")) {
            if(PathUtils.isMediaLink(path) ||
                    PathUtils.isMediaPath(path) ||
                    PathUtils.isExtLink(path) ||
                    path.contains("ext://")) {
                save = true;
            } else {
                save = false;
            }
        }
        this.callerObject.getParameters().putParam("TARGET_STORAGE", save ? "EXTERNAL" : "INTERNAL");

        // The request bundle goes with the move; the callback travels through the activity
        // parameter store instead.
        AppConfigLoader.getInstance().getController().actionMoveActivity(61450, AppUtils.getActionType(null), this.callerObject, null, bundle);

    }

    /**
     * Legacy photo capture: frees the shared camera, picks a file name, and maps privacy to
     * storage. The direction is always the back camera.
     */
    public void wn2TakePhoto(String path, String getJSMethod, String fileName, String privacy) {

        if(AppConfigLoader.camera != null ) {
            AppConfigLoader.camera.release();
            AppConfigLoader.camera = null;
        }
        // Only an empty or null path becomes "/"; unlike wn2MediaPhoto, paths under "/media/photo"
        // are kept.
        if(TextUtils.isEmpty(path))
            path = "/";

        String fileName_ = "";
        // The literal path "COMMON" means the shared media folder with a ".jpg" name; any other
        // path gets a numbered name inside the app path.
        if (!"COMMON".equals(path)) {
            fileName_ = AppUtils.getNameWithNumber(path, "PHOTO", fileName).replaceAll("//", "/");
        } else {
            fileName_ = AppUtils.getMeidaPath(fileName, ".jpg", "Y");
        }
        this.callerObject.getParameters().putParam("TakePhoto_Callback", getJSMethod);
        this.callerObject.getParameters().putParam("TakePhoto_URI", fileName_);
        // This legacy route has no direction option.
        this.callerObject.getParameters().putParam("TakePhoto_Direction", "BACK");

        // Privacy null, empty or "NO" means EXTERNAL storage; anything else INTERNAL.
        if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(61448, AppUtils.getActionType(null), this.callerObject, null, null);
    }

    /**
     * Defaults privacy to "NO", which selects external storage.
     */
    public void wn2TakeVoice(String recodeName, String fileName, String getJSMethod) {
        this.wn2TakeVoice(recodeName, fileName, getJSMethod, "NO");
    }

    /**
     * Same as wnTakeVoice: the path goes on raw, with no overwrite flag, and privacy chooses
     * storage.
     */
    public void wn2TakeVoice(String recodeName, String fileName, String getJSMethod, String privacy) {

        if (TextUtils.isEmpty(fileName)) {
            fileName = "sample_1";
        }

        RequestParams bundle = new RequestParams();
        // The path is not scheme-stripped here, unlike wn2MediaVoice.
        bundle.putParam("path", recodeName);
        bundle.putParam("FileName", fileName);

        this.callerObject.getParameters().putParam("TakeVoice_Callback", getJSMethod);

        // Privacy null, empty or "NO" means EXTERNAL storage.
        if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(61450, AppUtils.getActionType(null), this.callerObject, null, bundle);

    }

    /**
     * Lists the subfolders of a media folder with their direct file counts and sends
     * {"mediaFolderInfo":[...]} to the callback.
     */
    public void wn2GetMediaFolderInfo(String path, String mediaType, String getJSMethod, String privacy) {

        // Every media type sets dir here, because unknown types fall back to the photo root.
        File dir = null;

        // path.substring(1) drops the leading "/", so "/trip" lists ".../trip" and an empty path
        // throws.
        if ("PHOTO".equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNativeInternal + path.substring(1));
            }

        } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strVideoForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strVideoForNativeInternal + path.substring(1));
            }
        } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {

            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strRecForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strRecForNativeInternal + path.substring(1));
            }
        } else {
            // any other media type is handled as a photo
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNative + path.substring(1));
            } else {
                dir = new File(AppConfigLoader.getInstance().g_strPhotoForNativeInternal + path.substring(1));
            }
        }

        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return (file.isDirectory());
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return (!file.isDirectory());
            }
        };

        // No callback is sent when the folder is missing or is not a directory.
        if (dir.isDirectory()) {
            File[] list = dir.listFiles(dirFilter);

            JSONObject resultObj = new JSONObject();

            JSONArray jsonArray = new JSONArray();

            try {
                for (int i = 0; i < list.length; i++) {
                    JSONObject dataObj = new JSONObject();

                    File[] inList = list[i].listFiles(fileFilter);

                    dataObj.put("name", list[i].getName());

                    // An unreadable subfolder, for which listFiles returns null, is reported with
                    // 0 files.
                    dataObj.put("subFileCnt", (inList != null ? inList.length : 0));

                    jsonArray.put(dataObj);
                }
                resultObj.put("mediaFolderInfo", jsonArray);
            } catch (JSONException e) {
                Logger.printTrace(e);
            }

            // The same payload as wnGetMediaFolderInfo, written without the space after "(".
            final StringBuffer sb_MediaFolderInfo = new StringBuffer("javascript:" + getJSMethod + "(" + resultObj
                    + ")");
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    webView.loadUrl(sb_MediaFolderInfo.toString());
                }
            });
        }

    }

    /**
     * Defaults the MAM flag to "N".
     */
    public void wn2TakeMovie(String path, String getJSMethod, String fileName, String privacy) {
        this.wn2TakeMovie(path, getJSMethod, fileName, privacy, "N");
    }

    /**
     * Legacy video capture: frees the shared camera, picks a file name, and maps privacy to
     * storage. The direction is always the back camera.
     */
    public void wn2TakeMovie(String path, String getJSMethod, String fileName, String privacy, String is_mam) {
        if(AppConfigLoader.camera != null ) {
            AppConfigLoader.camera.release();
            AppConfigLoader.camera = null;
        }
        // An empty path becomes "/"; a null path throws here.
        if(path.length() == 0 ) {
            path = "/";
        }
        String fileName_ = "";
        // Any path other than "COMMON" gets a numbered name inside that path.
        if (!"COMMON".equals(path)) {
            fileName_ = AppUtils.getNameWithNumber(path, "MOVIE", fileName).replaceAll("//", "/");
        } else {
            // With "COMMON" the file name goes on raw; unlike wn2TakePhoto, no media-folder path
            // is built.
            fileName_ = fileName;
        }
        this.callerObject.getParameters().putParam("TakeMovie_Callback", getJSMethod);
        this.callerObject.getParameters().putParam("TakeMovie_URI", fileName_);
        this.callerObject.getParameters().putParam("TakeMovie_Direction", "BACK");
        this.callerObject.getParameters().putParam("IS_MAM", is_mam);

        // Privacy null, empty or "NO" means EXTERNAL storage.
        if (privacy == null || privacy.equals("") || privacy.equals("NO")) {

            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        } else {

            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(61449, AppUtils.getActionType(null), this.callerObject, null, null);
    }

    /**
     * Legacy listing with a different result shape. Media store rows carry the absolute file path
     * in "path", while disk-only entries carry the folder path. Dates use "saveDate", "startDate"
     * and "endDate". The callback gets two arguments: a status string (SUCCESS, FAIL or EMPTY) and
     * an object holding "mediaFileInfo".
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public void wnGetMediaFilesInfo(String reserved, String mediaType, String getJSMethod, String privacy) {

        StringBuffer sb = new StringBuffer();
        StringBuffer searchPath = new StringBuffer();
        Uri media = null;
        String[] projection = null;
        // Unknown media types match no branch below, so media and projection stay null.
        boolean isPhoto = false;

        if ("PHOTO".equals(mediaType.trim())) {
            media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            sb.append(Media.DATA);
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strPhotoForNativeInternal);
            }
            // The photo projection has four columns; index 4 is read only for non-photos.
            projection = new String[] { Media.DATA, Media.DISPLAY_NAME, Media.DATE_MODIFIED, Media.SIZE };
            isPhoto = true;
        } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {

            media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            sb.append(Media.DATA);
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strVideoForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strVideoForNativeInternal);
            }
            projection = new String[] { Video.VideoColumns.DATA, Video.VideoColumns.DISPLAY_NAME,
                    Video.VideoColumns.DATE_MODIFIED, Video.VideoColumns.SIZE, Video.VideoColumns.DURATION };
            isPhoto = false;

        } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {
            media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            sb.append(Media.DATA);
            if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
                searchPath.append(AppConfigLoader.getInstance().g_strRecForNative);
            } else {
                searchPath.append(AppConfigLoader.getInstance().g_strRecForNativeInternal);
            }
            projection = new String[] { Audio.Media.DATA, Audio.Media.DISPLAY_NAME, Audio.Media.DATE_MODIFIED,
                    Audio.Media.SIZE, Audio.Media.DURATION };
            isPhoto = false;
        }

        // As in wn2GetMediaFilesInfo, "/" means the root, and otherwise the first "/" is dropped
        // before appending.
        if (!"/".equals(reserved)) {
            searchPath.append(reserved.replaceFirst("/", ""));
        }

        sb.append(" like ?");

        // The same prefix pattern matches every depth; the parent check below keeps direct
        // children only.
        Cursor mediaCursor = callerObject.getContentResolver().query(media, projection, sb.toString(),
                new String[] { (searchPath + "/%") }, null);

        mediaCursor.moveToFirst();
        JSONObject resultObj = new JSONObject();

        JSONArray jsonArray = new JSONArray();
        // files listed from the media store, which the disk listing below leaves out
        Set<File> listed = new HashSet<File>();

        String status = "SUCCESS";
        try {
            if (mediaCursor.getCount() > 0) {

                SimpleDateFormat sdf_start = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat sdf_duration = new SimpleDateFormat("HHmmssSSS");

                do {
                    JSONObject dataObj = new JSONObject();

                    File file = new File(mediaCursor.getString(0));
                    // Exists and direct-child checks are combined, so rows for deleted files or
                    // nested folders are dropped.
                    if (file.exists() && searchPath.toString().equals(file.getParent())) {

                        // Here "path" holds the absolute file path, not a relative form.
                        dataObj.put("path", mediaCursor.getString(0));
                        dataObj.put("name", mediaCursor.getString(1));
                        dataObj.put("size", mediaCursor.getLong(3));
                        if(!isPhoto) {
                            // duration is shifted by a fixed 9 hour offset before formatting
                            dataObj.put("duration", sdf_duration.format((mediaCursor.getLong(4) - 32400000L)));
                            long endDate = mediaCursor.getLong(2);
                            if( endDate < 1_000_000_000_000L ){ endDate *= 1000; }
                            // For video and audio, "endDate" is the modification time and
                            // "startDate" that time minus the duration.
                            dataObj.put("endDate", sdf_start.format(endDate));
                            endDate = endDate - mediaCursor.getLong(4);
                            dataObj.put("startDate", sdf_start.format(endDate));
                        } else {
                            long saveDate = mediaCursor.getLong(2);
                            if( saveDate < 1_000_000_000_000L ){ saveDate *= 1000; }
                            // Photos get one "saveDate"; seconds from the media store are scaled
                            // to milliseconds first.
                            dataObj.put("saveDate", sdf_start.format(saveDate));
                        }
                        jsonArray.put(dataObj);
                        listed.add(file);
                    }

                } while (mediaCursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.printTrace(e);
            status = "FAIL";
        } finally {
            mediaCursor.close();
        }

        // also list the files and sub folders found on disk that the media store did not list
        File f = null;

        f = new File(searchPath.toString());
        FileFilter dirFilter = new FileFilter() {
            public boolean accept(File file) {
                return (file.isDirectory());
            }
        };

        FileFilter fileFilter = new FileFilter() {
            public boolean accept(File file) {
                return (!file.isDirectory());
            }
        };

        if (f.isDirectory()) {
            File[] list = f.listFiles(dirFilter);

            SimpleDateFormat sdf_start = new SimpleDateFormat("yyyyMMddHHmmss");

            File[] subDir = f.listFiles();
            try {
                for (int i = 0; i < subDir.length; i++) {
                    // Files already reported from the media store are not listed again.
                    if (listed.contains(subDir[i])) {
                        continue;
                    }
                    JSONObject dataObj = new JSONObject();
                    // Disk entries report the folder as "path"; the file name is only in "name".
                    dataObj.put("path", searchPath.toString());
                    dataObj.put("name", subDir[i].getName());
                    dataObj.put("size", subDir[i].length());
                    long saveDate = subDir[i].lastModified();
                    if( saveDate < 1_000_000_000_000L ){ saveDate *= 1000; }
                    if (isPhoto) {
                        // Photos found only on disk get "saveDate" from the file's modification
                        // time.
                        dataObj.put("saveDate", sdf_start.format(saveDate));
                    } else {

                        try {
                            MediaMetadataRetriever duration = new MediaMetadataRetriever();
                            duration.setDataSource(searchPath + "/" + subDir[i].getName());

                            String time = duration.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                            // Subtracting the raw zone offset lets the local formatter print
                            // elapsed time, as in wn2GetMediaFilesInfo.
                            Date time2 = new Date(Long.parseLong(time) - TimeZone.getDefault().getRawOffset());
                            dataObj.put("duration", sdf.format(time2));
                            long endDate = saveDate - Long.parseLong(time);
                            dataObj.put("startDate", sdf_start.format(endDate));
                            dataObj.put("endDate", sdf_start.format(saveDate));
                            duration.release();
                        } catch (Exception e) {
                            e.printStackTrace();

                            // If the duration cannot be read, the entry falls back to a
                            // photo-style "saveDate".
                            dataObj.put("saveDate", sdf_start.format(saveDate));
                        }

                    }

                    jsonArray.put(dataObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // Subfolder contents are added as name-only entries "folder/file", one level deep.
                for (int i = 0; i < list.length; i++) {
                    File[] inList = list[i].listFiles(fileFilter);
                    for (int m = 0; m < inList.length; m++) {
                        JSONObject dataObj = new JSONObject();

                        dataObj.put("name", list[i].getName() + "/" + inList[m].getName());
                        jsonArray.put(dataObj);
                    }
                }
                // "mediaFileInfo" is attached only when the folder exists on disk.
                resultObj.put("mediaFileInfo", jsonArray);
            } catch (JSONException e) {
                Logger.printTrace(e);
                status = "FAIL";
            }
        }
        // An empty result gives status "EMPTY" rather than FAIL.
        if (jsonArray.length() <= 0) {
            status = "EMPTY";
        }

        // The status is passed as a quoted string first, then the object literal.
        final StringBuffer sb_MediaFilesInfo = new StringBuffer("javascript:" + getJSMethod + "( '" + status + "',"
                + resultObj + ")");
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(sb_MediaFilesInfo.toString());
            }
        });
    }

    /**
     * Legacy voice capture with the same behavior as wn2TakeVoice: the raw path and file name go
     * in the bundle, and privacy chooses storage.
     */
    public void wnTakeVoice(String recodeName, String fileName, String getJSMethod, String privacy) {

        if (TextUtils.isEmpty(fileName)) {
            fileName = "sample_1";
        }

        RequestParams bundle = new RequestParams();
        bundle.putParam("path", recodeName);
        bundle.putParam("FileName", fileName);

        // The callback key is the same one the wn2 voice methods use, so the newest request's
        // callback replaces any earlier one.
        this.callerObject.getParameters().putParam("TakeVoice_Callback", getJSMethod);

        if (privacy == null || privacy.equals("") || privacy.equals("NO")) {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        } else {
            this.callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }

        AppConfigLoader.getInstance().getController().actionMoveActivity(61450, AppUtils.getActionType(null), this.callerObject, null, bundle);
    }

    /**
     * Removes the listed media files and their media store entries.
     *
     * @param files       : JSON object holding the "files" array
     * @param mediaType   : PHOTO, MOVIE/VIDEO or VOICE/AUDIO
     * @param getJSMethod : JS callback name
     * @param privacy     : anything but empty or "NO" selects the internal folder
     */
    public void wnRemoveMediaFilesInfo(String files, String mediaType, String getJSMethod, String privacy) {

        // Stays SUCCESS unless JSON parsing fails; skipped or undeletable names do not change it.
        String status = "SUCCESS";

        try {
        	// The input must be a JSON object with a "files" array of names.
        	JSONObject obj = new JSONObject(files);
            String fileRoot = null;

            StringBuffer sb = new StringBuffer();
            Uri media = null;
            if ("PHOTO".equals(mediaType.trim())) {
                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strPhotoForNative;
                }

                media = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                sb.append(MediaStore.Images.Media.DATA);
            } else if ("MOVIE".equals(mediaType.trim()) || "VIDEO".equals(mediaType.trim())) {

                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strVideoForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strVideoForNative;
                }

                media = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                sb.append(MediaStore.Video.Media.DATA);
            } else if ("VOICE".equals(mediaType.trim()) || audioMediaType.equals(mediaType.trim())) {

                if (privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    fileRoot = AppConfigLoader.getInstance().g_strRecForNativeInternal;
                } else {
                    fileRoot = AppConfigLoader.getInstance().g_strRecForNative;
                }

                media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                sb.append(MediaStore.Audio.Media.DATA);
            }

            // The root's trailing separator is dropped so that names beginning with "/" join with
            // a single slash.
            fileRoot = fileRoot.substring(0, fileRoot.length() - 1);
            sb.append(" like ? ");

            // A missing "files" key throws JSONException and turns the status to FAIL.
            JSONArray jsonArray = obj.getJSONArray("files");

            for (int i = 0; i < jsonArray.length(); i++) {
                String fileName = jsonArray.getString(i);

                File f = null;
                String base;
                String externalDir = AppConfigLoader.getInstance().getExternalFilesDir();
                String internalDir = AppConfigLoader.getInstance().getInternalFilesDir();

                // Names are compared as given, without the PathUtils resolution that
                // removeMediaFiles does.
                if (fileName.startsWith(externalDir)) {
                    base = externalDir;
                    f = new File(fileName);
                } else if (fileName.startsWith(internalDir)) {
                    base = internalDir;
                    f = new File(fileName);
                } else {
                    // Relative names are joined to the media root chosen by type and privacy, and
                    // must stay inside it.
                    base = fileRoot;
                    f = new File(fileRoot + fileName);
                }
                // Missing files and names resolving outside their base are skipped without
                // changing the status.
                if (f.exists() && isInsideFolder(f, base)) {
                    if (f.isDirectory()) {
                        deleteRecursively(f);
                        // Removing a folder also removes every media store row below it, through
                        // the "%" prefix match.
                        callerObject.getContentResolver().delete(media, sb.toString(),
                                new String[] { (f.getAbsolutePath() + "%") });

                    } else {
                        f.delete();
                        callerObject.getContentResolver().delete(media, sb.toString(),
                                new String[] { (f.getAbsolutePath()) });
                    }
                }
            }
        } catch (JSONException e) {
            Logger.printTrace(e);
            status = "FAIL";
        }

        // The page is notified only when a callback name is given.
        if (!TextUtils.isEmpty(getJSMethod)) {
            // The callback gets the status as a single quoted string argument.
            final StringBuffer sb_MediaFilesInfo = new StringBuffer("javascript:" + getJSMethod + "( '" + status + "')");
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                	LogHelper.error(sb_MediaFilesInfo.toString());
                    webView.loadUrl(sb_MediaFilesInfo.toString());
                }
            });
        }

    }

    /**
     * Passes the activity and WebView to CommonWebInterface, which holds the callerObject and
     * webView used by all methods.
     */
    public WNInterfaceMedia(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);


        // The static flag makes the three info lines appear only for the first instance.
        if( !loggedVersion ) {
            LogHelper.warn(versionInfo);
            LogHelper.warn(releaseDateInfo);
            LogHelper.warn(nameInfo);
            loggedVersion = true;
        }

    }

    /**
     * URL Schema Check
     * http,file...
     */
    public static boolean isUrlScheme(String url)
    {
        if(url.startsWith("http://") || url.startsWith("https://")||url.startsWith("file://")||url.startsWith("content://"))
        {
            return true;
        }
        else return false;
    }

}
