package config

import remoteconfig.RemoteConfig

/**
 * What the SDK starts from: the URL of its remote config (CUSTOMER is replaced by the client id)
 * and the config it works with until one is fetched.
 */
data class RemoteConfigDefaults @JvmOverloads constructor(
    val configUrl: String = "https://CUSTOMER.sdk.example/mobile-sdk/config.json",
    val config: RemoteConfig = RemoteConfig(framework = ConsentFramework.TCF_2.value)
)
