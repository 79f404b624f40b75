package kr.co.pelterio.membership.push;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping every script the app hands the page (the last one alone is not
 * enough when a message and a server result arrive together).
 */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
	static final List<String> LOADED = new CopyOnWriteArrayList<>();

	@Override
	@Implementation
	protected void loadUrl(String url) {
		super.loadUrl(url);
		LOADED.add(url);
	}
}
