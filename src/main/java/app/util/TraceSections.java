/*
 * Static begin and end hooks for named instrumentation sections, taking up to three format
 * arguments; every body here is empty, so calls return immediately.
 */
package app.util;

/**
 * A collection of common instrumentation functions.
 */
public abstract class TraceSections {

    public static void beginSection(String sectionName) {
    }

    public static void beginSectionFormat(String sectionName, Object value) {
    }

    public static void endSection() {
    }

    public static void beginSectionFormat(String sectionName, Object p1, Object p2) {
    }

    public static void beginSectionFormat(String sectionName, Object p1, Object p2, Object p3) {
    }

}
