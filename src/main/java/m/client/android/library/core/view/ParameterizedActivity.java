package m.client.android.library.core.view;

import app.config.RequestParams;

/**
 * A screen that carries the request parameters it was opened with.
 */
public interface ParameterizedActivity {
	RequestParams getParameters();
}
