package rest

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** GETs a URL off the main thread and gives its body; an HTTP error status throws an IOException. */
class RestClient {
    /**
     * Runs on the IO dispatcher, so callers may call it from the main thread.
     */
    suspend fun get(url: String, headers: Map<String, String>?): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            headers?.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            // For an error status, inputStream throws an IOException, so no body is read.
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
