/*
 * Feeds a pager of full-screen previews, one page per list entry. Each page is a plain ImageView
 * built in code, and binding loads that entry's URI into it with Glide.
 */
package app.media;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import app.client.library.addon.media.ui_picker.MediaInfo;

/**
 * ViewPager2 pages of the preview screen: one full-size image per picked item.
 */
public class MediaPreviewAdapter extends RecyclerView.Adapter<MediaPreviewAdapter.PageHolder> {

    private final Context context;
    /**
     * The list is held by reference, and getItemCount reads its current size. Changes made to it
     * elsewhere show only after a notify call on this adapter.
     */
    private final ArrayList<MediaInfo> mediaInfoList;

    public MediaPreviewAdapter(Context context, ArrayList<MediaInfo> mediaInfoList, Resources resources) {
        this.context = context;
        this.mediaInfoList = mediaInfoList;
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // FIT_CENTER scales the whole picture into the page without cropping and keeps its aspect
        // ratio.
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new PageHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        // Glide ties the request to this ImageView, so rebinding a recycled page replaces the
        // earlier load on it.
        Glide.with(context).load(mediaInfoList.get(position).uri).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mediaInfoList.size();
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        PageHolder(ImageView itemView) {
            super(itemView);
        }
    }
}
