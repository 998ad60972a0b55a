package com.pelrivo.breakingpush.libraryconfiguration;

/**
 * Told when the device's push configuration (channels, key/values, locale, time zone, token) changed.
 */
public interface PushConfigurationUpdateListener {
    /**
     * Carries no data; read the current values from ConfigurationManager.
     */
    void onPushConfigurationUpdated();
}
