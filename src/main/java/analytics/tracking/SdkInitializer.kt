/*
 * Sends one initSdk event once the advertising id fetch completes. Before mapping the device info
 * to a custom payload, it adds the limit-ad-tracking flag and the fetched id.
 */
package analytics.tracking

import app.aaid.IdProvider
import device.DeviceInfoMapper

internal class SdkInitializer (
    private val eventTracker: EventTracker,
    private val advertisingIdProvider: IdProvider,
    private val deviceInfoRetriever: DeviceInfoRetriever
) {
    fun initSdk() {
        // Tracking runs inside the fetch callback, so nothing is sent until fetchAaid reports
        // back; the callback's arguments are ignored.
        advertisingIdProvider.fetchAaid { _, _ ->
            val isLimited = advertisingIdProvider.isLimited()
            val deviceInfo = deviceInfoRetriever.getDeviceInfo()
            val payload = DeviceInfoMapper.toMap(
                deviceInfo.copy(
                    isLimitAdTrackingEnabled = isLimited,
                    aaid = advertisingIdProvider.aaid
                )
            )
            eventTracker.track(
                eventType = "initSdk",
                customPayload = payload
            )
        }
    }
}
