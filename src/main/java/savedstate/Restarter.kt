/*
 * Hosts a SavedStateRegistry for a RegistryOwner and ties it to the owner's lifecycle; the
 * suppression allows use of androidx's internal Recreator. If attach has not run, performRestore
 * attaches on its first call, so that call is bound by attach's lifecycle rule too. performRestore
 * also rejects owners already at STARTED or later.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner as RegistryOwner

class Restarter private constructor(private val owner: RegistryOwner) {

    companion object {
        @JvmStatic
        fun create(owner: RegistryOwner): Restarter {
            return Restarter(owner)
        }
    }

    val savedStateRegistry = SavedStateRegistry()
    /**
     * Set only by attach, and lets performRestore skip attaching again.
     */
    private var attached = false

    /**
     * Throws unless lifecycle.currentState reports INITIALIZED. The Recreator is added before
     * savedStateRegistry.performAttach receives the lifecycle.
     */
    fun attach() {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage")
        }
        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        if (!attached) {
            attach()
        }
        val lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.currentState}"
        }
        savedStateRegistry.performRestore(savedState)
    }

    fun performSave(outBundle: Bundle) {
        // Writes the registry's saved state into outBundle without any lifecycle check.
        savedStateRegistry.performSave(outBundle)
    }

}
