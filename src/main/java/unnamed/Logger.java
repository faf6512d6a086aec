/*
 * Static forwarders to android.util.Log at debug, info and error levels. String.valueOf makes a
 * null message print as the text "null".
 */
package unnamed;

import android.util.Log;

/**
 * Thin wrapper around {@link Log} used throughout the app.
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
