/*
 * Process-wide holder for picker options, written by MediaPicker's setters and read by the adapter
 * when it builds queries and checks selection limits. Because there is a single instance, a value
 * set for one picker stays until something sets it again.
 */
package app.client.library.addon.media.ui_picker;

import java.util.List;

public class MediaPickerConfig {
    private PagingType pagingType = PagingType.NONE;
    private SelectionMode selectionMode = SelectionMode.MULTI;
    private MediaType showMediaType = MediaType.ALL;
    /**
     * Defaults: no paging, all media types, and effectively no limit on picks.
     */
    private int selectableCount = Integer.MAX_VALUE;
    /**
     * Page size passed to the adapter's queries as their limit; -1 until a picker sets one.
     */
    private int pagingCount = -1;

    /**
     * Preselected items; null until set, which MediaPicker's count sync treats as none.
     */
    private List<MediaInfo> selectedMediaInfoList;

    private MediaPickerConfig() {
    }

    public static MediaPickerConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public PagingType getPagingType() {
        return pagingType;
    }

    public void setPagingType(PagingType pagingType) {
        this.pagingType = pagingType;
    }

    public int getSelectableCount() {
        return selectableCount;
    }

    public void setSelectableCount(int selectableCount) {
        this.selectableCount = selectableCount;
    }

    public List<MediaInfo> getSelectedMediaInfoList() {
        return this.selectedMediaInfoList;
    }

    public void setSelectedMediaInfoList(List<MediaInfo> mediaInfoList) {
        this.selectedMediaInfoList = mediaInfoList;
    }

    public MediaType getShowMediaType() {
        return showMediaType;
    }

    public void setShowMediaType(MediaType showMediaType) {
        this.showMediaType = showMediaType;
    }

    public int getPagingCount() {
        return pagingCount;
    }

    public void setPagingCount(int pagingCount) {
        this.pagingCount = pagingCount;
    }

    public enum PagingType {
        NONE,
        PAGING
    }

    public enum SelectionMode {
        SINGLE,
        MULTI
    }

    public enum MediaType {
        ALL,
        IMAGE,
        VIDEO
    }

    /**
     * The instance is created when getInstance first touches this holder class, through JVM class
     * initialization, which runs once.
     */
    private abstract static class SingletonHolder {
        private static final MediaPickerConfig INSTANCE = new MediaPickerConfig();
    }
}
