package sdk

import analytics.tracking.TrackingEvent
import android.os.Looper
import config.PropertyKey
import config.RemoteConfigDefaults
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.backend.SdkBackend
import sdk.core.SdkServices

@RunWith(RobolectricTestRunner::class)
class SdkStateTest {
    companion object {
        /** The SDK starts once per process: every test shares this server. */
        val backend by lazy {
            SdkBackend().apply {
                config = """{"endpoint":"$url/event","framework":"tcf_v2"}"""
                SdkState.init(RuntimeEnvironment.getApplication(), "radio", RemoteConfigDefaults(configUrl = "$url/config.json"))
            }
        }
    }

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
        SdkServices.getAsyncManager().execute { done.countDown() }
        done.await()
    }

    @Test
    fun pageEventReachesTheEventServer() {
        val server = backend
        assertTrue(SdkState.isInitialized() && SdkState.isEnabled() && SdkState.canTrack())
        SdkState.sendPageEvent("init", mapOf(PropertyKey.ITEM_URI to "app-content:sdk"), mapOf("cpd_pubid" to "x"), true)
        waitFor { server.events.any { "app-content:sdk" in it } }
        val event = server.events.first { "app-content:sdk" in it }
        assertTrue(event, "\"ope_event_type\":\"init\"" in event && "\"cpd_pubid\":\"x\"" in event)
    }

    @Test
    fun queueRetriesAfterAFailedConnectionAndDropsWhatTheServerRejects() {
        backend
        val queue = SdkServices.getEventQueue()
        val port = ServerSocket(0).use { it.localPort }
        val endpoint = "http://127.0.0.1:$port/event"
        queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "a", payload = mapOf("n" to "a")), true)
        drain()
        val server = SdkBackend(port)
        try {
            queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "b", payload = mapOf("n" to "b")), true)
            waitFor { server.events.size == 2 }
            queue.addEvent(TrackingEvent(endpoint = "${server.url}/nowhere", eventType = "c", payload = mapOf("n" to "c")), true)
            drain()
            queue.addEvent(TrackingEvent(endpoint = endpoint, eventType = "d", payload = mapOf("n" to "d")), true)
            waitFor { server.events.size == 3 }
            drain()
            assertEquals(listOf("""{"n":"b"}""", """{"n":"a"}""", """{"n":"d"}"""), server.events)
            assertEquals(1, server.requests.count { it.startsWith("POST /nowhere") })
        } finally {
            server.stop()
        }
    }
}
