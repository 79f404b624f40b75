/*
 * Serves media store requests from an in-memory list of rows, under the media authority the app's
 * MediaStore URIs use. add and insert put a new row at the front of rows. select filters rows by
 * the URI's table and id segments and by the column conditions in a selection, and query, getType,
 * openFile and delete all go through it. rows and nextId are static and shared by every call, so
 * register must run before each test to reset them.
 */
package kr.co.pelterio.membership;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

/**
 * Plays the device's media store ("media" authority) for tests: rows kept in memory, the
 * selections the app sends ("col=?", "col like ?", OR within one column), "scan_file" calls that
 * add the scanned file, and file reads of a row's _data.
 */
public class MediaStoreHost extends ContentProvider {

	/**
	 * Default projection when query gets null; it also sets the cursor's column order.
	 */
	static final String[] COLUMNS = { "_id", "_data", "_display_name", "mime_type", "_size", "date_modified", "date_added",
			"datetaken", "duration", "orientation", "bucket_id", "bucket_display_name", "media_type" };
	/**
	 * Matches only "column = ?" or "column like ?" in any case. Each match uses the next selection
	 * argument in order, and other text in the selection is ignored.
	 */
	private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|like)\\s*\\?", Pattern.CASE_INSENSITIVE);

	/**
	 * Kept newest first, because add always inserts at index 0.
	 */
	static final List<Map<String, Object>> rows = new ArrayList<>();
	static long nextId = 1;

	public static MediaStoreHost register() {
		rows.clear();
		nextId = 1;
		return Robolectric.setupContentProvider(MediaStoreHost.class, "media");
	}

	/** Adds a row for file (as the store does when it scans it) and returns its content URI. */
	public static Uri add(File file, String mimeType) {
		Map<String, Object> row = new HashMap<>();
		long id = nextId++;
		// lastModified is in milliseconds; the store columns hold seconds.
		long seconds = file.lastModified() / 1000;
		row.put("_id", id);
		row.put("_data", file.getAbsolutePath());
		row.put("_display_name", file.getName());
		row.put("mime_type", mimeType);
		row.put("_size", file.length());
		row.put("date_modified", seconds);
		// Adding the id keeps date_added distinct and rising even for files from the same second:
		// two files at 1000 s with ids 1 and 2 get 1001 and 1002.
		row.put("date_added", seconds + id);
		row.put("duration", mimeType.startsWith("image") ? null : 4000L);
		row.put("orientation", 0);
		// Files in one folder share a bucket_id, because it comes from the parent path's hash.
		row.put("bucket_id", String.valueOf(file.getParent().hashCode()));
		row.put("bucket_display_name", file.getParentFile().getName());
		row.put("media_type", mimeType.startsWith("image") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
				: mimeType.startsWith("video") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
		rows.add(0, row);
		return uriOf(row);
	}

	static Uri uriOf(Map<String, Object> row) {
		String mime = (String) row.get("mime_type");
		// The content table follows the mime prefix; for example an image row with id 2 gets the
		// images EXTERNAL_CONTENT_URI with /2 appended.
		Uri base = mime.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
				: mime.startsWith("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		return ContentUris.withAppendedId(base, (Long) row.get("_id"));
	}

	static String mimeOf(String name) {
		// Uses the text after the last dot, or the whole name when there is no dot. For example
		// "note.m4a" gives m4a, and any unlisted extension maps to audio/mp4.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
			case "jpg": case "jpeg": return "image/jpeg";
			case "png": return "image/png";
			case "mp4": return "video/mp4";
			default: return "audio/mp4";
		}
	}

	private static List<Map<String, Object>> select(Uri uri, String selection, String[] args) {
		List<String> segments = uri.getPathSegments();
		// For a path such as external/images/media/5, segment 1 picks the table and segment 3 the
		// id. Shorter paths mean all rows ("file") and no id filter.
		String table = segments.size() > 1 ? segments.get(1) : "file";
		Long id = segments.size() > 3 ? Long.valueOf(segments.get(3)) : null;
		Map<String, List<String>> conditions = new LinkedHashMap<>();
		if (selection != null) {
			Matcher m = CONDITION.matcher(selection);
			int arg = 0;
			while (m.find()) {
				// Keys join the column and operator, so repeated conditions on one column collect
				// into one list and are ORed. For example "mime_type=? OR mime_type=?" with
				// image/jpeg and image/png becomes one key with two values, and distinct keys are
				// ANDed below.
				conditions.computeIfAbsent(m.group(1) + " " + m.group(2).toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(args[arg++]);
			}
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			String mime = (String) row.get("mime_type");
			// Any table name other than file, images or video is treated as audio.
			boolean inTable = table.equals("file") || mime.startsWith(table.equals("images") ? "image" : table.equals("video") ? "video" : "audio");
			if (!inTable || (id != null && !id.equals(row.get("_id")))) {
				continue;
			}
			boolean match = true;
			for (Map.Entry<String, List<String>> c : conditions.entrySet()) {
				String[] key = c.getKey().split(" ");
				// String.valueOf turns a missing value into "null" and numbers into text, so
				// numeric columns are compared as text.
				String value = String.valueOf(row.get(key[0]));
				boolean any = false;
				for (String want : c.getValue()) {
					// For like, the wanted text is quoted and each % becomes .* outside the quote;
					// for example "%/DCIM/%" matches any path containing /DCIM/.
					any |= key[1].equals("like") ? value.matches(Pattern.quote(want).replace("%", "\\E.*\\Q")) : value.equals(want);
				}
				match &= any;
			}
			if (match) {
				found.add(row);
			}
		}
		return found;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String[] columns = projection == null ? COLUMNS : projection;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : select(uri, selection, args)) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// An existing row whose _data equals the path is returned unchanged. Otherwise a row is
		// added only when the file exists, and any other method gets an empty Bundle.
		if ("scan_file".equals(method)) {
			File file = new File(arg);
			for (Map<String, Object> row : rows) {
				if (arg.equals(row.get("_data"))) {
					out.putParcelable(Intent.EXTRA_STREAM, uriOf(row));
					return out;
				}
			}
			if (file.isFile()) {
				out.putParcelable(Intent.EXTRA_STREAM, add(file, mimeOf(file.getName())));
			}
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		List<Map<String, Object>> found = select(uri, null, null);
		// Returns null when no row matches the URI.
		return found.isEmpty() ? null : (String) found.get(0).get("mime_type");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<Map<String, Object>> found = select(uri, null, null);
		if (found.isEmpty()) {
			throw new FileNotFoundException(uri.toString());
		}
		// The file always opens read-only, whatever mode was asked for.
		return ParcelFileDescriptor.open(new File((String) found.get(0).get("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Builds the row from the inserted _data path and mime_type only.
		return add(new File(values.getAsString("_data")), values.getAsString("mime_type"));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		List<Map<String, Object>> found = select(uri, selection, args);
		// Removes the matched rows and reports how many there were.
		rows.removeAll(found);
		return found.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Updates change nothing and report zero rows.
		return 0;
	}
}
