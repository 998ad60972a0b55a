package com.pelrivo.breakingpush.helper;

/**
 * Fetches the push token of the configured push service; named in the manifest meta-data and
 * created by BreakingPush through its public no-argument constructor.
 */
public abstract class PushTokenHelper {

    /**
     * Must stay public with no arguments, because subclasses are created from their class name.
     */
    public PushTokenHelper() {
    }

    public abstract void getPushToken();
}
