package app.trace;

import android.os.Trace;

/**
 * A utility class for starting and ending asynchronous trace sections using {@link
 * android.os.Trace}.
 */
public final class TraceSections {

    /**
     * Starts an asynchronous trace section with the specified name and cookie.
     *
     * @param sectionName The name of the trace section.
     * @param cookie The cookie to identify the trace section.
     */
    public static void beginAsyncSection(String sectionName, int cookie) {
        // The cookie tells apart overlapping sections with the same name. Pass the identical name
        // and cookie to endAsyncSection.
        Trace.beginAsyncSection(sectionName, cookie);
    }

    /**
     * Ends an asynchronous trace section with the specified name and cookie.
     *
     * @param sectionName The name of the trace section.
     * @param cookie The cookie matching the one used in {@link #beginAsyncSection(String, int)}.
     */
    public static void endAsyncSection(String sectionName, int cookie) {
        // Only ends a section begun with this exact name and cookie pair.
        Trace.endAsyncSection(sectionName, cookie);
    }
}
