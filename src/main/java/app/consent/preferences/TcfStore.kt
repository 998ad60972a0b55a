/*
 * Reads IAB TCF and related values from the app's default SharedPreferences through one
 * process-wide object. init must run before any property or hasKey is used, or the lateinit field
 * throws. Later init calls keep the first binding.
 */
package app.consent.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import device.PreferencesUtils
import sdk.core.SdkServices

internal object TcfStore {
    private lateinit var preferenceManager: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        if (!::preferenceManager.isInitialized) {
            preferenceManager = PreferenceManager.getDefaultSharedPreferences(context)
        }
    }

    val tcString: String? get() = preferenceManager.getString("IABTCF_TCString", null)
    val gdprApplies: Int get() = preferenceManager.getInt("IABTCF_gdprApplies", 0)
    /**
     * A missing key, or a stored null, reads as an empty string.
     */
    val vendorConsents: String get() = preferenceManager.getString("IABTCF_VendorConsents", "") ?: ""
    val purposeConsents: String get() = preferenceManager.getString("IABTCF_PurposeConsents", "") ?: ""
    val legitimateInterests: String get() = preferenceManager.getString("IABTCF_PurposeLegitimateInterests", "") ?: ""
    val usPrivacyString: String? get() = preferenceManager.getString("IABUSPrivacy_String", null)
    val loginId: String? get() = preferenceManager.getString("ope_loginId", null)

    /**
     * A stored boolean wins. If none is stored, the value is true unless the remote config reports
     * itself disabled, and it is also true when no config is available.
     */
    val isEnabled: Boolean
        get() = preferenceManager.getBoolean(
            "OPE_IS_ENABLED_PREFERENCE",
            SdkServices.getRemoteConfigProvider().getConfig()?.isDisabled()?.let { !it } ?: true,
        )

    var remoteConfig: String?
        get() = preferenceManager.getString("OPE_REMOTE_CONFIG_PREFERENCE", null)
        set(value) = PreferencesUtils.putString(preferenceManager, "OPE_REMOTE_CONFIG_PREFERENCE", value)

    @JvmStatic
    fun hasKey(key: String): Boolean = preferenceManager.contains(key)
}
