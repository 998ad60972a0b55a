/*
 * Checks that AaidManager, getting no advertising id under Robolectric, answers with the remote
 * config's id and the install's stored id joined by a colon, and then counts as ready.
 */
package app.aaid

import android.os.Looper
import app.consent.preferences.TcfStore
import async.AsyncManagerImpl
import config.RemoteConfigDefaults
import identity.StoredId
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import remoteconfig.RemoteConfig
import remoteconfig.RemoteConfigProviderImpl

@RunWith(RobolectricTestRunner::class)
class AaidManagerTest {
    @Test
    fun withoutAnAdvertisingIdTheStoredIdUnderTheConfigIdIsUsed() {
        val app = RuntimeEnvironment.getApplication()
        TcfStore.init(app)
        val async = AsyncManagerImpl()
        // An empty URL makes the provider skip the network, so getConfig gives the defaults'
        // config with id "cfg".
        val config = RemoteConfigProviderImpl("", RemoteConfigDefaults(config = RemoteConfig(id = "cfg")), async, OkHttpClient())
        val manager = AaidManager(app, async, config)
        var answer: String? = null
        manager.fetchAaid { id, _ -> answer = id }
        // The answer arrives asynchronously: up to 500 rounds run the main looper's queued tasks
        // and sleep 10 ms until the callback has set it.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answer != null) return@repeat
            Thread.sleep(10)
        }
        assertEquals("cfg:" + StoredId.read(app), answer)
        assertTrue(manager.isReady())
    }
}
