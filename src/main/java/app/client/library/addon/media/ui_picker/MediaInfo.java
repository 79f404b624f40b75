/*
 * Describes one listed or picked media item by store id, content URI, MIME type and duration, and
 * converts it to and from a cursor row, a JSON array and a Parcel. The cursor form derives the URI
 * from the id and MIME type, and the JSON form derives the id from the URI. Both forms therefore
 * keep id and URI in step, which equals and hashCode rely on.
 */
package app.client.library.addon.media.ui_picker;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.media.MediaTypes;

/**
 * One row of the picker's grid: a media-store item (or the capture tile, id -1).
 */
public class MediaInfo implements Parcelable {

    public final long id;
    public final Uri uri;
    public final String mimeType;
    public final long duration;

    public MediaInfo(long id, Uri uri, String mimeType, long duration) {
        this.id = id;
        this.uri = uri;
        this.mimeType = mimeType;
        this.duration = duration;
    }

    /** Reads _id, mime_type and duration of the cursor's current row. */
    public static MediaInfo valueOf(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        int mimeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        // A cursor lacking the mime_type or duration column gives "" or 0 instead of failing.
        String mimeType = mimeIndex < 0 ? "" : cursor.getString(mimeIndex);
        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        long duration = durationIndex < 0 ? 0 : cursor.getLong(durationIndex);
        Uri uri = null;
        // The capture tile (id -1) gets no URI. Other ids are appended to the images, video or
        // generic files collection, chosen by MIME type; for example, id 42 with image/png becomes
        // the images collection URI plus /42.
        if (id != -1) {
            uri = ContentUris.withAppendedId(MediaTypes.isImage(mimeType) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaTypes.isVideo(mimeType) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Files.getContentUri("external"), id);
        }
        return new MediaInfo(id, uri, mimeType, duration);
    }

    /** A JSON array of {uri, mimeType, duration}; an empty string gives an empty list. */
    public static List<MediaInfo> valueOf(String json) {
        List<MediaInfo> list = new ArrayList<>();
        if (json == null || json.trim().isEmpty()) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Uri uri = Uri.parse(item.getString("uri"));
                // parseId reads the id from the URI's last segment, so a URI not ending in a
                // number throws and is caught below. A missing mimeType or duration becomes "" or
                // 0.
                list.add(new MediaInfo(ContentUris.parseId(uri), uri, item.optString("mimeType"), item.optLong("duration")));
            }
        } catch (JSONException | RuntimeException e) {
            // One bad entry empties the whole result, so callers get every item or none, never a
            // partial list.
            list.clear();
        }
        return list;
    }

    public boolean isImage() {
        return MediaTypes.isImage(mimeType);
    }

    public boolean isVideo() {
        return MediaTypes.isVideo(mimeType);
    }

    public boolean isCapture() {
        return id == -1;
    }

    public Uri getContentUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaInfo)) {
            return false;
        }
        MediaInfo other = (MediaInfo) o;
        return id == other.id && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        // Matches equals: equal items either share an equal URI, or both have a null URI and the
        // same id.
        return uri == null ? (int) id : uri.hashCode();
    }

    @Override
    public String toString() {
        return "MediaInfo{" + uri + ", " + mimeType + ", " + duration + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the constructor argument order read back in createFromParcel.
        dest.writeLong(id);
        dest.writeParcelable(uri, flags);
        dest.writeString(mimeType);
        dest.writeLong(duration);
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in.readLong(), in.readParcelable(Uri.class.getClassLoader()), in.readString(), in.readLong());
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
