/*
 * Per-framework interfaces, each turning its own options type into the ConsentLayer to show.
 * Beside decide, the GDPR and TCF ones report missing or absent consent, and the CCPA one exposes
 * an enabled flag and a reset.
 */
package app.consent.initialview

import app.consent.ConsentLayer
import gdpr.GdprOptions

/** Decides, per legal framework, which layer of the CMP is shown at start. */
internal interface GdprInitialViewStrategy {
    fun isConsentMissing(): Boolean
    fun decide(gdprInitialViewOptions: GDPRInitialViewOptions): ConsentLayer
    fun hasGdprConsentAction(gdprOptions: GdprOptions?, noGdprConsentAction: Boolean): Boolean
}

internal interface TcfInitialViewStrategy {
    fun isNoConsentGiven(noGdprConsentAction: Boolean): Boolean
    fun decide(tcfInitialViewOptions: TCFInitialViewOptions): ConsentLayer
}

internal interface CcpaInitialViewStrategy {
    val isEnabled: Boolean
    fun reset()
    fun decide(ccpaInitialViewOptions: CCPAInitialViewOptions): ConsentLayer
}
