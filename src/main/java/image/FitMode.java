package image;

import android.widget.ImageView;

/**
 * How a loaded image is fit into the target ImageView, derived from its scale type.
 */
public enum FitMode {
    FIT_INSIDE,
    CROP;

    public static FitMode fromImageView(final ImageView imageView) {
        switch (imageView.getScaleType()) {
            case FIT_CENTER:
            case FIT_XY:
            case FIT_START:
            case FIT_END:
            case CENTER_INSIDE:
                return FIT_INSIDE;
            default:
                return CROP;
        }
    }
}
