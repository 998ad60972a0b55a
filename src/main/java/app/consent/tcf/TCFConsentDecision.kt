/*
 * Immutable ConsentDecision pairing an id with nullable consent and legitimate-interest flags.
 */
package app.consent.tcf

data class TCFConsentDecision(
    override val consent: Boolean?,
    override val id: Int,
    override val legitimateInterestConsent: Boolean?
) : ConsentDecision
