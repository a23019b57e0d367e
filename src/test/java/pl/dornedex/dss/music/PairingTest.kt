/*
 * Walks the pairing screen through a malformed code, an unknown code and the right code, then
 * calls the repository's pair and poll steps directly. Only the valid code reaches the server's
 * registration count. Pairing opens Now Playing with the catalogue loaded and playback left off.
 */
package pl.dornedex.dss.music

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.untilShown
import pl.dornedex.dss.music.data.MusicRepositoryPair
import pl.dornedex.dss.music.data.MusicRepositoryPoll
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.player.PlaybackEngine

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    private fun pair(code: String) {
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        rule.onNodeWithText("Połącz").performClick()
    }

    @Test
    fun aCodeIsCheckedThenPairsAndOpensNowPlayingSilently() {
        StandIn.launch()
        rule.untilShown("Kod parowania")

        // "SCREEN-12" fails the local format check, so the hint shows and nothing is sent, leaving
        // registrations at 0.
        pair("SCREEN-12")
        rule.untilShown("Wpisz 6-cyfrowy kod z TV")
        assertEquals(0, server.registrations())

        // Six digits pass the format check but name no screen the server knows, so the server's
        // error is shown.
        pair("654321")
        rule.untilShown("Nieznany kod ekranu", substring = true)

        // Lower case with the prefix is normalised to StandIn.CODE, which is what the check below
        // reads back from the preferences.
        pair("screen-123456")
        rule.untilShown("Sunrise Drive")
        rule.onNodeWithText("8A · 122 BPM").assertExists()
        assertEquals(1, server.registrations())
        assertEquals(StandIn.CODE, runBlocking { PrefsStore(StandIn.app).getScreenCode() })
        assertEquals(7, StandIn.repository.ui.value.catalog?.tracks?.size)
        // Pairing alone must not start sound.
        assertFalse(PlaybackEngine.isWantPlaying)
        assertFalse(PlaybackEngine.player!!.playWhenReady)

        // The repository's pairing and poll pieces: pairing leaves the screen paired, a poll only
        // reads the server's position.
        runBlocking { MusicRepositoryPair(StandIn.CODE, StandIn.repository)() }
        assertTrue(StandIn.repository.ui.value.paired)
        val index = StandIn.repository.ui.value.sync?.index
        runBlocking { repeat(2) { MusicRepositoryPoll(StandIn.repository)() } }
        assertEquals(index, StandIn.repository.ui.value.sync?.index)
    }
}
