/*
 * Shows a swipeable preview of media items passed in the launching intent, lets the user deselect
 * and reselect each one, and returns the chosen items. onCreate looks up the layout by name and
 * then calls loadMediaInfo, bindViews and setupViewPager in that order, so the list is filled
 * before the pager adapter is built and views exist before listeners use them. Every item starts
 * selected, and its place in selectedList sets the number on the select badge. Close returns
 * RESULT_CANCELED; send returns RESULT_OK with selectedList.
 */
package app.client.library.addon.media.ui_picker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.config.AppConfigLoader;
import app.media.ContentUriUtils;
import app.media.MediaPreviewAdapter;

public class MediaPreviewActivity extends AppCompatActivity {
    public static final String EXTRA_MEDIA_INFO_LIST = "EXTRA_MEDIA_INFO_LIST";
    private static final String TAG = MediaPreviewActivity.class.getSimpleName();
    private ImageView closeButton;
    private Button sendButton;
    private TextView selectText;
    private TextView pageText;
    private ViewPager2 viewPager;
    /**
     * Pager contents, fixed after loadMediaInfo; the pager position indexes this list.
     */
    private ArrayList mediaInfoList = new ArrayList();
    /**
     * Selected items kept in selection order; toggling appends to the end, which changes the badge
     * numbers.
     */
    private ArrayList selectedList = new ArrayList();
    private MediaPreviewAdapter adapter;
    Resources resources;

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void confirmSelection() {
        Intent intent = new Intent();
        // The caller reads the result under this extra key.
        intent.putExtra("EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST", selectedList);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void loadMediaInfo() {
        Intent intent = getIntent();
        // The extra must be present, because a null list makes addAll throw. All items are then
        // copied into selectedList, so everything starts selected.
        mediaInfoList.addAll(intent.getParcelableArrayListExtra(EXTRA_MEDIA_INFO_LIST));
        selectedList.addAll(mediaInfoList);
    }

    private void bindViews() {
        // Ids are looked up by name in the app package, so the preview layout must define views
        // with these names.
        int txt_page = resources.getIdentifier("txt_page", "id",getPackageName());
        int txt_select = resources.getIdentifier("txt_select", "id",getPackageName());
        int btn_send = resources.getIdentifier("btn_send", "id",getPackageName());
        int img_close = resources.getIdentifier("img_close", "id",getPackageName());
        int viewPager2 = resources.getIdentifier("viewpager2", "id",getPackageName());

        closeButton = findViewById(img_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        sendButton = findViewById(btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });

        pageText = findViewById(txt_page);

        selectText = findViewById(txt_select);
        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleSelect2();
            }
        });

        viewPager = findViewById(viewPager2);
    }

    private void setupViewPager() {
        adapter = new MediaPreviewAdapter(this, mediaInfoList,getResources());
        // Each page selection refreshes the page counter and the select badge.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Log.e(TAG, "viewpager2.onPageSelected(int position) = " + position);
                updatePageIndicator();
            }
        });
        viewPager.setAdapter(adapter);
    }

    /**
     * Removes the current item if it is selected, otherwise appends it. With A, B, C selected,
     * deselecting A and reselecting it gives B, C, A, so A's badge then reads 3.
     */
    private void toggleSelect2() {
        Log.i(TAG, "toggleSelect() viewpager2.getCurrentItem() = " + viewPager.getCurrentItem());

        MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(viewPager.getCurrentItem());
        if (selectedList.contains(mediaInfo)) {
            selectedList.remove(mediaInfo);
        } else {
            selectedList.add(mediaInfo);
        }
        updateSelectState();
        // Only toggling can empty the list, so this is the one place the send button is disabled
        // or re-enabled.
        sendButton.setEnabled(!selectedList.isEmpty());
    }


    private void updatePageIndicator() {
        // Uses a 1-based page number; index 2 of 5 items shows "3/5".
        String strPage = new StringBuilder().append(viewPager.getCurrentItem() + 1).append("/").append(mediaInfoList.size()).toString();
        pageText.setText(strPage);
        updateSelectState();
    }


    /**
     * contains and indexOf depend on MediaInfo equality. The badge shows the item's 1-based place
     * in selectedList, or is blank with the unselected background.
     */
    private void updateSelectState() {
        MediaInfo mediaInfo = (MediaInfo) mediaInfoList.get(viewPager.getCurrentItem());
        boolean isSelected = selectedList.contains(mediaInfo);

        int round_bg_select = resources.getIdentifier("round_bg_select", "drawable",getPackageName());
        int round_bg = resources.getIdentifier("round_bg", "drawable",getPackageName());

        if (isSelected) {
            selectText.setBackgroundResource(round_bg_select);
            int index = selectedList.indexOf(mediaInfo);
            Log.e(TAG, "mediaInfo.uri = " + mediaInfo.uri);
            Log.e(TAG, "index = " + index);
            selectText.setText(String.valueOf(index + 1));
        } else {
            selectText.setBackgroundResource(round_bg);
            selectText.setText("");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult(int requestCode, int resultCode, Intent data)");
        new StringBuilder().append("requestCode = ").append(requestCode);
        new StringBuilder().append("resultCode = ").append(resultCode);
        new StringBuilder().append("data = ").append(data);
        // Logs the returned intent's contents, then defers to the default handling.
        ContentUriUtils.debugIntent(TAG, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = this.getResources();
        int layout = resources.getIdentifier("mp_activity_media_preview", "layout", getPackageName());
        setContentView(layout);

        // Runs after setContentView, so the inset setup applies to the layout just set.
        AppConfigLoader.getInstance().setActivityInset(this);

        loadMediaInfo();
        bindViews();
        setupViewPager();
    }
}
