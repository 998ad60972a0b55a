package app.logging;

import android.util.Log;

/**
 * Tagged log lines for the app's own components, written to android.util.Log.
 */
public final class Logger {

    /**
     * Only static methods; the private constructor keeps the class from being instantiated.
     */
    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
