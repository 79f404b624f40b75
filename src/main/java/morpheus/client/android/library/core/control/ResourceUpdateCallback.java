/*
 * Receives resource update events and hands each one to the UI thread, where a runnable either
 * runs a JavaScript callback in the web view or, when there is no web view, calls
 * extNativeCallBack. All shared state comes from the CommonWebInterface given at construction, and
 * isLogin selects the login variants of the callbacks. The two-argument onSuccess also records the
 * resource version, update time and app version code in stored configuration and marks first
 * launch as done.
 */
package morpheus.client.android.library.core.control;

import android.content.pm.PackageInfo;

import app.webview.ResourceUpdater.UpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppUtils;
import app.util2.Logger;

/**
 * Reports resource update results to the web page, or to the native callback when no web view is set.
 */
class ResourceUpdateCallback extends UpdateListener {
    /**
     * Chooses between the login and the ordinary JavaScript callback names.
     */
    final boolean isLogin;

    ResourceUpdateCallback(CommonWebInterface commWebInterface, boolean isLogin) {
        outer = commWebInterface;
        this.isLogin = isLogin;
    }

    final CommonWebInterface outer;

    @Override
    public void onSuccess() {
        // Only schedules the report; the stored version bookkeeping is done by the two-argument
        // onSuccess.
        outer.callerObject.runOnUiThread(new UpdateSuccessRunnable(this));
    }

    @Override
    public void onSuccess(String current_version, String roleId) {
        // A non-empty roleId updates a per-role version list; otherwise a single version value is
        // stored.
        if (roleId != null && roleId.length() >= 1) {
            String tmpjson = AppUtils.getVariableFromStorage("CF_CURRENT_VERSION_LIST", outer.callerObject.getApplicationContext());
            try {
                JSONArray roleArr = new JSONArray(tmpjson);
                JSONArray newArr = new JSONArray();

                // Drops any entry for the same role before appending the new one, so each role
                // appears once: [{A,1},{B,1}] with roleId B and version 2 becomes [{A,1},{B,2}].
                for (int i = 0; i < roleArr.length(); i++) {
                    JSONObject tempObj = roleArr.getJSONObject(i);
                    if (!tempObj.get("role_id").equals(roleId)) {
                        newArr.put(tempObj);
                    }
                }

                JSONObject newjson = new JSONObject();
                newjson.put("role_id", roleId);
                newjson.put("version", current_version);

                newArr.put(newjson);
                AppUtils.setConfigInfomation("CF_CURRENT_VERSION_LIST", newArr.toString(), outer.callerObject);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed stored JSON ends the method here, skipping the timestamp, version code
                // and first-launch updates below.
                return;
            }
        } else {
            AppUtils.setConfigInfomation("CF_CURRENT_VERSION", current_version, outer.callerObject);
        }

        AppUtils.setConfigInfomation("CF_LAST_UPDATE_DATE", String.valueOf(System.currentTimeMillis()), outer.callerObject);

        int versionCode = 0;
        try {
            // versionCode stays 0 if the package lookup fails.
            PackageInfo packageInfo = outer.callerObject.getPackageManager().getPackageInfo(outer.callerObject.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            Logger.error(outer.CLASS_TAG, "versionCode error.");
        }

        AppUtils.setConfigInfomation("CF_CURRENT_VERSIONCODE", String.valueOf(versionCode), outer.callerObject);

        AppUtils.setConfigInfomation("CF_IS_FIRST_EXECUTING", "N", outer.callerObject);
        // Brings the shared config handle's in-memory state in line with the values just stored.
        outer.commHandle.g_bFirstExecuting = false;
        outer.commHandle.g_strRootDir = null;
        outer.commHandle.setApplicationContext(outer.callerObject);
    }

    @Override
    public void onProgress(int count, int total, int partcount, int partTotalCount) {
        final StringBuffer script = new StringBuffer();
        final int gcount = count;
        final int gtotal = total;
        final int gpartitioncount = partcount;
        final int gpartitionTotalCount = partTotalCount;

        // For example count 3, total 10, partcount 1 and partTotalCount 2 give
        // javascript:CBUpdateResourceFilesOnProgress(3, 10, 1, 2);
        if (isLogin)
            script.append("javascript:CBLoginUpdateResourceFilesOnProgress(").append(count).append(", ").append(total).append(", ").append(partcount).append(", ").append(partTotalCount).append(");");
        else
            script.append("javascript:CBUpdateResourceFilesOnProgress(").append(count).append(", ").append(total).append(", ").append(partcount).append(", ").append(partTotalCount).append(");");

        // The raw counts are passed along too, for the native callback used when there is no web
        // view.
        outer.callerObject.runOnUiThread(new UpdateProgressRunnable(this, script, gcount, gtotal, gpartitioncount, gpartitionTotalCount));
    }

    @Override
    public void onFail(final String message, Exception exception) {
        final StringBuffer script = new StringBuffer();
        // Backslashes are escaped before quotes so the added escape characters are not doubled
        // inside the single-quoted JavaScript string; a null returnAppInfo becomes
        // JSON.parse('null').
        script.append("javascript:CBUpdateResourceFiles('")
                .append(String.valueOf(message).replace("\\", "\\\\").replace("'", "\\'")).append("' , JSON.parse('").append(String.valueOf(outer.returnAppInfo)).append("'));");

        outer.callerObject.runOnUiThread(new UpdateFailRunnable(this, message, script));
    }

}
