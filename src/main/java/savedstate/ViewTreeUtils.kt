package savedstate

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner as RegistryOwner

/**
 * Stores the owner as a view tag under R.id.view_tree_saved_state_registry_owner. Passing null
 * replaces any owner stored before.
 */
fun View.setRegistryOwner(owner: RegistryOwner?) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
