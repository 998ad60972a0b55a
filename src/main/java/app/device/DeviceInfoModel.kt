package app.device

internal data class DeviceInfoModel(
    val appPackageName: String?,
    val kernel: String?,
    val timeZone: String?,
    val locale: String?,
    val phoneCarriers: String?,
    val platform: String?,
    val model: String?,
    val hardwareModel: String?,
    val systemVersion: String?,
    val systemFullName: String?,
    val systemFullVersion: String?,
    val deviceCategory: String?,
    val batteryLevel: Float?,
    val screenWidthPx: Int?,
    val screenHeightPx: Int?,
    val density: Float?,
    val cores: Int?,
    val storageTotal: Long?,
    val storageFree: Long?,

    val ringtones: String?,
    val defaultRingtone: String?,
    val rooted: Boolean,
    val isLimitAdTrackingEnabled: Boolean,
    val aaid: String?,
    val appShortVersion: String?,
    val appBuildVersion: Long?,
    val sdkVersion: String?
)
