package pl.dornedex.dss.music.player

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.util.Log

/**
 * Trzyma procesor i radio Wi‑Fi aktywne na czas odtwarzania.
 *
 * • PARTIAL_WAKE_LOCK — CPU aktywne, ekran/backlight bez zmian.
 * • WifiLock          — LOW_LATENCY (API 29+) lub HIGH_PERF.
 *                        Błędy przy pobieraniu locków są tylko logowane.
 */
class PlaybackKeepAwake(context: Context) {
    private val app = context.applicationContext
    private val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    @Synchronized
    fun setActive(active: Boolean) {
        if (active) acquire() else release()
    }

    @Synchronized
    private fun acquire() {
        try {
            if (wakeLock == null) {
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dss.music:playback").apply {
                    setReferenceCounted(false)
                }
            }
            // PARTIAL_WAKE_LOCK z timeoutem 10h; zwalniany w release().
            if (wakeLock?.isHeld != true) {
                wakeLock?.acquire(10 * 60 * 60 * 1000L)
                Log.d(TAG, "PARTIAL_WAKE_LOCK acquired")
            }
        } catch (e: Exception) {
            Log.w(TAG, "wakeLock acquire failed", e)
        }
        try {
            if (wifiLock == null) {
                val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                }
                wifiLock = wifi.createWifiLock(mode, "dss.music:wifi").apply {
                    setReferenceCounted(false)
                }
            }
            if (wifiLock?.isHeld != true) {
                wifiLock?.acquire()
                Log.d(TAG, "WifiLock acquired")
            }
        } catch (e: Exception) {
            Log.w(TAG, "wifiLock acquire failed", e)
        }
    }

    @Synchronized
    fun renew() {
        // Re-takes the wake lock with a fresh 10h timeout so a long-running
        // session doesn't expire the lock under us.
        val wl = wakeLock ?: return
        if (!wl.isHeld) return
        try {
            wakeLock?.acquire(10 * 60 * 60 * 1000L)
        } catch (_: Exception) {
            // ignore — zostaje stary aktywny lock
        }
    }

    @Synchronized
    private fun release() {
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        try { if (wifiLock?.isHeld == true) wifiLock?.release() } catch (_: Exception) {}
    }

    companion object {
        private const val TAG = "DssKeepAwake"
    }
}
