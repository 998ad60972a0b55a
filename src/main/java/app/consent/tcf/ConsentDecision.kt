package app.consent.tcf

/** A consent decision that also carries the legitimate-interest choice. */
interface ConsentDecision {
    /**
     * Same id and consent as UserDecision, plus a separate legitimate-interest choice.
     */
    val id: Int
    val consent: Boolean?
    val legitimateInterestConsent: Boolean?
}
