package storage

import android.content.Context

/** What the CMP keeps on the device: when the user last gave consent (GDPR/TCF) and made a CCPA choice. */
class DeviceStorage(context: Context) {
    private val preferences = context.getSharedPreferences("usercentrics_device_storage", Context.MODE_PRIVATE)

    /**
     * Epoch milliseconds as saved. Null until saveConsentTimestamp has run.
     */
    fun consentTimestamp(): Long? = read(CONSENT_TIMESTAMP)

    /**
     * Nothing in this class writes this key. It stays null until a long is stored under
     * ccpa_timestamp.
     */
    fun ccpaTimestamp(): Long? = read(CCPA_TIMESTAMP)

    fun saveConsentTimestamp(timestamp: Long) {
        preferences.edit().putLong(CONSENT_TIMESTAMP, timestamp).apply()
    }

    /**
     * contains is checked first, so a missing value reads as null instead of 0.
     */
    private fun read(key: String) = if (preferences.contains(key)) preferences.getLong(key, 0) else null

    companion object {
        const val CONSENT_TIMESTAMP = "consent_timestamp"
        const val CCPA_TIMESTAMP = "ccpa_timestamp"
    }
}
