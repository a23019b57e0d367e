package pl.dornedex.dss.music

import android.os.SystemClock
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.app
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.player.PlaybackEngine
import pl.dornedex.dss.music.sync.KeepAliveWorker

@RunWith(RobolectricTestRunner::class)
class KeepAliveTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    /**
     * Reads the work registered under the unique name, which the app must already have enqueued at
     * start.
     */
    private fun scheduled() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dss-music-keep-alive").get()

    private fun runWorker() {
        // Runs the worker directly, outside WorkManager's schedule, and waits on its future so the
        // result is read only once it is done.
        val result = TestListenableWorkerBuilder<KeepAliveWorker>(app).build().startWork()
        until { result.isDone }
        assertEquals(ListenableWorker.Result.success(), result.get())
    }

    @Test
    fun theWorkerIsScheduledOnceAndWhenPairedResumesWantedPlaybackAndSendsAHeartbeat() {
        val job = scheduled().single().id
        KeepAliveWorker.enqueue(app)
        assertEquals(job, scheduled().single().id)

        runWorker()
        assertNull(server.lastHeartbeat())

        StandIn.pairAndWait()
        // Deadline set 1 s short of the loop's next heartbeat, 30 s on, so a heartbeat naming the
        // track can only have come from the worker.
        val nextLoopBeat = SystemClock.uptimeMillis() + 30_000
        runBlocking { PrefsStore(app).setWantPlaying(true) }
        // Storing the wish alone does not start the player; the worker run below has to.
        assertFalse(PlaybackEngine.player!!.playWhenReady)
        // The worker's heartbeat names the track the server moved to; pairing's named track 0.
        server.seekTo(3)
        runWorker()
        until { PlaybackEngine.status.value.playing }
        val sent = { server.lastHeartbeat()!!.contains("04-glass-orchard.mp3") }
        until { sent() || SystemClock.uptimeMillis() > nextLoopBeat - 1_000 }
        assertTrue(sent())
    }
}
