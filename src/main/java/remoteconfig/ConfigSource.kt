package remoteconfig

/** Where the CMP's JSON files (settings, labels) come from. */
internal interface ConfigSource {
    /**
     * Gives the raw JSON text. Pass null headers to send none.
     */
    suspend fun fetch(category: String, language: String, name: String, headers: Map<String, String>?): String
}
