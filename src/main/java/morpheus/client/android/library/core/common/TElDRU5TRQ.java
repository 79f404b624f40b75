/*
 * Loads a native library in a static block and exposes three static wrappers that return the
 * strings from its native methods.
 */
package morpheus.client.android.library.core.common;

public class TElDRU5TRQ {
    private static final String[] libraryNames = {"MCore", "Morpheus", "AbleMobile"};
    // Loads the first of the native libraries that can be loaded.
    static {
        for(int i=0; i < libraryNames.length; ++i) {
            try {
                System.loadLibrary(libraryNames[i]);

            } catch(Throwable t) {
                // Throwable is caught so that UnsatisfiedLinkError and SecurityException both move
                // on to the next name instead of failing class loading.
                t.printStackTrace();
                continue;

            }
            break;
        }
    }

    public static String Z2V0CWhz() {
        return c2hz();
    }

    public static String Z2V0SW5kZXhz() {
        return aW5kZXhz();
    }

    public static String Z2V0TWQ1() {
        return bWQ1();
    }

    /**
     * Implemented in the loaded library; if no load succeeded, calling any of these throws
     * UnsatisfiedLinkError.
     */
    native static public String aW5kZXhz();

    native static public String bWQ1();

    native static public String c2hz();
}
