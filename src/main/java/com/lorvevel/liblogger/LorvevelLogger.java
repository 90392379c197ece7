package com.lorvevel.liblogger;

import android.util.Log;

/**
 * The SDK's logger: one shared instance writing to android.util.Log.
 */
public class LorvevelLogger {

    private static final LorvevelLogger INSTANCE = new LorvevelLogger();

    public static LorvevelLogger getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public void e(Throwable t) {
        Log.e("Lorvevel", Log.getStackTraceString(t));
    }
}
