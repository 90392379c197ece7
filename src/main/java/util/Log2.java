package util;

import com.lorvevel.liblogger.LorvevelLogger;

/**
 * Static shorthand for the SDK logger.
 */
public class Log2 {

    public static void d(String tag, String msg) {
        LorvevelLogger.getInstance().d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void e(Throwable t) {
        LorvevelLogger.getInstance().e(t);
    }

    public static void error(Throwable t) {
        e(t);
    }
}
