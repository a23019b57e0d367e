package pl.dornedex.dss.music.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/** What background playback needs, read from the system and the user's stored confirmations. */
object PermissionHelper {
    private const val REQUEST_NOTIFICATIONS = 41

    data class Status(
        val notificationsGranted: Boolean,
        val batteryUnrestricted: Boolean,
        val oemAcknowledged: Boolean,
    ) {
        val allRequiredGranted: Boolean
            get() = notificationsGranted && batteryUnrestricted && oemAcknowledged
    }

    /** Below API 33 notifications need no runtime permission, so they count as granted. */
    fun notificationsGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun ignoresBatteryOptimizations(context: Context): Boolean {
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** Battery counts as unrestricted when the system says so or the user confirmed it. */
    fun status(context: Context, oemAcknowledged: Boolean, batteryConfirmed: Boolean) = Status(
        notificationsGranted = notificationsGranted(context),
        batteryUnrestricted = batteryConfirmed || ignoresBatteryOptimizations(context),
        oemAcknowledged = oemAcknowledged,
    )

    /**
     * Asks for the first thing still missing: the notification permission, then the
     * battery-optimisation exemption, then the app's system settings page (autostart / memory).
     */
    fun requestNext(activity: Activity, status: Status) {
        val pkg = Uri.parse("package:${activity.packageName}")
        when {
            !status.notificationsGranted -> ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQUEST_NOTIFICATIONS,
            )
            !status.batteryUnrestricted ->
                activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg))
            else -> activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg))
        }
    }
}
