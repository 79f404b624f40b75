package m.client.library.plugin.qr.view.zxing;

import com.google.zxing.Result;

/**
 * Told of each code the scanner reads. It is called on the scanner's decoding thread, not the UI
 * thread.
 */
public interface DecodeCallback {
	void onDecoded(Result result);
}
