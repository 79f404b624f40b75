/*
 * Relays screen power changes to web content. On a screen-on broadcast it runs the JavaScript
 * function onResume() in the current web view of the top activity. On screen-off it runs
 * onPause(). Nothing is done when the top activity is not a MainActivity.
 */
package m.client.android.library.core.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview.NavigationStack;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

import app.util2.LogHelper;
import app.util2.Logger;

public class EventReceiver extends BroadcastReceiver {
    static String logTag = EventReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.print(intent.getAction());

        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        	Logger.info(logTag, "android.intent.action.SCREEN_ON");
        	
            MPWebView webview;
            try {
                // The top of NavigationStack decides which screen is notified. Only a MainActivity
                // exposes a current MPWebView.
                Activity activity = NavigationStack.getInstance().getTopActivity();
                if (activity != null) {
                    if (activity instanceof MainActivity) {
                        webview = ((MainActivity) activity).getCurrentMPWebView();
                        webview.loadUrl("javascript:onResume();");
                    }
                }
            } catch (Exception e) {
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	Logger.info(logTag, "android.intent.action.SCREEN_OFF");
        	
            MPWebView webview;
            try {
                Activity activity = NavigationStack.getInstance().getTopActivity();
                if (activity != null) {
                    if (activity instanceof MainActivity) {
                        webview = ((MainActivity) activity).getCurrentMPWebView();
                        webview.loadUrl("javascript:onPause();");
                    }
                }
            } catch (Exception e) {
            }

        }
    }

}
