/*
 * Builds a three-row album list for a RecyclerView from the MediaStore files table: an "All" row,
 * an "Image" row and a "Video" row. The constructor and update() each run loadCursor, which
 * queries images and videos of nonzero size newest first, then buildAlbumCursor, which tallies
 * counts from that query and replaces it with a merged cursor of synthetic rows. The shared cursor
 * field is then repositioned by getAlbum, getSelectedAlbum, click handling and binding, each
 * turning the current row into an Album. selectedPosition, set on click, drives the selected
 * highlight. Layouts and view ids are resolved by name at runtime through the given Resources.
 */
package app.client.library.addon.media.ui_picker;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.media.MediaTypes;

public class AlbumAdapter extends RecyclerView.Adapter {
    private static final String TAG = "a";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_COUNT = "count";
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");
    /**
     * Column layout shared by all three synthetic MatrixCursors, so MergeCursor can stack them
     * with the same column indexes.
     */
    private static final String[] ALBUM_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            COLUMN_URI,
            COLUMN_COUNT};
    /**
     * Used below Q, where the GROUP BY selection yields one row per bucket; COUNT(*) aliased as
     * count carries that bucket's file count, read in buildAlbumCursor.
     */
    private static final String[] COUNT_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE,
            "COUNT(*) AS " + COLUMN_COUNT};
    /**
     * Used on Q and above, where each row is one file and counts as 1.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE};

    /**
     * Bound in order to the two ? placeholders of the selection: image first, then video.
     */
    private static final String[] MEDIA_TYPE_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO),
    };
    /**
     * Returns a new array one element longer and leaves the input as it was; for example {"IMAGE"}
     * plus "VIDEO" gives {"IMAGE", "VIDEO"}.
     */
    private static String[] appendToArray(String[] array, String value) {
        List<String> list = new ArrayList<>(Arrays.asList(array));
        list.add(value);
        return list.toArray(new String[0]);
    }

    private static boolean isBelowQ() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Picks the collection from the row's MIME type: Images for image types, Video for video
     * types, otherwise the generic external files collection. It then appends _ID, so id 42 with
     * an image type yields the Images URI ending in /42.
     */
    private static Uri getMediaUri(Cursor cursor) {
        final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
        final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
        return ContentUris.withAppendedId(MediaTypes.isImage(mimeType) ?
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                MediaTypes.isVideo(mimeType) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                        MediaStore.Files.getContentUri("external"), id);
    }

    private Context context;
    /**
     * Holds the raw query result only between loadCursor and buildAlbumCursor; after that it is
     * the merged album cursor.
     */
    private Cursor cursor;
    private List albums = new ArrayList();
    private OnItemClickListener listener;
    /**
     * Zero selects the "All" row until an item is clicked.
     */
    private int selectedPosition = 0;
    Resources resources;

    /**
     * Must run before buildAlbumCursor, which reads and closes this result. The DATE_ADDED DESC
     * order puts the newest item first, and that item becomes the "All" row's URI.
     */
    private void loadCursor() {
        // Below Android Q the selection closes early to append a GROUP BY on the bucket
        cursor = context.getContentResolver().query(
                filesUri,
                isBelowQ() ? COUNT_PROJECTION : PROJECTION,
                isBelowQ() ? "(media_type=? OR media_type=?) AND _size>0) GROUP BY (bucket_id" : "(media_type=? OR media_type=?) AND _size>0",
                MEDIA_TYPE_ARGS,
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    private Cursor buildAlbumCursor() {
        Cursor cursor = this.cursor;
        // Tallies rows per bucket id; three rows in bucket 7 give 7 mapped to 3. This pass leaves
        // the cursor past its last row.
        Map<Long, Long> countMap = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.BUCKET_ID));
                Long count = countMap.get(bucketId);
                if (count == null) {
                    count = 1L;
                } else {
                    count += 1;
                }
                countMap.put(bucketId, count);
            }
        }

        MatrixCursor videoAlbums = new MatrixCursor(ALBUM_PROJECTION);
        MatrixCursor imageAlbums =  new MatrixCursor(ALBUM_PROJECTION);

        String[] mediaTypeArr= new String[0];

        Uri albumUri = null;
        int albumCount = 0;
        int imageCount = 0;
        int videoCount = 0;


        // moveToFirst rewinds after the tally pass. Because of the descending date order, the
        // first row is the newest item.
        if (cursor != null && cursor.moveToFirst()) {
            albumUri =  getMediaUri(cursor);
            Set<Long> idSet = new HashSet<>();
            do {
                final String mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                // Below Q a bucket row holding 12 images adds 12; on Q and later every row adds 1.
                final int rowCount = isBelowQ() ? cursor.getInt(cursor.getColumnIndex(COLUMN_COUNT)) : 1;
                List listMediaType = new ArrayList<>(Arrays.asList(mediaTypeArr));
                // The branches exclude each other and are tried as image, video, then GIF. A row
                // reaching the GIF branch adds to neither imageCount nor videoCount, but still
                // adds to albumCount.
                if (MediaTypes.isImage(mimeType))
                {
                    imageCount = imageCount + rowCount;
                    if(!listMediaType.contains("image")){
                        mediaTypeArr = appendToArray(mediaTypeArr, "IMAGE");
                    }
                }else         if (MediaTypes.isVideo(mimeType)) {
                    videoCount = videoCount + rowCount;
                    if(!listMediaType.contains("video")){
                        mediaTypeArr = appendToArray(mediaTypeArr, "VIDEO");
                    }
                }else     if (MediaTypes.isGif(mimeType)) {
                    if(!listMediaType.contains("GIF")){
                        mediaTypeArr = appendToArray(mediaTypeArr, "GIF");
                    }
                }

                // This counts files. Below Q each row is one bucket carrying its file count.
                albumCount=albumCount+rowCount;

            } while (cursor.moveToNext());
        }
        MatrixCursor albums =  new MatrixCursor(ALBUM_PROJECTION);
        // ALBUM_ID_ALL fills both the _ID and bucket_id columns. The URI is null when the query
        // returned no rows, and the count is then 0.
        albums.addRow(new String[] {Album.ALBUM_ID_ALL, Album.ALBUM_ID_ALL, "All", null, albumUri == null ? null : albumUri.toString(), String.valueOf(albumCount)});
        // The Image row's URI is the whole Images collection rather than one item, and its count
        // is imageCount.
        imageAlbums.addRow(new String[] {MediaStore.Files.FileColumns._ID, "Image", "Image", String.valueOf(MediaTypes.JPEG), String.valueOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI), String.valueOf(imageCount)});
      String[] valuesVideo = new String[] {MediaStore.Files.FileColumns._ID, "Video", "Video", String.valueOf(MediaTypes.MPEG), String.valueOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI), String.valueOf(videoCount)};
        Log.e("videoAlbums::",Arrays.toString(valuesVideo));
        videoAlbums.addRow(valuesVideo);
        // The returned cursor holds only copied strings, so the query cursor can be closed here.
        if (cursor != null) {
            cursor.close();
        }


        // MergeCursor order fixes adapter positions: 0 is "All", 1 is "Image", 2 is "Video".
        // getItemCount therefore returns 3.
        return new MergeCursor(new Cursor[] {albums, imageAlbums, videoAlbums});
    }

    /**
     * context must be set before loadCursor queries through it. resources is read only when views
     * are created, so it may be assigned last.
     */
    public AlbumAdapter(Context context,Resources resources) {
        this.context = context;
        loadCursor();
        this.cursor = buildAlbumCursor();
        this.resources=resources;
    }

    /**
     * Moves the shared cursor, which binding and click handling also reposition, and reads the row
     * at position.
     */
    public Album getAlbum(int position) {
        cursor.moveToPosition(position);
        return Album.valueOf(cursor);
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    /**
     * Reads the row at selectedPosition, which is the "All" row until a click changes it.
     */
    public Album getSelectedAlbum() {
        cursor.moveToPosition(selectedPosition);
        return Album.valueOf(cursor);
    }

    /**
     * Closes the album cursor; call only once the adapter is no longer read or bound.
     */
    public void release() {
        cursor.close();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Closes the old album cursor, requeries and rebuilds, then notifies so every row rebinds with
     * new counts.
     */
    public void update() {
        if (cursor != null) {
            cursor.close();
        }
        loadCursor();
        cursor = buildAlbumCursor();
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(Album album, int position);
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout itemLayout;
        private final TextView nameText;
        private final TextView countText;

        public AlbumViewHolder(View itemView) {
            super(itemView);


            // These ids are looked up by name in the app package, so the item layout must define
            // views with these names.
            int rlayout_item = resources.getIdentifier("rlayout_item", "id",context.getPackageName());
            int txt_album_name = resources.getIdentifier("txt_album_name", "id",context.getPackageName());
            int txt_album_count = resources.getIdentifier("txt_album_count", "id",context.getPackageName());

            itemLayout = itemView.findViewById(rlayout_item);
            nameText = itemView.findViewById(txt_album_name);
            countText = itemView.findViewById(txt_album_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new StringBuilder().append("view ").append(getBindingAdapterPosition()).append(" clicked.");
                    // The position is stored before the callback, so the next bind highlights this
                    // row. No notify happens here, so the highlight changes only when rows are
                    // rebound.
                    selectedPosition = getBindingAdapterPosition();
                    if (listener != null) {
                        cursor.moveToPosition(getBindingAdapterPosition());
                        Album album = Album.valueOf(cursor);
                        listener.onItemClick(album, getBindingAdapterPosition());
                    }
                }
            });
        }

        /**
         * The row is marked selected only when its position equals selectedPosition.
         */
        public void bindView(Album album, int position,Resources resources) {
            nameText.setText(album.getDisplayName(context,resources));
            countText.setText(String.valueOf(album.getCount()));

            itemLayout.setSelected(selectedPosition == position);
        }
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Log.i(TAG, "onCreateViewHolder(ViewGroup viewGroup, int viewType) = " + viewType);

        // The item layout is looked up by name. It is inflated with attachToRoot false, so
        // RecyclerView can attach the view itself.
        int mp_album_list_item = resources.getIdentifier("mp_album_list_item", "layout",context.getPackageName());
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(mp_album_list_item, viewGroup, false);
        return new AlbumViewHolder(itemView);
    }

    /**
     * Bridges the raw Adapter signature to the typed overload. The cast holds because
     * onCreateViewHolder only ever creates AlbumViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        onBindViewHolder((AlbumViewHolder) viewHolder, position);
    }

    public void onBindViewHolder(AlbumViewHolder viewHolder, final int position) {
        Log.i(TAG, "onBindViewHolder(ViewHolder viewHolder, final int position) = " + position);

        // A position outside the merged cursor's rows throws instead of binding stale data.
        if (cursor.moveToPosition(position)) {
            viewHolder.bindView(Album.valueOf(cursor), position,resources);
        } else {
            throw new IllegalStateException("Could not move cursor to position " + position + " when trying to bind view holder");
        }
    }
}
