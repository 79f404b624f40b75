/*
 * Lets the user browse device media by album in a three-column grid and pick items. It returns the
 * picks to the caller as a JSON array string in the "jsonValue" extra with RESULT_OK. onCreate
 * inflates views by resource name and registers the camera, preview and edit launchers. It then
 * builds the album list, the media grid and the horizontal strip of selected items, either at once
 * or after the media permission request answers. The grid adapter owns the selection, and after
 * each change updateSelection refreshes the send button, the preview button and the strip from it.
 * Photos from the camera or an external editor are scanned into the media store, then merged in by
 * refreshAfterScan.
 */
package app.client.library.addon.media.ui_picker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.media.ContentUriUtils;
import app.util2.UriPathUtils;
import app.util2.PathUtils;

/**
 * Hosts the picker screen; views and drawables are looked up by name through getIdentifier, so a
 * missing name resolves to id 0 rather than failing at compile time.
 */
public class MediaPickerActivity extends AppCompatActivity {

    private final static String TAG = MediaPickerActivity.class.getSimpleName();

    /**
     * The three launchers must be registered before the activity is started, which is why onCreate
     * creates them all up front.
     */
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<Intent> previewLauncher;
    private ActivityResultLauncher<Intent> editLauncher;

    /**
     * Cached in onCreate before any getIdentifier lookup uses it.
     */
    Resources resources;

    /**
     * Static, so it is shared by every instance of this activity; onCreate sets it back to true so
     * the hide that selectAlbum triggers during initial setup does not play an animation.
     */
    private static boolean skipNextAnimation = true;
    private RelativeLayout selectedAlbumLayout;
    private Button sendButton;
    private TextView albumNameText;
    private TextView albumCountText;
    private FrameLayout albumListBackground;
    private RecyclerView albumRecycler;
    private AlbumAdapter albumListAdapter;

    private RecyclerView selectedMediaRecycler;
    /**
     * Drives the horizontal strip of selected items; it is fed from the grid adapter's selected
     * list and never owns the selection.
     */
    private MediaPickerAdapter3 selectedMediaAdapter;

    private RecyclerView mediaRecycler;
    /**
     * Holds the current album's items and the selection state that the send button, preview button
     * and strip are all derived from.
     */
    private MediaPickerAdapter albumMediaAdapter;
    private TextView previewButton;

    private  FrameLayout selectedAlbumListLayout;

    private ImageView closeButton;

    /**
     * Absolute path of the file handed to the camera app; it is kept in saved state so the camera
     * result can still scan or delete it after the activity is recreated.
     */
    private String photoPath;


    /**
     * Requests permissions with request code 999, which onRequestPermissionsResult treats as the
     * signal to build the lists; the dialog is asynchronous, so the answer comes only through that
     * callback, and true is returned in every case.
     */
    private boolean requestPermissions(String[] permissions) {
        ArrayList<String> permissionsNeeded = new ArrayList<>(Arrays.asList(permissions));

        // With an empty array no request is made and no callback follows.
        if (permissionsNeeded.size() > 0){
            // Tell android to show a permission request
            // This is an asynchronous call, it shows the request dialog
            ActivityCompat.requestPermissions(this,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    999);
        }
        return true;
    }


    /**
     * 촬영한 사진을 저장할 파일 생성
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The prefix is "JPEG_" followed by the yyyyMMdd_HHmmss timestamp and an underscore;
        // createTempFile then inserts its own generated part before ".jpg", so two shots in the
        // same second still get distinct names.
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Photos go to the shared Pictures directory so the media scan can add them to the albums
        // shown here.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The mkdirs result is not checked; if the directory still does not exist, createTempFile
        // throws IOException, which openCamera handles.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        // Saved before the camera starts because the result callback has no other way to learn
        // which file was written.
        photoPath = imageFile.getAbsolutePath();

        return imageFile;
    }

    /**
     * 미리보기 스크린 호출
     */
    private void openPreview() {
        // Sends the current selection to the preview screen, which returns its own list under a
        // different extra key that handlePreviewResult reads.
        Intent intent = new Intent(this, MediaPreviewActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_MEDIA_INFO_LIST", albumMediaAdapter.getSelectedMediaInfoList());
        previewLauncher.launch(intent);

    }

    /**
     * 선택 버튼 클릭
     */
    private void sendSelectedMedia() {
        // Finishes with the grid's current selection without going through the preview screen.
        finishWithResult(albumMediaAdapter.getSelectedMediaInfoList());
    }

    /**
     * 카메라 스크린 호출
     */
    private void openCamera() {
        // If no installed app can handle image capture, resolveActivity is null and the tap does
        // nothing.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            // An IOException leaves photoFile null, so the camera does not open and a message is
            // shown.
            try {
                // Creating the file also records photoPath, which the camera callback relies on.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e(TAG, "IOException : " + ex.getMessage());
                // Shows a short message in place of opening the camera.
                Toast.makeText(this, "사진 파일을 만들 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority is the package name plus ".provider", so a FileProvider must be
                // declared with exactly that authority or getUriForFile throws; the content Uri
                // lets the camera app write without needing file-path access.
                Uri photoURI = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".provider",
                        photoFile);
                Log.e(TAG, "photoURI = " + photoURI);
                // With EXTRA_OUTPUT set, the camera writes the full-size image to this Uri, so the
                // callback reads the file at photoPath and not the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                cameraLauncher.launch(takePictureIntent);
            }
        }
    }

    /**
     * fileSize must be a decimal integer string. Long.valueOf throws NumberFormatException
     * otherwise, and only JSONException is caught here. On a JSONException, the object is returned
     * with whatever fields were already put.
     */
    private JSONObject buildMediaJson(MediaInfo mediaInfo) {
        // The file-system path from the content Uri fills the path, source and fullpath fields and
        // is also used to read the modification time.
        String path = UriPathUtils.getPath(getApplicationContext(), mediaInfo.uri);
        String filename = ContentUriUtils.getFilename(getApplicationContext(), mediaInfo.uri);
        String fileSize =  ContentUriUtils.getFileSize(getApplicationContext(), mediaInfo.uri);

        JSONObject jsonMedia = new JSONObject();
        try {
            File photoFile = new File(path);
            // File.lastModified returns 0 when the file cannot be read, so the dates would then
            // show the epoch.
            Date lastModified = new Date(photoFile.lastModified());

            // Fourteen digits, year through seconds, with no separators.
            DateFormat writeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            String alias = PathUtils.getSchemeFromFullpath(path);
            jsonMedia.put("path",     path);
            jsonMedia.put("alias",   alias);
            jsonMedia.put("source", path);
            jsonMedia.put("name",   filename);
            jsonMedia.put("size",   Long.valueOf(fileSize));
            jsonMedia.put("duration", mediaInfo.duration);
            jsonMedia.put("type",  mediaInfo.mimeType);
            jsonMedia.put("fullpath",  path);

            // Images get created and updated fields, anything else gets startDate and endDate; all
            // four use the same modification time.
            if(mediaInfo.isImage()) {
                jsonMedia.put("created", writeFormat.format(lastModified));
                jsonMedia.put("updated", writeFormat.format(lastModified));
            } else {
                jsonMedia.put("endDate", writeFormat.format(lastModified));
                jsonMedia.put("startDate", writeFormat.format(lastModified));
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException : " + e.getMessage());
        }

        return jsonMedia;

    }

    /**
     * Uses the same animation path as showing, so the first hide after onCreate is swallowed by
     * skipNextAnimation.
     */
    private void hideAlbumList() {
        animateAlbumList(false);
    }

    /**
     * Binds every view by resource name and wires the click handlers; it must run before any setup
     * method, since they all use these fields.
     */
    private void initViews() {
        closeButton = (ImageView)findViewById(resources.getIdentifier("img_close", "id", getPackageName()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED with no data.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        selectedAlbumLayout = (RelativeLayout)findViewById(resources.getIdentifier("rlayout_selected_album", "id", getPackageName()));
        // Tapping the current album header opens the album list.
        selectedAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbumList();
            }
        });

        sendButton = (Button)findViewById(resources.getIdentifier("btn_send", "id", getPackageName()));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSelectedMedia();
            }
        });

        albumNameText = (TextView)findViewById(resources.getIdentifier("txt_selected_album_name", "id", getPackageName()));
        albumCountText = (TextView)findViewById(resources.getIdentifier("txt_selected_album_count", "id", getPackageName()));

        albumListBackground = (FrameLayout)findViewById(resources.getIdentifier("flayout_album_list_bg", "id", getPackageName()));
        // Tapping the dimmed area outside the album list closes it.
        albumListBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAlbumList();
            }
        });

        albumRecycler = (RecyclerView)findViewById(resources.getIdentifier("rv_album_list", "id", getPackageName()));
        mediaRecycler = (RecyclerView)findViewById(resources.getIdentifier("rv_media_list", "id", getPackageName()));

        selectedAlbumListLayout =(FrameLayout) findViewById(resources.getIdentifier("flayout_selected_album_list", "id", getPackageName()));

        selectedMediaRecycler = (RecyclerView) findViewById(resources.getIdentifier("rv_selected_media_list", "id", getPackageName()));

        previewButton = (TextView) findViewById(resources.getIdentifier("txt_preview", "id", getPackageName()));
        // Disabled until something is selected; updateSendPreviewState turns it on.
        previewButton.setEnabled(false);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });
    }

    /**
     * The album adapter exists only once the lists are built, which can come after a permission
     * answer, so it may still be null when the activity is destroyed.
     */
    private void releaseAlbumAdapter() {
        if (albumListAdapter != null) {
            albumListAdapter.release();
        }
    }

    /**
     * App 내에서 촬영 또는 편집을 통해서 사진을 저장한 경우
     */
    private void refreshAfterScan() {
        // Reloads the albums first so the new photo is counted before the current album is
        // selected again.
        albumListAdapter.update();
        albumMediaAdapter.addTakePictureMediaInfoInSelected();
        // Selecting the same album again runs hideAlbumList, the header text, a grid reload and
        // updateSelection in one pass.
        selectAlbum(albumListAdapter.getSelectedAlbum());

        // Scrolls the selected strip to its end, where new selections are added, and the grid to
        // its top.
        selectedMediaRecycler.smoothScrollToPosition(selectedMediaAdapter.getItemCount());
        mediaRecycler.smoothScrollToPosition(0);
    }


    /**
     * A null intent leads to a null list, which finishWithResult turns into an empty array that is
     * still returned with RESULT_OK.
     */
    private void handlePreviewResult(Intent resultDataIntent) {
        Log.i(TAG, "sendPreviewResult(Intent resultDataIntent)");
        ContentUriUtils.debugIntent(TAG, resultDataIntent);

        ArrayList<MediaInfo> mediaInfoList = null;
        if (resultDataIntent != null) {
            mediaInfoList = resultDataIntent.getParcelableArrayListExtra(
                    "EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST");
        }

        finishWithResult(mediaInfoList);
    }

    /**
     * Every MediaInfo becomes one JSON object in the same order as the list, so the caller
     * receives an array of the same length.
     */
    private void finishWithResult(ArrayList<MediaInfo> mediaInfoList) {
        ArrayList<Uri> srcUrls = new ArrayList<>();
        ArrayList<String> srcPaths = new ArrayList<>();
        JSONArray jsoArray = new JSONArray();
        if (mediaInfoList != null) {
            for (MediaInfo mediaInfo : mediaInfoList) {
                JSONObject jsoMediaJson = buildMediaJson(mediaInfo);
                jsoArray.put(jsoMediaJson);
                srcUrls.add(mediaInfo.getContentUri());
                srcPaths.add(UriPathUtils.getPath(this, mediaInfo.getContentUri()));
            }
        }

        Intent result = new Intent();
        // Only this JSON string is put on the result intent; for a null or empty list it is "[]".
        result.putExtra("jsonValue", jsoArray.toString());

        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /**
     * Builds the album list; it must run before setupMediaList, which takes album 0 from this
     * adapter.
     */
    private void setupAlbumList() {
        String[] albumTypes = getResources().getStringArray(resources.getIdentifier("album_type", "array", getPackageName()));
        ArrayList<String> albumTypeList = new ArrayList<>();
        for(String albumType : albumTypes) {
            albumTypeList.add(albumType);
        }

        albumListAdapter = new AlbumAdapter(this, getResources());
        albumListAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Album album, int position) {
                Log.i(TAG, "onItemClick(Album album, int position) = " + position);

                // Picking an album closes the list, updates the header and reloads the grid for
                // that album.
                selectAlbum(album);
            }
        });

        // Vertical list with a divider drawable looked up by name.
        albumRecycler.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), resources.getIdentifier("album_list_divider", "drawable", getPackageName())));
        albumRecycler.addItemDecoration(dividerItemDecoration);

        albumRecycler.setAdapter(albumListAdapter);
    }

    /**
     * The grid shows three columns; it must be set up before setupSelectedList, which reads this
     * adapter's selected list.
     */
    private void setupMediaList(Album album) {
        mediaRecycler.setLayoutManager(new GridLayoutManager(this, 3));
        albumMediaAdapter = new MediaPickerAdapter(this, album, getResources());

        albumMediaAdapter.setOnItemClickListener(new MediaPickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(MediaInfo mediaInfo, int position, boolean isSelected, boolean canSelect) {
                Log.i(TAG, "mAlbumMediaListAdapter.onItemClick(MediaInfo mediaInfo, int position, boolean isSelected, boolean canSelect)");

                // The capture tile opens the camera when CAMERA is already granted and otherwise
                // asks for it first.
                if (mediaInfo.isCapture()) {
                    if (ContextCompat.checkSelfPermission(MediaPickerActivity.this,
                            android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        openCamera();
                    } else {
                        // The two-argument call resolves to the platform method, not the
                        // one-argument helper, so it uses request code 12345, and
                        // onRequestPermissionsResult opens the camera if the grant succeeds.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                    }
                } else {
                    // When the adapter refuses the tap, for example because of a selection rule,
                    // its own message is shown and the selection is left as it is.
                    if (!canSelect) {
                        String errorMsg = albumMediaAdapter.getSelectErrorMsg();
                        Toast.makeText(MediaPickerActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                    } else {
                        updateSelection();

                        // Only a newly selected item scrolls the strip to its end; a deselection
                        // leaves the strip where it is.
                        if (isSelected) {
                            selectedMediaRecycler.smoothScrollToPosition(selectedMediaAdapter.getItemCount());
                        }
                    }
                }
            }

            @Override
            public void onItemEditClick(MediaInfo mediaInfo, int position) {
                Log.i(TAG, "onItemEditClick(MediaInfo mediaInfo, int position)");

                // Offers the image to any app that handles ACTION_EDIT; the edited result arrives
                // in the edit launcher callback.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setDataAndType(mediaInfo.uri, "image/*");
                // setFlags replaces all flags with the read grant, which lets the editor open this
                // content Uri.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    // Launching with no matching editor throws ActivityNotFoundException, which
                    // shows a short message.
                    editLauncher.launch(intent);
                } catch(ActivityNotFoundException e) {
                    Log.e(TAG, "ActivityNotFoundException : " + e.getMessage());
                    Toast.makeText(MediaPickerActivity.this, "이미지 편집앱이 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mediaRecycler.setAdapter(albumMediaAdapter);
    }

    private void registerEditLauncher() {
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.i(TAG, "onActivityResult(ActivityResult result)");

                        ContentUriUtils.debugIntent(TAG, result.getData());

                        // A cancelled edit changes nothing.
                        if(result.getResultCode() == RESULT_CANCELED) {
                            return;
                        }

                        // A result without data has no Uri to scan, so a failure message is shown.
                        if(result.getData() == null) {
                            Toast.makeText(MediaPickerActivity.this, "이미지 편집에 실패했습니다.", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Intent intent = result.getData();
                        Uri uri = intent.getData();
                        // The editor's returned Uri is turned into a file path so the scanner can
                        // add the saved file to the media store.
                        String path = UriPathUtils.getPath(MediaPickerActivity.this, uri);
                        MediaFileScanner singleMediaScanner = new MediaFileScanner(getApplicationContext(), path, new MediaFileScanner.OnScanFinishListener() {
                            @Override
                            public void onScanFinish() {
                                Log.e(TAG, "SingleMediaScanner.onScanFinish()");

                                // The refresh updates adapters and views, so it is posted to the
                                // main thread; if the listener already runs there, runOnUiThread
                                // runs it at once.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        refreshAfterScan();
                                    }
                                });
                            }
                        });
                    }
                });
    }
    private void registerPreviewLauncher() {
        previewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.i(TAG, "onActivityResult(ActivityResult result)");

                        ContentUriUtils.debugIntent(TAG, result.getData());

                        // Cancelling the preview sets a cancelled result but keeps the picker
                        // open, so the user can keep choosing and the result is replaced later.
                        if(result.getResultCode() == RESULT_CANCELED) {
                            setResult(RESULT_CANCELED);

                            return;
                        }

                        // Any other result code finishes the picker with the list the preview
                        // returned.
                        handlePreviewResult(result.getData());
                    }
                });
    }


    /**
     * Builds the horizontal strip; it needs albumMediaAdapter, and selectAlbum needs
     * selectedMediaAdapter, so it runs between setupMediaList and selectAlbum.
     */
    private void setupSelectedList() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        selectedMediaRecycler.setLayoutManager(manager);
        selectedMediaRecycler.setItemAnimator(new DefaultItemAnimator());
        // The dimension is converted to whole pixels and used as the right gap after each strip
        // item.
        int spacing = getResources().getDimensionPixelSize(resources.getIdentifier("selected_media_list_space", "dimen", getPackageName()));
        Log.e(TAG, "spacing = " + spacing);
        selectedMediaRecycler.addItemDecoration(new SpaceItemDecoration(spacing));
        // The strip starts from the grid's selected list and is refreshed from it by
        // updateSelectedVisibility.
        selectedMediaAdapter = new MediaPickerAdapter3(this, albumMediaAdapter.getSelectedMediaInfoList(), getResources());
        selectedMediaAdapter.setOnDeleteClickListener(new MediaPickerAdapter3.OnDeleteClickListener() {
            @Override
            public void onDeleteClick(MediaInfo mediaInfo, int position) {
                Log.i(TAG, "mSelectedMediaListAdapter.onDeleteClick(MediaInfo mediaInfo, int position) = " + position);
                // The strip's delete button calls updateSelection so the grid, buttons and strip
                // reflect the removal.
                updateSelection();
            }
        });

        selectedMediaRecycler.setAdapter(selectedMediaAdapter);
    }

    private void registerCameraLauncher() {
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.i(TAG, "onActivityResult(ActivityResult result)");

                        ContentUriUtils.debugIntent(TAG, result.getData());

                        // On cancel, the empty temp file made before launching is deleted so no
                        // blank photo stays in Pictures.
                        if(result.getResultCode() == RESULT_CANCELED) {
                            if (photoPath != null) {
                                new File(photoPath).delete();
                            }
                            return;
                        }

                        // On any other result the photo at photoPath is scanned, and
                        // refreshAfterScan runs on the main thread once the scan finishes.
                        MediaFileScanner singleMediaScanner = new MediaFileScanner(getApplicationContext(),
                                photoPath,
                                new MediaFileScanner.OnScanFinishListener() {
                                    @Override
                                    public void onScanFinish() {
                                        Log.e(TAG, "SingleMediaScanner.onScanFinish()");

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshAfterScan();
                                            }
                                        });
                                    }
                                });
                    }
                });
    }

    private void showAlbumList() {
        animateAlbumList(true);
    }

    /**
     * Shared by album taps, initial setup and refresh; the header and send button are updated
     * before the grid gets the new album, and updateSelection then redraws the rest.
     */
    private void selectAlbum(Album album) {
        hideAlbumList();

        showAlbumInfo(album);
        updateSendButton();

        // Redraws the album list so the selected album's marking changes.
        albumListAdapter.notifyDataSetChanged();

        albumMediaAdapter.setAlbum(album);
        updateSelection();
    }

    /**
     * The order is send button, preview enable state, strip visibility and contents, then a grid
     * redraw; the strip must already exist because updateSelectedVisibility uses its adapter.
     */
    private void updateSelection() {
        updateSendButton();
        updateSendPreviewState();
        updateSelectedVisibility();

        albumMediaAdapter.notifyDataSetChanged();
    }

    private void updateSendPreviewState() {
        // Preview is enabled only while at least one item is selected.
        previewButton.setEnabled(albumMediaAdapter.isSelected());
    }

    private void showAlbumInfo(Album album) {
        albumNameText.setText(album.getDisplayName(this,  getResources()));
        // The count shown is the album's total number of items, not the number selected.
        albumCountText.setText(String.valueOf(album.getCount()));
    }

    private void updateSendButton() {
        int count = albumMediaAdapter.getSelectedCount();
        // The label is the count followed by a suffix, for example 3 selected items give "3 " plus
        // the suffix; at 0 the button is disabled.
        sendButton.setText(count + " 선택");
        sendButton.setEnabled(count != 0);
    }

    private void updateSelectedVisibility() {
        // The strip and the preview button appear only while something is selected.
        int visibility = albumMediaAdapter.isSelected() ? View.VISIBLE : View.GONE;
        selectedAlbumListLayout.setVisibility(visibility);
        previewButton.setVisibility(visibility);
        // Passes the grid's current selection to the strip so both show the same items.
        selectedMediaAdapter.setMediaInfoList(albumMediaAdapter.getSelectedMediaInfoList());
    }

    /**
     * The album list slides in or out inside albumListBackground, whose visibility also tells
     * onBackPressed whether the list is open.
     */
    private void animateAlbumList(boolean show) {
        // The first call after creation is skipped without animating
        if (skipNextAnimation) {
            skipNextAnimation = false;

            return;
        }

        // Made visible before the animation starts, otherwise a slide-up on a gone view would not
        // be seen.
        if (show) {
            albumListBackground.setVisibility(View.VISIBLE);
        }

        String animName = show ? "mp_bottom_slide_up" : "mp_bottom_slide_down";
        Animation anim = AnimationUtils.loadAnimation(this, resources.getIdentifier(animName, "anim", getPackageName()));
        final int bgRes = resources.getIdentifier("mp_bg_dim", "color", getPackageName());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The dim color is cleared while sliding so only the list moves.
                albumListBackground.setBackgroundColor(Color.TRANSPARENT);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When shown, the dim color is applied once the slide ends; when hidden, the view
                // becomes GONE only at the end, so a back press during the slide-down still counts
                // as open.
                if (show) {
                    albumListBackground.setVisibility(View.VISIBLE);
                    albumListBackground.setBackgroundResource(bgRes);
                } else {
                    albumListBackground.setVisibility(View.GONE);
                }
            }
        });
        albumListBackground.startAnimation(anim);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open album list and only leaves the screen when the list is hidden.
        if (albumListBackground.getVisibility() == View.VISIBLE) {
            hideAlbumList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        if (savedInstanceState != null) {
            // Restored before the launchers are registered, so a camera result delivered after
            // recreation can still find the photo file.
            photoPath = savedInstanceState.getString("photoPath");
        }
        setContentView(resources.getIdentifier("activity_media_ui_picker", "layout", getPackageName()));

        /**
         * Inset 설정
         */
        AppConfigLoader.getInstance().setActivityInset(this);

        // Makes the first hideAlbumList, called through selectAlbum during setup, return without
        // animating.
        skipNextAnimation = true;

        initViews();

        // Registration happens here because launchers cannot be registered once the activity has
        // started.
        registerPreviewLauncher();
        registerCameraLauncher();
        registerEditLauncher();

        // On API 34 and up, the user-selected visual media permission is requested with images and
        // video; the lists are built only when the answer arrives under request code 999.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            requestPermissions(new String[]{
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            });
        }
        else if (android.os.Build.VERSION.SDK_INT == 33) {
            // On API 33 the camera permission is requested together with media access, also under
            // code 999.
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            });
        }
        else {
            // Below API 33 no runtime request is made here, so the lists are built at once; the
            // order is albums, grid, preset selection, strip, then first album.
            setupAlbumList();
            setupMediaList(albumListAdapter.getAlbum(0));
            // Items already chosen by the caller through MediaPickerConfig are preselected before
            // the strip reads the selection.
            albumMediaAdapter.addSelectedMediaInfoList(MediaPickerConfig.getInstance().getSelectedMediaInfoList());
            setupSelectedList();

            selectAlbum(albumListAdapter.getAlbum(0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending camera file path across recreation while the camera app is in front.
        outState.putString("photoPath", photoPath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseAlbumAdapter();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(TAG, "onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)");

        // Logs, for each permission, whether the platform would show a rationale; nothing else
        // depends on it.
        for(int i = 0; i < permissions.length; i++) {
            Log.e(TAG, permissions[i] + " need rationale = " + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
        }

        // Code 12345 comes from the capture tile; the camera opens only if CAMERA is now granted.
        if(requestCode == 12345) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Log.e(TAG, "Permissions were NOT granted.");
            }
        }

        // Code 999 builds the lists in the same order as the direct path in onCreate, whatever the
        // grant results were.
        if(requestCode == 999) {
            setupAlbumList();
            setupMediaList(albumListAdapter.getAlbum(0));
            albumMediaAdapter.addSelectedMediaInfoList(MediaPickerConfig.getInstance().getSelectedMediaInfoList());
            setupSelectedList();

            selectAlbum(albumListAdapter.getAlbum(0));
        }
    }

    /**
     * Adds a fixed right margin to every item in the horizontal strip, which spaces neighbours
     * apart; the other sides stay at zero.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public SpaceItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, androidx.recyclerview.widget.RecyclerView parent, RecyclerView.State state) {
            outRect.right = space;
        }
    }
}
