/*
 * Collects a one-time snapshot of device, OS, app and environment details into a DeviceInfoModel
 * for analytics. buildInfo fills the model from the locale, Build fields and DeviceUtils. It then
 * passes the model through a chain of extension functions, and each one returns a copy with more
 * fields set. Every step wraps its platform calls in runCatching, so a failing lookup never stops
 * the chain. After a failure some steps store null and others return the model unchanged. The
 * model is built on the first getDeviceInfo call and reused afterwards.
 */
package analytics.tracking

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import app.device.DeviceInfoModel
import device.DeviceUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

class DeviceInfoRetriever(
    private val context: Context
) {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still run buildInfo only
     * once, and later calls return the same cached model.
     */
    private val deviceInfo = lazy { buildInfo() }

    private fun buildInfo(): DeviceInfoModel {
        // Each add step receives the previous step's copy, so a later step that writes the same
        // fields wins.
        return DeviceInfoModel(
            appPackageName = context.packageName,
            locale = Locale.getDefault().run { "$language" + "_" + "$country" },
            platform = DeviceUtils.getDeviceCategory(context),

            model = Build.BRAND,
            hardwareModel = Build.MODEL,
            systemVersion = DeviceUtils.getOsVersion(context),
            systemFullName = DeviceUtils.getOsDisplayName(context),
            systemFullVersion = "${DeviceUtils.getOsDisplayName(context)} (Build ${Build.VERSION.INCREMENTAL})",
            deviceCategory = DeviceUtils.getFormFactor(context)

        ).addKernelInfo()
            .addTimeZone()
            .addCarrier()
            .addPlaceholder()
            .addBatteryLevel()
            .addDisplayMetrics()
            .addDisplayMetrics()
            .addCpuCount()
            .addPackageInfo()
            .addStorage()
    }

    private fun DeviceInfoModel.addPackageInfo(): DeviceInfoModel {
        // A lookup failure returns this, so appShortVersion and appBuildVersion stay as they were.
        val packageInfo: PackageInfo = runCatching {
            val pm = context.packageManager
            pm.getPackageInfo(context.packageName, 0)
        }.getOrDefault(null) ?: return this

        val versionCode: Long =
            packageInfo.versionCode.toLong()

        return copy(
            appShortVersion = packageInfo.versionName,
            appBuildVersion = versionCode
        )
    }

    private fun DeviceInfoModel.addBatteryLevel(): DeviceInfoModel {
        // Registering a null receiver returns the last sticky battery broadcast without listening
        // for new ones. The level is taken as a fraction of scale, e.g. level 45 and scale 100
        // give 0.45, and any exception stores null.
        val batteryLevel = runCatching {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus = context.registerReceiver(null, ifilter)
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1

            level / scale.toFloat()
        }.getOrDefault(null)

        return copy(batteryLevel = batteryLevel)
    }

    private fun DeviceInfoModel.addCpuCount(): DeviceInfoModel {
        // Counts only entries whose whole name is cpu followed by digits, so cpu0 to cpu7 give 8
        // while cpufreq or cpuidle are skipped. If the directory cannot be listed, listFiles
        // returns null and cores becomes null.
        val cpuCount = runCatching {
            // Get directory containing CPU info
            val dir = File("/sys/devices/system/cpu/")
            dir.listFiles { _, name ->
                // Check if filename is "cpu", followed by one or more digits
                Pattern.matches("cpu[0-9]+", name)
            }?.size
        }.getOrDefault(null)

        return copy(cores = cpuCount)
    }

    private fun DeviceInfoModel.addDisplayMetrics(): DeviceInfoModel {
        // On failure the model is returned unchanged rather than with null metrics, and a null
        // display leaves the new DisplayMetrics at its defaults.
        val displayMetrics = runCatching {
            val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            DisplayMetrics().also {
                display?.getMetrics(it)
            }
        }.getOrDefault(null) ?: return this

        return copy(
            screenWidthPx = displayMetrics.widthPixels,
            screenHeightPx = displayMetrics.heightPixels,
            density = displayMetrics.density

        )
    }

    private fun DeviceInfoModel.addKernelInfo(): DeviceInfoModel {
        // Waits for uname -a to exit, then reads standard output for exit code 0 and standard
        // error for any other code, keeping only the first line. An exception, such as exec
        // failing, stores null.
        val kernelInfo = runCatching {
            val command = "uname -a"
            val process = Runtime.getRuntime().exec(command)
            val inputStream = if (process.waitFor() == 0) process.inputStream else process.errorStream

            val reader = BufferedReader(InputStreamReader(inputStream), 1024)
            val line = reader.readLine()
            reader.close()
            line
        }.getOrDefault(null)

        return copy(kernel = kernelInfo)
    }

    private fun DeviceInfoModel.addPlaceholder(): DeviceInfoModel {
        return this
    }

    private fun DeviceInfoModel.addCarrier(): DeviceInfoModel {
        val carrier = runCatching {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.networkOperatorName
        }.getOrDefault(null)

        return copy(phoneCarriers = carrier)
    }

    private fun DeviceInfoModel.addTimeZone(): DeviceInfoModel {
        // Picks the short zone name matching the current daylight state and appends the zone ID,
        // e.g. CEST (Europe/Berlin) in summer and CET (Europe/Berlin) in winter.
        val timeZone: String? = runCatching {
            val tz = TimeZone.getDefault()
            val now = Date()
            val inDaylightTime = tz.inDaylightTime(now)

            tz.getDisplayName(inDaylightTime, TimeZone.SHORT) + " (" + tz.id + ")"
        }.getOrDefault(null)


        return copy(timeZone = timeZone)
    }

    private fun DeviceInfoModel.addStorage(): DeviceInfoModel {

        // Widening to Long before multiplying avoids Int overflow: 1,000,000 blocks of 4096 bytes
        // give 4,096,000,000, above Int.MAX_VALUE. On failure any earlier storage values are kept
        // rather than nulled.
        val storageInfo: Pair<Long, Long>? = runCatching {
            val stat = StatFs(Environment.getExternalStorageDirectory().path)
            val total = stat.blockCount.toLong() * stat.blockSize
            val free = stat.availableBlocks.toLong() * stat.blockSize
            total to free
        }.getOrNull()

        storageInfo ?: return this

        return copy(
            storageTotal = storageInfo.first,
            storageFree = storageInfo.second

        )
    }

    fun getDeviceInfo(): DeviceInfoModel {
        return deviceInfo.value
    }

}
