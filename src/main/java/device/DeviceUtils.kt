/*
 * Classifies the running device from the UiModeManager mode type, an isTablet resource flag and
 * Build.MODEL, and builds OS name and version strings from that class. getDeviceCategory handles
 * desk, car, TV, watch and VR modes and hands every other mode to getFormFactor. The OS string
 * methods call getDeviceCategory again on each use, so each call queries the UI mode afresh.
 */
package device

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build

import analytics.tracking.DeviceCategory
import analytics.tracking.FormFactor

import resources.R

internal object DeviceUtils {

    /**
     * Compared case-insensitively with the start of Build.MODEL, and only when the UI mode is
     * television.
     */
    const val FIRE_TABLET_MODEL_ID_PREFIX = "AFT"

    fun getFormFactor(context: Context): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // The TV check runs before the tablet flag, so a TV whose resources set isTablet still
        // reports TV.
        if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return FormFactor.TV.value
        }
        if (context.resources.getBoolean(R.bool.isTablet)) {
            return FormFactor.TABLET.value
        }
        return FormFactor.MOBILE.value
    }

    fun getDeviceCategory(context: Context): String {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return when (uiModeManager.currentModeType) {
            Configuration.UI_MODE_TYPE_DESK -> DeviceCategory.DESKTOP.value
            Configuration.UI_MODE_TYPE_CAR -> DeviceCategory.CAR.value
            Configuration.UI_MODE_TYPE_TELEVISION -> {
                // For example, a TV-mode device whose model string starts with "aft" in any case
                // maps to FIRE_TV, and any other TV-mode model maps to ANDROID_TV.
                return if (Build.MODEL.startsWith(FIRE_TABLET_MODEL_ID_PREFIX, ignoreCase = true)) {
                    DeviceCategory.FIRE_TV.value
                } else {
                    DeviceCategory.ANDROID_TV.value
                }
            }

            Configuration.UI_MODE_TYPE_WATCH -> DeviceCategory.WATCH.value
            Configuration.UI_MODE_TYPE_VR_HEADSET -> DeviceCategory.VR_HEADSET.value
            else -> {
                // Every mode not listed, including normal phone mode, falls through to the form factor.
                return getFormFactor(context)
            }
        }
    }

    /**
     * 获取OS主版本号，主要用于获取Fire OS主版本号
     */
    private fun getOsMajorVersion(): String {
        // SDK levels 22–24 give "5" and 25–27 give "6"; every other level, including those below
        // 22, gives "7".
        return when (Build.VERSION.SDK_INT) {
            in 22..24 -> "5"
            in 25..27 -> "6"
            else -> "7"
        }
    }

    /**
     * 获取系统的完整名称，主要用于区别Fire OS和Android
     */
    fun getOsDisplayName(context: Context): String {
        return if (getDeviceCategory(context) == DeviceCategory.FIRE_TV.value)
            "Fire OS ${getOsMajorVersion()} (Android ${Build.VERSION.RELEASE})"
        else
            "Android + " + Build.VERSION.RELEASE + ")"
    }

    /**
     * 获取特定的音视系统版本，主要用于Fire OS的版本识别
     */
    fun getOsVersion(context: Context): String {
        // For example, a FIRE_TV device on SDK 25 with release "7.1" gives "6 (7.1)"; any other
        // category gets the bare release string.
        return if (getDeviceCategory(context) == DeviceCategory.FIRE_TV.value)
            "${getOsMajorVersion()} (${Build.VERSION.RELEASE})"
        else
            Build.VERSION.RELEASE
    }
}
