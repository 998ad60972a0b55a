/*
 * Device kinds, each paired with a lowercase string value such as "fire_tv".
 */
package analytics.tracking

enum class DeviceCategory(val value: String) {
    DESKTOP("desktop"),
    CAR("car"),
    FIRE_TV("fire_tv"),
    ANDROID_TV("android_tv"),
    WATCH("watch"),
    VR_HEADSET("vr_headset")
}
