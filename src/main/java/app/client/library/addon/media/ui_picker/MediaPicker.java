/*
 * Fluent entry point that writes picker options into the shared MediaPickerConfig singleton and
 * then launches the picker screen for a result. Callers get an instance from from(Activity) or
 * from(Fragment), chain the setters, and finish with forResult. The static obtain helpers then
 * read the chosen media back out of the result Intent by the EXTRA_RESULT keys. Setters write
 * straight into the singleton, so options outlive this object and apply to whichever picker screen
 * starts next. The host is held only weakly, so a host that has been collected makes forResult do
 * nothing.
 */
package app.client.library.addon.media.ui_picker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.List;

public final class MediaPicker {

    /**
     * Keys under which the obtain helpers below look up results in the returned Intent.
     */
    public static final String EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST = "EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST";
    public static final String EXTRA_RESULT_SELECTED_MEDIA_PATH_LIST = "EXTRA_RESULT_SELECTED_MEDIA_PATH_LIST";
    public static final String EXTRA_RESULT_SELECTED_MEDIA_URI_LIST = "EXTRA_RESULT_SELECTED_MEDIA_URI_LIST";
    public static final String EXTRA_RESULT_SELECTED_MEDIA_COUNT = "EXTRA_RESULT_SELECTED_MEDIA_COUNT";

    /**
     * Held weakly so a pending picker does not keep a finished Activity or Fragment in memory;
     * get() returns null once they are collected.
     */
    private final WeakReference mActivity;
    private final WeakReference mFragment;

    /**
     * Raises the configured limit to at least the number of preselected items. For example, a
     * limit of 3 with 5 preselected becomes 5, while a limit of 10 with 5 stays 10. A null list
     * counts as empty.
     */
    private MediaPicker syncSelectableCount() {
        int selectableCount = MediaPickerConfig.getInstance().getSelectableCount();
        List<MediaInfo> mediaInfoList = MediaPickerConfig.getInstance().getSelectedMediaInfoList();
        int listSize = mediaInfoList != null ? mediaInfoList.size() : 0;
        if (listSize > selectableCount) {
            MediaPickerConfig.getInstance().setSelectableCount(listSize);
        }

        return this;
    }

    private MediaPicker(Activity activity) {
        this(activity, (Fragment) null);
    }

    /**
     * For an Activity host the fragment reference simply holds null.
     */
    private MediaPicker(Activity activity, Fragment fragment) {
        this.mActivity = new WeakReference(activity);
        this.mFragment = new WeakReference(fragment);
    }

    private MediaPicker(Fragment fragment) {
        // The activity comes from the fragment, so a fragment not yet attached gives a null
        // activity and forResult later does nothing.
        this(fragment.getActivity(), fragment);
    }

    public static MediaPicker from(Activity activity) {
        return new MediaPicker(activity);
    }

    public static MediaPicker from(Fragment fragment) {
        return new MediaPicker(fragment);
    }

    /**
     * The list helpers return null when the extra is absent, and the count helper defaults to 0.
     */
    public static List<MediaInfo> obtainMediaInfoResult(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTED_MEDIA_INFO_LIST);
    }

    public static List<String> obtainPathResult(Intent data) {
        return data.getStringArrayListExtra(EXTRA_RESULT_SELECTED_MEDIA_PATH_LIST);
    }

    public static List<Uri> obtainUriResult(Intent data) {
        return data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTED_MEDIA_URI_LIST);
    }

    public static int obtainCountResult(Intent data) {
        return data.getIntExtra(EXTRA_RESULT_SELECTED_MEDIA_COUNT, 0);
    }

    Activity getActivity() {
        return (Activity) this.mActivity.get();
    }

    Fragment getFragment() {
        return this.mFragment != null ? (Fragment) this.mFragment.get() : null;
    }

    /**
     * Start to forResult
     */
    public void forResult(int requestCode) {
        // Returns quietly when the host activity has been collected, so no picker starts and no
        // result arrives.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent;
        // NONE launches the non-paged screen; any other paging type launches
        // MediaPickerPagingActivity.
        if (MediaPickerConfig.getInstance().getPagingType() == MediaPickerConfig.PagingType.NONE) {
            intent = new Intent(activity, MediaPickerActivity.class);
        }
        else {
            intent = new Intent(activity, MediaPickerPagingActivity.class);
        }

        // Launching from the fragment routes the result to the fragment's onActivityResult rather
        // than only the activity's.
        Fragment fragment = getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }

    }

    public MediaPicker setPagingCount(int count) {
        MediaPickerConfig.getInstance().setPagingCount(count);
        return this;
    }

    public MediaPicker setPagingType(MediaPickerConfig.PagingType type) {
        MediaPickerConfig.getInstance().setPagingType(type);
        return this;
    }

    /**
     * The order of calls with setSelectedMediaInfoList does not matter, because both setters
     * re-run syncSelectableCount after writing.
     */
    public MediaPicker setSelectableCount(int count) {
        MediaPickerConfig.getInstance().setSelectableCount(count);
        syncSelectableCount();
        return this;
    }

    public MediaPicker setSelectedMediaInfoList(String mediaInfoList) {
        // The string is turned into MediaInfo objects by MediaInfo.valueOf and stored in the
        // singleton.
        MediaPickerConfig.getInstance().setSelectedMediaInfoList(MediaInfo.valueOf(mediaInfoList));
        syncSelectableCount();
        return this;
    }

    public MediaPicker setShowMediaType(MediaPickerConfig.MediaType mediaType) {
        MediaPickerConfig.getInstance().setShowMediaType(mediaType);
        return this;
    }
}
