/*
 * Asks the system media scanner to index one file path. The constructor connects at once, the
 * connected callback then requests the scan, and the completion callback disconnects before
 * telling the optional listener, which receives no path or uri.
 */
package app.client.library.addon.media.ui_picker;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private String path;
    private MediaScannerConnection connection;
    private OnScanFinishListener listener;

    public MediaFileScanner(Context context, String path, OnScanFinishListener listener) {
        this.path = path;
        this.listener = listener;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
        if (listener != null) {
            listener.onScanFinish();
        }
    }

    public interface OnScanFinishListener {
        public void onScanFinish();
    }
}
