/*
 * Fetches the remote config with OkHttp on the AsyncManager and keeps the parsed config in memory.
 * Its raw JSON goes to TcfStore, so a later start begins from the last fetch, and the defaults'
 * config is used when there is none. Construction starts the first refresh.
 */
package remoteconfig

import app.consent.preferences.TcfStore
import async.AsyncManager
import com.google.gson.Gson
import config.RemoteConfigDefaults
import errors.HttpException
import logging.Logger
import okhttp3.OkHttpClient
import okhttp3.Request

/** GETs the config from url (none when empty) and keeps the last one in TcfStore.remoteConfig. */
class RemoteConfigProviderImpl(
    private val url: String,
    private val remoteConfigDefaults: RemoteConfigDefaults,
    private val asyncManager: AsyncManager,
    private val okHttpClient: OkHttpClient
) : RemoteConfigProvider {
    override val listeners: MutableList<RemoteConfigProvider.Listener> = mutableListOf()
    private val gson = Gson()
    /**
     * Unreadable or missing stored JSON gives null, so getConfig returns the defaults' config.
     */
    @Volatile private var config: RemoteConfig? = TcfStore.remoteConfig?.let { parse(it) }
    @Volatile private var fetched = false
    @Volatile private var ready = false

    init {
        refresh()
    }

    override fun getConfig(): RemoteConfig? = config ?: remoteConfigDefaults.config

    override fun isConfigReady() = ready

    override fun refresh() {
        // fetched is set only on success, so a refresh after a failure or with an empty URL runs
        // again.
        asyncManager.execute { if (!fetched) fetch() }
    }

    private fun fetch() {
        if (url.isNotEmpty()) {
            runCatching {
                okHttpClient.newCall(Request.Builder().url(url).build()).execute().use {
                    if (!it.isSuccessful) throw HttpException(it.code)
                    it.body!!.string()
                }
            }.onSuccess { json ->
                config = parse(json)
                TcfStore.remoteConfig = json
                fetched = true
            }.onFailure {
                Logger.error(it, "remote config fetch failed")
            }
        }
        // Set whatever the outcome so waiters stop waiting; listeners get a copy of the list, so
        // one may remove itself while being told.
        ready = true
        asyncManager.post { listeners.toList().forEach { it.onConfigChanged() } }
    }

    private fun parse(json: String): RemoteConfig? = runCatching { gson.fromJson(json, RemoteConfig::class.java) }.getOrNull()
}
