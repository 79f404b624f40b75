/*
 * Turns a URI into a file path by trying, in order, the file scheme, document URIs of three known
 * providers, and then any other content URI. The document and content cases end in getDataColumn,
 * which asks the provider for the _data column of the first matching row; unmatched cases return
 * null.
 */
package app.util2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * File system path behind a content or file URI.
 */
public class UriPathUtils {

	/**
	 * The file path a URI stands for, or null when none can be found. Handles file URIs,
	 * documents of the external storage, downloads and media providers, and content URIs whose
	 * provider has a _data column.
	 */
	public static String getPath(Context context, Uri uri) {
		// A null URI returns null before getScheme is called on it.
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// External storage ids are "volume:relative path"; the split limit of 2 keeps any
				// later colons inside the path, e.g. "primary:DCIM/a:b.jpg" gives the storage root
				// + "/DCIM/a:b.jpg".
				String[] split = docId.split(":", 2);
				if ("primary".equalsIgnoreCase(split[0])) {
					// A bare "primary" id with no colon yields just the storage root; other
					// volumes fall through to null.
					return Environment.getExternalStorageDirectory() + (split.length > 1 ? "/" + split[1] : "");
				}
				return null;
			}
			if ("com.android.providers.downloads.documents".equals(authority)) {
				// A "raw:" id carries the path itself, e.g. "raw:/sdcard/Download/a.pdf" returns
				// "/sdcard/Download/a.pdf".
				if (docId.startsWith("raw:")) {
					return docId.substring("raw:".length());
				}
				try {
					// Any other downloads id must be a numeric row id; a non-numeric one throws
					// NumberFormatException and gives null.
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			}
			if ("com.android.providers.media.documents".equals(authority)) {
				// Media ids are "type:rowid", e.g. "image:42" queries the images table with
				// _id=42; unknown types use the files table.
				String[] split = docId.split(":", 2);
				Uri contentUri;
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				} else {
					contentUri = MediaStore.Files.getContentUri("external");
				}
				// An id with no colon has no row id to select, so nothing is queried.
				if (split.length < 2) {
					return null;
				}
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
			return null;
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/** The _data column of the first row, or null. */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String[] projection = { MediaStore.MediaColumns.DATA };
		// try-with-resources closes the cursor; query may return null, which the check below
		// handles.
		try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				// getColumnIndex returns -1 when the provider has no _data column.
				if (index >= 0) {
					String path = cursor.getString(index);
					// An empty path is reported the same as a missing one.
					return TextUtils.isEmpty(path) ? null : path;
				}
			}
		} catch (Exception e) {
			// A query failure is logged and falls through to null.
			Logger.printTrace(e);
		}
		return null;
	}
}
