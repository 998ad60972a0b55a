/*
 * Lazily builds one cached instance of each SDK service and wires them together through their
 * getters, so asking for a top-level service such as the event tracker also builds the remote
 * config provider, HTTP client, event queue and the rest. initialize must run before any getter
 * that reaches context or remoteConfigDefaults, because those lateinit fields throw
 * UninitializedPropertyAccessException until set. The pinning flag and config URL are read only
 * when the HTTP client and remote config provider are first built. Instances already cached keep
 * their earlier settings.
 */
package sdk.core

import android.content.Context
import analytics.tracking.DeviceInfoRetriever
import analytics.tracking.EventSender
import analytics.tracking.EventTracker
import analytics.tracking.OkHttpEventSender
import analytics.tracking.OpeEventTracker
import analytics.tracking.SdkInitializer
import app.aaid.AaidManager
import app.aaid.IdProvider
import app.lifecycle.ForegroundNotifier
import app.lifecycle.ForegroundSource
import async.AsyncManager
import async.AsyncManagerImpl
import com.google.gson.Gson
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueue
import com.obverel.mobile.android.internal.utils.eventqueue.EventQueueImpl
import config.RemoteConfigDefaults
import consent.ConsentManager
import consent.ConsentManagerImpl
import crypto.Sha256Extractor
import customproperties.CustomPropertiesProvider
import customproperties.CustomPropertiesProviderImpl
import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import remoteconfig.RemoteConfigProvider
import remoteconfig.RemoteConfigProviderImpl
import java.util.concurrent.TimeUnit

object SdkServices {
    private var applicationStateUtils: ForegroundSource? = null
    private var asyncManager: AsyncManager? = null
    private var consentManager: ConsentManager? = null
    private var customPropertiesProvider: CustomPropertiesProvider? = null
    private var deviceInfoRetriever: DeviceInfoRetriever? = null
    private var eventQueue: EventQueue? = null
    private var eventSender: OkHttpEventSender? = null
    private var eventTracker: EventTracker? = null
    private var gson: Gson? = null
    private var initSdkTracker: SdkInitializer? = null
    private var okHttpClient: OkHttpClient? = null
    private var pinCertificates: Boolean = false
    private var remoteConfigProvider: RemoteConfigProvider? = null
    private var sha256Extractor: Sha256Extractor? = null
    private var userIdProvider: IdProvider? = null
    private lateinit var context: Context
    private lateinit var remoteConfigDefaults: RemoteConfigDefaults
    /**
     * Stays empty when initialize gets an empty clientId. It is read once, when the remote config
     * provider is first built.
     */
    private var configUrl = ""

    /**
     * Replaces every literal CUSTOMER in the default template, so a template ending in
     * /CUSTOMER/config with clientId abc gives /abc/config. A template without the placeholder is
     * returned unchanged.
     */
    private fun buildConfigUrl(clientId: String) :String {
        return remoteConfigDefaults.configUrl.replace("CUSTOMER", clientId)
    }

    /**
     * Only stores settings and builds nothing. Calling it again does not reset services that were
     * already created.
     */
    fun initialize(
        context: Context,
        pinCertificates: Boolean,
        clientId: String,
        remoteConfigDefaults: RemoteConfigDefaults
    ) {
        this.context = context
        this.pinCertificates = pinCertificates
        this.remoteConfigDefaults = remoteConfigDefaults
        // An empty clientId skips the template entirely rather than substituting an empty string
        // into it.
        this.configUrl = if (clientId.isNotEmpty()) {
            buildConfigUrl(clientId)
        } else {
            ""
        }
    }

    /**
     * Each getter here creates its instance on first call and then returns the cached one. The
     * elvis throw only turns the nullable field into a non-null return.
     */
    fun getApplicationStateUtils(): ForegroundSource {
        if (applicationStateUtils == null) {
            applicationStateUtils = ForegroundNotifier()
        }

        return applicationStateUtils ?: throw UninitializedPropertyAccessException("applicationStateUtils")
    }

    fun getAsyncManager(): AsyncManager {
        if (asyncManager == null) {
            asyncManager = AsyncManagerImpl()
        }

        return asyncManager ?: throw UninitializedPropertyAccessException("asyncManager")
    }

    fun getConsentManager(): ConsentManager {
        if (consentManager == null) {
            // Building the consent manager also builds the remote config provider and, through it,
            // the HTTP client.
            consentManager = ConsentManagerImpl(getRemoteConfigProvider())
        }

        return consentManager ?: throw UninitializedPropertyAccessException("consentManager")
    }

    fun getCustomPropertiesProvider(): CustomPropertiesProvider {
        if (customPropertiesProvider == null) {
            customPropertiesProvider = CustomPropertiesProviderImpl()
        }

        return customPropertiesProvider ?: throw UninitializedPropertyAccessException("customPropertiesProvider")
    }

    fun getDeviceInfoRetriever(): DeviceInfoRetriever {
        if (deviceInfoRetriever == null) {
            // Needs context, so this fails with UninitializedPropertyAccessException if initialize
            // has not run.
            deviceInfoRetriever = DeviceInfoRetriever(context)
        }

        return deviceInfoRetriever ?: throw UninitializedPropertyAccessException("deviceInfoRetriever")
    }

    internal fun getEventQueue(): EventQueue {
        if (eventQueue == null) {
            // Building the queue first builds or reuses the sender, async manager and remote
            // config provider, so all of them share the same client.
            eventQueue = EventQueueImpl(
                context = context,
                eventSender = getEventSender(),
                asyncManager = getAsyncManager(),
                remoteConfigProvider = getRemoteConfigProvider()
            )
        }

        return eventQueue ?: throw UninitializedPropertyAccessException("eventQueue")
    }

    fun getEventSender(): EventSender {
        if (eventSender == null) {
            // Uses the same cached OkHttpClient and Gson as every other service that asks for
            // them.
            eventSender = OkHttpEventSender(client = getOkHttpClient(), gson = getGson())
        }

        return eventSender ?: throw UninitializedPropertyAccessException("eventSender")
    }

    fun getEventTracker(): EventTracker {
        if (eventTracker == null) {
            // Pulls in nearly every other service, so the first call to this getter builds most of
            // the object graph.
            eventTracker = OpeEventTracker(
                remoteConfigProvider = getRemoteConfigProvider(),
                eventQueue = getEventQueue(),
                userIdProvider = getUserIdProvider(),
                deviceInfoRetriever = getDeviceInfoRetriever(),
                customPropertiesProvider = getCustomPropertiesProvider(),
                consentManager = getConsentManager()
            )
        }

        return eventTracker ?: throw UninitializedPropertyAccessException("eventTracker")
    }

    fun getGson(): Gson {
        if (gson == null) {
            gson = Gson()
        }

        return gson ?: throw UninitializedPropertyAccessException("gson")
    }

    internal fun getInitSdkTracker(): SdkInitializer {
        if (initSdkTracker == null) {
            // Reuses the cached event tracker and id provider rather than building separate ones.
            initSdkTracker = SdkInitializer(
                eventTracker = getEventTracker(),
                advertisingIdProvider = getUserIdProvider(),
                deviceInfoRetriever = getDeviceInfoRetriever(),
            )
        }

        return initSdkTracker ?: throw UninitializedPropertyAccessException("initSdkTracker")
    }

    fun getOkHttpClient(): OkHttpClient {
        if (okHttpClient == null) {
            // The pinning decision is fixed at first build. Changing pinCertificates later has no
            // effect on a cached client.
            okHttpClient = if (pinCertificates) {
                // The pin comes from context through the extractor. OkHttp's CertificatePinner
                // rejects pins that lack a sha256/ or sha1/ prefix.
                val pin = getSha256Extractor().extract()
                // Only tagger.sdk.example is pinned. Connections to other hosts are not pinned,
                // and connections to that host fail if no certificate in the chain matches the
                // pin.
                val certificatePinner = CertificatePinner.Builder()
                    .add("tagger.sdk.example", pin)
                    .build()

                newHttpClientBuilder()
                    .certificatePinner(certificatePinner)
                    .build()
            } else {
                newHttpClientBuilder().build()
            }
        }

        return okHttpClient ?: throw UninitializedPropertyAccessException("okHttpClient")
    }

    /**
     * Returns a fresh builder on each call, with 60 second connect and read timeouts. It is not
     * cached, unlike the client.
     */
    fun newHttpClientBuilder(): OkHttpClient.Builder {
        return OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
    }

    fun getRemoteConfigProvider(): RemoteConfigProvider {
        if (remoteConfigProvider == null) {
            // Captures configUrl as it is at this moment, so initialize must come first or the URL
            // will be the empty default.
            remoteConfigProvider = RemoteConfigProviderImpl(
                url = configUrl,
                remoteConfigDefaults = remoteConfigDefaults,
                asyncManager = getAsyncManager(),
                okHttpClient = getOkHttpClient()
            )
        }

        return remoteConfigProvider ?: throw UninitializedPropertyAccessException("remoteConfigProvider")
    }

    fun getSha256Extractor(): Sha256Extractor {
        if (sha256Extractor == null) {
            sha256Extractor = Sha256Extractor(context)
        }

        return sha256Extractor ?: throw UninitializedPropertyAccessException("sha256Extractor")
    }

    fun getUserIdProvider(): IdProvider {
        if (userIdProvider == null) {
            // The id provider depends on context, the async manager and the remote config
            // provider.
            userIdProvider = AaidManager(
                context = context,
                asyncManager = getAsyncManager(),
                remoteConfigProvider = getRemoteConfigProvider()
            )
        }

        return userIdProvider ?: throw UninitializedPropertyAccessException("userIdProvider")
    }
}
