/*
 * Backs a RecyclerView grid that lets the user pick images and videos from the device's MediaStore
 * and keeps the picks in selection order. A query for the chosen album fills one shared cursor,
 * which is wrapped with a leading capture row when the device has a camera. The adapter and its
 * view holders all read items by moving that shared cursor to an adapter position, so each read
 * seeks first. Clicks toggle selection within a configured limit and report to an optional
 * listener, which also receives capture and edit taps; release must be called to close the cursor.
 */
package app.client.library.addon.media.ui_picker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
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

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Item views are inflated and their ids resolved by name through the Resources passed in, so the
 * layouts and ids named below must exist in this package.
 */
public class MediaPickerAdapter  extends RecyclerView.Adapter {
    private static final String TAG = "b";
    /**
     * Table of every external file, used when a query has to mix images and videos or filter by
     * bucket.
     */
    private static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    /**
     * Column set for the general query; the synthetic capture row is built on the same five
     * columns.
     */
    private static final String[] PROJECTION_BASIC = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.Media.DURATION
    };
    /**
     * On releases before Q the last entry, the duration column, is dropped before querying an
     * image album.
     */
    private static final String[] PROJECTION_IMAGE = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Video.Media.DURATION
    };
    private static final String[] PROJECTION_VIDEO = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DURATION
    };

    /**
     * Optional; every callback site checks it for null first.
     */
    private OnItemClickListener listener;
    /**
     * Set by canSelectMore each time it runs and read back through getSelectErrorMsg.
     */
    private String errorMsg;
    /**
     * Selection order matters: the index of an item here, plus one, is the number drawn on its
     * tile.
     */
    private ArrayList selectedMediaInfos = new ArrayList<>();
    private Context context;
    Resources resources = null;
    /**
     * Current album rows, wrapped with the capture row when a camera exists; closed by setAlbum
     * and release.
     */
    private Cursor cursor;
    public MediaPickerAdapter(Context context, Album album, Resources resources) {
        this.context = context;
        this.resources = resources;
        // loadCursor must run first because buildCursorWithCapture wraps whatever the cursor field
        // holds at that moment.
        loadCursor(album);
        cursor = buildCursorWithCapture();//同一个Cursor，即先加载所有，然后拼接上拍摄按钮
    }

    /**
     * Decides whether the grid gets a capture tile at position 0.
     */
    public static boolean hasCameraFeature(Context context) {
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        final boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        return hasFeature;
    }

    public void addSelectedMediaInfo(MediaInfo mediaInfo) {
        selectedMediaInfos.add(mediaInfo);
    }

    public void addSelectedMediaInfoList(List<MediaInfo> mediaInfos) {
        selectedMediaInfos.addAll(mediaInfos);
    }


    /**
     * With a limit of 9 and 9 items already chosen, this returns false and stores a message
     * quoting 9; otherwise it clears the message and returns true.
     */
    private boolean canSelectMore(MediaInfo mediaInfo) {
        int selectableCount = MediaPickerConfig.getInstance().getSelectableCount();
        if (selectedMediaInfos.size() >= selectableCount ) {//已经达到最大可选数量
            errorMsg = String.format("선택가능 개수를 초과했습니다.\n(%d)개 까지 선택가능합니다.", selectableCount);
            return false;
        }
        errorMsg = "";
        return true;
    }
    /**
     * Builds a WHERE clause whose placeholders must match buildSelectionArgs: two media-type slots
     * for ALL, one otherwise, plus a bucket slot for a specific album.
     */
    private static String buildSelection(Album album) {
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(MediaStore.Files.FileColumns.SIZE + ">0");//过滤掉空文件
        //选择需要的类型
        selectionBuilder.append(" AND ("+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
        switch (MediaPickerConfig.getInstance().getShowMediaType()) {
            case ALL:
                selectionBuilder.append(" OR "+ MediaStore.Files.FileColumns.MEDIA_TYPE + "=?");
                break;
            default:
                break;
        }
        selectionBuilder.append(")");

        //选择album
        if (album != null && !album.isAll()) {
            selectionBuilder.append(" AND  "+ MediaStore.Files.FileColumns.BUCKET_ID + "=?");
        }
        Log.e(TAG, "selectionBuilder.toString() = " + selectionBuilder.toString());
        return selectionBuilder.toString();
    }

    /**
     * ALL falls through into VIDEO on purpose, so it yields the image type and then the video type
     * for the two placeholders; the album id is appended last to fill the bucket slot.
     */
    private static String[] buildSelectionArgs(Album album) {
        List<String> selectionArgList = new ArrayList<>();
        switch (MediaPickerConfig.getInstance().getShowMediaType()) {
            case ALL:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
            case VIDEO:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));
                break;
            case IMAGE:
                selectionArgList.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
                break;
            default:
                break;
        }

        if (album != null && !album.isAll()) {
            selectionArgList.add(album.getId());
        }
        Log.e(TAG, "selectionArgList.toArray(new String[0]) = " + selectionArgList.toArray(new String[0]));
        return selectionArgList.toArray(new String[0]);
    }
    /**
     * Newest file by DATE_ADDED across all albums, with no bucket filter; returns null when the
     * query finds no rows.
     */
    private MediaInfo queryLatestMediaInfo() {
        Cursor cursor = context.getContentResolver().query(FILES_URI, PROJECTION_BASIC,buildSelection(null), buildSelectionArgs(null), MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        try {
            return cursor.moveToFirst() ? MediaInfo.valueOf(cursor) : null;
        } finally {
            cursor.close();
        }
    }
    /**
     * album must not be null here, because its display name is read before any query runs.
     */
    private void loadCursor(Album album) {
        String selectionForAlbum = buildSelection(album);
        String[] selectionArgsForAlbum = buildSelectionArgs(album);

        //图片相册与视频相册直接查询相册的Uri，其余按条件查询所有文件
        if(album.getDisplayName(context, resources).equals("Image")) {
            // The image album queries its own cover Uri with no filter, newest first by modified,
            // then taken, then added date.
            cursor = context.getContentResolver().query(album.getCoverUri(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? PROJECTION_IMAGE : Arrays.copyOf(PROJECTION_IMAGE, PROJECTION_IMAGE.length - 1), null, null, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC, " + MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC, " + MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        } else if(album.getId().equals("Video")){
            // The video album likewise queries its cover Uri, unfiltered and in provider order.
            cursor = context.getContentResolver().query(album.getCoverUri(), PROJECTION_VIDEO, null, null, null);
        } else {
            // Any other album goes through the files table with the built selection, newest added
            // first.
            cursor = context.getContentResolver().query(FILES_URI, PROJECTION_BASIC, selectionForAlbum, selectionArgsForAlbum, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        }
    }

    /**
     * Membership is decided by MediaInfo equality, so re-tapping a chosen item removes it rather
     * than adding a duplicate.
     */
    private void toggleSelect3(int position) {
        cursor.moveToPosition(position);
        MediaInfo mediaInfo = MediaInfo.valueOf(cursor);
        //如果已经选择过，则反选, isNewSelect为新选择
        boolean isNewSelect = !selectedMediaInfos.contains(mediaInfo);
        Log.i(TAG, "toggleSelect(int position) isNewSelect = " + isNewSelect);
        if (isNewSelect) {
            if (canSelectMore(mediaInfo)) {//如果未勾选，且未超过最大可选数量
                selectedMediaInfos.add(mediaInfo);
            } else {
                if (listener != null) {
                    listener.onItemClick(mediaInfo, position, !isNewSelect, false);//switch 反用
                }
                return;
            }
        } else {
            selectedMediaInfos.remove(mediaInfo);
        }
        if (listener != null) {
            listener.onItemClick(mediaInfo, position, isNewSelect, true);
        }
        // A full refresh is needed because removing one item shifts the numbers shown on every
        // later selected tile.
        notifyDataSetChanged();
    }

    /**
     * With a camera, the capture row sits at position 0 and each media row moves down one, so 10
     * media rows give a count of 11 and media row 2 appears at position 3.
     */
    private Cursor buildCursorWithCapture() {
        if(!hasCameraFeature(context)) return cursor;

        final MatrixCursor captureCursor = new MatrixCursor(PROJECTION_BASIC);
        // Id -1, name "Capture", empty MIME type, zero size and zero duration.
        captureCursor.addRow(new Object[] { -1L, "Capture","",0, 0 });

        Cursor[] cursors = { captureCursor, cursor };
        return new MergeCursor(cursors);
    }
    /**
     * Closing the merged cursor also closes the album cursor it wraps before the new album is
     * queried.
     */
    public void setAlbum(Album album) {
        cursor.close();
        loadCursor(album);
        cursor = buildCursorWithCapture();//同一个Cursor，即先加载所有，然后拼接上拍摄按钮
        notifyDataSetChanged();
    }

    /**
     * Meant to run after a photo is taken, so that the newest file in the store, taken to be that
     * photo, joins the selection.
     */
    public void addTakePictureMediaInfoInSelected() {
        MediaInfo mediaInfo = queryLatestMediaInfo();
        if (mediaInfo != null) {
            addSelectedMediaInfo(mediaInfo);
        }
    }

    /**
     * context must be an Activity, since the crop result comes back through its onActivityResult
     * with request code 12345.
     */
    public void cropImage(int selectedPosition) {
        cursor.moveToPosition(selectedPosition);
        final MediaInfo mediaInfo = MediaInfo.valueOf(cursor);

        String fileName = "tmp_" + System.currentTimeMillis() + ".jpg";
        File tempFile = new File(Environment.getExternalStorageDirectory(), fileName);

        Uri pictureUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", tempFile);

        Log.e(TAG, "url = " + fileName);
        Log.e(TAG, "tempFile = " + tempFile);
        Log.e(TAG, "pictureUri = " + pictureUri);
        Log.e(TAG, "mediaInfo.uri = " + mediaInfo.uri);

        // Asks a crop activity for a 200 by 200 square, scaled, with the cropped bitmap returned
        // in the result data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(mediaInfo.uri, "image/*");
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);

        //裁剪结果通过 onActivityResult() 返回
        try {
            ((Activity)context).startActivityForResult(intent, 12345);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no activity for crop intent", e);
        }
    }

    public boolean isSelected() {
        Log.i(TAG, "isSelected() !mSelectedUriList.isEmpty() = " + !selectedMediaInfos.isEmpty());
        return !selectedMediaInfos.isEmpty();
    }

    public int getSelectedCount() {
        Log.i(TAG, "getSelectedCount() size = " + selectedMediaInfos.size());
        return selectedMediaInfos.size();
    }

    /**
     * The capture tile and media tiles use separate layouts and holders.
     */
    static final int VIEW_TYPE_CAPTURE = 1;
    static final int VIEW_TYPE_MEDIA = 2;

    @Override
    public int getItemViewType(int position) {
        // The position must be sought before reading, since the cursor is shared and its current
        // row is arbitrary.
        cursor.moveToPosition(position);
        return MediaInfo.valueOf(cursor).isCapture() ? VIEW_TYPE_CAPTURE : VIEW_TYPE_MEDIA;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts are looked up by name on every call; null is returned for a view type other
        // than the two above.
        int viewHolderItemId = resources.getIdentifier("mp_photo_capture_item","layout", context.getPackageName());
        int MediaViewHolderTitleImgId = resources.getIdentifier("mp_media_grid_item","layout", context.getPackageName());
        if(viewType == VIEW_TYPE_CAPTURE) {
            return new CaptureViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewHolderItemId, parent, false));
        }else if(viewType == VIEW_TYPE_MEDIA){
            return new MediaViewHolder(LayoutInflater.from(parent.getContext()).inflate(MediaViewHolderTitleImgId, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A failed seek means the count and the positions have drifted apart, so binding stops
        // with an exception instead of showing the wrong row.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("Could not move cursor to position "
                    + position + " when trying to bind view holder");
        }

        // The capture tile has fixed content and only needs its click handler from the
        // constructor.
        if (holder instanceof CaptureViewHolder) { //判断一下即可
        }else{
            MediaViewHolder mediaViewHolder = ((MediaViewHolder) holder);
            MediaInfo photoInfo = MediaInfo.valueOf(cursor);
            mediaViewHolder.bindView(context, photoInfo);
        }
    }
    @Override
    public int getItemCount() {
        // Includes the capture row when it is present.
        return cursor.getCount();
    }

    class CaptureViewHolder extends RecyclerView.ViewHolder {
        public CaptureViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "captureViewHolder.itemView.onClick(View v)");
                    performCaptureClick();
                }
            });
        }

        /**
         * The listener gets the capture row's MediaInfo with both flags false and decides what
         * capturing means.
         */
        private void performCaptureClick() {
            if (listener != null) {
                cursor.moveToPosition(getBindingAdapterPosition());
                MediaInfo mediaInfo = MediaInfo.valueOf(cursor);
                listener.onItemClick(mediaInfo, getBindingAdapterPosition(), false, false);
            }
        }
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout thumbnailContainer;
        private final ImageView thumbnail;
        private final TextView selectText;
        private final ImageView playVideoButton;
        private final ImageView editButton;
        private final TextView durationText;

        /**
         * Both the thumbnail and the number badge toggle selection, so either area of the tile
         * works.
         */
        public MediaViewHolder(View itemView) {
            super(itemView);
            int flayout_sel_id = resources.getIdentifier("flayout_select", "id", context.getPackageName());
            int img_thumbnail_id = resources.getIdentifier("img_thumbnail", "id", context.getPackageName());
            int txt_select_id = resources.getIdentifier("txt_select", "id", context.getPackageName());
            int img_play_video_id = resources.getIdentifier("img_play_video", "id", context.getPackageName());
            int img_edit_id = resources.getIdentifier("img_edit", "id", context.getPackageName());
            int txt_video_duration_id = resources.getIdentifier("txt_video_duration", "id", context.getPackageName());

            thumbnailContainer = (FrameLayout) itemView.findViewById(flayout_sel_id);
            thumbnail = (ImageView) itemView.findViewById(img_thumbnail_id);
            thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOuterAdapter().toggleSelect3(getBindingAdapterPosition());
                }
            });
            selectText = (TextView) itemView.findViewById(txt_select_id);
            selectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getOuterAdapter().toggleSelect3(getBindingAdapterPosition());
                }
            });

            playVideoButton = (ImageView) itemView.findViewById(img_play_video_id);
            playVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo();
                }
            });

            editButton = (ImageView) itemView.findViewById(img_edit_id);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Editing is handed to the listener; the adapter itself changes nothing.
                    getOuterAdapter().doEditImage(getBindingAdapterPosition());
                }
            });

            durationText = (TextView) itemView.findViewById(txt_video_duration_id);
        }

        /**
         * Every branch sets visibility and the color filter explicitly because holders are
         * recycled and may still carry the previous item's state.
         */
        public void bindView(Context context,  MediaInfo mediaInfo) {
            int BgDim25_id =  resources.getIdentifier("bg_dim_25", "color", MediaPickerAdapter.this.context.getPackageName());

            Glide.with(context)
                .asBitmap()
                .load(mediaInfo.uri)
                .into(thumbnail);
            //如果是视频
            if (mediaInfo.isVideo()) {
                playVideoButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                durationText.setVisibility(View.VISIBLE);
                // Duration is stored in milliseconds: 75000 becomes 75 seconds, shown as 01:15.
                durationText.setText(DateUtils.formatElapsedTime(mediaInfo.duration/1000));

                // Videos are dimmed with the bg_dim_25 color so the play button stands out.
                int color = ContextCompat.getColor(context, BgDim25_id);
                thumbnail.setColorFilter(color);
            } else {
                playVideoButton.setVisibility(View.GONE);
                editButton.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.GONE);
                thumbnail.clearColorFilter();
            }
            updateSelectState(mediaInfo);
        }

        /**
         * The drawable ids are resolved on each bind, like the layouts.
         */
        private void updateSelectState(MediaInfo mediaInfo) {
            boolean isSelected = selectedMediaInfos.contains(mediaInfo);
            int selectedCoverDrawableResId = resources.getIdentifier("round_bg_select", "drawable", context.getPackageName());
            int normalCoverDrawableResId = resources.getIdentifier("round_bg", "drawable", context.getPackageName());
            if (isSelected) {   //如果选中状态
                thumbnailContainer.setBackgroundResource(selectedCoverDrawableResId);
                selectText.setBackgroundResource(selectedCoverDrawableResId);
                int selectedIndex = selectedMediaInfos.indexOf(mediaInfo);

                Log.e(TAG, "mediaInfo.uri = " + mediaInfo.uri);
                Log.e(TAG, "index = " + selectedIndex);
                // The third item chosen has index 2 and shows "3".
                selectText.setText(String.valueOf(selectedIndex + 1)); // 注意 selectedIndex + 1，因为下标从0开始
            } else {    //如果非选中状态
                thumbnailContainer.setBackground(null);
                selectText.setBackgroundResource(normalCoverDrawableResId);
                selectText.setText("");
            }
        }

        /**
         * Seeks the shared cursor to this holder's current position so that the played item
         * matches the tile tapped.
         */
        private void playVideo() {
            cursor.moveToPosition(getBindingAdapterPosition());
            MediaInfo mediaInfo = MediaInfo.valueOf(cursor);

            int error_no_video_activity_id = resources.getIdentifier("error_no_video_activity", "string", context.getPackageName());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(mediaInfo.uri, "video/*");//设置MIME类型，以便系统确定处理此Intent的应用程序
            try{
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // Without any video player installed, a short toast with the
                // error_no_video_activity string is shown instead.
                Toast.makeText(context,error_no_video_activity_id, Toast.LENGTH_SHORT).show();
            }
        }
        private MediaPickerAdapter getOuterAdapter() {
            return MediaPickerAdapter.this;
        }
    }

    public String getSelectErrorMsg() {
        return errorMsg;
    }

    /**
     * Returns the adapter's own list, so changes made by the caller alter the selection and the
     * numbering.
     */
    public ArrayList<MediaInfo> getSelectedMediaInfoList() {
        return selectedMediaInfos;
    }

    /**
     * Be sure to call this function to close cursor.
     */
    public void release() {
        // The adapter cannot read any row after this call.
        cursor.close();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        /**
         * switchUISelectedState is true only for a new selection; ok is false when the limit
         * rejects a pick and for the capture tile.
         */
        void onItemClick(MediaInfo mediaInfo, int position, boolean switchUISelectedState, boolean ok);
        void onItemEditClick(MediaInfo mediaInfo, int position);
    }
    /**
     * Nothing happens without a listener, and the cursor is not moved in that case.
     */
    public void doEditImage(int position) {
        if (listener != null) {
            cursor.moveToPosition(position);
            MediaInfo mediaInfo = MediaInfo.valueOf(cursor);
            listener.onItemEditClick(mediaInfo, position);
        }
    }
}
