package pl.dornedex.dss.music

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.untilShown

@RunWith(RobolectricTestRunner::class)
class DislikeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    @Test
    fun dislikeMarksTheCurrentTrackOnTheServerAndPressingAgainTakesItBack() {
        StandIn.pairAndWait()
        StandIn.launch()
        rule.untilShown("Sunrise Drive")
        rule.onNodeWithText("Dislike").performClick()
        // Waiting for the new label stops the server check below from racing the click.
        rule.untilShown("Cofnij dislike")
        assertEquals(setOf("01-sunrise-drive.mp3"), server.dislikes())

        rule.onNodeWithText("Cofnij dislike").performClick()
        rule.untilShown("Dislike")
        // The server's set is empty again, not just missing this file, so the undo cleared the
        // only entry.
        assertEquals(emptySet<String>(), server.dislikes())
    }
}
