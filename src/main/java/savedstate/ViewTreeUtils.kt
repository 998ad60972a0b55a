package savedstate

import android.view.View

/**
 * Stores the owner as a view tag under R.id.registry_view_tree_owner. Passing null replaces any
 * owner stored before.
 */
fun View.setRegistryOwner(owner: RegistryOwner?) {
    setTag(R.id.registry_view_tree_owner, owner)
}
