package sdk

import android.content.Context
import app.consent.preferences.TcfStore
import app.lifecycle.ForegroundListener
import config.PropertyKey
import config.RemoteConfigDefaults
import sdk.core.SdkServices

/**
 * The SDK's entry point. init starts it: SdkServices, the remote config fetch and the "initSdk"
 * event, and sends the events still pending whenever the app comes to the foreground. The app
 * asks whether it may track and hands its events on through sendEvent and sendPageEvent; their
 * opePayload keys are PropertyKey values.
 */
object SdkState {
    private var initialized = false
    private var clientId = ""

    /** Only the first call takes effect. */
    @JvmStatic
    @JvmOverloads
    fun init(
        context: Context,
        clientId: String,
        remoteConfigDefaults: RemoteConfigDefaults = RemoteConfigDefaults(),
        pinCertificates: Boolean = false
    ) {
        // A second call returns here, ignoring whatever clientId, defaults or pinning it passes.
        if (initialized) return
        // TcfStore is set up first, before any service is built.
        TcfStore.init(context)
        // Services get the application context, so they do not hold on to the caller's Activity.
        SdkServices.initialize(context.applicationContext, pinCertificates, clientId, remoteConfigDefaults)
        this.clientId = clientId
        // Set before initSdk, because canTrack and isInitialized return false until this flag is
        // true.
        initialized = true
        SdkServices.getInitSdkTracker().initSdk()
        SdkServices.getApplicationStateUtils().addListener(object : ForegroundListener {
            // Each return to the foreground sends the pending events. Going to the background
            // sends nothing.
            override fun onForeground() = SdkServices.getEventQueue().sendPendingEvents()
            override fun onBackground() {}
        })
    }

    @JvmStatic
    fun isInitialized() = initialized

    fun customerId() = clientId

    /** Off until init, and when the stored flag or the remote config turns the SDK off. */
    val sdkIsEnabled: Boolean get() = initialized && TcfStore.isEnabled

    /**
     * Java entry point, same as sdkIsEnabled.
     */
    @JvmStatic
    fun isEnabled() = sdkIsEnabled

    /** The user's consent, as the consent framework of the remote config asks for it. */
    @JvmStatic
    fun canTrack() = initialized && SdkServices.getConsentManager().isConsentGiven()

    /**
     * Needs both the enabled flag and consent. isSendEnabled is the same check.
     */
    fun isReady() = sdkIsEnabled && canTrack()

    fun isSendEnabled() = isReady()

    /**
     * sendPageEvent differs only in calling trackImmediate. bypassRemoteConfig is passed on
     * unchanged.
     */
    @JvmStatic
    fun sendEvent(eventType: String, opePayload: Map<String, Any?>, customPayload: Map<String, Any?>, bypassRemoteConfig: Boolean) =
        SdkServices.getEventTracker().track(eventType, toKeys(opePayload), customPayload, bypassRemoteConfig)

    @JvmStatic
    fun sendPageEvent(eventType: String, opePayload: Map<String, Any?>, customPayload: Map<String, Any?>, bypassRemoteConfig: Boolean) =
        SdkServices.getEventTracker().trackImmediate(eventType, toKeys(opePayload), customPayload, bypassRemoteConfig)

    /**
     * Values become strings and null stays null, so 3 turns into "3". Every key is wrapped,
     * whether or not it is a PropertyKey constant.
     */
    private fun toKeys(payload: Map<String, Any?>) = payload.entries.associate { PropertyKey(it.key) to it.value?.toString() }
}
