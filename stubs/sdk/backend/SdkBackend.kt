// Stand-in for the analytics SDK's servers (its remote config host and its event endpoint), which
// can't be had here: a small HTTP server on 127.0.0.1. GET /config.json answers the config it is
// given; a POST to /event is kept in events; every request is kept in requests ("METHOD /path
// body"); other paths answer 404. The SDK reaches it through RemoteConfigDefaults.configUrl and
// the config's endpoint.
package sdk.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class SdkBackend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"
    @Volatile var config = "{}"
    val events: MutableList<String> = CopyOnWriteArrayList()
    val requests: MutableList<String> = CopyOnWriteArrayList()

    init {
        server.createContext("/") { handle(it) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) = exchange.use {
        val body = it.requestBody.readBytes().decodeToString()
        val route = "${it.requestMethod} ${it.requestURI.path}"
        requests.add("$route $body")
        val answer = when (route) {
            "GET /config.json" -> config
            "POST /event" -> "".also { events.add(body) }
            else -> null
        }
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        it.responseHeaders.add("Content-Type", "application/json")
        it.sendResponseHeaders(if (answer == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        it.responseBody.write(bytes)
    }

    fun stop() = server.stop(0)
}
