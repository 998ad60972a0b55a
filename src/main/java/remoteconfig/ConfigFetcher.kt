/*
 * Fetches a remote JSON config file as a string by building its URL and issuing a GET through
 * RestClient.
 */
package remoteconfig

import app.labels.LabelProvider
import config.ApiConfig
import rest.RestClient

internal class ConfigFetcher(
    private val restClient: RestClient,
    private val networkResolver: LabelProvider
) : ConfigSource {

    private fun buildUrl(category: String, language: String, name: String): String {
        return "${networkResolver.subtitle}/${ApiConfig.apiVersion()}/$category/$language/$name.json"
    }

    override suspend fun fetch(category: String, language: String, name: String, headers: Map<String, String>?): String {
        val request = buildUrl(category, language, name)

        return restClient.get(request, headers)
    }

}
