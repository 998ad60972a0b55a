// Stand-in for the Usercentrics consent SDK (not served here). No server: the services and TCF
// vendors come from the settings file assets/usercentrics.json, the user's decision is kept on the
// device, and consent is asked for like on a fresh install until one is made (the SDK's own GDPR
// decider rules on it).
package com.usercentrics.sdk

import android.content.Context
import androidx.preference.PreferenceManager
import app.consent.ConsentLayer
import app.consent.initialview.GDPRInitialViewOptions
import app.consent.initialview.GdprInitialViewDecider
import app.consent.initialview.SharedInitialViewOptions
import com.usercentrics.sdk.services.tcf.interfaces.TCFData
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor
import gdpr.GdprOptions
import logging.Logger
import org.json.JSONObject
import storage.DeviceStorage

object Usercentrics {
    private var sdk: UsercentricsSDK? = null

    /**
     * Takes only the context, unlike the SDK's initialize, which also takes UsercentricsOptions.
     */
    @JvmStatic
    fun initialize(context: Context) {
        sdk = UsercentricsSDK(context.applicationContext)
    }

    @JvmStatic
    val instance: UsercentricsSDK
        get() = checkNotNull(sdk) { "Usercentrics.initialize was not called" }
}

class UsercentricsSDK internal constructor(context: Context) {
    private val settings = JSONObject(context.assets.open("usercentrics.json").bufferedReader().use { it.readText() })
    private val preferences = context.getSharedPreferences("usercentrics", Context.MODE_PRIVATE)
    private val deviceStorage = DeviceStorage(context)
    private val tcfPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** No location service here: the user counts as in the EU. */
    fun shouldCollectConsent(): Boolean {
        val gdpr = settings.getJSONObject("gdpr")
        val options = GDPRInitialViewOptions(
            GdprOptions(gdpr.getBoolean("showOnlyToEuUsers"), gdpr.getInt("remindUserAfterDays")),
            true,
            SharedInitialViewOptions(false, false),
        )
        return GdprInitialViewDecider(Logger, deviceStorage).decide(options) == ConsentLayer.FIRST_LAYER
    }

    fun getConsents() = names("services").map { UsercentricsServiceConsent(it, decision() ?: false) }

    fun getTCFData(callback: (TCFData) -> Unit) = callback(TCFData(names("tcfVendors").map { TCFVendor(decision(), it) }))

    /**
     * The SDK's acceptAll and denyAll take a consent type; these take none.
     */
    fun acceptAll() = save(true)

    fun denyAll() = save(false)

    private fun save(consent: Boolean): List<UsercentricsServiceConsent> {
        preferences.edit().putBoolean("consent", consent).apply()
        // as a TCF consent tool does: GDPR applies, and every purpose is consented to, or none
        tcfPreferences.edit().putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_PurposeConsents", (if (consent) "1" else "0").repeat(11)).apply()
        deviceStorage.saveConsentTimestamp(System.currentTimeMillis())
        return getConsents()
    }

    private fun decision() = if (preferences.contains("consent")) preferences.getBoolean("consent", false) else null

    private fun names(key: String) = settings.getJSONArray(key).let { array -> List(array.length()) { array.getString(it) } }
}

data class UsercentricsServiceConsent(val dataProcessor: String, val status: Boolean)
