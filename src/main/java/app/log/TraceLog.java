/*
 * Opens Android Trace sections. The constructor or begin() opens a section and close() ends it, so
 * try-with-resources pairs them. Async sections pair logMessageAt with logEvent using the same
 * name and id.
 */
package app.log;

import android.os.Trace;

public final class TraceLog implements AutoCloseable {
    public TraceLog(String message) {
        TraceLog.logMessage(message);
    }

    public static void logMessage(String message) {
        Trace.beginSection(TraceLog.truncateMessage(message));
    }

    public static void logMessageAt(String message, int sourceId) {
        Trace.beginAsyncSection(TraceLog.truncateMessage(message), sourceId);
    }

    public static String truncateMessage(String text) {
        // A 130-char name becomes its first 124 chars plus "...", giving 127 chars.
        if (text.length() >= 124) {
            return text.substring(0, 124) + "...";
        }
        return text;
    }

    public static void flush() {
        Trace.endSection();
    }

    public static void logEvent(String message, int sourceId) {
        Trace.endAsyncSection(TraceLog.truncateMessage(message), sourceId);
    }

    public static TraceLog begin(String context) {
        return new TraceLog(context);
    }

    @Override
    public void close() {
        TraceLog.flush();
    }
}
