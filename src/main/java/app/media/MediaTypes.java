/*
 * Classifies MIME types by prefix or exact match. A null type is never image, video or GIF, so
 * callers need no null check.
 */
package app.media;

/**
 * MIME type tests used by the media picker.
 */
public final class MediaTypes {

    public static final String JPEG = "image/jpeg";
    public static final String MPEG = "video/mpeg";

    private MediaTypes() {
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isGif(String mimeType) {
        return "image/gif".equals(mimeType);
    }
}
