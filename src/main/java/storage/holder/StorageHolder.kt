package storage.holder

import android.content.Context

/** The SDK's storage, which the schema migrations work on. */
class StorageHolder(context: Context) {
    /**
     * Uses the application context, so the store does not keep an Activity.
     */
    val store = KeyValueStore(context.applicationContext)
}

/** Named groups of values, each kept in a SharedPreferences file of that name. */
class KeyValueStore(private val context: Context) {
    fun clear(name: String) {
        // Empties the named file; the file itself remains.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
