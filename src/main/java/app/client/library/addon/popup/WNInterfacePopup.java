/*
 * Bridges JavaScript requests from a web page to native Android popups: confirm dialogs, toasts,
 * plain, single-choice and multi-choice lists, and date/time pickers. Each public entry point
 * takes a JSON string and parses it. It then posts the dialog work to the UI thread through
 * callerObject.runOnUiThread and usually returns a JSON status of PROCESSING at once. The user's
 * answer comes later, when a javascript: URL is loaded into a web view; that URL calls a named
 * callback, or a fixed WN-prefixed page function, with a quoted JSON string. Four public static
 * flags, one per dialog kind, mark a popup as requested; button handlers, the shared
 * cancelListener, and empty or failing input clear them. The list popups refuse new requests while
 * their flag is set. Fragment-based dialogs first remove any fragment tagged "dialog", and
 * handlers drop their dialog from DialogRegistry's list.
 */
package app.client.library.addon.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import app.webview.NavigationStack;

import app.util2.AppUtils;
import app.util2.LogHelper;
import app.util2.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * callerObject, webView and hideKeybord come from CommonWebInterface. callerObject serves as the
 * Context for toasts and builders, as the Activity for runOnUiThread, and as the source of
 * getFragmentManager.
 */
public class WNInterfacePopup extends CommonWebInterface {

    /**
     * Written by wn2PopupRequestDatePicker: 0 when mode is empty or unrecognised, 2 for "spinner".
     * A "calendar" mode leaves the previous value untouched. Because it is static, the latest
     * request from any instance decides its value.
     */
    public static int TIMEPICKER_MODE;

    /**
     * Three info lines that the constructor logs at warn level, the first time an instance is
     * built.
     */
    String versionInfo = "version  \t\t[ 2.1.4.32]";
    String releaseDateInfo = "release_date \t[ 2023.09.05 ]";
    String nameInfo = "name\t\t\t[ Addon Popup ]";

    /**
     * Static, so the info lines are logged once per class load rather than once per instance.
     */
    private static boolean addonInfoLogged = false;

    /**
     * Hands the caller activity and web view to the superclass. It then logs the info lines only
     * if no earlier instance has already done so.
     */
    public WNInterfacePopup(AbstractActivity _callerObject, WebView _webView) {
        super(_callerObject, _webView);
        if (!addonInfoLogged) {
            LogHelper.warn(this.versionInfo);
            LogHelper.warn(this.releaseDateInfo);
            LogHelper.warn(nameInfo);
            addonInfoLogged = true;
        }
    }

    /**
     * Set true by the confirm popups once their UI work is posted, and cleared by any confirm
     * button, by cancelListener or by a cancel. It is public and static, so every instance shares
     * it and outside code can read it.
     */
    public static boolean confirmPopupDuplicateEventCheck = false;

    /**
     * 확인 팝업. API 11 이상 방식으로 띄운다.
     */
    public String wn2PopupConfirm(final String strCallDatas) {
        // Logs the platform level and release for diagnostics. The call then always takes the
        // fragment-based path, whatever the SDK level is.
        Logger.debug("NAVITE_INTERFACE", "Build.VERSION.SDK_INT:: "+Build.VERSION.SDK_INT);
        Logger.debug("NAVITE_INTERFACE", "Build.VERSION.RELEASE:: "+Build.VERSION.RELEASE);
        return wn2PopupConfirm_api11Over(strCallDatas);
    }
    /**
     * Confirm path that builds a plain AlertDialog and shows it directly instead of through a
     * FragmentManager. The request must hold title, message, buttons and waitUntilDone, all read
     * with getString. A missing key therefore throws inside the UI runnable and is only logged,
     * while the caller still receives {"status":"PROCESSING"}.
     */
    public String wn2PopupConfirm_api10Under(final String strCallDatas) {
        final String request = strCallDatas;

        // The only value returned synchronously. The button choice never goes into it and reaches
        // the page only through the JavaScript callbacks.
        final JSONObject result = new JSONObject();
        callerObject.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject requestJson = new JSONObject(request);
                            String title = requestJson.getString("title");
                            String message = requestJson.getString("message");
                            String strButtons = requestJson.getString("buttons");
                            String _cancelable = requestJson.getString("waitUntilDone");
                            // waitUntilDone "Y" makes the dialog non-cancelable, so the back key
                            // and outside touches are ignored. Any other value, including
                            // lowercase "y", leaves it cancelable.
                            boolean cancelable = !_cancelable.equals("Y");


                            Logger.debug("NAVITE_INTERFACE", "buttons:: "+strButtons);
                            final JSONArray buttons;
                            // buttons arrives as a JSON array encoded inside a string, e.g.
                            // [{"title":"OK","cbFuncName":"onOk"}], so it is parsed a second time
                            // here.
                            final JSONArray buttonsArray = new JSONArray(strButtons);
                            buttons = buttonsArray;
                            int buttonsLen = buttons.length();
                            // An empty button array shows no dialog at all, and nothing is sent
                            // back to the page.
                            if (buttonsLen > 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(PickerHelper.getTheme(callerObject));
                                // Both an empty title and the placeholder "__DEFAULT__" leave the
                                // dialog without a title row.
                                if (!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
                                    builder.setTitle(title);
                                }

                                if (!TextUtils.isEmpty(message)) {
                                    builder.setMessage(message);
                                }
                                // The cases have no break, so they fall through. With 3 buttons,
                                // entry 2 becomes the negative button, entry 1 the neutral button
                                // and entry 0 the positive button. With 2 buttons only the neutral
                                // and positive slots are filled, and with 1 only the positive
                                // slot. A length above 3 matches no case, so the dialog appears
                                // with title and message but no buttons.
                                switch (buttonsLen) {
                                    case 3: {
                                        final JSONObject button = (JSONObject) buttons.get(2);
                                        String btnTitle = button.getString("title");
                                        // An empty or "__DEFAULT__" label falls back to the mp_ok
                                        // string resource. The same default applies to all three
                                        // button slots, not only the positive one.
                                        builder.setNegativeButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        // Clears the flag and removes the dialog from the
                                                        // registry before the page is notified. This state
                                                        // change therefore happens even if the script call
                                                        // below fails.
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            // Evaluates the callback name as a script expression
                                                                            // and calls the result with the button's array
                                                                            // index. For cbFuncName "onDone" on the third button
                                                                            // the URL is javascript:eval(onDone)(2);. The name
                                                                            // is inserted as raw script text.
                                                                            webView.loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(2);");
                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }

                                    case 2: {
                                        final JSONObject button = (JSONObject) buttons.get(1);
                                        String btnTitle = button.getString("title");

                                        builder.setNeutralButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            webView.loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(1);");
                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                    case 1: {
                                        final JSONObject button = (JSONObject) buttons.get(0);
                                        String btnTitle = button.getString("title");
                                        builder.setPositiveButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle
                                                , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            webView.loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(0);");
                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                    // Reached from every case through fall-through, once the
                                    // positive button has been set.
                                    break;
                                }

                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        confirmPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if (DialogRegistry.getListDialog().contains(dialog))
                                            DialogRegistry.getListDialog().remove(dialog);
                                    }
                                });
                                builder.setCancelable(cancelable);
                                // On a cancel, cancelListener clears all four popup flags,
                                // dismisses the dialog and removes it from the registry. It sends
                                // nothing to the page.
                                builder.setOnCancelListener(cancelListener);

                                hideKeybord();
                                // show() builds and displays the AlertDialog and returns it.
                                // Adding it to the registry list lets the button handlers above
                                // find and remove it.
                                DialogRegistry.getListDialog().add(builder.show());
                            }

                        } catch (Exception e) {

                            Logger.printTrace(e);
                        }
                    }
                });
        // Marks a confirm popup as requested. The button handlers posted above reset this flag.
        confirmPopupDuplicateEventCheck = true;
        try {
            result.put("status", "PROCESSING");
        } catch (Exception e) {

            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     *  API 11 이상부터 호출되도록..
     */
    public String wn2PopupConfirm_api11Over(final String strCallDatas) {

        // Same request keys, defaults and fall-through button mapping as
        // wn2PopupConfirm_api10Under. The differences are the AlertDialogFragment builder, display
        // through the activity's FragmentManager, and callbacks sent to the web view of the
        // activity on top of NavigationStack.
        final String request = strCallDatas;

        final JSONObject result = new JSONObject();
        callerObject.runOnUiThread(
                new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        try {
                            JSONObject requestJson = new JSONObject(request);
                            String title = requestJson.getString("title");
                            String message = requestJson.getString("message");
                            String strButtons = requestJson.getString("buttons");
                            String _cancelable = requestJson.getString("waitUntilDone");
                            boolean cancelable = !_cancelable.equals("Y");

                            Logger.debug("NAVITE_INTERFACE", "buttons:: "+strButtons);
                            final JSONArray buttons;
                            final JSONArray buttonsArray = new JSONArray(strButtons);
                            buttons = buttonsArray;
                            int buttonsLen = buttons.length();
                            if (buttonsLen > 0) {
                                // Wraps the activity in a ContextThemeWrapper with the style
                                // PickerHelper.getContextStyle chooses, so the dialog is inflated
                                // with that style.
                                AlertDialogFragment.AlertDialogBuilder builder = new AlertDialogFragment.AlertDialogBuilder(
                                        new ContextThemeWrapper(callerObject, PickerHelper.getContextStyle(callerObject)));
                                if (!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
                                    builder.setTitle(title);
                                }

                                if (!TextUtils.isEmpty(message)) {
                                    builder.setMessage(message);
                                }
                                switch (buttonsLen) {
                                    case 3: {
                                        final JSONObject button = (JSONObject) buttons.get(2);
                                        String btnTitle = button.getString("title");
                                        builder.setNegativeButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Sends the callback to the current web view of the
                                                                        // top activity on NavigationStack rather than to
                                                                        // this interface's webView. The cast requires that
                                                                        // activity to be a MainActivity; a
                                                                        // ClassCastException or a null top activity is
                                                                        // caught and logged, and then the page gets no
                                                                        // answer.
                                                                        try {
                                                                            ((MainActivity)NavigationStack.getInstance().getTopActivity()).getCurrentMPWebView().loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(2);");
                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }

                                    case 2: {
                                        final JSONObject button = (JSONObject) buttons.get(1);
                                        String btnTitle = button.getString("title");

                                        builder.setNeutralButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Like the negative button, the neutral button
                                                                        // reaches the page through getCurrentMPWebView of
                                                                        // the top MainActivity, passing index 1.
                                                                        try  {
                                                                            ((MainActivity)NavigationStack.getInstance().getTopActivity()).getCurrentMPWebView().loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(1);");

                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                    case 1: {
                                        final JSONObject button = (JSONObject) buttons.get(0);
                                        String btnTitle = button.getString("title");
                                        builder.setPositiveButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                                AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle
                                                , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        confirmPopupDuplicateEventCheck = false;
                                                        dialog.dismiss();
                                                        if (DialogRegistry.getListDialog().contains(dialog))
                                                            DialogRegistry.getListDialog().remove(dialog);

                                                        callerObject.runOnUiThread(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // The positive button reaches the page through
                                                                        // getCurrentWebView, whereas the negative and
                                                                        // neutral buttons use getCurrentMPWebView. In each
                                                                        // case the top activity is cast to MainActivity.
                                                                        try {
                                                                            ((MainActivity)NavigationStack.getInstance().getTopActivity()).getCurrentWebView().loadUrl("javascript:eval(" + button.getString("cbFuncName") + ")(0);");
                                                                        } catch (Exception e) {

                                                                            Logger.printTrace(e);
                                                                        }
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                    break;
                                }

                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        confirmPopupDuplicateEventCheck = false;
                                        dialog.dismiss();
                                        if (DialogRegistry.getListDialog().contains(dialog))
                                            DialogRegistry.getListDialog().remove(dialog);
                                    }
                                });
                                builder.setCancelable(cancelable);
                                builder.setOnCancelListener(cancelListener);

                                hideKeybord();

                                // Removes any fragment already tagged "dialog" in a transaction
                                // before the new dialog is shown under that same tag, so a new
                                // popup replaces the previous tagged one.
                                FragmentManager fm = (callerObject).getFragmentManager();
                                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                Fragment prev = fm.findFragmentByTag("dialog");
                                if (prev != null) {
                                    fragmentTransaction.remove(prev);
                                }
                                // Puts the removal on the back stack, so a back press can reverse
                                // this transaction.
                                fragmentTransaction.addToBackStack(null);
                                // commitAllowingStateLoss lets the commit run even after the
                                // activity has saved its state, where commit() would throw
                                // IllegalStateException. If the activity is then restored, the
                                // removal may be lost.
                                fragmentTransaction.commitAllowingStateLoss();
                                // Gives the builder the same manager and the "dialog" tag, so the
                                // next popup finds this fragment by that tag.
                                builder.show(fm, "dialog");
                            }

                        } catch (Exception e) {
                            Logger.printTrace(e);
                        }
                    }
                });
        confirmPopupDuplicateEventCheck = true;
        try {
            result.put("status", "PROCESSING");
        } catch (Exception e) {

            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Forwards unchanged to wn2PopupRequestDatePicker, exactly as wn2PopupDatePicker does, so both
     * names accept the same request and give the same reply.
     */
    public String wn2PopupDate(final String strCallDatas){
        return wn2PopupRequestDatePicker(strCallDatas);
    }

    /**
     * 날짜 선택창.
     */
    public String wn2PopupDatePicker(final String strCallDatas){
        return wn2PopupRequestDatePicker(strCallDatas);
    }

    /**
     * 토스트 메시지 표시.
     */
    public void wn2PopupInstance(final String strCallDatas) {

        // Expects message and showTime, read with optString, which returns "" for a missing key. A
        // numeric showTime is a duration in milliseconds that drives a repeated toast; any other
        // value picks a standard toast length.
        final String message;
        String showTime;
        try {
            JSONObject json = new JSONObject(strCallDatas);

            message = json.optString("message");
            showTime = json.optString("showTime");

            int time_int = 0;
            int length = 0;
            try{
                // parseInt failing is the normal route for SHORT and LONG. SHORT maps to 0 and
                // LONG to 1, the values of Toast.LENGTH_SHORT and Toast.LENGTH_LONG. Any other
                // text, including "", gives 0, and surrounding spaces are trimmed before matching.
                time_int = Integer.parseInt(showTime);
            }catch(Exception e){
                if(showTime.trim().equals("SHORT")){
                    length = 0;
                }else if(showTime.trim().equals("LONG")){
                    length = 1;
                }
                final int toastLength = length;
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(callerObject, message, toastLength).show();
                    }
                });
                // Returns here, so the timer branch below runs only when showTime parsed as an
                // integer.
                return;
            }

            // One toast object is shown again on each qualifying tick, so it stays visible for
            // roughly the requested time, and onFinish cancels it. Example: showTime "3000" starts
            // a 3000 ms timer with 1000 ms ticks. The first tick shows the toast, and later ticks
            // show it again once the remaining time has dropped at least 1000 ms below the last
            // shown value.
            final Toast toast = Toast.makeText(callerObject, message, Toast.LENGTH_SHORT);
            new CountDownTimer(time_int, 1000) {
                // Remaining milliseconds at the last re-show. 0 means the toast has not been shown
                // yet, which lets the first tick through.
                long old_tick = 0;

                public void onTick(final long mill) {

                    if (old_tick == 0 || (old_tick - mill >= 1000)) {
                        old_tick = mill;
                        callerObject.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                toast.show();
                                // Logs the remaining milliseconds at error level on every re-show.
                                LogHelper.error("" + mill);
                            }
                        });
                    }
                }

                public void onFinish() { toast.cancel();}
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Routes to the three list popups by mode. mode, title, list and cancelable are required, plus
     * callback and selected for NORMAL, or buttons and selected for SINGLE and MULTI. synchronized
     * serialises calls on this instance only, while the duplicate flags checked further on are
     * static and shared by all instances.
     */
    public synchronized String wn2PopupList(final String strCallDatas){
        final JSONObject result = new JSONObject();
        try {
            JSONObject requestJson = new JSONObject(strCallDatas);
            String mode = requestJson.getString("mode");
            String title = requestJson.getString("title");
            String list = requestJson.getString("list");
            String cancelable = requestJson.getString("cancelable");
            // Set before validation so that a later failure can overwrite it: put replaces
            // PROCESSING with FAIL under the same key.
            result.put("status", "PROCESSING");
            // An empty string or a literal "[]" is rejected and the reply becomes
            // {"status":"FAIL","error":"PopupList is empty."}. A spaced "[ ]" passes this check
            // and is handled by the empty-array branches in the popup methods.
            if (TextUtils.isEmpty(list) || "[]".equals(list)) {
                throw new Exception("PopupList is empty.");
            }

            // Matching is exact and case-sensitive. An unrecognised mode such as "normal" matches
            // no branch, so the reply stays PROCESSING and no dialog appears.
            if(mode.equals("NORMAL")){
                String callback = requestJson.getString("callback");
                String selected = requestJson.getString("selected");
                // cancelButtonTitle is optional. An absent key gives "", which makes
                // showNormalListDialog fall back to the mp_cancel resource.
                String cancelButtonTitle = requestJson.has("cancelButtonTitle") ? requestJson.getString("cancelButtonTitle") : "";
                wnNormalListPopup(title, list, callback, cancelable, selected, cancelButtonTitle);
            } else if(mode.equals("SINGLE")){
                String buttons = requestJson.getString("buttons");
                String selected = requestJson.getString("selected");
                wnSingleChoiceListPopup(title, list, buttons, cancelable, selected);
            } else if(mode.equals("MULTI")){
                String buttons = requestJson.getString("buttons");
                String selected = requestJson.getString("selected");
                wnMultiChoiceListPopup(title, list, buttons, cancelable, selected);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try{
                result.put("status", "FAIL");
                // The page receives the exception message as error, e.g. the JSONException text
                // for a missing key or the empty-list message above.
                result.put("error", e.getMessage());
            }catch(Exception e1){
                e1.printStackTrace();
            }
        }
        return result.toString();
    }

    /**
     * mode: spinner | calendar
     * type: HM12 | HM24 | YMD | DMY | YM | MMYYYY | YYYY | MM | DD
     *
     */
    public String wn2PopupRequestDatePicker(final String strCallDatas){
        // Reads callback, dateType, initDate, minDate, maxDate and interval with getString, so
        // each one is required; mode and lang are optional. The reply is PROCESSING once the
        // picker is posted. It is FAIL with the fixed error "failed." when a key is missing or
        // interval is not an integer.
        String callBackFuncName;
        String dateType;
        String strInitDate;
        String strLowDate;
        String strMaxDate;
        int mInterval;
        String language;

        final JSONObject result = new JSONObject();
        try {
            final JSONObject requestJson = new JSONObject(strCallDatas);
            callBackFuncName = requestJson.getString("callback");
            dateType = requestJson.getString("dateType");
            strInitDate = requestJson.getString("initDate");
            strLowDate = requestJson.getString("minDate");
            strMaxDate = requestJson.getString("maxDate");
            String interval = requestJson.getString("interval");

            // mode is matched case-insensitively. "" or an unknown value sets TIMEPICKER_MODE to
            // 0, and "spinner" sets it to 2. "calendar" selects the DatePickerDialog path and
            // leaves TIMEPICKER_MODE untouched.
            String mode = requestJson.optString("mode");
            boolean calendar = false;
            if(TextUtils.isEmpty(mode)){
                TIMEPICKER_MODE = 0;
            }else if(!TextUtils.isEmpty(mode) && mode.toLowerCase().equals("spinner")){
                TIMEPICKER_MODE = 2;
            }else if(!TextUtils.isEmpty(mode) && mode.toLowerCase().equals("calendar")){
                calendar = true;
            }else{
                TIMEPICKER_MODE = 0;
            }

            language = "";
            if(requestJson.has("lang"))
                language = requestJson.getString("lang");
            result.put("status", "PROCESSING");
            // Parsed after the status is set, so a non-numeric interval such as "5m" throws and
            // turns the reply into FAIL, overwriting PROCESSING.
            mInterval = Integer.parseInt(interval);

            // The runnable can capture only final or effectively final locals. The copies give it
            // stable values for the type, language and calendar choice.
            final String finalDateType = dateType;
            final String finalLanguage = language;
            final boolean calendarMode = calendar;
            callerObject.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Maps the dateType code to PickerHelper's integer type: HM12→1, HM24→2,
                    // YMD→3, YM→4, MMYYYY→5, YYYY→6, MM→7, DD→8, DMY→9. Surrounding spaces are
                    // trimmed first, and an unknown code keeps 0.
                    int type = 0;
                    if(finalDateType != null){
                        if(finalDateType.trim().equals("HM12")){
                            type = 1;
                        }else if(finalDateType.trim().equals("HM24")){
                            type = 2;
                        }else if(finalDateType.trim().equals("YMD")){
                            type = 3;
                        }else if(finalDateType.trim().equals("DMY")){
                            type = 9;
                        }else if(finalDateType.trim().equals("YM")){
                            type = 4;
                        }else if(finalDateType.trim().equals("MMYYYY")){
                            type = 5;
                        }else if(finalDateType.trim().equals("YYYY")){
                            type = 6;
                        }else if(finalDateType.trim().equals("MM")){
                            type = 7;
                        }else if(finalDateType.trim().equals("DD")){
                            type = 8;
                        }
                    }
                    hideKeybord();
                    // The calendar path uses only the callback and initDate. minDate, maxDate,
                    // interval, lang and the type code affect only the PickerHelper picker.
                    if(calendarMode){
                        showDatePicker(callBackFuncName, strInitDate);
                    }else {
                        // The false and 0 here take the places where wnRequestDatePickerEx passes
                        // true and its FOCUS/PRESS code, and this call supplies the parsed
                        // interval.
                        PickerHelper.showPicker(callerObject, callBackFuncName, type, strInitDate, strLowDate, strMaxDate, webView, false, 0, mInterval, finalLanguage);
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            try{

                result.put("status", "FAIL");
                result.put("error", "failed.");
            }catch(Exception e1){
                e1.printStackTrace();
            }
        }
        return result.toString();
    }


    /**
     * Static guard for the normal list. It is set before the dialog is built and cleared on an
     * item pick, the cancel button, cancelListener, an empty list or a parse error.
     */
    public static boolean normalListPopupDuplicateEventCheck = false;

    /**
     * Defaults: cancelable "N", so the back key cannot close the list; item 0 preselected; and ""
     * for the cancel label, so the mp_cancel resource is used.
     */
    public synchronized void wnNormalListPopup(String title, String listInfo, String callback) {
        wnNormalListPopup(title, listInfo, callback, "N","0", "");
    }

    /**
     *
     * @param title 타이틀
     * @param listInfo [{"title":title1,"value":value1}, {"title":title2,"value":value2}, {"title":title3,"value":value3}, ....]
     * @param selected 선택되어있는 idx
     */
    @SuppressLint("NewApi")
    public synchronized void wnNormalListPopup(String title, String listInfo, String callback, String _cancelable, String selected, String cancelButtonTitle) {
        // A second request while a normal list is open is dropped silently. A caller going through
        // wn2PopupList still receives PROCESSING.
        if(normalListPopupDuplicateEventCheck){
            return;
        }

        final String callbackName, titleName, listInfoName, selectedName, _cancelableName, cancelButtonTitleName;
        callbackName = callback;
        selectedName = selected;
        titleName = title;
        listInfoName = listInfo;
        _cancelableName = _cancelable;
        cancelButtonTitleName = cancelButtonTitle;
        // Set on the calling thread before the work is posted, so a request that arrives before
        // the UI thread builds the dialog is already blocked.
        normalListPopupDuplicateEventCheck = true;
        callerObject.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {

                            String listInfo = "";
                            try{
                                listInfo = listInfoName;
                                final JSONArray list = new JSONArray(listInfo);

                                final int length = list.length();
                                // items holds only the titles to display. list is kept whole so
                                // the click handler can look up the matching value by index. A row
                                // without a title key throws JSONException, which clears the
                                // guard.
                                if (length > 0) {
                                    final CharSequence[] items = new CharSequence[list.length()];
                                    for (int i = 0; i < length; i++) {
                                        items[i] = ((JSONObject) list.get(i)).getString("title");
                                    }
                                    showNormalListDialog(titleName, callbackName, _cancelableName, selectedName, items, list, cancelButtonTitleName);
                                } else {
                                    // An empty array shows no dialog, so the guard must be reset
                                    // here; otherwise every later normal list would be refused.
                                    normalListPopupDuplicateEventCheck = false;
                                }

                            }catch(JSONException je){
                                normalListPopupDuplicateEventCheck = false;
                                Logger.printTrace(je);
                            }
                        } catch (Exception e) {
                            // Catches runtime failures from showNormalListDialog, such as
                            // NumberFormatException for a non-numeric selected index, and releases
                            // the guard.
                            normalListPopupDuplicateEventCheck = false;

                            Logger.printTrace(e);
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    private void showNormalListDialog(final String title, final String callback, String _cancelable, String selected,
                                      final CharSequence[] items, final JSONArray list, String cancelButtonTitle) {
        // Picking a row closes the dialog at once and reports it; there is no separate confirm
        // step. Integer.parseInt(selected) gives the initially checked row: "0" checks the first
        // item and "-1" checks none. A non-number throws before anything is shown.
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(PickerHelper.getTheme(callerObject));
        if (!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
            alertDialogBuilder.setTitle(title);
        }
        /** 아이템을 선택했을 경우 실행되는 콜백. WNCBNormalChoiceListPopup 함수 호출. **/
        alertDialogBuilder.setSingleChoiceItems(items, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the guard and removes the dialog from the registry before building the
                // reply, so a failing reply does not leave the list blocked.
                normalListPopupDuplicateEventCheck = false;
                dialog.dismiss();
                if (DialogRegistry.getListDialog().contains(dialog))
                    DialogRegistry.getListDialog().remove(dialog);
                try {
                    StringBuffer sb = new StringBuffer();
                    String retTitle = ((JSONObject) list.get(which)).getString("title");
                    String retVal = ((JSONObject) list.get(which)).getString("value");
                    JSONObject retList = new JSONObject();
                    retList.put("status", "SUCCESS");
                    retList.put("selectedIdx", which);
                    retList.put("selectedTitle", retTitle);
                    retList.put("selectedVal", retVal);

                    // The result JSON is quoted into a JavaScript string literal and passed as the
                    // first argument, with the callback as the second. For row 1 titled "B" with
                    // value "b" and callback myCb, the page runs
                    // WNCBNormalChoiceListPopup("…status SUCCESS, selectedIdx 1, selectedTitle B,
                    // selectedVal b…", myCb). The callback text is inserted as script.
                    final StringBuffer valResult = sb.append("javascript:WNCBNormalChoiceListPopup(")
                            .append(JSONObject.quote(retList.toString())).append(", ").append(callback).append(")");
                    callerObject.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Loads into this interface's own webView, not into the top activity's
                            // view that the confirm popup uses.
                            webView.loadUrl(valResult.toString());
                        }
                    });
                } catch (Exception e) {

                    Logger.printTrace(e);
                }
            }
        });
        /** 선택 후 Cancel 버튼을 누를 경우 호출 **/
        String builderTitle = AppUtils.getResourceString(callerObject, "mp_cancel");
        // An empty cancelButtonTitle uses the mp_cancel resource as the button label.
        alertDialogBuilder.setNegativeButton(TextUtils.isEmpty(cancelButtonTitle) ? builderTitle : cancelButtonTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports status CANCEL with empty strings for index, title and value. selectedIdx
                // is therefore "" here but a number on success, and the page callback receives
                // both forms.
                normalListPopupDuplicateEventCheck = false;
                try {
                    StringBuffer sb = new StringBuffer();
                    JSONObject retList = new JSONObject();
                        retList.put("status", "CANCEL");
                    retList.put("selectedIdx", "");
                    retList.put("selectedTitle", "");
                    retList.put("selectedVal", "");

                    final StringBuffer valResult = sb.append("javascript:WNCBNormalChoiceListPopup(")
                            .append(JSONObject.quote(retList.toString())).append(", ").append(callback).append(")");
                    callerObject.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            webView.loadUrl(valResult.toString());
                        }
                    });
                } catch (Exception e) {

                    Logger.printTrace(e);
                }
            }
        });
        // Only "N", in any case, makes the dialog non-cancelable. "Y", "" or any other value
        // allows cancelling by back or outside touch; that goes to cancelListener and sends no
        // WNCBNormalChoiceListPopup call.
        alertDialogBuilder.setCancelable(!_cancelable.equalsIgnoreCase("N"));
        alertDialogBuilder.setOnCancelListener(cancelListener);

        hideKeybord();
        // Same remove-by-tag, back stack and commitAllowingStateLoss sequence as the
        // fragment-based confirm popup, so this list replaces any dialog shown under the "dialog"
        // tag.
        FragmentManager fm = (callerObject).getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        alertDialogBuilder.show(fm, "dialog");
    }

    /**
     *
     * @param title 타이틀
     * @param listInfo [{"title":title1,"value":value1}, {"title":title2,"value":value2}, {"title":title3,"value":value3}, ....]
     * @param selected 선택되어있는 idx
     */
    public synchronized void wnSingleChoiceListPopup(String title, String listInfo, String buttonInfo, String selected) {
        // Defaults cancelable to "N", so a dialog opened through this overload can be closed only
        // by one of its buttons.
        wnSingleChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
    }

    /**
     * Static guard for the single-choice list. It is handled like the normal list guard, except
     * that a refused request shows a toast.
     */
    public static boolean singleChoiceListPopupDuplicateEventCheck = false;
    /**
     *
     * @param title 타이틀
     * @param listInfo [{"title":title1,"value":value1}, {"title":title2,"value":value2}, {"title":title3,"value":value3}, ....]
     * @param buttonInfo [{"title":title1,"cbFuncName":FunctionName}, {"title":title2,"cbFuncName":FunctionName}, ....]
     *                cbFuncName에 function명을 지정하면 해당 callback function을 실행함
     * @param selected 선택되어있는 idx
     */
    @SuppressLint("NewApi")
    public synchronized void wnSingleChoiceListPopup(String title, String listInfo, String buttonInfo, String _cancelable, String selected) {

        final String titleName, listInfoName, buttonInfoName, selectedName, _cancelableName;
        titleName = title;
        listInfoName = listInfo;
        buttonInfoName = buttonInfo;
        _cancelableName = _cancelable;
        selectedName = selected;

        new StringBuilder().append("title: ").append(title);
        new StringBuilder().append("listInfo: ").append(listInfo);
        new StringBuilder().append("buttonInfo: ").append(buttonInfo);
        new StringBuilder().append("_cancel: ").append(_cancelable);
        new StringBuilder().append("selected: ").append(selected);

        // A repeated request while the guard is set shows a short warning toast and returns. This
        // toast is created on the calling thread instead of being posted through runOnUiThread.
        if(singleChoiceListPopupDuplicateEventCheck){
            Toast.makeText(callerObject, "중복 발생!!", Toast.LENGTH_SHORT).show();
            return;
        }

        singleChoiceListPopupDuplicateEventCheck = true;
        callerObject.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String listInfo = "";
                            try{
                                listInfo = listInfoName;
                                final JSONArray list = new JSONArray(listInfo);

                                final int length = list.length();
                                // An empty list shows no dialog and resets the guard, so later
                                // single-choice requests are accepted again.
                                if (length > 0) {
                                    final CharSequence[] items = new CharSequence[list.length()];
                                    for (int i = 0; i < length; i++) {
                                        items[i] = ((JSONObject) list.get(i)).getString("title");
                                    }
                                    showSingleChoiceDialog(titleName, buttonInfoName, _cancelableName, selectedName, items, list);

                                } else {
                                    singleChoiceListPopupDuplicateEventCheck = false;
                                }

                            }catch(JSONException je){
                                singleChoiceListPopupDuplicateEventCheck = false;
                                Logger.printTrace(je);
                            }
                        } catch (Exception e) {
                            singleChoiceListPopupDuplicateEventCheck = false;

                            Logger.printTrace(e);
                        }
                    }
                });
    }

    @SuppressLint("NewApi")
    private void showSingleChoiceDialog(final String title, final String buttonInfo, final String _cancelable, final String selected,
                                        final CharSequence[] items, final JSONArray list) throws JSONException {
        // Row taps only mark a choice; nothing is reported until a button is pressed, which reads
        // the checked row from the dialog's ListView. A malformed buttonInfo throws JSONException
        // out of this method, and the caller's catch resets the guard.
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(PickerHelper.getTheme(callerObject));
        if (!TextUtils.isEmpty(title) && !"__DEFAULT__".equals(title)) {
            alertDialogBuilder.setTitle(title);
        }

        // selected is parsed once for this console line and again for the builder. A non-number
        // throws NumberFormatException here, before any dialog exists.
        System.out.println("Integer.parseInt(selected): "+Integer.parseInt(selected));
        // The empty click listener keeps the dialog open on a row tap, while the ListView keeps
        // the checked row for the buttons to read.
        alertDialogBuilder.setSingleChoiceItems(items, Integer.parseInt(selected), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        /** 버튼 개수에 따라 구분하는 부분 **/
        JSONArray buttons;
        final JSONArray buttonsArray = new JSONArray(buttonInfo);
        buttons = buttonsArray;
        int buttonsLen = buttons.length();
        if (buttonsLen > 0) {
            // Falls through like the confirm popup: 3 buttons fill negative (entry 2), neutral
            // (entry 1) and positive (entry 0). A length above 3 leaves the list with no buttons.
            switch (buttonsLen) {
                case 3: {
                    JSONObject button = (JSONObject) buttons.get(2);
                    String btnTitle = button.getString("title");
                    alertDialogBuilder.setNegativeButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    singleChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    // Reads the checked row after dismiss, through the dialog's
                                    // ListView. With no row checked, getCheckedItemPosition
                                    // returns -1 (ListView.INVALID_POSITION), and
                                    // sendSingleChoiceResult then sends nothing.
                                    int selectedIdx = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    sendSingleChoiceResult(list, buttonsArray, selectedIdx, 2);
                                }
                            });
                }
                case 2: {
                    JSONObject button = (JSONObject) buttons.get(1);
                    String btnTitle = button.getString("title");

                    alertDialogBuilder.setNeutralButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    singleChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    int selectedIdx = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    sendSingleChoiceResult(list, buttonsArray, selectedIdx, 1);
                                }
                            });
                }
                case 1: {
                    JSONObject button = (JSONObject) buttons.get(0);
                    String btnTitle = button.getString("title");
                    alertDialogBuilder.setPositiveButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    singleChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    int selectedIdx = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                                    sendSingleChoiceResult(list, buttonsArray, selectedIdx, 0);
                                }
                            });
                }
                break;
            }
        }

        // Only "N", in any case, blocks cancelling. A cancel goes to cancelListener and sends
        // nothing to the page.
        alertDialogBuilder.setCancelable(!_cancelable.equalsIgnoreCase("N"));
        alertDialogBuilder.setOnCancelListener(cancelListener);

        hideKeybord();
        FragmentManager fm = (callerObject).getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        alertDialogBuilder.show(fm, "dialog");
    }
    /**
     * 선택 결과를 WNCBSingleChoicePopup으로 전달한다.
     * @param mList list to get selected item
     * @param buttons buttons
     * @param selectedIdx selected_index
     */
    private void sendSingleChoiceResult(JSONArray mList, JSONArray buttons, int selectedIdx, int whichButton) {
        // Sends nothing when mList is null, no row is checked (selectedIdx -1) or whichButton is
        // negative. Otherwise it calls WNCBSingleChoicePopup with the quoted JSON of selectedIdx,
        // selectedTitle and selectedVal, and the pressed button's cbFuncName as the second
        // argument. Example: row 2 checked and index 0 pressed with buttons
        // [{"title":"OK","cbFuncName":"onPick"}] gives WNCBSingleChoicePopup("…selectedIdx 2…",
        // onPick). No status key is included.
        try {
            StringBuffer sb = new StringBuffer();
            if(mList != null && selectedIdx >=0 && whichButton >=0) {
                String retTitle = ((JSONObject) mList.get(selectedIdx)).getString("title");
                String retVal = ((JSONObject) mList.get(selectedIdx)).getString("value");
                JSONObject retList = new JSONObject();
                JSONObject btntitle = (JSONObject) buttons.get(whichButton);
                retList.put("selectedIdx", selectedIdx);
                retList.put("selectedTitle", retTitle);
                retList.put("selectedVal", retVal);


                    final StringBuffer valResult = sb.append("javascript:WNCBSingleChoicePopup(")
                            .append(JSONObject.quote(retList.toString())).append(", ").append(btntitle.getString("cbFuncName")).append(")");
                    callerObject.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(valResult.toString());
                                }
                            });
            }
        } catch (Exception e) {

            Logger.printTrace(e);
        }
    }

    /**
     *
     * @param title 타이틀
     * @param listInfo [{"title":title1,"value":value1}, {"title":title2,"value":value2}, {"title":title3,"value":value3}, ....]
     * @param selected 선택되어있는 idx
     */
    public synchronized void wnMultiChoiceListPopup(String title, String listInfo, String buttonInfo, String selected) {
        // Defaults cancelable to "N", so only a button closes the dialog.
        wnMultiChoiceListPopup(title, listInfo, buttonInfo, "N", selected);
    }

    /**
     * Static guard for the multi-choice list. A refused request is dropped silently, and the guard
     * is released by a button, cancelListener, an empty list or a parse error.
     */
    public static boolean multiChoiceListPopupDuplicateEventCheck = false;
    /**
     *
     * @param title 타이틀
     * @param listInfo [{"title":title1,"value":value1}, {"title":title2,"value":value2}, {"title":title3,"value":value3}, ....]
     * @param buttonInfo [{"title":title1,"cbFuncName":FunctionName}, {"title":title2,"cbFuncName":FunctionName}, ....]
     *                cbFuncName에 function명을 지정하면 해당 callback function을 실행함
     * @param selected 선택되어있는 idx
     */
    @SuppressLint("NewApi")
    public synchronized void wnMultiChoiceListPopup(final String title, String listInfo, final String buttonInfo, final String _cancelable, String selected) {

        // A request while a multi-choice list is open is ignored without notice to the page.
        if(multiChoiceListPopupDuplicateEventCheck){
            return;
        }

        final String titleName, listInfoName, buttonInfoName, selectedName, _cancelableName;
        titleName = title;
        listInfoName = listInfo;
        buttonInfoName = buttonInfo;
        _cancelableName = _cancelable;
        selectedName = selected;
        multiChoiceListPopupDuplicateEventCheck = true;
        callerObject.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String listInfo = "";
                            try{
                                listInfo = listInfoName;
                                final JSONArray list = new JSONArray(listInfo);
                                String selected = selectedName;
                                try{
                                    // selected must be the text of a JSON array of row indices. A
                                    // bare "0" fails to parse, and the inner catch resets the
                                    // guard without showing a dialog.
                                    final JSONArray selectedArray = new JSONArray(selected);
                                    final int length = list.length();
                                    if (length > 0) {
                                        final CharSequence[] items = new CharSequence[list.length()];
                                        for (int i = 0; i < length; i++) {
                                            items[i] = ((JSONObject) list.get(i)).getString("title");
                                        }
                                        // Only Integer entries inside the list range check a row.
                                        // With 3 rows, [0, 2, 5, "1"] checks rows 0 and 2, ignores
                                        // 5 because it is out of range, and ignores "1" because it
                                        // is a string. Repeated indices just mark the same row
                                        // again.
                                        boolean[] selectedArr = new boolean[list.length()];
                                        for (int i = 0; i < selectedArray.length(); i++) {
                                            if (selectedArray.get(i) instanceof Integer) {
                                                int idx = selectedArray.getInt(i);
                                                if (idx >= 0 && idx < list.length()) {
                                                    selectedArr[idx] = true;
                                                }
                                            }
                                        }
                                        // The flags array, sized to the list, supplies the initial
                                        // checked state of each row.
                                        showMultiChoiceDialog(titleName, buttonInfoName, _cancelableName, items, selectedArr, list);
                                    } else {
                                        // An empty list shows nothing and must release the guard
                                        // so that later requests are accepted.
                                        multiChoiceListPopupDuplicateEventCheck = false;
                                    }
                                }catch(Exception e){
                                    multiChoiceListPopupDuplicateEventCheck = false;
                                    Logger.printTrace(e);
                                }
                            }catch(JSONException je){
                                multiChoiceListPopupDuplicateEventCheck = false;
                                Logger.printTrace(je);
                            }
                        } catch (Exception e) {
                            multiChoiceListPopupDuplicateEventCheck = false;

                            Logger.printTrace(e);
                        }
                    }
                });
    }

    /**
     *
     * @param title 타이틀
     * @param items 배열된 title
     * @param selectedArr 선택되어있는 idx에 따라 다른 상태를 보이는 배열
     * @param list 리스트(title, value)
     */
    @SuppressLint("NewApi")
    private void showMultiChoiceDialog(final String title, final String buttonInfo, final String _cancelable, final CharSequence[] items,
                                       final boolean[] selectedArr, final JSONArray list) throws JSONException {
        // In this dialog only an empty title suppresses the title row.
        AlertDialogFragment.AlertDialogBuilder alertDialogBuilder = new AlertDialogFragment.AlertDialogBuilder(PickerHelper.getTheme(callerObject));

        if (!TextUtils.isEmpty(title)) {
            alertDialogBuilder.setTitle(title);
        }

        // Row taps only toggle checks. The ListView keeps the checked positions until a button
        // handler reads them.
        alertDialogBuilder.setMultiChoiceItems(items, selectedArr, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });

        /** 버튼 개수에 따라 구분하는 부분 **/
        JSONArray buttons;
        final JSONArray buttonsArray = new JSONArray(buttonInfo);
        buttons = buttonsArray;
        int buttonsLen = buttons.length();
        if (buttonsLen > 0) {
            switch (buttonsLen) {
                case 3: {
                    JSONObject button = (JSONObject) buttons.get(2);
                    String btnTitle = button.getString("title");
                    alertDialogBuilder.setNegativeButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    multiChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    // getCheckedItemPositions gives the state of the rows in the
                                    // list; rows that were never set have no entry and read as
                                    // false.
                                    SparseBooleanArray arr = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                                    sendMultiChoiceResult(list, buttonsArray, arr, 2);
                                }
                            });
                }

                case 2: {
                    JSONObject button = (JSONObject) buttons.get(1);
                    String btnTitle = button.getString("title");

                    alertDialogBuilder.setNeutralButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    multiChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    SparseBooleanArray arr = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                                    sendMultiChoiceResult(list, buttonsArray, arr, 1);
                                }
                            });
                }
                case 1: {
                    JSONObject button = (JSONObject) buttons.get(0);
                    String btnTitle = button.getString("title");
                    alertDialogBuilder.setPositiveButton(TextUtils.isEmpty(btnTitle) || "__DEFAULT__".equals(btnTitle) ?
                                    AppUtils.getResourceString(callerObject, "mp_ok") : btnTitle
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    multiChoiceListPopupDuplicateEventCheck = false;
                                    dialog.dismiss();
                                    if (DialogRegistry.getListDialog().contains(dialog))
                                        DialogRegistry.getListDialog().remove(dialog);

                                    SparseBooleanArray arr = ((AlertDialog)dialog).getListView().getCheckedItemPositions();
                                    sendMultiChoiceResult(list, buttonsArray, arr, 0);
                                }
                            });
                }
                break;
            }
        }

        // Only "N", in any case, blocks cancelling. A cancel goes to cancelListener and sends no
        // WNCBMultiChoicePopup call.
        alertDialogBuilder.setCancelable(!_cancelable.equalsIgnoreCase("N"));
        alertDialogBuilder.setOnCancelListener(cancelListener);

        hideKeybord();
        FragmentManager fm = (callerObject).getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
        alertDialogBuilder.show(fm, "dialog");

    }
    /**
     * 선택 결과를 WNCBMultiChoicePopup으로 전달한다.
     * @param items list to get selected item
     * @param selectedArr checked positions
     */
    private void sendMultiChoiceResult(JSONArray items, JSONArray buttons, SparseBooleanArray selectedArr, int whichButton) {
        // Scans every list index and collects the checked rows, in index order, as objects with
        // title, value and index under selectedListInfo. With rows 0 and 2 checked, the array has
        // two entries with index 0 and 2. An empty selection still sends an empty array. The
        // second argument to WNCBMultiChoicePopup is the pressed button's cbFuncName.
        try {
            StringBuffer sb = new StringBuffer();

            JSONObject retList = new JSONObject();
            JSONArray retlistSingle = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                // SparseBooleanArray.get returns false for a position it has no entry for, so
                // unchecked and untouched rows are skipped.
                if (selectedArr.get(i)) {
                    String retTitleSingle = items.getJSONObject(i).getString("title");
                    String retValSingle = items.getJSONObject(i).getString("value");
                    JSONObject obj = new JSONObject();
                    obj.put("title", retTitleSingle);
                    obj.put("value", retValSingle);
                    obj.put("index", i);
                    retlistSingle.put(obj);
                }
            }
            retList.put("selectedListInfo", retlistSingle);

            JSONObject btnTitle = (JSONObject) buttons.get(whichButton);

            final StringBuffer valResult = sb.append("javascript:WNCBMultiChoicePopup(")
                    .append(JSONObject.quote(retList.toString())).append(", ").append(btnTitle.getString("cbFuncName")).append(")");
            callerObject.runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(valResult.toString());
                        }
                    });
        } catch (Exception e) {

            Logger.printTrace(e);
        }
    }

    /**
     * 날짜 선택 취소를 WNResponseDatePicker로 알린다.
     */
    private static void sendDatePickerCancel(String callback, final Activity callerObject, final WebView webView, boolean showREFailLog){
        // Static, so it takes the activity and web view as parameters. Passing false suppresses
        // the report, though showDatePicker always passes true. It sends
        // WNResponseDatePicker(callbackArg, quoted {"status":"FAIL","error":"cancel."}), where the
        // callback is formatted by PickerHelper.toScriptArgument instead of being inserted raw.
        if(!showREFailLog){
            return;
        }
        StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(");
        JSONObject result = new JSONObject();

        try {
            result.put("status", "FAIL");
            result.put("error", "cancel.");
        } catch (JSONException e1) {

            Logger.printTrace(e1);
        }
        sb.append(PickerHelper.toScriptArgument(callback)).append(", ").append(JSONObject.quote(result.toString())).append(")");
        final StringBuffer resultDate = sb;
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(""+resultDate);
            }
        });
    }
    /**
     * Shared by the dialogs in this class that register it. A cancel from any of them clears all
     * four guards, because the listener does not check which popup was cancelled. It also removes
     * the dialog from the registry and sends nothing to the page.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            confirmPopupDuplicateEventCheck = false;
            normalListPopupDuplicateEventCheck = false;
            singleChoiceListPopupDuplicateEventCheck = false;
            multiChoiceListPopupDuplicateEventCheck = false;
            dialog.dismiss();
            if (DialogRegistry.getListDialog().contains(dialog))
                DialogRegistry.getListDialog().remove(dialog);

        }
    };


    /**
     * Shows a calendar date dialog opened at strCallDatas (yyyyMMdd) or at today's date. A chosen
     * date reaches WNResponseDatePicker as {"dateInfo":{status, yyyy, MM, dd, week}}, and a cancel
     * arrives as the flat FAIL object from sendDatePickerCancel. The success reply nests status
     * inside dateInfo, while the cancel reply has it at the top level.
     */
    private void showDatePicker(final String callback, String strCallDatas){
        final ThemedDatePickerDialog.TaggedDateSetListener datePickerListenerListener = new ThemedDatePickerDialog.TaggedDateSetListener(callback) {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                JSONObject dateInfo = new JSONObject();

                int day = dayOfMonth;
                // DatePicker months are zero-based, so 1 is added. Month and day are then padded
                // to two digits: year 2024, monthOfYear 2 and dayOfMonth 5 become "2024", "03" and
                // "05".
                int month = monthOfYear+1;
                String yyyy = ""+year;
                String mm = "";
                if(month > 9)
                    mm = ""+month;
                else
                    mm = "0"+month;
                String dd = "";
                if(day > 9)
                    dd = ""+day;
                else
                    dd = "0"+day;

                //try to get week num of year by date.
                String strDate = yyyy+mm+dd;       //"yyyyMMdd"
                // The padded parts are parsed again to read a week number from a Calendar in the
                // default locale, so the week depends on that locale's first day of the week. If
                // parsing fails, week stays -1 and is still sent.
                SimpleDateFormat fm = new SimpleDateFormat("yyyyMMdd");
                int weekOfYear = -1;
                try {

                    Date tempDate = fm.parse(strDate);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(tempDate);
                    weekOfYear = cal.get(Calendar.WEEK_OF_YEAR);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                try {
                    dateInfo.put("status", "SUCCESS");
                    dateInfo.put("yyyy", yyyy).put("MM", mm).put("dd", dd).put("week", weekOfYear);

                } catch (JSONException e) {

                    Logger.printTrace(e);
                }
                JSONObject result = new JSONObject();
                try {

                    result.put("dateInfo", dateInfo);
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                }
                StringBuffer sb = new StringBuffer("javascript:WNResponseDatePicker(");
                sb.append(PickerHelper.toScriptArgument(callback)).append(", ").append(JSONObject.quote(result.toString())).append(")");
                final StringBuffer resultDate = sb;
                callerObject.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(""+resultDate);
                    }
                });
            }
        };
        // Defaults are today's date with a one-based month, the same form as the values parsed
        // from the string below.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        // Expects yyyyMMdd, and the parts parse in order. A bare "2024" keeps year 2024 with
        // today's month and day, because substring(4, 6) throws. Any RuntimeException, including
        // one from a null string, is logged and leaves the remaining defaults in place.
        try {
            year = Integer.parseInt(strCallDatas.substring(0, 4));
            month = Integer.parseInt(strCallDatas.substring(4, 6));
            day = Integer.parseInt(strCallDatas.substring(6, 8));
        } catch (RuntimeException e) {
            Logger.printTrace(e);
        }

        // Converts to the zero-based month that DatePickerDialog expects, but only when day and
        // month are both in range; "20240315" gives year 2024, month 2 and day 15. Out-of-range
        // values, such as month 13, are passed on unchanged.
        if(day <= 31 && day >= 1 && month <= 12 && month >= 1){
            month--;
        }
        Dialog dataPickerDialog = new ThemedDatePickerDialog(callerObject, datePickerListenerListener, year, month, day);
        dataPickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sendDatePickerCancel(callback, callerObject, webView, true);
            }
        });
        // Centres the dialog window before it is shown.
        dataPickerDialog.getWindow().setGravity(Gravity.CENTER);
        dataPickerDialog.show();
    }


    /**
     * 날짜/시간 선택창 (focusType 지정).
     */
    public void wnRequestDatePickerEx(String strCallDatas) {
        // Picker variant that reads callBackFuncName, type, initDate, lowdate, maxdate and
        // focusType (key names differ from wn2PopupRequestDatePicker) and returns nothing. Keys
        // are read in order, so the first missing key stops parsing and every later field keeps
        // "". An empty type maps to 0 and an empty focusType to 0, and the picker is still shown.
        String mType = "";
        String focusType = "";
        String mCallBackfunction = "";
        String initDate = "";
        String lowDate = "";
        String maxdate = "";
        String language = "";

        try {
            JSONObject jsonObject = new JSONObject(strCallDatas);
            mCallBackfunction = jsonObject.getString("callBackFuncName");
            mType = jsonObject.getString("type");
            initDate = jsonObject.getString("initDate");
            lowDate = jsonObject.getString("lowdate");
            maxdate = jsonObject.getString("maxdate");
            focusType = jsonObject.getString("focusType");
            if(jsonObject.has("lang"))
                language = jsonObject.getString("lang");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        final String callBackfunction = mCallBackfunction;
        final String type = mType;
        final String _focusType = focusType;
        final String maxDate = maxdate;
        final String finalLanguage = language;
        final String _initDate  = initDate;
        final String _lowDate = lowDate;
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same dateType code table as wn2PopupRequestDatePicker: HM12→1 through DD→8,
                // DMY→9. Codes are trimmed, and an unknown code stays 0.
                int timeType = 0;
                int focuTypeVal = 0;
                if(type != null){
                    if(type.trim().equals("HM12")){
                        timeType = 1;
                    }else if(type.trim().equals("HM24")){
                        timeType = 2;
                    }else if(type.trim().equals("YMD")){
                        timeType = 3;
                    }else if(type.trim().equals("DMY")){
                        timeType = 9;
                    }else if(type.trim().equals("YM")){
                        timeType = 4;
                    }else if(type.trim().equals("MMYYYY")){
                        timeType = 5;
                    }else if(type.trim().equals("YYYY")){
                        timeType = 6;
                    }else if(type.trim().equals("MM")){
                        timeType = 7;
                    }else if(type.trim().equals("DD")){
                        timeType = 8;
                    }
                }
                // focusType "FOCUS" gives 1 and "PRESS" gives 2. Any other value, including "",
                // gives 0.
                if(_focusType != null){
                    if(_focusType.trim().equals("FOCUS")){
                        focuTypeVal = 1;
                    }else if(_focusType.trim().equals("PRESS")){
                        focuTypeVal = 2;
                    }
                }
                hideKeybord();
                // Passes true with the focus value and an interval of 0, where
                // wn2PopupRequestDatePicker passes false, 0 and its parsed interval.
                PickerHelper.showPicker(callerObject, callBackfunction, timeType, _initDate, _lowDate, maxDate, webView, true, focuTypeVal, 0, finalLanguage);
            }
        });
    }

    /**
     * Plain toast that needs no JSON. SHORT gives 0 (Toast.LENGTH_SHORT), LONG gives 1
     * (Toast.LENGTH_LONG), and anything else gives 0. The toast is created and shown on the
     * calling thread instead of being posted through runOnUiThread as in wn2PopupInstance.
     */
    public void wnShowInstanceMessage(final String message, final String showTime){

        int length = 0;
        if(showTime.trim().equals("SHORT")){
            length = 0;
        }else if(showTime.trim().equals("LONG")){
            length = 1;
        }
        Toast.makeText(callerObject, message, length).show();
    }
}
