/*
 * Stores a string asynchronously through apply(); a null value removes the key.
 */
package device

import android.content.SharedPreferences

internal object PreferencesUtils {

    fun putString(
        preferences: SharedPreferences, key: String, value: String?
    ) {
        preferences.edit().putString(key, value).apply()
    }
}
