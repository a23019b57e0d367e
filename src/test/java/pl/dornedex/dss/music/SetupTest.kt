/*
 * Covers the permissions setup screen and PermissionHelper.status. The first test presses the
 * request button three times, expecting the notification permission, then the battery-optimisation
 * screen, then the app details page. It confirms the last two by hand, then checks that Continue
 * unlocks, the setup is stored and a later start skips it. The second test checks that battery
 * counts as unrestricted from either the system flag or the user's confirmation, and that all
 * three parts are needed.
 */
package pl.dornedex.dss.music

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dornedex.dss.music.StandIn.untilShown
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.util.PermissionHelper

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = StandIn.start()
    }

    @Test
    fun setupAsksForEachMissingPermissionAndContinuesOnlyWhenAllAreGranted() {
        // With setupDone = false the stored setup flag is left untouched, so the setup screen
        // shows first.
        val scenario = StandIn.launch(setupDone = false)
        rule.untilShown("✗ Powiadomienia")
        // Continue stays disabled while any item is missing.
        rule.onNodeWithText("Kontynuuj").assertIsNotEnabled()

        rule.onNodeWithText("Wymuś następne uprawnienie").performClick()
        scenario.onActivity {
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        // Granting through the shadow does not refresh the screen by itself.
        shadowOf(StandIn.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Coming back from the system dialog resumes the activity, which reads the status again.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.untilShown("✓ Powiadomienia")

        rule.onNodeWithText("Wymuś następne uprawnienie").performClick()
        scenario.onActivity {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(it).nextStartedActivity.action)
        }
        // The system exemption is not set here, so the manual confirmation is what marks the
        // battery item done.
        rule.onNodeWithText("Mam już Nieograniczoną — potwierdzam").performClick()
        rule.untilShown("✓ Bateria bez ograniczeń")
        rule.onNodeWithText("Wymuś następne uprawnienie").performClick()
        scenario.onActivity {
            val next: Intent = shadowOf(it).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        }
        rule.onNodeWithText("Potwierdzam — autostart / pamięć OK").performClick()
        rule.untilShown("✓ Autostart / pamięć (ustawienia producenta)")

        rule.onNodeWithText("Kontynuuj").performClick()
        rule.untilShown("Połącz")
        assertTrue(runBlocking { PrefsStore(StandIn.app).isSetupComplete() })
        scenario.close()

        // A later start skips the setup.
        StandIn.launch(setupDone = false)
        rule.untilShown("Połącz")
    }

    @Test
    fun batteryCountsAsUnrestrictedWhenTheSystemSaysSoOrTheUserConfirmed() {
        val app = StandIn.app
        val power = shadowOf(app.getSystemService(android.os.PowerManager::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With notifications granted and the OEM step confirmed, the battery part alone decides
        // the first three checks.
        assertFalse(PermissionHelper.status(app, oemAcknowledged = true, batteryConfirmed = false).allRequiredGranted)
        assertTrue(PermissionHelper.status(app, oemAcknowledged = true, batteryConfirmed = true).allRequiredGranted)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertTrue(PermissionHelper.status(app, oemAcknowledged = true, batteryConfirmed = false).allRequiredGranted)
        // The OEM confirmation is still required even when battery is unrestricted.
        assertFalse(PermissionHelper.status(app, oemAcknowledged = false, batteryConfirmed = true).allRequiredGranted)
    }
}
