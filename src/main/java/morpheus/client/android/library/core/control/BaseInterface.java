package morpheus.client.android.library.core.control;

import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/**
 * Base of the add-on interfaces reached through CommonWebInterface.wnCommonInterface.
 */
public class BaseInterface extends CommonWebInterface {

	public BaseInterface(AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}
}
