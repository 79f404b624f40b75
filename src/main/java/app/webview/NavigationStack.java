/*
 * Process-wide registry of open activities, kept as three parallel lists of class id, screen name
 * (a page URL or name) and Activity. Index i in each list describes the same entry, and the last
 * index is the top. Activities register through addActivity and leave through the remove methods,
 * which delete the same index from all three lists to keep them aligned; several of those methods
 * also finish the activities they remove. Lookups search by id, by exact screen name, or by the
 * file-name part of a URL. The lists are copy-on-write, so iteration tolerates concurrent changes,
 * and prevPage holds the page of the last activity removed through removeActivity.
 */
package app.webview;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.LogHelper;
import app.util2.Logger;

public class NavigationStack {

    public static final int ACTIVITY_TYPE_WEB = 0;
    public static final int ACTIVITY_TYPE_NATIVE = 1;
    /**
     * Being volatile lets the double-checked locking in getInstance publish a fully built
     * instance.
     */
    private static volatile NavigationStack instance;
    private String prevPage = "";
    /**
     * The three lists are indexed together, so every add, set and remove must touch the same
     * position in all of them.
     */
    private CopyOnWriteArrayList activityIds = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList screenNames = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList activities = new CopyOnWriteArrayList<>();

    private NavigationStack() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static NavigationStack getInstance() {

        if (instance == null) {
            synchronized (NavigationStack.class) {
                if (instance == null)
                    instance = new NavigationStack();
            }
        }
        return instance;
    }

    /**
     * Appends a new top entry without checking for duplicates, so the same activity or screen name
     * can appear more than once.
     */
    public void addActivity(Integer classId, String screenName, Activity activity) {

        activityIds.add(classId);
        screenNames.add(screenName);
        activities.add(activity);

    }

    public boolean contains(String url) {
        return screenNames.contains(url);
    }

    public int getActivityHistoryCount() {
        return activities.size();
    }

    public int getCurrentAcitvityIndex(Activity activity) {
        return activities.indexOf(activity);
    }

    /**
     * An out-of-range index, including any negative one, returns an empty string instead of
     * throwing.
     */
    public String getCurrentAcitvityName(int index) {
        if (index < activities.size() && index > -1) {
            return (String) screenNames.get(index);
        }
        return "";
    }

    /**
     * Returns the lowest entry with this class id. The comparison works by reference or by equals,
     * so a null id matches a stored null id.
     */
    public Activity getCurrentActivity(Integer classId) {

        for (int i = 0; i <= activityIds.size() - 1; i++) {

            if (activityIds.get(i) == classId || (classId != null && classId.equals(activityIds.get(i))))
                return (Activity) activities.get(i);
        }

        return null;
    }

    /**
     * An index at or below zero clamps to the bottom entry, and an index past the top returns
     * null. The index must not be null, because it is unboxed in the comparison.
     */
    public Activity getCurrentActivityByIndex(Integer index) {
        if (activities.size() > 0 && index <= activities.size() - 1) {
            Integer position = index <= 0 ? 0 : index;
            return (Activity) activities.get(position);
        }
        return null;
    }

    /**
     * Returns null for any idx at or beyond the current size.
     */
    public Activity getPageInfo(int idx) {
        if (idx < activities.size()) {
            return (Activity) activities.get(idx);
        }
        return null;

    }

    /**
     * Scans every entry so that the last match wins, then returns the entry just below it. A match
     * at the bottom, or no match, gives null. Example: ids [5, 7, 5] with classId 5 give index 1,
     * the activity registered with id 7.
     */
    public Activity getPrevActivity(int classId) {

        int index = -1;

        for (int i = 0; i < activityIds.size(); i++) {
            if ((Integer) activityIds.get(i) == classId)
                index = i - 1;
        }

        if (index < 0)
            return null;
        else
            return (Activity) activities.get(index);
    }

    public String getPrevPage() {
        return prevPage;
    }

    /**
     * Works on a snapshot of the activities and adds getStack2JSON from each MainActivity, bottom
     * to top. Other activity types are skipped, and an entry that throws is skipped after its
     * trace is printed.
     */
    public JSONArray getStack2JSONArray() {

        JSONArray stackArray = new JSONArray();
        CopyOnWriteArrayList tempActivities = (CopyOnWriteArrayList) activities.clone();

        for (AbstractActivity ra : (CopyOnWriteArrayList<AbstractActivity>) tempActivities) {
            if (ra instanceof MainActivity) {
                try {
                    stackArray.put(((MainActivity) ra).getStack2JSON());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return stackArray;
    }

    /**
     * Returns null when the stack is empty. The catch absorbs an index error if the list shrinks
     * between the size read and the get.
     */
    public Activity getTopActivity() {

        int topIndex = activities.size() - 1;
        Activity activity = null;

        if (0 <= topIndex) {
            try {
                activity = (Activity) activities.get(topIndex);
            } catch (Exception e) {
            }
        }
        return activity;
    }

    /**
     * Walks from bottom to top and returns the first entry that matches pageUrl. A match is an
     * exact screen name; or, for a name containing .html, an equal last path segment; or otherwise
     * text after the last dot equal to the whole pageUrl. Example: the stored name "a/b/main.html"
     * matches the pageUrl "x/main.html".
     */
    public Activity gotoTopActivity(String pageUrl) {

        JSONArray stackArray = new JSONArray();

        int idx = 0;

        for (Integer classId : (CopyOnWriteArrayList<Integer>) activityIds) {

            // idx advances alongside the id loop so it can read the matching screen name. The size
            // check guards the live list, which can be shorter than the snapshot being iterated.
            if (activityIds.size() > idx) {

                String savedPageUrl = (String) screenNames.get(idx++);
                String tempUrl;

                if (savedPageUrl.equals(pageUrl)) {
                    return (Activity) activities.get(idx - 1);
                } else if (savedPageUrl.contains(".html")) {

                    String[] _tempUrl1 = savedPageUrl.split("\\/");
                    tempUrl = _tempUrl1[_tempUrl1.length - 1];

                    String[] _tempUrl2 = pageUrl.split("\\/");
                    String tempUrl2 = _tempUrl2[_tempUrl2.length - 1];

                    if (tempUrl2.equals(tempUrl)) {
                        return (Activity) activities.get(idx - 1);
                    }

                } else {
                    // For a name without .html, only the text after the last dot is compared, so
                    // "app.main.home" yields "home".
                    String[] _tempUrl1 = savedPageUrl.split("\\.");
                    tempUrl = _tempUrl1[_tempUrl1.length - 1];

                    if (pageUrl.equals(tempUrl)) {
                        return (Activity) activities.get(idx - 1);
                    } else {
                        continue;
                    }

                }

            }
        }

        return null;
    }

    /**
     * Uses the same reference-or-equals test as getCurrentActivity(Integer), so a null classId
     * matches a stored null id.
     */
    public boolean isExistActivity(Integer classId) {

        boolean isExist = false;

        for (Integer tid : (CopyOnWriteArrayList<Integer>) activityIds) {
            if (tid == classId || (tid != null && tid.equals(classId)))
                return true;
        }

        return isExist;
    }

    /**
     * Logs screen names from top to bottom, walking a snapshot backwards, so changes made
     * meanwhile do not disturb the walk.
     */
    public void printActivityStack() {

        CopyOnWriteArrayList<Activity> tempActivities = (CopyOnWriteArrayList<Activity>) activities.clone();

        CopyOnWriteArrayList<Activity> copiedActivities = (CopyOnWriteArrayList<Activity>) tempActivities.clone();
        ListIterator<Activity> li = copiedActivities.listIterator(tempActivities.size());

        while (li.hasPrevious()) {
            AbstractActivity activity = (AbstractActivity) li.previous();
            LogHelper.info(activity.screenName);
        }

    }

    /**
     * Logs only when Logger.setLevel is below Logger.NONE. The output shows the top entry, then
     * every entry from top to bottom, then memory figures. A MainActivity whose sub flipper has
     * more than two children is shown as tabs, listing the last path segment of each web view from
     * child 1 onward.
     */
    public void printStack() {

        // Print the Activity Stack list
        if (Logger.setLevel < Logger.NONE) {
            Logger.info("NaviStack Info", "============================ Navigation Stack Info =============================\n");
            Logger.info("NaviStack Info", "total count : " + (activityIds.size()));
            if (activityIds.size() > 0) {

                Activity activity = getCurrentActivityByIndex(activityIds.size() - 1);

                if (activity != null && activity instanceof MainActivity == false) {
                    Logger.info("NaviStack Info", "current : " + ((String) screenNames.get(activityIds.size() - 1)));
                } else {
                    MainActivity _act = (MainActivity) activity;
                    _act.displayStackInfo();
                    String __position = _act.actionType;
                    // actionType must be a numeric string, because Integer.parseInt throws
                    // NumberFormatException on anything else before getActionTypeString turns it
                    // into a label.
                    String _position = AppUtils.getActionTypeString(Integer.parseInt(__position));
                    ViewFlipper subView = _act.getSubViewFlipper();

                    if (subView != null) {
                        if (subView.getChildCount() - 1 > 1) {
                            Logger.info("NaviStack Info", "current : " + ((String) screenNames.get(activityIds.size() - 1)) + " / " + "TAB | " + _position);
                            for (int k = 1; k < subView.getChildCount(); k++) {
                                String _webViewName = ((MPWebView) subView.getChildAt(k)).getName();

                                String[] _tempUrl1 = _webViewName.split("\\/");

                                String _webName = _tempUrl1[_tempUrl1.length - 1];
                                Logger.info("NaviStack Info", "       " + "-> " + "( " + k + ") " + _webName + "\n");
                            }
                        } else {
                            Logger.info("NaviStack Info", "current : " + ((String) screenNames.get(activityIds.size() - 1)) + "  " + _position);
                        }

                    }
                }
            } else {
                Logger.info("NaviStack Info", "current : ");
            }

            // Rewrites tempIds in reverse order from its array snapshot, so the iterator yields
            // the top id first. Meanwhile idx counts down from the top index, pairing each id with
            // its own screen name.
            synchronized (activityIds) {
                CopyOnWriteArrayList tempIds = (CopyOnWriteArrayList) activityIds.clone();
                Object[] tempActivityIds = tempIds.toArray();

                for (int i = 0; i < tempActivityIds.length; i++) {

                    Integer temp = (Integer) tempActivityIds[tempActivityIds.length - 1 - i];

                    int pid = temp;

                    tempIds.set(i, temp);

                }

                Iterator<Integer> iter = tempIds.iterator();
                String line;
                int idx = (tempIds.size()) - 1;

                while (iter.hasNext()) {
                    // An exception while printing one entry is swallowed so that logging
                    // continues; in that case the decrement of idx is skipped.
                    try {

                        Integer t_id = iter.next();

                        if (activityIds.size() > idx) {

                            Activity activity = getCurrentActivityByIndex(idx);

                            if (activity != null && activity instanceof MainActivity == false) {
                                line = "[ " + t_id + "]->" + ((String) screenNames.get(idx));
                                Logger.info("NaviStack Info", line);
                            } else {
                                MainActivity _act = (MainActivity) activity;

                                String __position = _act.actionType;
                                String _position = AppUtils.getActionTypeString(Integer.parseInt(__position));


                                ViewFlipper subView = _act.getSubViewFlipper();

                                if (subView != null) {
                                    if (subView.getChildCount() - 1 > 1) {
                                        Logger.info("NaviStack Info", "[ " + t_id + "] " + ((String) screenNames.get(idx)) + " / " + "TAB | " + _position);
                                        for (int k = 1; k < subView.getChildCount(); k++) {
                                            String _webViewName = ((MPWebView) subView.getChildAt(k)).getName();

                                            String[] _tempUrl1 = _webViewName.split("\\/");

                                            String _webName = _tempUrl1[_tempUrl1.length - 1];
                                            Logger.info("NaviStack Info", "       " + "-> " + "( " + k + ") " + _webName + "\n");

                                        }

                                    } else {
                                        line = "[ " + t_id + "]->" + ((String) screenNames.get(idx)) + "  " + _position;
                                        Logger.info("NaviStack Info", line);
                                    }

                                }
                            }
                            idx--;
                        }
                    } catch (Exception e) {
                    }
                }

            }
            Logger.info("NaviStack Info", "================================================================================\n");
        }

        if (Logger.setLevel < Logger.NONE) {
            try {

                // Memory figures are logged only when the top entry is a MainActivity, with each
                // key printed with a Kbyte suffix.
                if (activityIds.size() > 0) {
                    Activity activity = getCurrentActivityByIndex(activityIds.size() - 1);
                    if (activity == null || activity instanceof MainActivity) {
                        Logger.info("Memory Info", "================================= Memory Info ==================================");
                        JSONObject obj = new JSONObject(DeviceUtils.MemoryInfo(activity));
                        @SuppressWarnings("unchecked")
                        Iterator<String> iterator = obj.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Logger.info("Memory Info", key + "\t: " + obj.getString(key) + " Kbyte");
                        }
                        Logger.info("Memory Info", "================================================================================");
                    }
                }
            } catch (JSONException e) {
                Logger.printTrace(e);
            }
        }
    }

    /**
     * Calls finish on the activities at indexes idx-1 down to 0, leaving idx and everything above
     * it alone. The lists are not changed here.
     */
    public void removeActivitiesUtilIndex(int idx) {
        if (activityIds.size() > 0) {
            for (int i = idx - 1; i >= 0; i--) {
                Activity activity = (Activity) activities.get(i);
                activity.finish();
            }
        }
    }

    /**
     * Removes and finishes the activity if it is registered. When it is not, returns false and
     * leaves prevPage unchanged.
     */
    public boolean removeActivity(Activity activity) {

        int activityIdx = activities.indexOf(activity);

        if (activityIdx != -1)
            return removeActivity(activity, true);

        return false;
    }

    /**
     * Removes the activity's own entry, at its index, from all three lists. The activity is not
     * finished.
     */
    public void removeActivityHistory(AbstractActivity activity) {

        int activityIdx = activities.indexOf(activity);
        if (activityIdx != -1) {
            activityIds.remove(activityIdx);
            screenNames.remove(activityIdx);
            activities.remove(activityIdx);
        }

    }

    /**
     * Each finish is posted to that activity's UI thread, top entry first, and the three lists are
     * cleared at once without waiting for those runnables. Failures of finishAffinity are ignored.
     */
    public void removeAllActivities() {

        if (activities.size() > 0) {
            for (int i = activities.size() - 1; i >= 0; i--) {
                final AbstractActivity abstractActivity = (AbstractActivity) activities.get(i);
                Logger.info("Remmove All Activities", "remove activity id[" + abstractActivity.getClassId() + "]");

                abstractActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        abstractActivity.finish();
                        AppUtils.activityAnimation("NONE", abstractActivity);
                        abstractActivity.overridePendingTransition(0, 0);
                        try {
                            abstractActivity.finishAffinity();
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }

        activityIds.clear();
        screenNames.clear();
        activities.clear();

    }

    /**
     * Pops entries from the top down until one whose trimmed screen name equals url; that entry is
     * kept and the method returns true. With one entry or fewer, or when url is not among the
     * names, nothing changes and it returns false. Example: names [home, list, detail] with url
     * list remove only detail.
     */
    public boolean removeClearTopActivity(String url) {

        if (activityIds.size() > 1) {

            if (screenNames.contains(url)) {

                Logger.error("removeClearTopActivity", url);

                for (int i = activityIds.size() - 1; i >= 0; i--) {

                    String savedUrl = (String) screenNames.get(i);

                    if (savedUrl.trim().equals(url)) {
                        return true;
                    }

                    activityIds.remove(i);
                    screenNames.remove(i);

                    // The activity is read from a snapshot before its own list entry is removed.
                    // Each pass removes only the current top, so index i stays valid for all three
                    // lists.
                    CopyOnWriteArrayList<?> tempActivites = (CopyOnWriteArrayList<?>) activities.clone();
                    final Activity activity = (Activity) tempActivites.get(i);

                    if (activity instanceof MainActivity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        });
                    } else {
                        activity.finish();
                    }

                    activities.remove(i);
                }

            }
        }
        return false;
    }

    /**
     * Dismisses and clears the loading dialog of every MainActivity in the stack.
     */
    public void removeLoadingDialog() {

        synchronized (activities) {

            for (Activity tempActivity : (CopyOnWriteArrayList<Activity>) activities) {

                if (tempActivity instanceof MainActivity) {

                    Dialog dialog = ((MainActivity) tempActivity).getLoadingProgressDialog();

                    if (dialog != null) {
                        dialog.dismiss();
                        ((MainActivity) tempActivity).setLoadingProgressDialog(null);
                    }

                }

            }
        }
    }

    /**
     * Sets prevPage before removing: a MainActivity gives the name of its last MPWebView flipper
     * child, and any other activity gives its simple class name. Each list is removed at the index
     * only if it is long enough, and the activity is finished only when finishActivity is true.
     */
    public boolean removeActivity(Activity activity, boolean finishActivity) {

        int activityIdx = activities.indexOf(activity);

        if (activityIdx != -1) {

            CopyOnWriteArrayList tempActivites = (CopyOnWriteArrayList) activities.clone();
            Activity tmpActivity = (Activity) tempActivites.get(activityIdx);

            NavigationStack stack = NavigationStack.getInstance();
            if (tmpActivity instanceof MainActivity) {
                stack.setPrevPage(((MainActivity) tmpActivity).getSubViewFlipper());
            } else {
                stack.setPrevPage(tmpActivity.getClass().getSimpleName());
            }

            if (activityIds.size() > activityIdx)
                activityIds.remove(activityIdx);

            if (screenNames.size() > activityIdx)
                screenNames.remove(activityIdx);

            if (activities.size() > activityIdx) {
                activities.remove(activityIdx);
            }

            if (finishActivity) {
                tmpActivity.finish();

            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Changes only the stored screen name, and returns false when the activity is not registered.
     */
    public boolean renameScreenName(Activity activity, String screenName) {
        boolean isRenamed = false;

        int activityIdx = activities.indexOf(activity);

        if (activityIdx > -1) {
            screenNames.set(activityIdx, screenName);
            isRenamed = true;
        }

        return isRenamed;
    }

    /**
     * Overwrites all three lists at activityIdx, so that index must already exist or set throws.
     */
    public void setActivity(Integer activityIdx, Integer classId, String screenName, Activity activity) {

        activityIds.set(activityIdx, classId);
        screenNames.set(activityIdx, screenName);
        activities.set(activityIdx, activity);

    }

    /**
     * Searches the flipper's children from last to first and uses the name of the first MPWebView
     * found. With no MPWebView child, prevPage stays unchanged.
     */
    public void setPrevPage(ViewFlipper flipper) {
        int idx = flipper.getChildCount();
        for (; idx > 0; idx--) {
            View chileView = flipper.getChildAt(idx - 1);
            if (chileView instanceof MPWebView) {
                setPrevPage(((MPWebView) chileView).getName());
                break;
            }
        }
    }

    /**
     * Returns an empty string for a null or unregistered activity.
     */
    public String getCurrentAcitvityName(Activity activity) {

        String name = "";

        if (activity != null) {
            int activityIdx = activities.indexOf(activity);

            if (activityIdx > -1) {
                name = (String) screenNames.get(activityIdx);
            }
        }
        return name;
    }

    /**
     * Matches like gotoTopActivity but without the exact-name test. A name containing .html
     * matches when its last path segment equals the whole pageUrl, and any other name matches when
     * its text after the last dot does. The bottom entry is checked first.
     */
    public Activity getCurrentActivity(String pageUrl) {

        JSONArray stackArray = new JSONArray();

        int idx = 0;

        for (Integer classId : (CopyOnWriteArrayList<Integer>) activityIds) {

            if (activityIds.size() > idx) {

                String savedPageUrl = (String) screenNames.get(idx++);
                String tempUrl;

                if (savedPageUrl.contains(".html")) {

                    String[] _tempUrl1 = savedPageUrl.split("\\/");
                    tempUrl = _tempUrl1[_tempUrl1.length - 1];

                    if (pageUrl.equals(tempUrl)) {
                        return (Activity) activities.get(idx - 1);
                    } else {
                        continue;
                    }

                } else {
                    String[] _tempUrl1 = savedPageUrl.split("\\.");
                    tempUrl = _tempUrl1[_tempUrl1.length - 1];

                    if (pageUrl.equals(tempUrl)) {
                        return (Activity) activities.get(idx - 1);
                    } else {
                        continue;
                    }

                }

            }


        }

        return null;
    }

    /**
     * Uses size minus one as maxStack, so the second pass of the search below starts one entry
     * beneath the top.
     */
    public Activity getPageInfo(String fileName, String param) {
        return getPageInfo(fileName, param, activityIds.size() - 1);
    }

    /**
     * Searches in two passes. If fileName is not empty, the first pass walks activities from top
     * to bottom: a screen name ending in .html matches on an equal file name via
     * DeviceUtils.getFileNameFromUrl, and any other name must equal fileName. The second pass
     * checks names from index maxStack-1 downward: http or https names must equal fileName with
     * one leading slash removed, .html names must contain fileName, and others must have fileName
     * after their last dot. Example: maxStack 3 checks indexes 2, 1 and 0.
     */
    public Activity getPageInfo(String fileName, String param, int maxStack) {
        synchronized (activityIds) {
            if (!TextUtils.isEmpty(fileName)) {
                CopyOnWriteArrayList<Activity> tempActivities = (CopyOnWriteArrayList<Activity>) activities.clone();
                CopyOnWriteArrayList<Activity> copiedActivities = (CopyOnWriteArrayList<Activity>) tempActivities.clone();
                ListIterator<Activity> li = copiedActivities.listIterator(tempActivities.size());
                while (li.hasPrevious()) {
                    AbstractActivity activity = (AbstractActivity) li.previous();
                    LogHelper.info(activity.screenName);
                    if (!TextUtils.isEmpty(activity.screenName)) {
                        if (activity.screenName.endsWith(".html")) {
                            String fn = DeviceUtils.getFileNameFromUrl(activity.screenName);
                            fn = fn.trim();
                            if (fn.equals(DeviceUtils.getFileNameFromUrl(fileName))) {
                                return activity;
                            }
                        } else {
                            if (activity.screenName.equals(fileName)) {
                                return activity;
                            }
                        }
                    }
                }
            }
            CopyOnWriteArrayList tempIds = (CopyOnWriteArrayList) activityIds.clone();
            Iterator<Integer> iter = tempIds.iterator();
            int idx = maxStack;
            while (iter.hasNext()) {
                LogHelper.info(iter.hasNext() + "");
                // Stops once index 0 has been checked, while the iterator limits the number of
                // steps to the stack size.
                if (idx <= 0) break;
                String savedPageUrl = (String) screenNames.get(--idx);
                if (savedPageUrl.contains("http://") || savedPageUrl.contains("https://")) {
                    String pageUrl = fileName.startsWith("/") ? fileName.replaceFirst("/", "") : fileName;
                    if (pageUrl.equals(savedPageUrl)) {
                        return (Activity) activities.get(idx);
                    } else {
                        continue;
                    }
                } else if (savedPageUrl.contains(".html")) {
                    if (savedPageUrl.contains(fileName)) {
                        return (Activity) activities.get(idx);
                    }
                } else {
                    String[] _tempUrl1 = savedPageUrl.split("\\.");
                    String tempUrl = _tempUrl1[_tempUrl1.length - 1];
                    if (tempUrl.equals(fileName)) {
                        return (Activity) activities.get(idx);
                    }
                }
            }
            return null;

        }
    }

    /**
     * Also prints the new value through LogHelper.
     */
    public void setPrevPage(String prevPage) {

        this.prevPage = prevPage;
        LogHelper.print(prevPage);
    }

}
