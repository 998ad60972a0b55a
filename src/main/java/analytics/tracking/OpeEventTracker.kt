/*
 * Builds analytics event payloads, attaches an endpoint to each, and hands them to an event queue,
 * holding them back until both a user id and remote config are available. Both tracking entry
 * points share buildPayload, resolveEndpoint and dispatch. Dispatch drops events while SdkState is
 * not ready, parks them in pendingEvents while the id or config is missing, and otherwise logs and
 * enqueues them. Callbacks registered at construction call flushPendingEvents, which re-dispatches
 * parked events with a fresh endpoint and user id.
 */
package analytics.tracking

import app.aaid.IdProvider
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueue
import config.ConsentFramework
import config.PropertyKey
import consent.ConsentManager
import logging.Logger
import app.consent.preferences.TcfStore
import customproperties.CustomPropertiesProvider
import remoteconfig.RemoteConfigProvider
import sdk.SdkState

internal class OpeEventTracker(
    private val remoteConfigProvider: RemoteConfigProvider,
    private val eventQueue: EventQueue,
    private val userIdProvider: IdProvider,
    private val deviceInfoRetriever: DeviceInfoRetriever,
    private val customPropertiesProvider: CustomPropertiesProvider,
    private val consentManager: ConsentManager
) : EventTracker {

    /**
     * Filled by dispatch while the id or config is missing; drained or cleared by
     * flushPendingEvents. It is the only mutable state the tracker shares between tracking calls
     * and the callbacks.
     */
    private val pendingEvents = mutableListOf<TrackingEvent>()

    init {
        // Either an id callback or a config change triggers a flush attempt. flushPendingEvents
        // checks both conditions itself, so whichever arrives second is the one that actually
        // releases the events.
        userIdProvider.callbacks.add { _, _ -> onReady() }
        remoteConfigProvider.listeners.add(object : RemoteConfigProvider.Listener {
            override fun onConfigChanged() = onReady()
        })
    }

    private fun onReady() {
        flushPendingEvents()
    }
    private fun buildPayload(
        eventType: String,
        opePayload: Map<PropertyKey, String?>,
        customPayload: Map<String, Any?>,
        isLogEvent: Boolean
    ): Map<String, Any?> {
        // A custom key that matches a reserved key's value is only warned about, not removed.
        // Because putAll below runs after the reserved entries, the custom value overwrites the
        // reserved one.
        customPayload.forEach { (key, value) ->
            if (opePayload.keys.any { it.value == key }) {
                Logger.warn("key '$key' uses reserved prefix. Please change that. Value '$value'")
            }
        }

        // Later puts win on a key clash: event type, then user, consent and device params, then
        // non-null reserved values, then the time, then custom values, then provider properties.
        return buildMap {
            put("ope_event_type", eventType)
            addUserParams(this)
            opePayload.forEach { (key, value) ->
                if (value != null) put(key.value, value)
            }
            // isLogEvent receives bypassRemoteConfig from the tracking calls, so events that
            // bypass remote config carry no timestamp.
            if (!isLogEvent) {
                put("ope_event_time_ms", System.currentTimeMillis())
            }
            putAll(customPayload)
            customPropertiesProvider.addProperties(this)
        }
    }

    /**
     * An endpoint from remote config, when present, takes the place of the templated URL;
     * otherwise the customer id is filled into the template.
     */
    private fun resolveEndpoint(): String {
        val url = remoteConfigProvider.getConfig()?.endpoint
            ?: buildEndpointUrl()
        return url
    }

    // Fills the customer id into the default endpoint template
    private fun buildEndpointUrl(): String =
        "https://CUSTOMER.events.example/CUSTOMER/v2/native/event".replace("CUSTOMER", SdkState.customerId())

    private fun addConsentParams(map: MutableMap<String, Any?>) {
        // The framework string from config is compared with the enum values. A null config or an
        // unmatched framework adds nothing, and each key is written only when TcfStore holds that
        // preference.
        when (remoteConfigProvider.getConfig()?.framework) {
            ConsentFramework.TCF_2.value -> {
                if (TcfStore.hasKey("IABTCF_gdprApplies")) {
                    map["gdpr"] = TcfStore.gdprApplies
                }
                if (TcfStore.hasKey("IABTCF_TCString")) {
                    map["gdpr_consent"] = TcfStore.tcString
                }
            }
            ConsentFramework.IMPLIED.value -> {}
            ConsentFramework.USP.value -> {
                if (TcfStore.hasKey("IABUSPrivacy_String")) {
                    map["ope_usp_string"] = TcfStore.usPrivacyString
                }
            }
        }
    }

    private fun addUserParams(map: MutableMap<String, Any?>) {
        // Empty while the id is unresolved; flushPendingEvents overwrites this entry for parked
        // events.
        map["ope_user_id"] = userIdProvider.resolvedId ?: ""
        addConsentParams(map)
        val device = deviceInfoRetriever.getDeviceInfo()
        map["ope_app_version"] = device.appShortVersion
        map["ope_android_app_id"] = device.appPackageName
        // Sources are joined with commas, e.g. two sources give "a,b"; with no sources the join is
        // empty and the key is left out entirely.
        val altIds = userIdProvider.sources.joinToString(",")
        if (altIds.isNotEmpty()) {
            map["ope_alt_user_ids"] = altIds
        }
    }

    private fun dispatch(event: TrackingEvent, bypassRemoteConfig: Boolean) {
        if (!SdkState.isReady()) {
            // Builds the message from the two flags: disabled and no consent gives "SDK disabled
            // and User consent missing.", disabled only gives "SDK disabled.", and consent missing
            // only gives "User consent missing.".
            val disabledReason =
                "${if (!SdkState.sdkIsEnabled) "SDK disabled" else ""}${if (!consentManager.isConsentGiven() && !SdkState.sdkIsEnabled) " and " else ""}${if (!consentManager.isConsentGiven()) "User consent missing." else "."}"
            Logger.info("$disabledReason Ignore tracking event: ${event.eventType}")
            return
        }
        // Events are parked rather than dropped here, so they survive until a readiness callback
        // flushes them.
        if (userIdProvider.resolvedId.isNullOrEmpty() || !remoteConfigProvider.isConfigReady()) {
            Logger.info("event tracking skipped due to retrieving aaid or fetching config")
            pendingEvents.add(event)
            return
        }
        Logger.logEvent(event.eventType ?: "", event.payload)
        eventQueue.addEvent(event, bypassRemoteConfig)
    }

    private fun flushPendingEvents() {
        // Returns without touching the list, keeping parked events for a later callback.
        if (!userIdProvider.isReady() || !remoteConfigProvider.isConfigReady()) {
            return
        }
        // The provider is ready but produced no id, so every parked event is discarded instead of
        // being sent with an empty id.
        if (userIdProvider.resolvedId.isNullOrEmpty()) {
            pendingEvents.clear()
            return
        }
        val iterator = pendingEvents.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            // Each event is taken off the list before it is dispatched again.
            iterator.remove()
            val updatedPayload = event.payload.toMutableMap()
            // Replaces the id captured at track time, which may have been empty. The endpoint is
            // also recomputed because config may now supply one, and bypassRemoteConfig is forced
            // to true whatever the original call passed.
            updatedPayload["ope_user_id"] = userIdProvider.resolvedId ?: ""
            dispatch(
                event.copy(
                    endpoint = resolveEndpoint(),
                    payload = updatedPayload
                ),
                bypassRemoteConfig = true
            )
        }
    }

    override fun track(
        eventType: String,
        opePayload: Map<PropertyKey, String?>,
        customPayload: Map<String, Any?>,
        bypassRemoteConfig: Boolean
    ) {
        // The same flag serves as isLogEvent in buildPayload and as the queue's bypass flag in
        // dispatch.
        val payload = buildPayload(eventType, opePayload, customPayload, bypassRemoteConfig)
        val event = TrackingEvent(
            endpoint = resolveEndpoint(),
            eventType = eventType,
            payload = payload
        )
        dispatch(event, bypassRemoteConfig)
    }

    /**
     * Builds and dispatches exactly as track does, through the same dispatch path and queue.
     */
    override fun trackImmediate(
        eventType: String,
        opePayload: Map<PropertyKey, String?>,
        customPayload: Map<String, Any?>,
        bypassRemoteConfig: Boolean
    ) {
        val payload = buildPayload(eventType, opePayload, customPayload, bypassRemoteConfig)

        val event = TrackingEvent(
            endpoint = resolveEndpoint(),
            eventType = eventType,
            payload = payload
        )
        dispatch(event, bypassRemoteConfig)
    }
}
