/*
 * Callback pair that PushHttpClient calls with a success flag, then with the response body or
 * error type name.
 */
package app.push2;

public abstract class ResultListener {
	public abstract void onResult(boolean result) ;
	public abstract void onResultObject(String result);
}
