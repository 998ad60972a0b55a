package remoteconfig

/** The SDK's remote config: fetched once, else the last fetched one, else the defaults. */
interface RemoteConfigProvider {
    /** Told on the main thread when a fetch has ended. */
    val listeners: MutableList<Listener>

    /**
     * Nullable in the type, but the implementation falls back to the defaults' config.
     */
    fun getConfig(): RemoteConfig?

    /** True once a fetch has ended, whatever its outcome. */
    fun isConfigReady(): Boolean

    /** Fetches the config again unless one has been fetched. */
    fun refresh()

    /**
     * Called after every fetch attempt, failed ones included.
     */
    interface Listener {
        fun onConfigChanged()
    }
}
