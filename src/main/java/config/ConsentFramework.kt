package config

/** The consent framework the remote config names; value is its name there. */
enum class ConsentFramework(val value: String) {
    /**
     * The remote config's framework string is compared with these values, so they must match it
     * exactly.
     */
    TCF_2("tcf_v2"),
    IMPLIED("implied"),
    USP("usp")
}
