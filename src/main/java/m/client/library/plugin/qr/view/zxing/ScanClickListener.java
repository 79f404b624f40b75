package m.client.library.plugin.qr.view.zxing;

import android.view.View;

/**
 * Click on the flash button: switches the scanner's torch on or off.
 */
public class ScanClickListener implements View.OnClickListener {
	private final CodeScanner scanner;

	public ScanClickListener(CodeScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onClick(View v) {
		scanner.setFlashEnabled(!scanner.isFlashEnabled());
	}
}
