/*
 * Tests the in-app update flow under Robolectric, with each class starting StandIn for
 * latestVersionCode 22. The first follows the offer through the "Aktualizuj" button to the
 * installer: a view intent of the APK type for a content URI with read permission, and a cached
 * file beginning with "PK", as zip-format APKs do. The second stops the server once the offer
 * shows, so the download fails; the dialog must stay open with an error naming the server's
 * address and port, start no activity, leave no file, and close on "Później".
 */
package pl.dornedex.dss.music

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dornedex.dss.music.StandIn.app
import pl.dornedex.dss.music.StandIn.server
import pl.dornedex.dss.music.StandIn.until
import pl.dornedex.dss.music.StandIn.untilShown

private const val NOTES = "Poprawki synchronizacji i stabilności odtwarzania."
/**
 * A getter, so the path is rebuilt from the app's cache directory on each use rather than once
 * when the file loads.
 */
private val apk get() = File(app.cacheDir, "apk-updates/dss-music-22.apk")

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start(latestVersionCode = 22)
    }

    @Test
    fun aNewerVersionIsOfferedThenDownloadedAndHandedToTheInstaller() {
        StandIn.launch()
        rule.untilShown("Aktualizacja 1.2.0")
        rule.onNodeWithText(NOTES).assertExists()
        rule.onNodeWithText("Aktualizuj").performClick()
        // Polls until an activity start is recorded; peeking leaves it queued for the next line to
        // take.
        until { shadowOf(app).peekNextStartedActivity() != null }

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://pl.dornedex.dss.music.fileprovider/apk_updates/dss-music-22.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("PK", apk.readText().take(2))
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateFailureTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start(latestVersionCode = 22)
    }

    @Test
    fun aFailedDownloadShowsItsErrorInTheDialogAndLaterDismissesIt() {
        StandIn.launch()
        rule.untilShown("Aktualizacja 1.2.0")
        server.stop()
        rule.onNodeWithText("Aktualizuj").performClick()
        rule.untilShown("127.0.0.1:${server.port()}", substring = true)
        rule.onNodeWithText("Aktualizacja 1.2.0").assertExists()
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(apk.exists())

        rule.onNodeWithText("Później").performClick()
        rule.onNodeWithText("Aktualizacja 1.2.0").assertDoesNotExist()
    }
}
