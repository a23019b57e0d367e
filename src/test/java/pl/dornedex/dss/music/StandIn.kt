package pl.dornedex.dss.music

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dssstub.DssServer
import java.time.Duration
import kotlinx.coroutines.runBlocking
import pl.dornedex.dss.music.data.MusicRepository
import pl.dornedex.dss.music.data.PrefsStore
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server for one test class (surefire forks a JVM per class). start() must run in
 * @BeforeClass, before Robolectric creates DssMusicApp, so the app reads dss.api.url pointing here.
 */
object StandIn {
    lateinit var server: DssServer
    const val CODE = "SCREEN-123456"

    fun start(trackSecs: Double = 0.0, latestVersionCode: Int = 21) {
        server = DssServer(0, CODE, trackSecs).start()
        server.latestVersionCode = latestVersionCode
        System.setProperty("dss.api.url", server.baseUrl())
    }

    val app: DssMusicApp get() = ApplicationProvider.getApplicationContext()
    val repository: MusicRepository get() = app.repository

    /** Marks the permissions setup done, then starts MainActivity. */
    fun launch(setupDone: Boolean = true): ActivityScenario<MainActivity> {
        if (setupDone) runBlocking { PrefsStore(app).setSetupComplete(true) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** Steps Robolectric's clock and main looper (network replies arrive on real threads). */
    fun until(timeoutMs: Long = 15_000, stepMs: Long = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        }
    }

    fun ComposeTestRule.untilShown(text: String, substring: Boolean = false) =
        until { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until the repository applies its next sync state. */
    fun untilNextPoll() {
        val polled = repository.ui.value.sync
        until { repository.ui.value.sync !== polled }
    }

    /** Pairs, then waits out pairing's two immediate polls (the loop's and pair's own). */
    fun pairAndWait() {
        repository.pair(CODE)
        until { repository.ui.value.sync?.track != null }
        repeat(2) { untilNextPoll() }
    }
}
