package remoteconfig

/**
 * The SDK's remote config, as its config URL serves it in JSON: id prefixes the stored id,
 * endpoint is where events go (the customer's default endpoint when absent), framework is a
 * ConsentFramework value, and disabled turns the SDK off.
 */
data class RemoteConfig(
    val id: String? = null,
    val endpoint: String? = null,
    val framework: String? = null,
    val disabled: Boolean = false
) {
    /**
     * A config without "disabled" reads as false, leaving the SDK on.
     */
    fun isDisabled() = disabled
}
