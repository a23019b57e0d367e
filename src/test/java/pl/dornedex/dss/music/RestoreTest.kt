/*
 * Checks that a new repository built over the stored code registers again and loads the catalogue.
 * Losing the server then marks the app offline, and a restarted server on the same port is reached
 * after one back-off step.
 */
package pl.dornedex.dss.music

import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import dssstub.DssServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.app
import pl.dornedex.dss.music.StandIn.repository
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.data.MusicRepository
import pl.dornedex.dss.music.data.PrefsStore

@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    @Test
    fun aStoredCodeRegistersAgainAndAnOutageBacksOffBeforeReconnecting() {
        StandIn.pairAndWait()
        // A new start restores the session from the stored code.
        val restored = MusicRepository(app, PrefsStore(app))
        // The restored session counts as ready once a synced track arrives.
        until { restored.ui.value.sync?.track != null }
        // Two registrations: the one from pairAndWait and the one from the restored repository.
        assertEquals(2, server.registrations())
        assertEquals(7, restored.ui.value.catalog?.tracks?.size)
        assertTrue(restored.ui.value.paired)

        server.stop()
        StandIn.launch()
        // With the server stopped the next poll fails; failedAt marks when offline was first seen,
        // which starts the back-off wait.
        until { repository.ui.value.offline }
        val failedAt = SystemClock.uptimeMillis()
        rule.onNodeWithText("Offline — cache / reconnect").assertExists()

        // Same port and code, so the app's dss.api.url still points at the new server.
        server = DssServer(server.port(), StandIn.CODE).start()
        until(timeoutMs = 60_000) { !repository.ui.value.offline }
        // After one failure the next poll waits RECONNECT_STEPS_MS[1] (10 s): not the 4 s poll,
        // not a later step. The margin above covers the real time the reply takes.
        val waited = SystemClock.uptimeMillis() - failedAt
        assertTrue("reconnected after $waited ms", waited in 9_900..15_000)
        rule.onNodeWithText("Offline — cache / reconnect").assertDoesNotExist()
    }
}
