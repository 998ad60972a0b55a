/*
 * Holds one snapshot of device, system and app facts as an immutable value that DeviceInfoMapper
 * turns into a flat key map, where a null field produces no entry.
 */
package app.device

/**
 * Fields without a non-null default are left out of the map when unset; rooted,
 * isLimitAdTrackingEnabled and sdkVersion always have a value, so they are always sent.
 */
data class DeviceInfoModel(
    val appPackageName: String? = null,
    val kernel: String? = null,
    val timeZone: String? = null,
    val locale: String? = null,
    val phoneCarriers: String? = null,
    val platform: String? = null,
    val model: String? = null,
    val hardwareModel: String? = null,
    val systemVersion: String? = null,
    val systemFullName: String? = null,
    val systemFullVersion: String? = null,
    val deviceCategory: String? = null,
    val batteryLevel: Float? = null,
    val screenWidthPx: Int? = null,
    val screenHeightPx: Int? = null,
    val density: Float? = null,
    val cores: Int? = null,
    val storageTotal: Long? = null,
    val storageFree: Long? = null,
    val ringtones: String? = null,
    val defaultRingtone: String? = null,
    val rooted: Boolean = false,
    val isLimitAdTrackingEnabled: Boolean = true,
    val aaid: String? = null,
    val appShortVersion: String? = null,
    val appBuildVersion: Long? = null,
    val sdkVersion: String = "1.4"
)
