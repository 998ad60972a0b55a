package config

/** The version segment of the CMP's API paths. */
object ApiConfig {
    /**
     * Returned with no slashes, so callers add the separators themselves.
     */
    fun apiVersion() = "v1"
}
