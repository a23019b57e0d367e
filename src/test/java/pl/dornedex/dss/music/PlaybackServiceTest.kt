/*
 * Simulates a restart with a stored code and a stored wish to play. A fresh repository resumes
 * playback, which starts PlaybackService in the foreground with the track's notification, a wake
 * lock and one Wi-Fi lock. Dismissing the notification while playing asks for it back. Pausing
 * releases the locks, leaves the foreground and clears the wish, after which a dismissal asks for
 * nothing.
 */
package pl.dornedex.dss.music

import android.app.Notification
import android.content.Intent
import android.net.wifi.WifiManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import pl.dornedex.dss.music.StandIn.app
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.data.MusicRepository
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.player.NotificationDismissReceiver
import pl.dornedex.dss.music.player.PlaybackEngine
import pl.dornedex.dss.music.player.PlaybackService

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    /**
     * Delivers the dismiss broadcast straight to the receiver rather than through the system.
     */
    private fun dismissNotification() =
        NotificationDismissReceiver().onReceive(app, Intent(NotificationDismissReceiver.ACTION_DISMISSED))

    @Test
    fun aRestartResumesTheWantedPlaybackInTheForegroundWithLocksHeldOnlyWhilePlaying() {
        // Waits until the app's own repository reports it needs pairing, before a stored code is
        // written for the second repository to find.
        until { StandIn.repository.ui.value.needsPairing }
        val prefs = PrefsStore(app)
        runBlocking {
            prefs.setScreenCode(StandIn.CODE)
            prefs.setWantPlaying(true)
        }
        MusicRepository(app, prefs)
        // Allows up to 40 s for the restored session to reach playing.
        until(40_000) { PlaybackEngine.status.value.playing }

        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackService::class.java.name, started.component?.className)
        // The start intent is only recorded, so the test builds the service from that intent and
        // runs onStartCommand itself.
        val service = Robolectric.buildService(PlaybackService::class.java, started).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Sunrise Drive", notification.extras.getString(Notification.EXTRA_TITLE))
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        until { ShadowPowerManager.getLatestWakeLock()?.isHeld == true && wifi.activeLockCount == 1 }

        shadowOf(app).clearStartedServices()
        dismissNotification()
        assertEquals("pl.dornedex.dss.music.ACTION_RESTORE_NOTIFICATION", shadowOf(app).nextStartedService.action)

        PlaybackEngine.togglePlayPause()
        until { !PlaybackEngine.status.value.playing }
        until { !ShadowPowerManager.getLatestWakeLock().isHeld && wifi.activeLockCount == 0 }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(PlaybackEngine.isWantPlaying)
        dismissNotification()
        assertNull(shadowOf(app).nextStartedService)
    }
}
