package pl.dornedex.dss.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.repository
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.StandIn.untilShown
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.player.PlaybackEngine

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    private val player get() = PlaybackEngine.player!!
    /**
     * Media ids are the track URLs, so the queue compares directly with lists built by url(i).
     */
    private fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId }
    /**
     * Audio URL for catalogue index i; for example url(2) ends in /audio/2.wav.
     */
    private fun url(i: Int) = "${server.baseUrl()}/audio/$i.wav"
    /**
     * The wish to play as stored in the preferences, not the engine's own flag.
     */
    private fun wish() = runBlocking { PrefsStore(StandIn.app).getWantPlaying() }

    /** Clicks right after a poll was applied, so no poll reply from before the click can land after it. */
    private fun clickAfterPoll(description: String) {
        StandIn.untilNextPoll()
        rule.onNodeWithContentDescription(description).performClick()
    }

    @Test
    fun nowPlayingShowsTheSyncedTrackPlaysPausesAndSkipsWithTheServer() {
        StandIn.launch()
        StandIn.pairAndWait()
        rule.untilShown("Sunrise Drive")
        rule.onNodeWithText("8A · 122 BPM").assertExists()
        val all = (0..6).map(::url)
        assertEquals(all, queue())
        assertEquals(url(0), PlaybackEngine.status.value.url)

        rule.onNodeWithContentDescription("Play").performClick()
        // Waits for both the engine and the stored wish, then for the button to show Pause, before
        // pausing.
        until { PlaybackEngine.status.value.playing && wish() }
        until { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Pause").performClick()
        until { !PlaybackEngine.status.value.playing && !wish() }
        assertFalse(player.playWhenReady)

        // Skips while paused: under Robolectric a playing player runs through tracks far faster
        // than real time, so the checked index could already have moved on.
        clickAfterPoll("Next")
        // Both the player and the repository's synced index must reach 1, so the skip went through
        // the server and the local queue was kept.
        until { player.currentMediaItemIndex == 1 && repository.ui.value.sync?.index == 1 }
        rule.untilShown("Harbour Lights")
        assertEquals(all, queue())
        assertEquals(1, player.currentMediaItemIndex)

        clickAfterPoll("Previous")
        until { player.currentMediaItemIndex == 0 && repository.ui.value.sync?.index == 0 }
        assertEquals(all, queue())
        assertEquals(0, player.currentMediaItemIndex)
    }
}
