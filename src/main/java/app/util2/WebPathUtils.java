/*
 * Builds and normalizes the paths that pages are loaded from. getFullPath and getRegularPageName
 * turn a page reference into a path relative to, or prefixed with, the asset or HTML web directory
 * held by AppConfigLoader. getLocalWebServerPath routes a local path through LocalWebServer unless
 * a stored flag or power-save mode says otherwise, and uses removeLocalScheme to drop the file
 * prefix. isWebpage decides which inputs are treated as pages at all.
 */
package app.util2;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.config.AppConfigLoader;
import app.server.LocalWebServer;

public class WebPathUtils {
    public static final String[] WEBPAGE_TOKENS = {".html", ".do", ".js", ".jsp", ".php", ".htm", ".php5"};

    /**
     * Absolute http and https URLs come back untouched, and anything isWebpage rejects comes back
     * as an empty string. Example: "/sub/a.html" loses its first slash to become "sub/a.html",
     * while "a.html" with base "www/" becomes "www/a.html", before the directory handling below.
     */
    public static String getFullPath(String basePath, String targetPath) {
        if(targetPath.startsWith("http://") || targetPath.startsWith("https://")) {
            return targetPath;
        }

        String fullPath = "";
        if(isWebpage(targetPath)) {
            if (targetPath.startsWith("/")) {
                fullPath = targetPath.replaceFirst("/", "");
            } else {
                fullPath = basePath + targetPath;
            }

            // Both directory values are used as regular expressions, and every occurrence is
            // removed. The page folder is then put back once if the result is still a local
            // path: the assets' until the first resource update, as for the start page.
            fullPath = fullPath.replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb, "");
            fullPath = fullPath.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb, "");

            if(AppUtils.isLocalSchema(fullPath)) {
                fullPath = (AppConfigLoader.getInstance().g_bFirstExecuting ? AppConfigLoader.getInstance().g_strPixAssetsDirForWeb : AppConfigLoader.getInstance().g_strHTMLDirForWeb) + fullPath;
            }
        }
        return fullPath;
    }

    /**
     * A stored KEY_USE_LOCAL_SERVER of "false", in any case, returns the path unchanged. Otherwise
     * a local path outside power-save mode becomes the server domain, a separator and the path
     * without its scheme. In the else branch the buffer is still empty, so the result is just the
     * path, possibly rewritten.
     */
    public static String getLocalWebServerPath(String path) {
        final StringBuffer sb = new StringBuffer();
        Context context = AppConfigLoader.getInstance().getApplicationContext();
        String configBundleKey = AppUtils.getVariableFromStorage("KEY_USE_LOCAL_SERVER", context);
        if(!TextUtils.isEmpty(configBundleKey) && configBundleKey.equalsIgnoreCase("false")) {
            return sb.append(path).toString();
        }

        if(AppUtils.isLocalSchema(path) && (!AppConfigLoader.getInstance().isPowerSaveMode())) {
            sb.append(LocalWebServer.getLocalServerDomain());
            sb.append(File.separator);
            path = removeLocalScheme(path);
        } else {
            //file:///res/ 경로는 HTML 디렉터리 기준 경로로 변환
            try {
                // Any exception in these rewrites is swallowed, and the path is returned as it
                // stood at that point.
                if (path.startsWith("file:///res/")) {
                    path = path.replace("file:///res/", "");
                    path = AppConfigLoader.getInstance().g_strHTMLDirForWeb + path;
                } else if (AppConfigLoader.getInstance().isPowerSaveMode() && path.startsWith("file:///android_asset/") && AppConfigLoader.getInstance().m_strUpdateTarget.toLowerCase().contains("doc")) {
                    // In power-save mode, when the update target contains "doc", asset URLs are
                    // pointed at the internal files directory instead.
                    String internalFilesDir = AppConfigLoader.getInstance().getInternalFilesDir();
                    path = path.replace("file:///android_asset/", "file://" + internalFilesDir + "/");
                }
            } catch (Exception ignored) {
            }
        }
        return sb.append(path).toString();
    }

    /**
     * Null gives an empty string. After makePath, a web page loses every match of both directory
     * patterns and, in multi-path mode, gains a leading slash; other inputs are returned as
     * makePath left them.
     */
    public static String getRegularPageName(String targetPage) {
        if(targetPage == null) {
            return "";
        }

        targetPage = DeviceUtils.makePath(targetPage);
        if(isWebpage(targetPage)) {
            targetPage = targetPage.replaceAll(AppConfigLoader.getInstance().g_strPixAssetsDirForWeb, "");
            targetPage = targetPage.replaceAll(AppConfigLoader.getInstance().g_strHTMLDirForWeb, "");
            if(AppConfigLoader.getInstance().g_bIsMultiPath) {
                targetPage = "/" + targetPage;
            }
        }
        return targetPage;
    }

    /**
     * Keeps only the last separator-delimited segment of a web page path, e.g.
     * "www/html/main.html" becomes "main.html"; names that are not pages are returned unchanged.
     */
    public static String getSimeplePageName(final String fileName) {
        String file = fileName;
        String delimiter = File.separator;

        if(isWebpage(fileName)) {
            String[] arr = file.split(delimiter);
            if (arr.length > 0) {
                file = arr[arr.length - 1];
            }
        }
        return file;
    }

    /**
     * Case-insensitive substring test anywhere in the path, so "Main.HTML" and "a.php?x=1" match,
     * and so does "data.json", since it contains ".js".
     */
    public static boolean isWebpage(String targetPath) {
        boolean isWeb = false;

        for(String token : WEBPAGE_TOKENS) {
            if(targetPath.toLowerCase().contains(token)) {
                isWeb = true;
                break;
            }
        }
        return isWeb;
    }

    public static String removeLocalScheme(String url) {
        final String[] localSchemes = {"file://", "/android_asset", File.separator};
        for(String localSchema : localSchemes) {
            try {
                if (!TextUtils.isEmpty(url) && url.startsWith(localSchema)) {
                    url = url.substring(localSchema.length());
                }
            } catch (Exception ignored) {}
        }
        return url;
    }
}
