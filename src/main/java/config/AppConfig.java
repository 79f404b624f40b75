package config;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
	/** Turns on remote WebView debugging at start (Startup). */
	public static boolean DEBUG = false;
}
