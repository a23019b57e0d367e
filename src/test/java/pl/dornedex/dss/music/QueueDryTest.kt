/*
 * Runs with one-second tracks so that a single queued track ends quickly. Once the queue runs dry,
 * the engine fetches more from the server and plays on past the first track. A heartbeat then
 * names the newly playing track along with the device's brand and OS.
 */
package pl.dornedex.dss.music

import android.os.Build
import android.os.SystemClock
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.repository
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.player.PlaybackEngine
import pl.dornedex.dss.music.player.QueueTrack

@RunWith(RobolectricTestRunner::class)
class QueueDryTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start(trackSecs = 1.0)
    }

    @Test
    fun anEndedQueueRefillsFromTheServerPlaysOnAndSendsAHeartbeatWithTheTrack() {
        server.seekTo(0)
        StandIn.pairAndWait()
        // The next poll is 4 s away. The server moves off the one track queued below, so the
        // refill brings new ones.
        val nextPoll = SystemClock.uptimeMillis() + 4_000
        server.seekTo(3)
        val only = "${server.baseUrl()}/audio/0.wav"
        // Replaces the synced queue with track 0 alone, so the player reaches its end after about
        // one second.
        PlaybackEngine.playQueue(listOf(QueueTrack(only, "Sunrise Drive", null, "01-sunrise-drive.mp3", 0)))
        repository.togglePlay()
        val player = PlaybackEngine.player!!

        until { player.mediaItemCount > 1 }
        assertEquals(only, player.getMediaItemAt(0).mediaId)
        // The refill is appended after the ended track rather than swapped in, so the player now
        // sits at index 1.
        assertEquals(1, player.currentMediaItemIndex)
        val status = { PlaybackEngine.status.value }
        until { status().playing && status().url != only }

        // Paused, the engine stays on this track until the next poll; earlier heartbeats went out
        // at pairing, for track 0.
        repository.togglePlay()
        val beat = { JSONObject(server.lastHeartbeat()!!) }
        // Compares with the engine's current url, since the refilled track is not fixed by the
        // test.
        val sent = { beat().getJSONObject("nowPlayingAudio").getString("url") == status().url }
        // The heartbeat must arrive before nextPoll minus 200 ms, so it comes from the refill and
        // not from the next poll.
        until { sent() || SystemClock.uptimeMillis() > nextPoll - 200 }
        assertTrue(sent())
        val device = beat().getJSONObject("clientInfo")
        assertEquals(Build.BRAND, device.getString("brand"))
        assertTrue(device.getString("os").startsWith("Android "))
        val track = beat().getJSONObject("nowPlayingAudio")
        assertEquals(status().index, track.getInt("index"))
        assertEquals(status().title, track.getString("name"))
        assertEquals(status().file, track.getString("file"))
    }
}
