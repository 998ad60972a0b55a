/*
 * Wraps each message between two dashed separator lines and passes it to android.util.Log at the
 * priority given, filtered by one static LogLevel that all callers share. FULL passes debug,
 * verbose, info, warn and error. BASIC passes info, warn and error. ERRORS_ONLY passes only error.
 * Any messageType other than those five Log constants writes nothing.
 */
package com.pelrivo.android.saw.library.mediaplayer.log;

import android.util.Log;

import com.pelrivo.android.saw.library.podcast.download.downloadButton.LogLevel;

public class PlayerLogger {
    /**
     * Starts at FULL, so every priority is written until the level is changed.
     */
    private static LogLevel logLevel = LogLevel.FULL;

    public static void log(int messageType, String tag, String message, Throwable throwable) {
        // The separator lines set each entry apart in logcat, including multi-line messages such
        // as the play summary in PlayerFunction.
        message = "------------------------------------------------------------\n" + message + "\n------------------------------------------------------------";
        switch (messageType) {
            case Log.DEBUG:
                if (logLevel == LogLevel.FULL) {
                    if (throwable == null) {
                        Log.d(tag, message);
                    } else {
                        Log.d(tag, message, throwable);
                    }
                }
                break;
            case Log.ERROR:
                // Errors are the only priority written under all three named levels.
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC || logLevel == LogLevel.ERRORS_ONLY) {
                    if (throwable == null) {
                        Log.e(tag, message);
                    } else {
                        Log.e(tag, message, throwable);
                    }
                }
                break;
            case Log.INFO:
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
                    if (throwable == null) {
                        Log.i(tag, message);
                    } else {
                        Log.i(tag, message, throwable);
                    }
                }
                break;
            case Log.VERBOSE:
                if (logLevel == LogLevel.FULL) {
                    if (throwable == null) {
                        Log.v(tag, message);
                    } else {
                        Log.v(tag, message, throwable);
                    }
                }
                break;
            case Log.WARN:
                if (logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
                    if (throwable == null) {
                        Log.w(tag, message);
                    } else {
                        Log.w(tag, message, throwable);
                    }
                }
                break;
        }
    }

    /**
     * The level is static, so this returns the same value for every instance.
     */
    public LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Writes the static field, so the new level applies to every PlayerLogger call in the process,
     * not only to this instance.
     */
    public void setLogLevel(LogLevel logLevel) {
        PlayerLogger.logLevel = logLevel;
    }
}
