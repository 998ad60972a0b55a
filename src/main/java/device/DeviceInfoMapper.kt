/*
 * Turns a DeviceInfoModel into a string-keyed map for sending, under fixed snake_case keys. Every
 * field goes through MapUtils.putIfNotNull, so null fields leave no key rather than a null value.
 * A few entries cannot be null and so are always present: rooted, is_limit_ad_tracking_enabled,
 * sdk_version and the constant system_name.
 */
package device

import app.device.DeviceInfoModel

internal object DeviceInfoMapper {
    fun toMap(model: DeviceInfoModel): Map<String, Any?> {
        // Inside with(model) a bare this means the model, so each call names the map explicitly as
        // this@apply.
        return mutableMapOf<String, Any?>().apply {
            with(model) {
                MapUtils.putIfNotNull(this@apply, "ope_android_app_id", appPackageName)
                MapUtils.putIfNotNull(this@apply, "kernel", kernel)
                MapUtils.putIfNotNull(this@apply, "time_zone", timeZone)
                MapUtils.putIfNotNull(this@apply, "locale", locale)
                MapUtils.putIfNotNull(this@apply, "phone_carriers", phoneCarriers)
                MapUtils.putIfNotNull(this@apply, "platform", platform)
                // The explicit this.model is needed because a bare model would resolve to the
                // function parameter, not the field, which goes out under the brand_name key.
                MapUtils.putIfNotNull(this@apply, "brand_name", this.model)
                MapUtils.putIfNotNull(this@apply, "device_model", hardwareModel)
                MapUtils.putIfNotNull(this@apply, "system_version", systemVersion)
                MapUtils.putIfNotNull(this@apply, "system_full_name", systemFullName)
                MapUtils.putIfNotNull(this@apply, "system_full_version", systemFullVersion)
                MapUtils.putIfNotNull(this@apply, "device_category", deviceCategory)
                MapUtils.putIfNotNull(this@apply, "battery_level", batteryLevel)
                MapUtils.putIfNotNull(this@apply, "screen_width_px", screenWidthPx)
                MapUtils.putIfNotNull(this@apply, "screen_height_px", screenHeightPx)
                MapUtils.putIfNotNull(this@apply, "density", density)
                MapUtils.putIfNotNull(this@apply, "cores", cores)
                MapUtils.putIfNotNull(this@apply, "storage_total", storageTotal)
                MapUtils.putIfNotNull(this@apply, "storage_free", storageFree)
                // Booleans are never null, so rooted and is_limit_ad_tracking_enabled are written
                // even when left at their defaults.
                MapUtils.putIfNotNull(this@apply, "rooted", rooted)
                MapUtils.putIfNotNull(this@apply, "aaid", aaid)
                MapUtils.putIfNotNull(this@apply, "is_limit_ad_tracking_enabled", isLimitAdTrackingEnabled)
                MapUtils.putIfNotNull(this@apply, "system_name", "Android")
                MapUtils.putIfNotNull(this@apply, "ope_app_version", appShortVersion)
                MapUtils.putIfNotNull(this@apply, "app_build_version", appBuildVersion)
                MapUtils.putIfNotNull(this@apply, "sdk_version", sdkVersion)
            }
        }
    }
}
