package config;

/**
 * Build-time switches of the app.
 */
public class AppConfig {
	/** Turns on remote WebView debugging at start (Startup). */
	public static boolean DEBUG = false;
	/** Hands HTTP answers to the page 500 ms late, in a setTimeout (WNInterfaceNet). */
	public static boolean useTimeout = false;
}
