package app.lifecycle

/** Tells its listeners when the whole app comes to the foreground or goes to the background. */
interface ForegroundSource {
    fun addListener(listener: ForegroundListener)
}

/**
 * Both callbacks concern the whole app, not a single activity.
 */
interface ForegroundListener {
    fun onForeground()
    fun onBackground()
}
