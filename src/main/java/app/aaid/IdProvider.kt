package app.aaid

/**
 * The user id of the SDK's events: fetchAaid resolves it once (resolvedId), answers its callback
 * and then the callbacks queued meanwhile; sources are the other ids of the user.
 */
interface IdProvider {
    /**
     * A null aaid alone makes isLimited true; its default reads nothing else.
     */
    var aaid: String?
    var sources: List<String>
    var isFetched: Boolean
    var resolvedId: String?
    val callbacks: MutableSet<(String?, Throwable?) -> Unit>

    fun isReady(): Boolean

    fun fetchAaid(callback: (String?, Throwable?) -> Unit)

    /** Limited ad tracking: no advertising id could be used. */
    fun isLimited(): Boolean = aaid == null
}
