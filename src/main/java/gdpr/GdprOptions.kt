package gdpr

/** The GDPR settings of the CMP: shown only to users in the EU, and reshown after so many days (0: never). */
class GdprOptions(private val onlyToEuUsers: Boolean?, private val remindAfterDays: Int?) {
    /**
     * Both getters pass null through when a setting is unset.
     */
    fun showOnlyToEuUsers(): Boolean? = onlyToEuUsers

    fun remindUserAfterDays(): Int? = remindAfterDays
}
