/*
 * Per-purpose decision usable as both UserDecision and ConsentDecision, with nullable flags.
 */
package app.consent.tcf

data class TCFUserDecisionOnPurpose(
    override val id: Int,
    override val consent: Boolean?,
    override val legitimateInterestConsent: Boolean?
) : UserDecision, ConsentDecision
