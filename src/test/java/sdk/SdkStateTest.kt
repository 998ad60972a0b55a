/*
 * Tests the SDK's event queue against a ContentServer on a port that at first has no listener.
 * drain blocks on the SDK's async manager, and waitFor pumps the main looper until the server has
 * seen enough events. The final checks give the order in which the server received event bodies
 * and how often the rejected path was requested.
 */
package sdk

import analytics.tracking.TrackingEvent
import android.os.Looper
import contentserver.ContentServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.core.SdkServices

@RunWith(RobolectricTestRunner::class)
class SdkStateTest {
    /**
     * Up to 500 rounds with 10 ms sleeps, about 5 s, before failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /** Lets the SDK's worker run what is queued, and what that queues in turn. */
    private fun drain() = repeat(4) {
        val done = CountDownLatch(1)
        // Each round blocks until a marker task has run on the SDK's executor.
        SdkServices.getAsyncManager().execute { done.countDown() }
        done.await()
    }

    /** The app's start (Application.onCreate) started the SDK. */
    @Test
    fun queueRetriesAfterAFailedConnectionAndDropsWhatTheServerRejects() {
        val queue = SdkServices.getEventQueue()
        // Binds a free port and closes it at once, so the first send to endpoint finds nothing
        // listening.
        val port = ServerSocket(0).use { it.localPort }
        val endpoint = "http://127.0.0.1:$port/sdk/event"
        queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "a", payload = mapOf("n" to "a")), true)
        // Event a fails its first send but stays queued, since it arrives later.
        drain()
        // The server now takes the same port, so the queued event a can be retried.
        val server = ContentServer(File("stubs/server-data"), port).apply { start() }
        try {
            queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "b", payload = mapOf("n" to "b")), true)
            waitFor { server.sdkEvents.size == 2 }
            drain() // a is taken off the queue once its send returned
            queue.addEvent(TrackingEvent(endpoint = "${server.baseUrl}/sdk/nowhere", eventType = "c", payload = mapOf("n" to "c")), true)
            drain()
            queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "d", payload = mapOf("n" to "d")), true)
            waitFor { server.sdkEvents.size == 3 }
            drain()
            // b arrives before a's retry, and d follows; c is absent because the server rejected
            // it.
            assertEquals(listOf("""{"n":"b"}""", """{"n":"a"}""", """{"n":"d"}"""), server.sdkEvents)
            // c was posted only once: a rejected event is dropped, not retried.
            assertEquals(1, server.sdkRequests.count { it.startsWith("POST /sdk/nowhere") })
        } finally {
            server.stop()
        }
    }
}
