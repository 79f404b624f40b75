/*
 * Lets the user pick photos and videos from device albums in a three-column grid, take a new
 * photo, edit one in an external app or review the picks on a preview screen, and returns the
 * picks as a JSON array string under "jsonValue". Views are bound by resource name, then the three
 * result launchers are registered, then the album list, media grid and horizontal strip of
 * selected items are built. That build runs right away below SDK 33, otherwise after the media
 * permission request returns. The grid adapter holds the selection list, and each accepted grid
 * click and each delete in the strip runs refreshSelection, which pushes that list to the strip
 * adapter and refreshes the send button, preview text and strip visibility. Camera and edit
 * results go through a media scan and then refreshAfterCapture on the main thread.
 */
package app.client.library.addon.media.ui_picker;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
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
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.PathUtils;
import app.media.ContentUriUtils;
import app.util2.UriPathUtils;
import app.config.AppConfigLoader;

public class MediaPickerPagingActivity extends AppCompatActivity {

    /**
     * 디버깅 Tag 변수
     */
    private static final String TAG = "MediaPickerPagingActivity";

    /**
     * 선택된 앨범 변수
     */
    int selectedAlbumIndex = 0;

    /**
     * 카메라로 찍은 사진의 경로 변수
     */
    private String photoPath;

    /**
     * 뷰와 관련된 변수
     */
    private ImageView closeButton;
    private RelativeLayout selectedAlbumLayout;
    private RecyclerView mediaRecyclerView;
    private FrameLayout albumListBg;
    private RecyclerView albumRecyclerView;
    private FrameLayout selectedAlbumListLayout;
    private RecyclerView selectedMediaRecyclerView;
    private TextView previewText;
    private Button sendButton;
    private TextView selectedAlbumName;
    private TextView selectedAlbumCount;

    /**
     * RecyclerView 의 Adapter 변수
     */
    private AlbumAdapter albumAdapter;
    /**
     * Holds the selection; its getSelectedMediaInfoList feeds the preview screen, the confirm
     * button and the strip adapter.
     */
    private MediaPickerAdapter2 mediaAdapter;
    /**
     * Its list is replaced from mediaAdapter inside updateSelectedVisibility, so the strip only
     * reflects a change after refreshSelection runs.
     */
    private MediaPickerAdapter3 selectedMediaAdapter;

    /**
     * 애니메이션 사용 여부 판단 변수 => AlbumList 를 Popup 으로 띄어줄 때, Animation 사용
     */
    private static boolean skipAnimation = true;

    /**
     * 앱별 Resource Identifier 변수
     */
    Resources resources;

    /**
     * 갤러리 내부 이미지 수정 후의 결과를 받기 위한 ActivityResultLauncher 변수
     */
    private ActivityResultLauncher<Intent> editLauncher;

    /**
     * 카메라 촬영 결과를 받기 위한 ActivityResultLauncher 변수
     */
    private ActivityResultLauncher<Intent> captureLauncher;

    /**
     * 미리보기 페이지에서 선택한 이미지 반환 받기 위한 정의
     */
    private ActivityResultLauncher<Intent> previewLauncher;



    /**
     * 앨범 List 가 숨겨질 때 조작 부분
     */
    private void hideAlbumList() {
        // Hiding goes through the same animation path, so the first call after onCreate is
        // swallowed by skipAnimation.
        animateAlbumList(false);
    }

    /**
     * 앨범 Animation 처리 부분
     */
    private void animateAlbumList(boolean show) {

        // skipAnimation is static and reset to true in onCreate, and the first animateAlbumList
        // call consumes it and returns without touching the view. During setup that call is the
        // hideAlbumList inside selectAlbum, so the first album selection plays no slide-down, and
        // later calls animate normally. Being static, the flag is shared by all instances of this
        // activity.
        if (skipAnimation) {
            skipAnimation = false;
            return;
        }

        // 보여줄때
        if (show) {
            // 애니메이션을 준비할 때 View 를 보여주자
            albumListBg.setVisibility(View.VISIBLE);
        }

        // 애니메이션 로드
        Animation animation = AnimationUtils.loadAnimation(MediaPickerPagingActivity.this, resources.getIdentifier(show ? "mp_bottom_slide_up"
                                                                                                                        : "mp_bottom_slide_down", "anim", getPackageName()));

        // 색상 변경
        final int bgDimColor = resources.getIdentifier("mp_bg_dim", "color", getPackageName());

        // Animation Listener 설정
        animation.setAnimationListener(new Animation.AnimationListener() {
            // The background stays transparent while the panel slides, so the dim color appears
            // only once it comes to rest.
            @Override
            public void onAnimationStart(Animation animation) {
                // 배경을 투명하게 처리하자
                albumListBg.setBackgroundColor(Color.TRANSPARENT);
            }

            // When hiding, the view goes GONE only at the end so the slide-down stays visible
            // while it plays.
            @Override
            public void onAnimationEnd(Animation animation) {
                // 원하는 색상으로 배경 색상을 바꾸고, View 를 보여주자
                if (show) {
                    // 리스트를 보여줄 경우
                    albumListBg.setVisibility(View.VISIBLE);
                    // bgDimColor is a color resource id, not a color value, so it is applied with
                    // setBackgroundResource.
                    albumListBg.setBackgroundResource(bgDimColor);
                } else {
                    // 리스트를 숨길 경우
                    albumListBg.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Animation 시작
        albumListBg.startAnimation(animation);
    }

    /**
     * Runtime Permission check
     */
    private boolean requestPermissionsIfNeeded(String[] permissions) {

        // 요청할 권한 목록
        ArrayList<String> reqPermissions = new ArrayList<>(Arrays.asList(permissions));

        // 요청할 권한이 있다면, 사용자에게 권한 요청
        if (reqPermissions.size() > 0) {
            // Every permission in the array is requested under code 999, with no check of which
            // are already granted. onRequestPermissionsResult treats 999 as the signal to build
            // the lists.
            ActivityCompat.requestPermissions(this, reqPermissions.toArray(new String[reqPermissions.size()]), 999);
        }

        // The result is true in every case and no caller reads it.
        return true;
    }

    /**
     * 카메라 촬영중 사용하는 임시저장 이미지 파일 생성
     */
    private File createImageFile() throws IOException
    {
        // The pattern yyyyMMdd_HHmmss uses the default locale and time zone. createTempFile
        // inserts a unique part between the prefix and ".jpg", so two shots in the same second
        // still get different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) storageDir.mkdirs();
        File image = File.createTempFile(imageFileName,".jpg", storageDir);
        // photoPath is the hand-off to captureLauncher, which scans the file on success or deletes
        // it on cancel. onSaveInstanceState keeps it if the activity is recreated while the camera
        // app is in front.
        photoPath = image.getAbsolutePath();

        return image;
    }

    /**
     * 미리보기 페이지로 데이터 전송 부분
     */
    private void openPreview() {

        // The preview screen receives the current selection under EXTRA_MEDIA_INFO_LIST and
        // answers through previewLauncher.
        Intent previewIntent = new Intent(MediaPickerPagingActivity.this, MediaPreviewActivity.class);
        previewIntent.putParcelableArrayListExtra("EXTRA_MEDIA_INFO_LIST", mediaAdapter.getSelectedMediaInfoList());

        // MediaPreviewActivity 호출
        previewLauncher.launch(previewIntent);
    }

    /**
     * 선택완료 버튼 클릭시 처리되는 부분
     */
    private void confirmSelection() {
        // Sends the grid adapter's selection straight back, skipping the preview screen.
        finishWithSelection(mediaAdapter.getSelectedMediaInfoList());
    }

    /**
     * 사진찍기 시작
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no camera app resolves, the method returns without launching and shows nothing to
        // the user. If the temp file cannot be created, a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {

            File photoFile = null;
            try { photoFile = createImageFile(); }
            catch (IOException e) {
                Log.e(TAG, "IOException : " + e.getMessage());
                Toast.makeText(MediaPickerPagingActivity.this, "사진 파일을 만들 수 없습니다.", Toast.LENGTH_SHORT).show();
            }

            if (photoFile != null) {
                // The content URI comes from the FileProvider whose authority is the package name
                // plus ".provider". The camera app writes the image into it via EXTRA_OUTPUT, and
                // the capture callback then finds it through photoPath, not through the result
                // intent.
                Uri photoURI = FileProvider.getUriForFile(MediaPickerPagingActivity.this, getPackageName() + ".provider", photoFile);

                Log.e(TAG, "photoURI = " + photoURI);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                captureLauncher.launch(intent);
            }
        }
    }

    /**
     * 선택된 이미지의 Json 만들기 작업 부분
     */
    private JSONObject buildMediaJson(MediaInfo info) {

        // Path, name and size are all derived from the same content URI by helper classes; the
        // size comes back as a string.
        String filepath = UriPathUtils.getPath(getApplicationContext(), info.uri);
        String filename = ContentUriUtils.getFilename(getApplicationContext(), info.uri);
        String filesize = ContentUriUtils.getFileSize(getApplicationContext(), info.uri);

        JSONObject member = new JSONObject();
        try {
            SimpleDateFormat form = new SimpleDateFormat("yyyyMMddHHmmss");
            File file = new File(filepath);
            // java.io.File.lastModified returns 0 when the file is missing or unreadable, which
            // formats as the epoch instant in local time.
            Date lastModified = new Date(file.lastModified()); // 파일이 마지막으로 수정된 날짜와 시간을 반환.

            // "path", "source" and "fullpath" all carry the same file path; "alias" is derived
            // from it by PathUtils.
            String alias = PathUtils.getSchemeFromFullpath(filepath);
            member.put("path"       , filepath);
            member.put("alias"      , alias);
            member.put("source"     , filepath);
            member.put("name"       , filename);
            // filesize is parsed as a long. When it is not a number, the size entry is left out.
            try { member.put("size" , Long.valueOf(filesize)); }
            catch (NumberFormatException e) { Log.e(TAG, "NumberFormatException : " + e.getMessage()); }
            member.put("duration"   , info.duration);
            member.put("type"       , info.mimeType);
            member.put("fullpath"   , filepath);

            // Images get "created" and "updated", anything else gets "startDate" and "endDate".
            // All of them hold the same modification time in yyyyMMddHHmmss, so the two pairs
            // differ only in their keys.
            if (info.isImage()) {
                member.put("created", form.format(lastModified));
                member.put("updated", form.format(lastModified));
            }
            else {
                member.put("endDate"  , form.format(lastModified));
                member.put("startDate", form.format(lastModified));
            }

        }
        catch(JSONException e) {
            // A JSONException stops filling midway, and the partly filled object is still returned
            // and added to the result array.
            Log.e(TAG , "JSONException : " + e.getMessage());
        }

        return member;
    }

    /**
     * 인터페이스 제대로 붙여주는 부분
     */
    private void bindViews() {

        // Every view is looked up by name through getIdentifier in this package, so the layout
        // must define each id. An unknown name yields 0, findViewById then returns null, and the
        // next call on that view throws.
        closeButton = findViewById(resources.getIdentifier("img_close"                          , "id", getPackageName()));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports RESULT_CANCELED with no data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        selectedAlbumLayout = findViewById(resources.getIdentifier("rlayout_selected_album"     , "id", getPackageName()));
        selectedAlbumLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlbumList();
            }
        });

        sendButton = findViewById(resources.getIdentifier("btn_send"                            , "id", getPackageName()));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmSelection();
            }
        });

        selectedAlbumName = findViewById(resources.getIdentifier("txt_selected_album_name"      , "id", getPackageName()));
        selectedAlbumCount = findViewById(resources.getIdentifier("txt_selected_album_count"    , "id", getPackageName()));

        // Tapping the dim background around the album list closes it.
        albumListBg = findViewById(resources.getIdentifier("flayout_album_list_bg"     , "id", getPackageName()));
        albumListBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlbumList();
            }
        });
        albumRecyclerView = findViewById(resources.getIdentifier("rv_album_list"                , "id", getPackageName()));
        mediaRecyclerView = findViewById(resources.getIdentifier("rv_media_list"                , "id", getPackageName()));

        selectedAlbumListLayout = findViewById(resources.getIdentifier("flayout_selected_album_list"    , "id", getPackageName()));
        selectedMediaRecyclerView = findViewById(resources.getIdentifier("rv_selected_media_list"       , "id", getPackageName()));

        previewText = findViewById(resources.getIdentifier("txt_preview", "id", getPackageName()));
        // Preview starts disabled; updatePreviewEnabled turns it on once mediaAdapter reports a
        // selection.
        previewText.setEnabled(false);
        previewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });
    }

    /**
     * RecyclerView 에 설정한 Album Adapter 이 가진 Cursor 의 사용 후, 자원 반환
     */
    private void releaseAlbums() {
        // albumAdapter exists only after setupAlbumList, which on SDK 33 and later waits for the
        // permission callback, so the activity can be destroyed while it is still null.
        if (albumAdapter != null) {
            albumAdapter.release();
        }
    }

    /**
     * 카메라로 찍은 뒤, 결과 처리부분
     */
    private void refreshAfterCapture() {

        // Used after both a capture and an edit. Album data is reloaded first and the selection is
        // updated, then selectAlbum rebinds the grid to the current album and refreshes counts and
        // strip. Finally the strip scrolls toward its end and the grid back to the top.
        albumAdapter.update();
        mediaAdapter.addTakePictureMediaInfoInSelected();
        selectAlbum(albumAdapter.getSelectedAlbum());

        selectedMediaRecyclerView.smoothScrollToPosition(selectedMediaAdapter.getItemCount());
        mediaRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * 미리보기 페이지에서 선택사항 최종 결정할 때의 전송 데이터 처리
     */
    private void handlePreviewResult(Intent resultDataIntent) {

        Log.i(TAG, "sendPreviewResult(Intent resultDataIntent)");
        ContentUriUtils.debugIntent(TAG, resultDataIntent);

        // A null result intent gives a null list, which finishWithSelection turns into an empty
        // JSON array with RESULT_OK.
        finishWithSelection(resultDataIntent == null ? null : resultDataIntent.getParcelableArrayListExtra("EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST"));
    }

    /**
     * 변경된 결과값을 제대로 돌려주기위한 부분
     */
    private void finishWithSelection(ArrayList<MediaInfo> selectedMediaInfoList) {

        // Select 된 Media 에 따른 Json 값을 만들기위한 준비
        List<Uri> resultUriList     = new ArrayList<>();
        List<String> resultPathList = new ArrayList<>();
        // Each selected item becomes one JSON object here, in list order; a null or empty list
        // gives "[]".
        JSONArray numbers = new JSONArray();

        // Json 만들기
        if (selectedMediaInfoList != null) {
            for (MediaInfo mediaInfo : selectedMediaInfoList) {
                JSONObject member = buildMediaJson(mediaInfo);
                numbers.put(member);
                resultUriList.add(mediaInfo.getContentUri());
                resultPathList.add(UriPathUtils.getPath(MediaPickerPagingActivity.this, mediaInfo.getContentUri()));
            }
        }

        Intent result = new Intent();
        // Only the JSON string goes back to the caller, under the key "jsonValue", always with
        // RESULT_OK.
        result.putExtra("jsonValue", numbers.toString());
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Album List 설정
     */
    private void setupAlbumList() {

        // 앨범 유형 담은 리스트 가져오기
        String[] albumTypes = getResources().getStringArray(resources.getIdentifier("album_type", "array", getPackageName()));

        // 앨범 dp 목록 가져오기
        ArrayList<String> albumDisplayName = new ArrayList<>();
        for (String albumType : albumTypes) {
            albumDisplayName.add(albumType);
        }

        // Album Adapter 생성
        albumAdapter = new AlbumAdapter(this, getResources());

        // Adapter 에 Listener 설정
        albumAdapter.setOnItemClickListener(new AlbumAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Album album, int position) {

                Log.i(TAG, "onItemClick(Album album, int position) = " + position);

                // selectedAlbumIndex is what the scroll listener passes to loadMore, so it must
                // track the album shown in the grid.
                selectedAlbumIndex = position;
                selectAlbum(album);
            }
        });

        // RecyclerView 에 LayoutManager 설정
        albumRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // RecyclerView 에 ItemDecoration 설정
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);

        // ItemDecoration Drawable 설정
        itemDecoration.setDrawable(ContextCompat.getDrawable(getBaseContext(), resources.getIdentifier("album_list_divider", "drawable", getPackageName())));

        // RecyclerView 에 ItemDecoration 추가
        albumRecyclerView.addItemDecoration(itemDecoration);

        // RecyclerView 에 Adapter 설정
        albumRecyclerView.setAdapter(albumAdapter);
    }

    /**
     * Media List 설정
     */
    private void setupMediaList(Album album) {

        // RecyclerView 에 LayoutManager 설정
        mediaRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Media Adapter 생성
        mediaAdapter = new MediaPickerAdapter2(this, album, getResources());

        /**
         * Adapter 에 Listener 설정
         */
        // Item 클릭 Listener 설정
        mediaAdapter.setOnItemClickListener(new MediaPickerAdapter2.OnItemClickListener() {

            @Override
            public void onItemClick(MediaInfo mediaInfo, int position, boolean isSelected, boolean canSelect) {

                Log.i(TAG, "mAlbumMediaListAdapter.onItemClick(MediaInfo mediaInfo, int position, boolean isSelected, boolean canSelect)");

                // The capture tile starts the camera when CAMERA is granted. Otherwise it asks
                // under code 12345, and onRequestPermissionsResult launches the camera once
                // granted. A capture click never changes the selection.
                if (mediaInfo.isCapture()) {

                    // 이미지 촬영, 권한 확인
                    if (ContextCompat.checkSelfPermission(MediaPickerPagingActivity.this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {

                        // 사진 촬영
                        launchCamera();

                    } else {

                        // 권한 요청
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 12345);
                    }

                    return;
                }

                // canSelect false means the adapter refused the click; the adapter supplies the
                // message shown in the toast.
                if (canSelect == false) {
                    // 미디어 선택 불가 시, 토스트 메시지 보이기
                    String selectErrorMsg = mediaAdapter.getSelectErrorMsg();
                    Toast.makeText(MediaPickerPagingActivity.this, selectErrorMsg, Toast.LENGTH_SHORT).show();
                    return;
                }

                // 선택 정보 갱신
                refreshSelection();

                // Only a new selection scrolls the strip toward its end; a deselect just
                // refreshes.
                if (isSelected) {
                    // 미디어 선택 시, 선택 미디어 RecyclerView 의 끝으로 스크롤
                    selectedMediaRecyclerView.smoothScrollToPosition(selectedMediaAdapter.getItemCount());
                }
            }

            @Override
            public void onItemEditClick(MediaInfo mediaInfo, int position) {

                Log.i(TAG, "onItemEditClick(MediaInfo mediaInfo, int position)");

                Intent intentEdit = new Intent(Intent.ACTION_EDIT);
                intentEdit.setDataAndType(mediaInfo.uri, "image/*");
                // Only read access to the URI is granted to the editor; its answer arrives in
                // editLauncher.
                intentEdit.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // 갤러리 내부 이미지 수정
                try {  editLauncher.launch(intentEdit); }
                catch (ActivityNotFoundException e) {
                    Log.e(TAG, "ActivityNotFoundException : " + e.getMessage());
                    Toast.makeText(MediaPickerPagingActivity.this, "이미지 편집앱이 없습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // NestedScrollView OnScrollChange Listener 추가
        NestedScrollView nestedScrollView = findViewById(resources.getIdentifier("ns_more_load", "id", getPackageName()));
        // loadMore fires when scrollY equals the content height minus the viewport height, meaning
        // the exact bottom. For example, 3000 px of content in a 1000 px viewport fires at scrollY
        // 2000.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                // Scroll 하단 Detect
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {

                    // Scroll 하단 도착했을 경우 추가 Media 내용 Load
                    mediaAdapter.loadMore(albumAdapter.getAlbum(selectedAlbumIndex));
                }
            }
        });

        // RecyclerView 에 Adapter 설정
        mediaRecyclerView.setAdapter(mediaAdapter);
    }

    /**
     * 갤러리 내부 이미지 수정결과 처리
     */
    private void registerEditLauncher() {
        // Like the other two launchers, this is registered during onCreate, since
        // registerForActivityResult must be called before the activity is started.
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                Log.i(TAG, "onActivityResult(ActivityResult result)");
                ContentUriUtils.debugIntent(TAG, result.getData());

                // A cancelled edit leaves the selection and lists unchanged.
                if (result.getResultCode() == RESULT_CANCELED) {
                    return;
                }

                // 예외처리
                if (result.getData() == null) {
                    Toast.makeText(MediaPickerPagingActivity.this, "이미지 편집에 실패했습니다.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Get the result uri.
                Uri resultUri = result.getData().getData();
                // The edited image's URI is turned into a file path and scanned before
                // refreshAfterCapture reloads the albums. The scan callback posts the refresh to
                // the main thread because it touches views.
                String resultPath = UriPathUtils.getPath(MediaPickerPagingActivity.this, resultUri);
                new MediaFileScanner(getApplicationContext(), resultPath, new MediaFileScanner.OnScanFinishListener() {
                    @Override
                    public void onScanFinish() {
                        Log.e(TAG,"SingleMediaScanner.onScanFinish()");
                        MediaPickerPagingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshAfterCapture();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 미리보기 페이지에서 최종선택후, 전송결과 처리
     */
    private void registerPreviewLauncher()
    {
        previewLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                Log.i(TAG, "onActivityResult(ActivityResult result)");
                ContentUriUtils.debugIntent(TAG, result.getData());

                // A cancelled preview sets RESULT_CANCELED but leaves the picker open so the user
                // can keep choosing; any other result finishes with the preview's returned list.
                if(result.getResultCode() == RESULT_CANCELED) {
                    setResult(RESULT_CANCELED);
                    return;
                }

                handlePreviewResult(result.getData());
            }

        });
    }

    /**
     * 선택 미디어 List 설정
     */
    private void setupSelectedMediaList() {

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The strip of selected items scrolls horizontally.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        // RecyclerView 에 LayoutManager 설정
        selectedMediaRecyclerView.setLayoutManager(layoutManager);

        // RecyclerView 에 Animator 설정
        selectedMediaRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The spacing dimension is converted to whole pixels for SpaceItemDecoration.
        int spacing = getResources().getDimensionPixelSize(resources.getIdentifier("selected_media_list_space", "dimen", getPackageName()));
        Log.e(TAG,"spacing = " + spacing );
        selectedMediaRecyclerView.addItemDecoration(new SpaceItemDecoration(spacing));

        // 선택 미디어 Adapter 생성
        selectedMediaAdapter = new MediaPickerAdapter3(this, mediaAdapter.getSelectedMediaInfoList(), getResources());

        // Adapter 에 Listener 설정
        selectedMediaAdapter.setOnDeleteClickListener(new MediaPickerAdapter3.OnDeleteClickListener() {

            @Override
            public void onDeleteClick(MediaInfo mediaInfo, int position) {

                // After a delete in the strip, refreshSelection resyncs the count, preview state,
                // strip visibility and grid marks.
                Log.i(TAG, "mSelectedMediaListAdapter.onDeleteClick(MediaInfo mediaInfo, int position) = " + position);

                refreshSelection();
            }
        });

        // RecyclerView 에 Adapter 설정
        selectedMediaRecyclerView.setAdapter(selectedMediaAdapter);
    }

    /**
     * 사진찍기 처리
     */
    private void registerCaptureLauncher() {

        captureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {

            @Override
            public void onActivityResult(ActivityResult result) {
                Log.i(TAG, "onActivityResult(ActivityResult result)");
                ContentUriUtils.debugIntent(TAG, result.getData());

                // A cancelled capture deletes the temp file made by createImageFile so it does not
                // stay behind in Pictures.
                if (result.getResultCode() == RESULT_CANCELED) {
                    if (photoPath != null) {
                        new File(photoPath).delete();
                    }
                    return;
                }

                // On success the photo at photoPath is scanned into the media store, then
                // refreshAfterCapture runs on the main thread.
                new MediaFileScanner(getApplicationContext(), photoPath, new MediaFileScanner.OnScanFinishListener() {
                    @Override
                    public void onScanFinish() {
                        Log.e(TAG,"SingleMediaScanner.onScanFinish()");
                        MediaPickerPagingActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshAfterCapture();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 앨범 List 보여주는 부분
     */
    private void showAlbumList() {
        animateAlbumList(true);
    }

    /**
     * 앨범 변경 관련 부분
     */
    private void selectAlbum(Album album) {

        // 앨범 Dialog 숨기기
        hideAlbumList();

        // 앨범 정보 보이기
        showAlbumInfo(album);

        // 선택된 갯수 toolbar 에 보이기
        updateSelectedCount();

        // 앨범 List 갱신
        albumAdapter.notifyDataSetChanged();

        // 선택된 앨범에 따른 미디어 Adapter 설정
        mediaAdapter.setAlbum(album);

        // 선택 정보 갱신
        refreshSelection();
    }

    /**
     * 선택 인덱스 변경관련
     * */
    private void refreshSelection() {

        // 선택된 갯수 toolbar 에 보이기
        updateSelectedCount();

        // 미리보기 처리
        updatePreviewEnabled();

        // 선택 미디어 RecyclerView 업데이트
        updateSelectedVisibility();

        // 미디어 List 갱신
        mediaAdapter.notifyDataSetChanged();
    }

    /**
     * 미리보기 처리
     */
    private void updatePreviewEnabled() {
        previewText.setEnabled(mediaAdapter.isSelected());
    }

    /**
     * 현재 선택중인 앨범 정보 보여주기
     */
    private void showAlbumInfo(Album album) {
        selectedAlbumName.setText(album.getDisplayName(this, getResources()));
        // The count shown is the album's own item count, not the selection count.
        selectedAlbumCount.setText(String.valueOf(album.getCount()));
    }

    /**
     * 선택된 이미지 수 UI 업데이트
     */
    private void updateSelectedCount() {
        // 총 선택된 갯수
        int selectedCount = mediaAdapter.getSelectedCount();
        // Example: 3 selected gives "3 선택" and an enabled button; 0 gives "0 선택" and a disabled
        // button, so an empty selection cannot be sent.
        sendButton.setText(selectedCount + " 선택");
        sendButton.setEnabled(selectedCount == 0 ? false : true);
    }

    /**
     * 선택된 이미지들의 표시여부 업데이트
     */
    private void updateSelectedVisibility() {
        // The strip and the preview text are both shown only while something is selected, and the
        // strip adapter then receives the current selection list.
        selectedAlbumListLayout.setVisibility(mediaAdapter.isSelected() ? View.VISIBLE : View.GONE);
        previewText.setVisibility(mediaAdapter.isSelected() ? View.VISIBLE : View.GONE);
        selectedMediaAdapter.setMediaInfoList(mediaAdapter.getSelectedMediaInfoList());
    }

    /** Backkey 눌렀을 경우 **/
    @Override
    public void onBackPressed() {

        // Back first closes an open album panel; only when the panel is not visible does it leave
        // the activity.
        if (albumListBg.getVisibility() == View.VISIBLE) {
            hideAlbumList();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Activity 실행
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources 정보 가져오기
        resources = getResources();

        // photoPath is restored so a capture result arriving after recreation still finds or
        // deletes its file.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString("photoPath");
        }

        // Layout 설정
        setContentView(resources.getIdentifier("activity_media_picker_paging", "layout", getPackageName()));
        AppConfigLoader.getInstance().setActivityInset(this);

        // 변수 초기화
        skipAnimation = true;

        // 화면에 표시할 인터페이스 제대로 붙이기
        bindViews();

        // 미리보기 처리 후의 결과처리
        registerPreviewLauncher();

        // 카메라 실행 후 결과처리
        registerCaptureLauncher();

        // 갤러리 내부 이미지 수정 후의 결과처리
        registerEditLauncher();

        /**
         * SDK Version, Media 관련한 권한 가져오기
         */
        int sdkVersion = Build.VERSION.SDK_INT;
        // On SDK 34 and later the lists are not built here; setup waits for the code 999 callback.
        // CAMERA is not in this set, so the capture tile asks for it separately.
        if(sdkVersion >= 34) {
            requestPermissionsIfNeeded(new String[]{
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            });
        } else if(sdkVersion == 33) {
            // SDK 33 also defers setup to the code 999 callback. Below 33 nothing is requested
            // here and the lists are built at once, in the same order as in
            // onRequestPermissionsResult.
            requestPermissionsIfNeeded(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            });
        } else {

            // 앨범 List 설정
            setupAlbumList();

            // 앨범 처음으로 설정
            setupMediaList(albumAdapter.getAlbum(0));

            // mediaAdapter 에 선택된 정보값 설정
            mediaAdapter.addSelectedMediaInfoList(MediaPickerConfig.getInstance().getSelectedMediaInfoList());

            // 선택 처음으로 설정
            setupSelectedMediaList();

            // 선택된 앨범 정보 갱신
            selectAlbum(albumAdapter.getAlbum(0));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the temp photo path across recreation while the camera app is open.
        outState.putString("photoPath", photoPath);
    }

    /**
     * Activity 종료
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cursor 자원 반환
        releaseAlbums();
    }

    /**
     * 권한 처리
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.i(TAG, "onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)");

        for (int i =0 ; i < permissions.length ; i++)
        {
            // Logs, for each permission in the request, whether a rationale should be shown.
            Log.e(TAG, permissions[i] + " need rationale = " + ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]));
        }

        // 12345 is the camera request made from the capture tile.
        if (requestCode == 12345) {

            if ( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

                // 카메라 실행
                launchCamera();

            } else {
                Log.e(TAG, "Permissions were NOT granted." );
            }
        }

        // Code 999 builds the lists whatever the grant results are. Order matters: albums first,
        // since the grid starts from getAlbum(0); the grid before the strip, since the strip
        // adapter is created from the grid's selection list; the strip before selectAlbum, whose
        // refresh uses the strip adapter. Preselected items come from MediaPickerConfig.
        if (requestCode == 999) {

            // 앨범 List 설정
            setupAlbumList();

            // 앨범 처음으로 설정
            setupMediaList(albumAdapter.getAlbum(0));

            // mediaAdapter 에 선택된 정보값 설정
            mediaAdapter.addSelectedMediaInfoList(MediaPickerConfig.getInstance().getSelectedMediaInfoList());

            // 선택 처음으로 설정
            setupSelectedMediaList();

            // 선택된 앨범 정보 갱신
            selectAlbum(albumAdapter.getAlbum(0));
        }
    }

    /**
     * RecyclerView 에 ItemDecoration 추가 시 ItemDecoration 을 상속받아 처리
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private final int space;

        public SpaceItemDecoration(int s) {
            this.space = s;
        }

        @Override
        public void getItemOffsets(Rect out, View view, RecyclerView parent, RecyclerView.State state) {

            // Only the right edge gets an offset. With 8 px spacing, each item, including the
            // last, is followed by an 8 px gap, and nothing is added on the left, top or bottom.
            out.right = space;
        }
    }
}
