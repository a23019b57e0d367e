/*
 * Exercises the library screen opened from Now Playing. It lists all seven catalogue tracks,
 * filters them by a typed query, and toggles a track's dislike on the server. Tapping a row seeks
 * to it, and both the back icon and the system back close the screen.
 */
package pl.dornedex.dss.music

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.dornedex.dss.music.StandIn.repository
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.StandIn.untilShown

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // all 7 rows on screen
class LibraryTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    /**
     * Replaces the search field's text and returns the per-row Dislike icons, one for each row
     * still shown, so counting them counts the visible rows.
     */
    private fun rows(query: String) = rule.run {
        onNode(hasSetTextAction()).performTextReplacement(query)
        onAllNodesWithContentDescription("Dislike")
    }

    /**
     * Clicks the only Dislike icon on screen, so the filter must leave exactly one row. Waits
     * until the catalogue's disliked count matches before checking the server's set.
     */
    private fun toggleDisliked(expected: Set<String>) {
        rule.onNodeWithContentDescription("Dislike").performClick()
        until { repository.ui.value.catalog!!.tracks.count { it.disliked } == expected.size }
        assertEquals(expected, server.dislikes())
    }

    @Test
    fun libraryFiltersSeeksTogglesDislikesAndClosesOnBack() {
        StandIn.pairAndWait()
        val scenario = StandIn.launch()
        rule.untilShown("Sunrise Drive")
        rule.onNodeWithContentDescription("Library").performClick()
        rule.untilShown("Biblioteka")
        rule.onAllNodesWithContentDescription("Dislike").assertCountEquals(7)

        // Name, file and Camelot key each match on their own, in any case.
        rows("harbour LIGHTS").assertCountEquals(1)[0].assert(hasParent(hasText("Harbour Lights")))
        rows("05-midnight").assertCountEquals(1)[0].assert(hasParent(hasText("Midnight Tram")))
        rows("10b").assertCountEquals(1)[0].assert(hasParent(hasText("Glass Orchard")))

        // The "10b" filter still holds, so this toggles Glass Orchard on and the next call toggles
        // it off.
        toggleDisliked(setOf("04-glass-orchard.mp3"))
        toggleDisliked(emptySet())

        rows("").assertCountEquals(7)
        rule.onNodeWithText("Velvet Static").performClick()
        until { repository.ui.value.sync?.track?.name == "Velvet Static" }
        // Picking a row leaves the library open; the back icon returns to Now Playing, which now
        // shows the picked track.
        rule.onNodeWithContentDescription("Wstecz").performClick()
        rule.untilShown("9B · 120 BPM") // Now Playing's line; the row reads "#2 · 9B · 120 BPM"
        rule.onNodeWithText("Velvet Static").assertExists()

        rule.onNodeWithContentDescription("Library").performClick()
        rule.untilShown("Biblioteka")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.untilShown("9B · 120 BPM")
        rule.onNodeWithText("Biblioteka").assertDoesNotExist()
    }
}
