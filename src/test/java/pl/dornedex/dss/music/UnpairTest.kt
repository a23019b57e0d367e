/*
 * Checks unpairing through the UI under Robolectric: with a track playing, the unpair dialog is
 * opened twice, cancelled once and then confirmed. Cancelling must leave the track on screen, the
 * stored screen code and the wish to play as they were; confirming must clear the stored code,
 * bring up the "Kod parowania" screen and stop the player.
 */
package pl.dornedex.dss.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.untilShown
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.player.PlaybackEngine

@RunWith(RobolectricTestRunner::class)
class UnpairTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    /**
     * Opens the menu, picks the unpair entry and waits until the confirmation text shows, so the
     * caller's next click finds the dialog's buttons.
     */
    private fun askToUnpair() {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText("Unpair device").performClick()
        rule.untilShown("Unpair device?")
    }

    @Test
    fun unpairAsksFirstThenForgetsTheScreenAndStopsPlaying() {
        val prefs = PrefsStore(StandIn.app)
        StandIn.pairAndWait()
        StandIn.launch()
        rule.untilShown("Sunrise Drive")
        rule.onNodeWithContentDescription("Play").performClick()
        assertTrue(PlaybackEngine.isWantPlaying)

        askToUnpair()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Unpair device?").assertDoesNotExist()
        rule.onNodeWithText("Sunrise Drive").assertExists()
        assertEquals(StandIn.CODE, runBlocking { prefs.getScreenCode() })
        assertTrue(PlaybackEngine.isWantPlaying)

        askToUnpair()
        rule.onNodeWithText("Unpair").performClick()
        rule.untilShown("Kod parowania")
        assertNull(runBlocking { prefs.getScreenCode() })
        assertFalse(PlaybackEngine.isWantPlaying)
        // Checks the player itself as well as the flag; the !! fails the test if no player exists.
        assertFalse(PlaybackEngine.player!!.playWhenReady)
    }
}
