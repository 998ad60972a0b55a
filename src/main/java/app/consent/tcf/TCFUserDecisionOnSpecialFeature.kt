/*
 * Special-feature UserDecision: an id and nullable consent, with no legitimate-interest flag.
 */
package app.consent.tcf

data class TCFUserDecisionOnSpecialFeature(
    override val id: Int,
    override val consent: Boolean?
) : UserDecision
