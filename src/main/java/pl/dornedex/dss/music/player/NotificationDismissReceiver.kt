/*
 * Reacts to the broadcast sent when the playback notification is swiped away. If PlaybackEngine
 * still wants to play, or its player is playing or set to play when ready, it starts
 * PlaybackService in the foreground with a restore action so the notification comes back;
 * otherwise the dismissal stands.
 */
package pl.dornedex.dss.music.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

class NotificationDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_DISMISSED) return
        if (isActivePlaybackForNotification()) {
            Log.d(TAG, "Notification dismissed while playing — restoring")
            val restore = Intent(context, PlaybackService::class.java).apply {
                action = "pl.dornedex.dss.music.ACTION_RESTORE_NOTIFICATION"
            }
            try {
                // If the platform refuses to start the foreground service, the failure is only
                // logged and the notification stays dismissed.
                ContextCompat.startForegroundService(context, restore)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to restore playback notification", e)
            }
        } else {
            Log.d(TAG, "Notification dismissed while idle — leave it")
        }
    }

    private fun isActivePlaybackForNotification(): Boolean {
        if (PlaybackEngine.isWantPlaying) return true
        val p = PlaybackEngine.player
        return p?.isPlaying == true || p?.playWhenReady == true
    }

    companion object {
        private const val TAG = "DssNotifDismiss"
        const val ACTION_DISMISSED = "pl.dornedex.dss.music.ACTION_NOTIFICATION_DISMISSED"
    }
}
