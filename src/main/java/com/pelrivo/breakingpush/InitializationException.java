package com.pelrivo.breakingpush;

/**
 * Thrown by BreakingPush.onApplicationCreate when the manifest meta-data or channel_config.xml is
 * missing or invalid.
 */
public class InitializationException extends Exception {

    /**
     * A checked exception, so callers must catch or declare it.
     */
    public InitializationException(String message) {
        super(message);
    }
}
