package util;

import java.io.Closeable;

/**
 * Closes a stream that may be null; what close throws is logged.
 */
public class Streams {

    public static void close(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        } catch (Exception e) {
            Log2.e(e);
        }
    }
}
