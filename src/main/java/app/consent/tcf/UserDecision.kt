package app.consent.tcf

/** A user's decision on one TCF purpose, special feature or vendor; null consent: not decided. */
interface UserDecision {
    /**
     * The id alone does not tell whether a purpose, a special feature or a vendor is meant.
     */
    val id: Int
    val consent: Boolean?
}
