package privacy

import android.content.SharedPreferences

/** The user's CCPA choice, kept as the IAB US Privacy string ("1YNN": version, notice, opt-out, LSPA). */
class Ccpa(private val preferences: SharedPreferences) {
    /**
     * With no stored string, optedOut() is null.
     */
    fun privacyData() = CcpaData(preferences.getString(KEY, null))

    fun clear() {
        // Removes only the US Privacy string, after which optedOut() is null.
        preferences.edit().remove(KEY).apply()
    }

    class CcpaData(private val usPrivacyString: String?) {
        /** Y: opted out, N: not opted out, "-" or no string: unknown. */
        fun optedOut(): Boolean? = when (usPrivacyString?.getOrNull(2)) {
            'Y' -> true
            'N' -> false
            else -> null
        }
    }

    companion object {
        /**
         * The key name the IAB US Privacy string is stored under.
         */
        const val KEY = "IABUSPrivacy_String"
    }
}
