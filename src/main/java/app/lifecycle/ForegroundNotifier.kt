/*
 * Turns process-wide lifecycle start and stop events into onForeground and onBackground calls on
 * each registered listener. Observer registration is posted to the main looper, so no event
 * arrives until that post runs. This instance's lock guards the listener set; each notify copies
 * the set under the lock and calls listeners outside it, so a callback that adds a listener
 * neither deadlocks nor alters the set being iterated.
 */
package app.lifecycle

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class ForegroundNotifier : ForegroundSource {
    private val listeners: MutableSet<ForegroundListener> = mutableSetOf()

    init {
        val foregroundNotifier = this
        val lifecycleObserver: LifecycleObserver =
            LifecycleEventObserver { source: LifecycleOwner, event: Lifecycle.Event ->
                when (event) {
                    Lifecycle.Event.ON_START -> {
                        foregroundNotifier.notifyForeground()
                    }
                    Lifecycle.Event.ON_STOP -> {
                        foregroundNotifier.notifyBackground()
                    }
                    else -> {}
                }
            }
        // Lifecycle observers have to be registered on the main thread.
        Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver) }
    }

    private fun notifyBackground() {
        // A listener added while this dispatch runs is not called until the next event.
        val toNotify: MutableSet<ForegroundListener> = mutableSetOf()
        synchronized(this) {
            toNotify.addAll(listeners)
        }
        for (listener in toNotify) {
            listener.onBackground()
        }
    }

    private fun notifyForeground() {
        val toNotify: MutableSet<ForegroundListener> = mutableSetOf()
        synchronized(this) {
            toNotify.addAll(listeners)
        }
        for (listener in toNotify) {
            listener.onForeground()
        }
    }

    override fun addListener(listener: ForegroundListener) {
        synchronized(this) {
            // The set ignores duplicates, and a new listener is not told the current state; it
            // waits for the next event.
            listeners.add(listener)
        }
    }
}
