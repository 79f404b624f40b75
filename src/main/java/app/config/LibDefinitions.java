/*
 * Shared constants: two layout view IDs, network error messages filled from string resources at
 * runtime, and option keys and asset paths for manifests, licenses and scripts. The error strings
 * are mutable statics. They keep their initial values until setLibDefinitionsMessage runs with a
 * Context, and every reader then sees the last values it stored.
 */
package app.config;

import android.content.Context;

import app.util2.AppUtils;

public final class LibDefinitions {
    public static final int LAYOUT_MAINVIEW_ID = 0xF000;
    public static final int LAYOUT_MAINVIEW_TOP_LAYOUT_ID = 0xF001;

    /**
     * These fields are not final because setLibDefinitionsMessage overwrites each one once a
     * Context is available; reading them earlier gives the initial value.
     */
    public static class ErrorMessages {
        public static String ERROR_MSG_CANT_FIND_NETWORK = "";
        public static String ERROR_MSG_TRANSFERING_NETWORK = "";
        public static String ERROR_MSG_WAITING_TIMEOUT = "";
        public static String ERROR_MSG_URL_ERROR = "";
        public static String ERROR_MSG_INTERNAL_NETWORK = "";
    }

    /**
     * Looks up each message by resource name through AppUtils.getResourceString and stores it in
     * the matching ErrorMessages field; calling it again replaces all five with fresh lookups from
     * the given Context.
     */
    public static void setLibDefinitionsMessage(Context context) {
        ErrorMessages.ERROR_MSG_CANT_FIND_NETWORK = AppUtils.getResourceString(context, "mp_network_connection_error");
        ErrorMessages.ERROR_MSG_WAITING_TIMEOUT = AppUtils.getResourceString(context, "mp_network_timeout");
        ErrorMessages.ERROR_MSG_TRANSFERING_NETWORK = AppUtils.getResourceString(context, "mp_network_error");
        ErrorMessages.ERROR_MSG_URL_ERROR = AppUtils.getResourceString(context, "mp_network_url_error");
        ErrorMessages.ERROR_MSG_INTERNAL_NETWORK = AppUtils.getResourceString(context, "error_msg_internal_network1");
    }

    public static final class ConfigKeys {
        /**
         * Each manifest has two locations: one under res/www/ and one directly under res/, the
         * MULTIPATH variant.
         */
        public static final String MANIFEST_PATH = "res/www/Manifest.xml";
        public static final String MANIFEST_MULTIPATH = "res/Manifest.xml";
        public static final String APP_MANIFEST_PATH = "res/www/AppManifest.xml";
        public static final String APP_MANIFEST_MULTIPATH = "res/AppManifest.xml";
        public static final String APP_ROOTING_CHECK_PATH = "bmF0aXZlL2NoZWNrcm9vdGluZy5wbGlzdA==";
        public static final String APP_WNINTERFACE_PATH = "wni/wnInterface.js";
        public static final String ANDROID_ASSET = "android_asset";
        /**
         * From here to RESOURCE_REMOVE_DELAY_TIME each value equals its constant's name, except
         * KEY_POPUP_THEME, which maps to KEY_THEME, and SET_THREAD_POOL and IS_RUN_THREAD, which
         * carry a RES_UPDATING_ prefix.
         */
        public static final String KEY_USE_LOCAL_SERVER = "KEY_USE_LOCAL_SERVER";
        public static final String KEY_FOLD_TABLET = "KEY_FOLD_TABLET";
        public static final String KEY_POPUP_THEME = "KEY_THEME";
        public static final String KEY_USE_FILE_PROGRESS = "KEY_USE_FILE_PROGRESS";
        public static final String KEY_USE_DEBUG_LOGGER = "KEY_USE_DEBUG_LOGGER";
        public static final String KEY_IS_FOR_KIDS = "KEY_IS_FOR_KIDS";
        public static final String KEY_IGNORE_CROS = "KEY_IGNORE_CROS";
        public static final String KEY_IGNORE_PERMISSION_DEVICE = "KEY_IGNORE_PERMISSION_DEVICE";
        public static final String KEY_IGNORE_PERMISSION_ZIP = "KEY_IGNORE_PERMISSION_ZIP";
        public static final String KEY_RESOURCE_UPDATE_CACHE_CLEAR = "KEY_RESOURCE_UPDATE_CACHE_CLEAR";
        public static final String KEY_EXCEPTION_STATUS_200 = "KEY_EXCEPTION_STATUS_200";


        public static final String SHOULD_REMOVE_ACTS = "SHOULD_REMOVE_ACTS";

        public static final String MOVIE = "MOVIE";
        public static final String WHITE_BALANCE = "WHITE_BALANCE";
        public static final String SET_INSET = "SET_INSET";
        public static final String ALL = "ALL";
        public static final String NATIVE = "NATIVE";
        public static final String COMMON = "COMMON";
        public static final String WEB = "WEB";
        public static final String VOICE = "VOICE";
        public static final String PHOTO = "PHOTO";
        public static final String VIDEO = "VIDEO";
        public static final String CACHE_ENABLE = "CACHE_ENABLE";
        public static final String SET_STATUS_BAR_COLOR = "SET_STATUS_BAR_COLOR";
        public static final String UI_THREAD = "UI_THREAD";
        public static final String FILE_UPLOAD_PROGRESS_CANCELABLE = "FILE_UPLOAD_PROGRESS_CANCELABLE";


        public static final String SET_THREAD_POOL = "RES_UPDATING_SET_THREAD_POOL";
        public static final String IS_RUN_THREAD = "RES_UPDATING_IS_RUN_THREAD";
        public static final String RESOURCE_REMOVE_DELAY_TIME = "RESOURCE_REMOVE_DELAY_TIME";


        /**
         * Lists the four manifest locations in a fixed order: Manifest.xml under www and then
         * under res, followed by AppManifest.xml in the same two places.
         */
        public static final String[] MANIFEST_FILES = {
                ConfigKeys.MANIFEST_PATH,
                ConfigKeys.MANIFEST_MULTIPATH,
                ConfigKeys.APP_MANIFEST_PATH,
                ConfigKeys.APP_MANIFEST_MULTIPATH
        };
        /**
         * Holds the same three license paths as the APP_LICENSE_*_PATH constants below, in the
         * same order. The strings are repeated rather than referenced, so a change must be made in
         * both places.
         */
        public static final String[] APP_LICENSE_PATH = {
                "res/mcore.mobile.lic",
                "res/morpheus.mobile.lic",
                "res/able.mobile.lic"
        };

        public static final String APP_LICENSE_MCORE_PATH = "res/mcore.mobile.lic";
        public static final String APP_LICENSE_MORPHEUS_PATH = "res/morpheus.mobile.lic";
        public static final String APP_LICENSE_ABLE_PATH = "res/able.mobile.lic";
        public final static String CIPHER_EXT_NAME = ".enc";

    }
}
