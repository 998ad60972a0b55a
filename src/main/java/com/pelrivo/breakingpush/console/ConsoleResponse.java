package com.pelrivo.breakingpush.console;

/**
 * The console's answer; a negative error means the request failed.
 */
public class ConsoleResponse {
    /**
     * Filled by Gson; it stays 0 when the response has no "error" field.
     */
    public int error;
}
