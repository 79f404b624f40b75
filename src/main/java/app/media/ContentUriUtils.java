package app.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.OpenableColumns;

import app.util2.Logger;

/**
 * File facts behind a content URI, and debug dumps of intents and cursors.
 */
public final class ContentUriUtils {

    private ContentUriUtils() {
    }

    /** The display name the provider gives, or the URI's last segment. */
    public static String getFilename(Context context, Uri uri) {
        String name = queryOpenable(context, uri, OpenableColumns.DISPLAY_NAME);
        return name != null ? name : uri.getLastPathSegment();
    }

    /** The size in bytes as a decimal string, "0" when the provider does not know it. */
    public static String getFileSize(Context context, Uri uri) {
        String size = queryOpenable(context, uri, OpenableColumns.SIZE);
        return size != null ? size : "0";
    }

    private static String queryOpenable(Context context, Uri uri, String column) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Logger.printTrace(e);
        }
        return null;
    }

    public static void debugIntent(String tag, Intent intent) {
        Logger.d(tag, intent == null ? "intent = null" : intent + " extras = " + intent.getExtras());
    }

    public static void debugCursor(String tag, Cursor cursor) {
        if (cursor == null) {
            Logger.d(tag, "cursor = null");
            return;
        }
        int position = cursor.getPosition();
        Logger.d(tag, DatabaseUtils.dumpCursorToString(cursor));
        cursor.moveToPosition(position);
    }
}
