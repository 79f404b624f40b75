/*
 * RecyclerView adapter that pages media rows out of MediaStore into a grid, with a camera tile
 * first on devices that have a camera, and keeps the user's ordered selection. loadCursor picks a
 * query by album, and buildCursor prepends a one-row capture cursor. The rows are copied into
 * mediaInfoList, which every position-based method reads. setAlbum restarts from offset zero,
 * while loadMore fetches the next page at an offset taken from the item count and appends it.
 * Selection limits and page size come from the shared MediaPickerConfig, and clicks are reported
 * to a single OnItemClickListener.
 */
package app.client.library.addon.media.ui_picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.media.ContentUriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaPickerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "c";

    /**
     * Files table covering both images and video. It serves the mixed and album queries and the
     * latest-item lookup.
     */
    private static final Uri EXTERNAL_FILES_URI = MediaStore.Files.getContentUri("external");
    /**
     * Columns of the capture row built in buildCursor and of the Files queries on Q and later. The
     * capture row must give one value per column, in this order.
     */
    private static final String[] PROJECTION_MEDIA = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DURATION
    };

    /**
     * Used for the image-album query. Below Q, Arrays.copyOf drops the last column, DURATION,
     * before querying.
     */
    private static final String[] PROJECTION_IMAGE_DETAIL = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.SIZE,
            MediaStore.Images.ImageColumns.ORIENTATION,
            MediaStore.Images.ImageColumns.DURATION};

    /**
     * Used for the video-album query on both paths.
     */
    private static final String[] PROJECTION_VIDEO_DETAIL = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DATE_MODIFIED,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.DURATION};

    /**
     * Current query result: the first page merged with the capture row after construction or
     * setAlbum, or only the latest page after loadMore. A null value is what makes loadCursor
     * start at offset 0.
     */
    private Cursor cursor;
    private final Context context;
    /**
     * Used to look up layouts, view ids, colors, drawables and strings by name under the app's
     * package.
     */
    Resources resources;

    /**
     * Selected items in the order they were picked; that order gives the number shown on each
     * badge.
     */
    private final ArrayList selectedMediaInfos = new ArrayList();
    /**
     * Every row loaded so far across pages, with the capture row first when the device has a
     * camera. All lookups by adapter position index into this list.
     */
    private ArrayList mediaInfoList = new ArrayList<>();
    private OnItemClickListener itemClickListener;
    /**
     * Set by canSelectMore. It holds a limit message when a pick is refused, is empty after an
     * accepted check, and is null until the first check.
     */
    private String selectErrorMessage;

    /**
     * Refuses a new pick once the selected count reaches the configured limit. With a limit of 3
     * and 3 already chosen, it returns false and formats 3 into the message. The passed item
     * itself is not inspected.
     */
    private boolean canSelectMore(MediaInfo mediaInfo) {
        // 여기서 선택이 가능한지 여부를 판단하도록 한다.
        int selectableCount = MediaPickerConfig.getInstance().getSelectableCount();
        if (selectedMediaInfos.size() >= selectableCount) {
            selectErrorMessage = String.format("선택가능 개수를 초과했습니다.\n(%d)개 까지 선택가능합니다.", selectableCount);
            return false;
        } else {
            selectErrorMessage = "";
        }
        return true;
    }

    /**
     * Runs a Files query for one page. On Q and later, limit, offset, selection and sort order
     * travel as query-argument Bundle entries, with PROJECTION_MEDIA as the projection. The older
     * path uses the local projection below.
     */
    private Cursor queryMedia(Context context, int limit, int offset, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bundle bundle = new Bundle();
            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
            bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, selectionArgs);
            // The sortOrder argument is used only on this branch.
            bundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, sortOrder);
            cursor = context.getContentResolver().query(EXTERNAL_FILES_URI, PROJECTION_MEDIA, bundle, null);
        }
        else {
            // Below Q, the limit and offset are appended to the sort order, which the provider
            // places after ORDER BY in its SQL. This path reads the files table and applies
            // selection and selectionArgs.
            String sortOrderWithLimit = "datetaken desc" + " ,date_modified desc" + " LIMIT " + limit + " OFFSET " + offset;
            cursor = context.getContentResolver().query(EXTERNAL_FILES_URI, projection, selection, selectionArgs,
                    sortOrderWithLimit);
        }

        return cursor;
    }

    /**
     * Builds the WHERE clause whose placeholders buildSelectionArgs fills in the same order; rows
     * of size zero are excluded. For ALL with a specific album it yields _size>0 AND (media_type=?
     * OR media_type=?) AND  bucket_id=?. For IMAGE or VIDEO, only one media_type placeholder is
     * emitted.
     */
    private static String buildSelection(Album album) {
        final StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(MediaStore.MediaColumns.SIZE + ">0");
        selectionBuilder.append(
                " AND ("
                        + MediaStore.Files.FileColumns.MEDIA_TYPE
                        + "=?");

        // Only ALL adds a second media-type placeholder, matching the two values
        // buildSelectionArgs supplies for it.
        switch (MediaPickerConfig.getInstance().getShowMediaType()) {
            case ALL:
                selectionBuilder.append(
                        " OR "
                                + MediaStore.Files.FileColumns.MEDIA_TYPE
                                + "=?");
                break;
            default:
                break;
        }

        selectionBuilder.append(")");

        // If album is not All, add extra selection
        if (album != null && !album.isAll()) {
            selectionBuilder.append(" AND  " + MediaStore.MediaColumns.BUCKET_ID + "=?");
        }

        Log.e(TAG, "selectionBuilder.toString() = " + selectionBuilder.toString());

        return selectionBuilder.toString();
    }

    /**
     * Create selection arguments by album selected.
     */
    private static String[] buildSelectionArgs(Album album) {
        List<String> selectionArgList = new ArrayList<>();

        // ALL falls through into VIDEO, so it yields the image type and then the video type: two
        // values for the two placeholders. VIDEO and IMAGE yield one value each.
        switch (MediaPickerConfig.getInstance().getShowMediaType()) {
            case ALL:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            case VIDEO:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            case IMAGE:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        }

        // If album is not All, add extra arguments
        if (album != null && !album.isAll()) {
            // The album id goes last to match the trailing bucket placeholder.
            selectionArgList.add(album.getId());
        }

        Log.e(TAG, "selectionArgList.toArray(new String[0]) = " + selectionArgList.toArray(new String[0]));

        return selectionArgList.toArray(new String[0]);
    }

    /**
     * Returns the most recently added image or video across all albums. It returns null when
     * nothing matches or the query yields no cursor. Only the first row is read, and the cursor is
     * closed either way.
     */
    private MediaInfo queryLatestMediaInfo() {
        Cursor cursor = context.getContentResolver().query(
                EXTERNAL_FILES_URI,   // Uri
                PROJECTION_MEDIA,
                buildSelection(null),        // Selection
                buildSelectionArgs(null),    // Selection args
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC"  // Sort order.
        );
        MediaInfo mediaInfo = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    mediaInfo = MediaInfo.valueOf(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return mediaInfo;
    }

    /**
     * Queries one page for the album and swaps it in as the current cursor. The null check on the
     * current cursor must run before closeCursor below, because it decides between offset 0 and
     * the next-page offset.
     */
    private void loadCursor(Album album) {
        int pagingCount = MediaPickerConfig.getInstance().getPagingCount();
        int offset = 0;
        if (cursor != null) {
            // Offset is the listed item count minus the capture row, if any. With a camera the list holds the capture
            // row plus the media rows: a paging count of 30 gives 31 items after the first page,
            // so the next page starts at offset 30.
            offset = getItemCount() - (hasCameraFeature(context) ? 1 : 0);
        }
        Cursor cursor;

        // The image album is matched by its display name. On Q and later it queries the album's
        // cover URI, newest modified first. Below Q it reads the images table with the limit and
        // offset folded into the sort order.
        if (album.getDisplayName(context, resources).equals("Image")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle bundle = new Bundle();
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, pagingCount);
                bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, null);
                bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER,
                        MediaStore.Images.Media.DATE_MODIFIED
                                + " DESC, "
                                + MediaStore.Images.Media.DATE_TAKEN
                                + " DESC, "
                                + MediaStore.Images.Media.DATE_ADDED
                                + " DESC");
                cursor = context.getContentResolver().query(album.getCoverUri(), PROJECTION_IMAGE_DETAIL, bundle, null);
            }
            else {
                String sortOrder = "datetaken desc" + " ,date_modified desc" + " LIMIT " + pagingCount + " OFFSET " + offset;
                cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Arrays.copyOf(PROJECTION_IMAGE_DETAIL, PROJECTION_IMAGE_DETAIL.length - 1), null, null,
                        sortOrder);
            }
        }
        else if (album.getId().equals("Video")) {
            // The video album is matched by its id, and both paths query its cover URI. On Q and
            // later no sort order is given; below Q, the limit and offset ride in the sort order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Bundle bundle = new Bundle();
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, pagingCount);
                bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, offset);
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, null);
                bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, null);
                cursor = context.getContentResolver().query(album.getCoverUri(), PROJECTION_VIDEO_DETAIL, bundle, null);
            }
            else {
                String sortOrder = "datetaken desc" + " ,date_modified desc" + " LIMIT " + pagingCount + " OFFSET " + offset;
                cursor = context.getContentResolver().query(album.getCoverUri(), PROJECTION_VIDEO_DETAIL, null,null, sortOrder);
            }
        }
        else {
            // Any other album goes through the Files query, filtered by media type and, when not
            // the all-media album, by bucket.
            cursor = queryMedia(context, pagingCount, offset, buildSelection(album), buildSelectionArgs(album),
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        }

        // Closing the previous cursor here, after the new query, also closes a merged capture
        // cursor. The new page carries no capture row until buildCursor wraps it.
        closeCursor();
        this.cursor = cursor;

        ContentUriUtils.debugCursor(TAG, this.cursor);
    }

    private void closeCursor() {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
    }

    /**
     * Adds or removes the item at position. A refused pick notifies the listener with selected and
     * checkedMaxCount both false, and changes nothing. Otherwise the listener gets the new state
     * with checkedMaxCount true, and the whole grid is redrawn so every badge number updates.
     */
    private void toggleSelect4(int position) {
        MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(position);
        boolean isNewSelect = !selectedMediaInfos.contains(mediaInfo);
        Log.i(TAG, "toggleSelect(int position) isNewSelect = " + isNewSelect);
        if (isNewSelect) {
            if (canSelectMore(mediaInfo)) {
                selectedMediaInfos.add(mediaInfo);
            } else {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(mediaInfo, position, !isNewSelect, false);
                return;
            }
        }
        else {
            selectedMediaInfos.remove(mediaInfo);
        }

        if (itemClickListener != null) {
            itemClickListener.onItemClick(mediaInfo, position, isNewSelect, true);
        }

        notifyDataSetChanged();
    }

    /**
     * Wraps the current cursor so the capture row sits at position 0; without a camera, the cursor
     * is returned unchanged. The row values follow PROJECTION_MEDIA: id -1, name Capture, empty
     * MIME type, size 0 and duration 0.
     */
    private Cursor buildCursor() {
        if (!hasCameraFeature(context)) {
            return this.cursor;
        }
        MatrixCursor captureCursor = new MatrixCursor(PROJECTION_MEDIA);

        // Add camera item to the left most
        captureCursor.addRow(new Object[] { -1L, "Capture", "", 0, 0});
        return new MergeCursor(new Cursor[] { captureCursor, this.cursor});
    }

    public static boolean hasCameraFeature(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Loads the first page on the calling thread and copies every row into mediaInfoList, so the
     * adapter is populated before it is attached.
     */
    public MediaPickerAdapter2(Context context, Album album, Resources resources) {
        this.context = context;

        this.resources = resources;

        // The cursor field is still null here, so loadCursor starts at offset 0.
        loadCursor(album);

        cursor = buildCursor();

        // The merged cursor is read row by row; position 0 is the capture row when present.
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            mediaInfoList.add(MediaInfo.valueOf(cursor));
        }
    }

    @Override
    public int getItemViewType(int position) {

        // View type 1 is the capture tile and 2 is a media cell; onCreateViewHolder handles only
        // these two.
        boolean isCapture = ((MediaInfo) mediaInfoList.get(position)).isCapture();

        return isCapture ? 1 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layouts are found by resource name at run time, so a renamed layout resource resolves to
        // id 0 and inflation fails.
        int mp_photo_capture_item_id = resources.getIdentifier("mp_photo_capture_item", "layout", context.getPackageName());
        int mp_media_grid_item_id = resources.getIdentifier("mp_media_grid_item", "layout", context.getPackageName());

        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mp_photo_capture_item_id, parent, false);
            return new CaptureViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(mp_media_grid_item_id, parent, false);
            return new MediaViewHolder(view);
        }
        else {
            return null;
        }
    }

    class CaptureViewHolder extends RecyclerView.ViewHolder {
        public CaptureViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "captureViewHolder.itemView.onClick(View v)");
                    notifyCaptureClicked();
                }
            });
        }

        /**
         * Reports the capture tile to the listener with selected and checkedMaxCount both false;
         * nothing is added to the selection.
         */
        private void notifyCaptureClicked() {
            if (itemClickListener != null) {
                MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(this.getBindingAdapterPosition());

                itemClickListener.onItemClick(mediaInfo, this.getBindingAdapterPosition(), false, false);
            }
        }
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout selectFrame;
        private final ImageView thumbnail;
        private final ImageView playVideoButton;
        private final TextView durationText;
        private final ImageView editButton;
        private final TextView selectText;

        /**
         * Child view ids are looked up by name, as the layouts are. Tapping either the thumbnail
         * or the number badge toggles selection at the holder's current position.
         */
        public MediaViewHolder(View itemView) {
            super(itemView);

            int flayout_select_id = resources.getIdentifier("flayout_select", "id", context.getPackageName());
            int img_thumbnail_id = resources.getIdentifier("img_thumbnail", "id", context.getPackageName());
            int txt_select_id = resources.getIdentifier("txt_select", "id", context.getPackageName());
            int img_play_video_id = resources.getIdentifier("img_play_video", "id", context.getPackageName());
            int img_edit_id = resources.getIdentifier("img_edit", "id", context.getPackageName());
            int txt_video_duration_id = resources.getIdentifier("txt_video_duration", "id", context.getPackageName());

            selectFrame = itemView.findViewById(flayout_select_id);
            thumbnail = itemView.findViewById(img_thumbnail_id);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPickerAdapter2.this.toggleSelect4(getBindingAdapterPosition());
                }
            });
            selectText = itemView.findViewById(txt_select_id);
            selectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MediaPickerAdapter2.this.toggleSelect4(getBindingAdapterPosition());
                }
            });

            playVideoButton = itemView.findViewById(img_play_video_id);
            playVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo();
                }
            });

            // The edit button goes through the adapter, which forwards the item to onItemEditClick
            // when a listener is set.
            editButton = itemView.findViewById(img_edit_id);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    outerAdapter().doEditImage(getBindingAdapterPosition());
                }
            });

            durationText = (TextView) itemView.findViewById(txt_video_duration_id);
        }

        /**
         * Loads the thumbnail with Glide from the item's URI. Every visibility and the color
         * filter are set on both branches, because holders are reused and would otherwise keep a
         * previous item's state.
         */
        public void bindView(Context context, MediaInfo mediaInfo) {
            int bg_dim_25_id = resources.getIdentifier("bg_dim_25", "color", MediaPickerAdapter2.this.context.getPackageName());

            // Set thumbnail
            com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(mediaInfo.uri)
                    .into(thumbnail);

            if (mediaInfo.isVideo()) {
                playVideoButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                // Duration is in milliseconds; for example, 75000 becomes 75 seconds and shows as
                // 01:15.
                durationText.setText(DateUtils.formatElapsedTime(mediaInfo.duration / 1000));
                // Dims video thumbnails with a color looked up by name.
                int bg_dim_25_color = androidx.core.content.ContextCompat.getColor(context, bg_dim_25_id);
                thumbnail.setColorFilter(bg_dim_25_color);
            } else {
                playVideoButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.GONE);
                thumbnail.clearColorFilter();
            }
            updateSelectionBadge(mediaInfo);
        }

        /**
         * Selected items show their 1-based pick order. With picks A, B and C, C shows 3; after A
         * is removed, the full redraw in toggleSelect4 renumbers B to 1 and C to 2.
         */
        private void updateSelectionBadge(MediaInfo mediaInfo) {
            int round_bg_select_id = resources.getIdentifier("round_bg_select", "drawable", MediaPickerAdapter2.this.context.getPackageName());
            int round_bg_id = resources.getIdentifier("round_bg", "drawable", MediaPickerAdapter2.this.context.getPackageName());

            if (MediaPickerAdapter2.this.selectedMediaInfos.contains(mediaInfo)) {
                selectFrame.setBackgroundResource(round_bg_select_id);
                selectText.setBackgroundResource(round_bg_select_id);
                int index = MediaPickerAdapter2.this.selectedMediaInfos.indexOf(mediaInfo);
                Log.e(TAG, "mediaInfo.uri = " + mediaInfo.uri);
                Log.e(TAG, "index = " + index);
                selectText.setText(String.valueOf(index + 1));
            } else {
                selectFrame.setBackground(null);
                selectText.setBackgroundResource(round_bg_id);
                selectText.setText("");
            }
        }

        /**
         * Opens the item with any installed video viewer. When none exists, a short toast shows
         * the error_no_video_activity string instead.
         */
        private void playVideo() {
            MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(this.getBindingAdapterPosition());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mediaInfo.uri, "video/*");

            try {
                MediaPickerAdapter2.this.context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                int error_no_video_activity_id = resources.getIdentifier("error_no_video_activity", "string", MediaPickerAdapter2.this.context.getPackageName());
                Toast.makeText(MediaPickerAdapter2.this.context, error_no_video_activity_id, Toast.LENGTH_SHORT).show();
            }
        }

        final MediaPickerAdapter2 outerAdapter() {
            return MediaPickerAdapter2.this;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The capture tile has no data to bind.
        if (holder instanceof CaptureViewHolder) {
        } else {
            MediaViewHolder mediaViewHolder = (MediaViewHolder) holder;
            MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(position);
            mediaViewHolder.bindView(context, mediaInfo);
        }

    }

    @Override
    public int getItemCount() {
        return mediaInfoList.size();
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by the caller alter the
     * selection the grid shows.
     */
    public ArrayList<MediaInfo> getSelectedMediaInfoList() {
        return this.selectedMediaInfos;
    }

    /**
     * These two add without the limit check or a duplicate check, and do not notify the view of
     * the change.
     */
    public void addSelectedMediaInfo(MediaInfo mediaInfo) {
        selectedMediaInfos.add(mediaInfo);
    }

    public void addSelectedMediaInfoList(List<MediaInfo> mediaInfoList) {
        selectedMediaInfos.addAll(mediaInfoList);
    }

    /**
     * Starts the system crop action on the item for a 200 by 200, 1:1 result, with the bitmap
     * returned in the result data. The context must be an Activity for the cast, and request code
     * 12345 tags the result. A missing crop handler is only logged.
     */
    public void cropImage(int position) {
        MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(position);

        String url = "tmp_" + System.currentTimeMillis() + ".jpg";
        File tempFile = new File(android.os.Environment.getExternalStorageDirectory(), url);

        String authority = "" + context.getPackageName() + ".provider";
        Uri pictureUri = FileProvider.getUriForFile(this.context,
                authority,
                tempFile);

        Log.e(TAG, "url = " + url);
        Log.e(TAG, "tempFile = " + tempFile);
        Log.e(TAG, "pictureUri = " + pictureUri);
        Log.e(TAG, "mediaInfo.uri = " + mediaInfo.uri);

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(mediaInfo.uri, "image/*");

        cropIntent.putExtra("outputX", 200);
        cropIntent.putExtra("outputY", 200);
        // aspectX aspectY 是宽高的比例
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        cropIntent.putExtra("scale", true);
        cropIntent.putExtra("return-data", true);

        try {
            ((Activity) context).startActivityForResult(cropIntent, 12345);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for crop intent", e);
        }
    }

    /**
     * Adds the newest media item to the selection, bypassing the limit; does nothing when the
     * query finds nothing.
     */
    public void addTakePictureMediaInfoInSelected() {
        MediaInfo mediaInfo = queryLatestMediaInfo();
        if (mediaInfo != null) {
            addSelectedMediaInfo(mediaInfo);
        }
    }

    /**
     * Closing first nulls the cursor, so loadCursor fetches from offset 0 and the list is rebuilt
     * from scratch, with the capture row again in front.
     */
    public void setAlbum(Album album) {
        closeCursor();

        mediaInfoList.clear();

        loadCursor(album);

        cursor = buildCursor();

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            mediaInfoList.add(MediaInfo.valueOf(cursor));
        }

        Log.e(TAG, "mMediaInfoList.size() = " + mediaInfoList.size());

        // The whole list changed, so the full grid is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Appends the next page, which is not wrapped with the capture row, so only media rows are
     * added.
     */
    public void loadMore(Album album) {
        Log.e(TAG, "loadMore(Album album) = " + album);
        Log.e(TAG, "Before mCursor.getCount() = " + cursor.getCount());

        // Stops once the current cursor is empty, meaning the previous page returned nothing. With
        // a camera, the merged first cursor always counts at least the capture row.
        if (cursor.getCount() <= 0) {
            return;
        }

        loadCursor(album);

        Log.e(TAG, "After mCursor.getCount() = " + cursor.getCount());

        Log.e(TAG, "Before mMediaInfoList.size() = " + mediaInfoList.size());

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            mediaInfoList.add(MediaInfo.valueOf(cursor));
        }

        Log.e(TAG, "After mMediaInfoList.size() = " + mediaInfoList.size());

        notifyDataSetChanged();
    }

    public boolean isSelected() {
        Log.i(TAG, "isSelected() !mSelectedUriList.isEmpty() = " + !this.selectedMediaInfos.isEmpty());
        return !this.selectedMediaInfos.isEmpty();
    }

    public int getSelectedCount() {
        Log.i(TAG, "getSelectedCount() size = " + this.selectedMediaInfos.size());
        return this.selectedMediaInfos.size();
    }


    /**
     * Closes the current cursor; loadMore called afterwards reads this closed cursor.
     */
    public void release() {
        cursor.close();
    }

    public String getSelectErrorMsg() {
        return this.selectErrorMessage;
    }

    public void setOnItemClickListener(MediaPickerAdapter2.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void doEditImage(int position) {
        if (itemClickListener != null) {
            MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(position);

            itemClickListener.onItemEditClick(mediaInfo, position);
        }
    }

    /**
     * selected is true only for a newly accepted pick. checkedMaxCount is true when the toggle was
     * applied, and false when the limit refused it or for the capture tile.
     */
    public interface OnItemClickListener {
        void onItemClick(MediaInfo mediaInfo, int position, boolean selected, boolean checkedMaxCount);

        void onItemEditClick(MediaInfo mediaInfo, int position);
    }
}
