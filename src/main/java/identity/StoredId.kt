package identity

import android.content.Context
import java.util.UUID

/** The SDK's own id of this install: a random UUID made on the first read and kept. */
object StoredId {
    private const val KEY = "ope_stored_id"

    fun read(context: Context): String? {
        val prefs = context.getSharedPreferences("ope_identity", Context.MODE_PRIVATE)
        // The first read makes and stores the UUID, then returns it at once, so the result is
        // never null despite the type.
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }
}
