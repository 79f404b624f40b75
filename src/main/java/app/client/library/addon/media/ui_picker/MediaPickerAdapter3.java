/*
 * Shows picked media items as thumbnail rows, each with a play icon for videos and a delete
 * button. Layouts, view IDs and the dim colour are looked up by name at run time through the
 * supplied Resources and the adapter context's package name, so resources with those names must
 * exist. The adapter keeps the caller's list by reference, so a delete removes the entry from that
 * same list before the optional delete listener runs.
 */
package app.client.library.addon.media.ui_picker;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class MediaPickerAdapter3 extends RecyclerView.Adapter<MediaPickerAdapter3.MediaViewHolder> {

    private static final String TAG = "f";
    private OnDeleteClickListener deleteListener;
    private Context context;
    private ArrayList<MediaInfo> mediaInfoList;
    /**
     * Read by the holders to resolve view IDs and the overlay colour by name.
     */
    Resources resources;

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        holder.bindView(this.context, mediaInfoList.get(position));
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getIdentifier returns 0 when no layout named selected_list_item exists in the package,
        // so that layout must be present.
        int layoutRes = this.resources.getIdentifier("selected_list_item", "layout", this.context.getPackageName());
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new MediaViewHolder(view);
    }

    /**
     * The list is stored by reference, not copied, so caller changes and deletions here affect the
     * same list.
     */
    public MediaPickerAdapter3(Context context, ArrayList<MediaInfo> mediaInfoList, Resources resources) {
        this.context = context;
        this.mediaInfoList = mediaInfoList;
        this.resources = resources;
    }


    @Override
    public int getItemCount() {
        return mediaInfoList.size();
    }

    class MediaViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView playIcon;
        private final ImageView deleteButton;

        public MediaViewHolder(@NonNull View itemView) {
            super(itemView);

            // IDs are resolved once per holder, since holders are reused across many bindings.
            int imgThumbResId = resources.getIdentifier("img_thumbnail", "id", context.getPackageName());
            int imgPlayVidResId = resources.getIdentifier("img_play_video", "id", context.getPackageName());
            int imgDelResId = resources.getIdentifier("img_del", "id", context.getPackageName());

            thumbnail = itemView.findViewById(imgThumbResId);
            playIcon = itemView.findViewById(imgPlayVidResId);
            deleteButton = itemView.findViewById(imgDelResId);


            // Set once per holder; the click acts on whatever item the holder is bound to at click
            // time.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteItem();
                }
            });
        }

        /**
         * The context argument drives Glide and the colour lookup, while the package name for the
         * resource lookup comes from the adapter's own context.
         */
        public void bindView(Context context, MediaInfo item) {

            int bgOverlayIntRsId = resources.getIdentifier("bg_dim_25", "color", MediaPickerAdapter3.this.context.getPackageName());

            Glide
                    .with(context)
                    .asBitmap()
                    .load(item.uri)
                    .into(thumbnail);

            // Both branches set the icon and the filter because a recycled holder keeps the
            // previous item's state.
            if (item.isVideo()) {
                playIcon.setVisibility(View.VISIBLE);
                int bgOverlayColor = ContextCompat.getColor(context, bgOverlayIntRsId);
                thumbnail.setColorFilter(bgOverlayColor);
            } else {
                playIcon.setVisibility(View.GONE);
                thumbnail.clearColorFilter();
            }


        }

        private void deleteItem() {
            // NO_POSITION means the holder has no current adapter position, so the click is
            // ignored.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The item is read before removal so the listener can still be handed it.
            MediaInfo deletedItem = mediaInfoList.get(position);
            mediaInfoList.remove(position);
            if (deleteListener != null) {
                deleteListener.onDeleteClick(deletedItem, getBindingAdapterPosition());
            }
        }
    }

    /**
     * Swaps in a new list reference and redraws every row, with no per-item diff.
     */
    public void setMediaInfoList(ArrayList<MediaInfo> mediaInfoList) {
        this.mediaInfoList = mediaInfoList;
        notifyDataSetChanged();
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteListener = listener;
    }




    /**
     * Receives the removed item and a position when a row's delete button is clicked.
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(MediaInfo deletedItem, int position);
    }
}
