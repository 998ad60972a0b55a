/*
 * Per-vendor decision serving as both UserDecision and ConsentDecision, with nullable flags.
 */
package app.consent.tcf

data class TCFUserDecisionOnVendor(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?
) : UserDecision, ConsentDecision
