/*
 * Holds one album row read from a cursor, keeping its bucket id, cover URI text, display name and
 * item count as given. valueOf reads the current row's columns by name, and isAll tells the
 * all-media row apart by its id.
 */
package app.client.library.addon.media.ui_picker;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * One row of the album list (AlbumAdapter's merged cursor: bucket_id, bucket_display_name, uri,
 * count).
 */
public class Album {

    /**
     * Id of the row that stands for every album; isAll compares against it with equals, so a null
     * id gives false.
     */
    public static final String ALBUM_ID_ALL = "-1";

    private final String id;
    private final String coverUri;
    private final String displayName;
    private final long count;

    Album(String id, String coverUri, String displayName, long count) {
        this.id = id;
        this.coverUri = coverUri;
        this.displayName = displayName;
        this.count = count;
    }

    public static Album valueOf(Cursor cursor) {
        return new Album(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID)),
                cursor.getString(cursor.getColumnIndex(AlbumAdapter.COLUMN_URI)),
                cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME)),
                cursor.getLong(cursor.getColumnIndex(AlbumAdapter.COLUMN_COUNT)));
    }

    public String getId() {
        return id;
    }

    public Uri getCoverUri() {
        // The cover is kept as text and parsed anew on each call; a row without a cover gives null
        // instead of a parsed URI.
        return coverUri == null ? null : Uri.parse(coverUri);
    }

    public String getDisplayName(Context context, Resources resources) {
        return displayName;
    }

    public long getCount() {
        return count;
    }

    public boolean isAll() {
        return ALBUM_ID_ALL.equals(id);
    }

    @Override
    public String toString() {
        return "Album{" + id + ", " + displayName + ", " + count + "}";
    }
}
