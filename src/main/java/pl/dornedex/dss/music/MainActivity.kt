package pl.dornedex.dss.music

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import pl.dornedex.dss.music.data.MusicRepository
import pl.dornedex.dss.music.data.PrefsStore
import pl.dornedex.dss.music.ui.screens.LibraryScreen
import pl.dornedex.dss.music.ui.screens.NowPlayingScreen
import pl.dornedex.dss.music.ui.screens.PairingScreen
import pl.dornedex.dss.music.ui.screens.PermissionsSetupScreen
import pl.dornedex.dss.music.ui.screens.UpdateDialog
import pl.dornedex.dss.music.ui.theme.DssMusicTheme
import pl.dornedex.dss.music.ui.theme.charcoal
import pl.dornedex.dss.music.update.AppUpdater

/**
 * The one activity. It routes: permissions setup until it is complete, then pairing while no
 * screen is paired, then Now Playing with the library over it; the update dialog shows on top.
 */
class MainActivity : ComponentActivity() {
    private lateinit var prefs: PrefsStore
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = (application as DssMusicApp).repository
        prefs = PrefsStore(applicationContext)
        updater = AppUpdater(applicationContext, prefs)
        lifecycleScope.launch { updater.maybeCheck() }
        setContent { DssMusicTheme { App(repository) } }
    }

    @Composable
    private fun App(repository: MusicRepository) {
        val setupComplete by prefs.setupComplete.collectAsState(initial = null)
        val ui by repository.ui.collectAsState()
        val update by updater.state.collectAsState()
        var showLibrary by rememberSaveable { mutableStateOf(false) }
        BackHandler(enabled = showLibrary) { showLibrary = false }

        Box(Modifier.fillMaxSize().background(charcoal)) {
            when {
                // Until the stored flag is read, only the background shows.
                setupComplete == null -> Unit
                setupComplete == false -> PermissionsSetupScreen(prefs) {
                    lifecycleScope.launch { prefs.setSetupComplete(true) }
                }
                ui.needsPairing -> PairingScreen(loading = ui.pairing, error = ui.error, onPair = repository::pair)
                showLibrary -> LibraryScreen(
                    catalog = ui.catalog,
                    currentFile = ui.sync?.track?.file,
                    onBack = { showLibrary = false },
                    onSeek = repository::seek,
                    onToggleDislike = repository::toggleDislike,
                )
                else -> {
                    val syncTrack = ui.sync?.track
                    // The catalog's copy carries the dislike flag from the server's last reply.
                    val track = ui.catalog?.tracks?.find { it.file == syncTrack?.file } ?: syncTrack
                    NowPlayingScreen(
                        state = ui.sync,
                        playing = ui.playback.playing,
                        offline = ui.offline,
                        errorMessage = ui.error,
                        disliked = track?.disliked == true,
                        onTogglePlay = repository::togglePlay,
                        onSkip = repository::skip,
                        onDislike = { track?.let(repository::toggleDislike) },
                        onOpenLibrary = { showLibrary = true },
                        onUnpair = repository::unpair,
                    )
                }
            }
            if (update.available || update.error != null) {
                UpdateDialog(
                    state = update,
                    onUpdate = { lifecycleScope.launch { updater.downloadAndInstall(it) } },
                    onLater = updater::dismiss,
                )
            }
        }
    }
}
