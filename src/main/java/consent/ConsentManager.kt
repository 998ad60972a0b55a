package consent

import app.consent.preferences.TcfStore
import config.ConsentFramework
import remoteconfig.RemoteConfigProvider

interface ConsentManager {
    fun isConsentGiven(): Boolean
}

/**
 * Reads the IAB preferences the CMP writes, under the framework the remote config names: TCF 2
 * needs consent to purpose 1 (store and access information) where GDPR applies, USP needs no
 * opt-out of sale; implied consent needs nothing.
 */
class ConsentManagerImpl(private val remoteConfigProvider: RemoteConfigProvider) : ConsentManager {
    override fun isConsentGiven(): Boolean = when (remoteConfigProvider.getConfig()?.framework) {
        // A gdprApplies other than 1 needs no consent. Otherwise the first character of the
        // purpose bit string is purpose 1, so "1011" passes and "0111" fails.
        ConsentFramework.TCF_2.value -> TcfStore.gdprApplies != 1 || TcfStore.purposeConsents.startsWith("1")
        // The third character is the opt-out flag: "1YYN" blocks, while "1YNN", "1-NN" or no
        // string allow.
        ConsentFramework.USP.value -> TcfStore.usPrivacyString?.getOrNull(2) != 'Y'
        else -> true
    }
}
