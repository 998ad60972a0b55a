/*
 * Posts a tracking event's payload as JSON to the event's endpoint through OkHttp and reports
 * unsuccessful replies as HttpException.
 */
package analytics.tracking

import android.accounts.NetworkErrorException
import com.google.gson.Gson
import errors.HttpException
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpEventSender(private val client: OkHttpClient, private val gson: Gson) : EventSender {

    @Throws(HttpException::class, IOException::class)
    override fun send(event: TrackingEvent) {
        val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
        val json = gson.toJson(event.payload ?: mapOf<String, Any>())

        val body = json.toRequestBody(mediaType)

        val request = Request.Builder()
            .addHeader("Content-Type", "application/json")
            .post(body)
            .url(event.endpoint)
            .build()

        // execute blocks the calling thread and throws IOException on transport failure. use
        // closes the response even when the status check throws, and any code outside 200 to 299
        // becomes an HttpException carrying that code.
        client.newCall(request).execute().use { execute ->
            if (!execute.isSuccessful) {
                throw HttpException(execute.code, NetworkErrorException("status code = ${execute.code}"))
            }
        }
    }


}
