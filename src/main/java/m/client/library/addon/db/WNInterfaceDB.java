/*
 * Exposes database operations to a web view as string-in, string-out methods. Each method parses
 * an optional JSON command, hands a path or name (plus SQL for the execute methods) to DbManager,
 * and returns the outcome as a JSON string. The wn2 create, open, close and delete methods and
 * their wn2Local twins share one pattern: they copy the DbResult status, and on SUCCESS also its
 * path, alias, source and name, otherwise its error. The wnLocal methods pass the raw command
 * string straight through and report only status. The execute methods serialize whatever
 * JSONObject DbManager builds.
 */
package m.client.library.addon.db;

import android.text.TextUtils;
import android.webkit.WebView;

import morpheus.client.android.library.core.control.CommonWebInterface;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.LogHelper;
import app.util2.Logger;

import t6.DbManager;
import t6.DbResult;

/**
 * The Class WNInterfaceDB.
 *
 */
public class WNInterfaceDB extends CommonWebInterface {

    /**
     * Banner lines written at warn level by the first instance constructed in the process.
     */
    String versionInfo = "version  \t\t[ 2.1.4.7 ]";
    String releaseDate = "release_date \t[ 2024.02.16 ]";
	String addonName = "name\t\t\t[ addon DB]";
    /**
     * Static, so the banner is logged once per process no matter how many instances are created
     * for different web views.
     */
    private static boolean infoLogged;

    public WNInterfaceDB(AbstractActivity callerObject, WebView webView) {
        // The callerObject kept by the superclass is the context that every DbManager call below
        // receives.
        super(callerObject, webView);

        if(!infoLogged)
        {
            LogHelper.w(versionInfo);
            LogHelper.w(releaseDate);
            LogHelper.w(addonName);
            infoLogged =true;
        }
    }
    /**
     * wn2 db create.
     *
     * @param command
     *            the input command
     * @return the string
     */
    public String wn2DbCreate(String command) {
        JSONObject resultObject = new JSONObject();

        try {
            // An empty or null command leaves path as the empty string, which is still passed on
            // to DbManager rather than rejected here.
            String path = "";
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                // getString throws JSONException when the key is missing or null, which leads to
                // the FAIL reply below instead of a status object.
                path = cmd.getString("path");
            }

            // DbManager decides what an empty path means; this method only relays its DbResult.
            DbResult dr = DbManager.CreateDb(callerObject, path);
            resultObject.put("status", dr.getStatus());
            // Only the exact status text SUCCESS adds the descriptive fields; any other status
            // carries just status and error, e.g. {"status":"FAIL","error":...}.
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }

        } catch (JSONException e) {
            Logger.printTrace(e);

            // The reply here comes from the inherited helper, so callers must handle two shapes:
            // this string or the status object built above.
            return setResultString("FAIL");
        }

        return resultObject.toString();
    }


    /**
     * wn2 db open.
     *
     * @param command
     *            the input command
     * @return the string
     */
    public String wn2DbOpen(String command) {
        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            // Same parsing rule as wn2DbCreate: an empty command yields an empty path.
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.OpenDb(callerObject, path);
            resultObject.put("status", dr.getStatus());
            // Reply layout matches create, so one handler on the page can read open, close and
            // delete results alike.
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * wn2 db close.
     *
     * @param command
     *            the input command
     * @return the string
     */
    public String wn2DbClose(String command) {
        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            // Same empty-command rule as the other wn2 lifecycle methods.
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.CloseDb(callerObject, path);
            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * wn2 db delete.
     *
     * @param command
     *            the input command
     * @return the string
     */
    public String wn2DbDelete(String command) {
        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            // Same empty-command rule; a missing path key still ends in the FAIL reply.
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.DeleteDb(callerObject, path);
            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    public String wn2DbExecute(String command) {

        JSONObject resultObject = null;

        try {
            // Unlike the lifecycle methods, an empty command is not tolerated: it must be JSON
            // with path, sql and multiple, and a missing key yields the FAIL reply.
            JSONObject cmd = new JSONObject(command);

            // check exists required parameter in command
            String path = cmd.getString("path");
            String sql = cmd.getString("sql");
            String multiple = cmd.getString("multiple");

            // Only the exact uppercase N selects single execution; anything else, such as Y, n or
            // an empty string, goes to ExecuteSqlMultiple.
            if ("N".equals(multiple)) {
                resultObject = DbManager.ExecuteSql(callerObject, path, sql);
            } else {
                resultObject = DbManager.ExecuteSqlMultiple(callerObject, path, sql);
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }
        // The JSONObject returned by DbManager is serialized unchanged, so its layout is decided
        // there.
        return resultObject.toString();
    }

    /*****************************
     * Local DB
     *****************************/
    public String wnLocalDbCreate(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            // The whole command string is used as the database argument and is not parsed as JSON;
            // e.g. a command of orders.db is passed on as-is.
            DbResult status = DbManager.CreateDb(callerObject, command);
            resultObject.put("status", status.getStatus());
        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        return resultObject.toString();
    }

    public String wnLocalDbOpen(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            // Same pass-through as wnLocalDbCreate; only status is reported, never path, alias or
            // error.
            DbResult status = DbManager.OpenDb(callerObject, command);
            resultObject.put("status", status.getStatus());
        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        return resultObject.toString();
    }

    public String wnLocalDbExecuteSql(String command) {

        JSONObject resultObject = null;

        try {
            // The database is named by db_name here, whereas the wn2 methods use path; both it and
            // sql are required.
            JSONObject cmd = new JSONObject(command);

            // check exists required parameter in command
            String dbName = cmd.getString("db_name");
            String sql = cmd.getString("sql");

            resultObject = DbManager.ExecuteSql(callerObject, dbName, sql);
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    public String wnLocalDbClose(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            // The raw command is the database argument, as in the other wnLocal methods.
            DbResult status = DbManager.CloseDb(callerObject, command);
            resultObject.put("status", status.getStatus());
        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        return resultObject.toString();
    }

    public String wnLocalDbDelete(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            // Raw command passed through; the reply holds status only.
            DbResult status = DbManager.DeleteDb(callerObject, command);
            resultObject.put("status", status.getStatus());
        } catch (JSONException e) {
            Logger.printTrace(e);
        }

        return resultObject.toString();
    }

    /**
     * Behaves like wn2DbCreate, with the same empty-command handling and reply layout.
     */
    public String wn2LocalDbCreate(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.CreateDb(callerObject, path);

            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * Behaves like wn2DbOpen, with the same parsing and reply layout.
     */
    public String wn2LocalDbOpen(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.OpenDb(callerObject, path);
            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * Like wnLocalDbExecuteSql but keyed by path, and always single execution: there is no
     * multiple flag as in wn2DbExecute.
     */
    public String wn2LocalDbExecuteSql(String command) {

        JSONObject resultObject = null;

        try {
            JSONObject cmd = new JSONObject(command);

            // check exists required parameter in command
            String path = cmd.getString("path");
            String sql = cmd.getString("sql");

            resultObject = DbManager.ExecuteSql(callerObject, path, sql);
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * Behaves like wn2DbClose.
     */
    public String wn2LocalDbClose(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }
            DbResult dr = DbManager.CloseDb(callerObject, path);

            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

    /**
     * Behaves like wn2DbDelete.
     */
    public String wn2LocalDbDelete(String command) {

        JSONObject resultObject = new JSONObject();

        try {
            String path = "";
            if(!TextUtils.isEmpty(command))
            {
                JSONObject cmd = new JSONObject(command);
                path = cmd.getString("path");
            }

            DbResult dr = DbManager.DeleteDb(callerObject, path);

            resultObject.put("status", dr.getStatus());
            if (dr.getStatus().equals("SUCCESS")) {
                resultObject.put("path", dr.getPath());
                resultObject.put("alias", dr.getAlias());
                resultObject.put("source", dr.getSource());
                resultObject.put("name", dr.getName());
            } else {
                resultObject.put("error", dr.getError());
            }
        } catch (JSONException e) {
            Logger.printTrace(e);

            return setResultString("FAIL");
        }

        return resultObject.toString();
    }

}
