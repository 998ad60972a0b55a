/*
 * Groups decision lists; the first three may be null, while adTechProviders defaults to empty.
 */
package app.consent.tcf

data class TCFUserDecisions(
    val purposes: List<UserDecision>?,
    val specialFeatures: List<UserDecision>?,
    val vendors: List<UserDecision>?,
    val adTechProviders: List<UserDecision> = emptyList()
)
