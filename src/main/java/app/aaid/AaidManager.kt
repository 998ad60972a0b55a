/*
 * Resolves one identifier for the device and reports it to callbacks on the main thread. fetchAaid
 * starts a single background lookup of the advertising ID through asyncManager, and callers that
 * arrive while it runs are queued. fetchAdvertisingId records the outcome. finishFetch then picks
 * the delivered id in this order: the prefixed advertising ID, then the login id, then the stored
 * id joined with a remote-config alias. buildSources fills sources with the other known ids for
 * the chosen case, and notifyCallbacks sets resolvedId and ready before answering the direct
 * caller and draining the queue.
 */
package app.aaid

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.consent.preferences.TcfStore
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import async.AsyncManager
import identity.StoredId
import logging.Logger
import remoteconfig.RemoteConfigProvider

/**
 * Manager needed to get Google's Advertising ID (AAID).
 *
 * AAID can be null in 2 scenarios:
 *  1) `Google Play Services` library is not installed
 *  2) `Limit Ad Tracking` is enabled.
 */
open class AaidManager(
    private val context: Context,
    private val asyncManager: AsyncManager,
    private val remoteConfigProvider: RemoteConfigProvider
) : IdProvider {

    enum class IdSource {
        AAID,
        LOGIN,
        UUID
    }

    /**
     * Raw advertising ID from the last lookup; null when the lookup failed or ad tracking is
     * limited.
     */
    override var aaid: String? = null

    override var sources: List<String> = emptyList()

    /**
     * Set once the first lookup completes and never cleared here, so later fetchAaid calls reuse
     * aaid instead of querying again.
     */
    private var fetched = false

    override var isFetched: Boolean
        get() = fetched
        set(value) {
            fetched = value
        }

    /**
     * True only while a lookup is in flight; callers arriving then are queued in callbacks rather
     * than starting a second lookup.
     */
    private var fetching = false

    private var ready = false

    override fun isReady(): Boolean = ready

    override var resolvedId: String? = null

    override val callbacks: MutableSet<(String?, Throwable?) -> Unit> = mutableSetOf()

    open var storedId: String? = null
    /**
     * Read once at construction, so a login id stored later is not seen by this instance.
     */
    private var fallbackId: String? = TcfStore.loginId

    override fun fetchAaid(callback: (String?, Throwable?) -> Unit) {
        Logger.debug("fetching aaid")

        // The cached path still goes through finishFetch, so the identifier and sources are
        // rebuilt with a freshly read stored id; any earlier error is not kept, so these callers
        // get a null error.
        if (isFetched) {
            Logger.debug("aaid already fetched")
            deliverResult(Result.success(aaid), callback)
            return
        }

        if (fetching) {
            Logger.debug("aaid fetching")
            callbacks.add(callback)
            return
        }

        fetching = true

        asyncManager.execute {
            fetchAdvertisingId(callback)
        }
    }

    private fun fetchAdvertisingId(callback: (String?, Throwable?) -> Unit) {
        // A thrown exception, such as when Play Services is absent, becomes a failed Result;
        // limited ad tracking is a success holding null.
        val result = runCatching {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (!adInfo.isLimitAdTrackingEnabled) {
                Logger.debug("aaid fetched")
                adInfo.id
            } else {
                Logger.debug("aaid isLimitAdTrackingEnabled = true")
                null
            }
        }
        // Flags are updated before delivery, so a call arriving after this point takes the cached
        // path instead of being queued.
        fetching = false
        isFetched = true
        deliverResult(result, callback)
    }

    private fun deliverResult(result: Result<String?>, callback: (String?, Throwable?) -> Unit) {
        asyncManager.execute {
            finishFetch(result, callback)
        }
    }

    private fun finishFetch(result: Result<String?>, callback: (String?, Throwable?) -> Unit) {
        // A failed read leaves the previous storedId in place.
        runCatching { storedId = StoredId.read(context) }
        val aaid = result.getOrNull()
        if (result.isFailure) {
            this.aaid = null
        } else {
            this.aaid = aaid
        }
        // The error travels with whichever id is chosen, so a callback can receive both a non-null
        // id and an error.
        val error = result.exceptionOrNull()
        if (this.aaid != null) {
            buildSources(listOf(IdSource.LOGIN, IdSource.UUID))
            // For example, advertising ID "abc" is delivered as "aaid:abc".
            postToMainThread(createIdentifier(aliasId = AAID_PREFIX, id = this.aaid), error, callback)
        } else if (fallbackId != null) {
            buildSources(listOf(IdSource.UUID))
            postToMainThread(fallbackId, error, callback)
        } else {
            val aliasId = remoteConfigProvider.getConfig()?.id
            buildSources(emptyList())
            postToMainThread(createIdentifier(aliasId = aliasId, id = storedId), error, callback)
        }
    }

    /**
     * Rebuilds sources from scratch in the given order: LOGIN adds fallbackId and UUID adds the
     * stored id joined with the alias, each skipped when it is null.
     */
    private fun buildSources(mainSources: List<IdSource>) {
        val newSources = mutableListOf<String>()

        mainSources.forEach { source ->
            when (source) {
                IdSource.UUID -> {
                    val aliasId = remoteConfigProvider.getConfig()?.id
                    createIdentifier(aliasId = aliasId, id = storedId)?.let {
                        newSources.add(it)
                    }
                }
                IdSource.LOGIN -> {
                    fallbackId?.let { newSources.add(it) }
                }
                else -> {
                    // AAID adds no entry here
                }
            }
        }

        sources = newSources
    }

    /**
     * Joins as "alias:id" only when both are non-empty; otherwise returns id if non-empty, else
     * null. E.g. ("cfg","x") gives "cfg:x", (null,"x") gives "x", ("cfg","") gives null.
     */
    private fun createIdentifier(aliasId: String?, id: String?): String? =
        if (id.isNullOrEmpty() || aliasId.isNullOrEmpty()) {
            id.takeIf { !it.isNullOrEmpty() }
        } else {
            "$aliasId:$id"
        }

    /**
     * Posting to the main looper makes the resolvedId and ready updates and every callback run on
     * the main thread.
     */
    private fun postToMainThread(id: String?, error: Throwable?, callback: (String?, Throwable?) -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            notifyCallbacks(id, callback, error)
        }
    }

    private fun notifyCallbacks(id: String?, callback: (String?, Throwable?) -> Unit, error: Throwable?) {
        resolvedId = id
        setReady(true)
        callback(resolvedId, error)

        // Each queued callback runs once and is removed, so the set is empty for the next round.
        val iterator = callbacks.iterator()
        while (iterator.hasNext()) {
            iterator.next()(resolvedId, error)
            iterator.remove()
        }
    }

    open fun setReady(value: Boolean) {
        ready = value
    }

    companion object {
        private const val AAID_PREFIX = "aaid"
    }
}
