/*
 * Interface for tracking an event by type through two calls with the same parameters: a typed
 * property payload, a free-form payload and a remote-config bypass flag, defaulting to empty,
 * empty and false.
 */
package analytics.tracking

import config.PropertyKey

interface EventTracker {
    fun track(
        eventType: String,
        opePayload: Map<PropertyKey, String?> = emptyMap(),
        customPayload: Map<String, Any?> = emptyMap(),
        bypassRemoteConfig: Boolean = false
    )

    fun trackImmediate(
        eventType: String,
        opePayload: Map<PropertyKey, String?> = emptyMap(),
        customPayload: Map<String, Any?> = emptyMap(),
        bypassRemoteConfig: Boolean = false
    )
}
