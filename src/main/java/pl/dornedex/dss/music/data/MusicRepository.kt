/*
 * Keeps one process-wide music player state in sync with a paired screen code and drives the
 * shared PlaybackEngine from it. Pairing, or a code restored from prefs, leads to a register and
 * catalog fetch on the IO dispatcher. After that, two loops start: one polls the music sync state
 * and one sends heartbeats. Each sync state becomes a queue, and PlaybackPolicy decides whether
 * the engine replaces, extends or keeps its queue. All results are written into _ui on the main
 * dispatcher, and the screen code stored in prefs gates almost every call.
 */
package pl.dornedex.dss.music.data

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import pl.dornedex.dss.music.player.PlaybackEngine
import pl.dornedex.dss.music.player.PlaybackPolicy
import pl.dornedex.dss.music.player.QueueTrack

class MusicRepository(
    private val appContext: Context,
    internal val prefs: PrefsStore,
    internal val api: PlayerApi = PlayerApi(),
) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the loops and the others.
     * Main.immediate keeps every write to _ui on the main thread, while network calls hop to IO
     * with withContext.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _ui = MutableStateFlow(PlayerUiState())
    val ui: StateFlow<PlayerUiState> = _ui.asStateFlow()

    private var pollJob: Job? = null
    private var heartbeatJob: Job? = null
    /**
     * Index into RECONNECT_STEPS_MS. It is raised by each failed poll, capped at the last index,
     * and reset to 0 by a successful poll.
     */
    private var reconnectStep = 0

    init {
        // Configured first with a null screen code, before any code is known. resumeIfNeeded
        // configures again with the stored code.
        PlaybackEngine.configure(
            appContext,
            System.getProperty("dss.api.url", "https://music-api.example/api"),
            "harmonic",
            null,
        )
        PlaybackEngine.onWantPlayingChanged = { want ->
            scope.launch { prefs.setWantPlaying(want) }
        }
        // When the engine runs out of tracks, it refills locally first, then polls for a fresh
        // queue, then reports what is now playing.
        PlaybackEngine.onQueueExhausted = {
            scope.launch {
                PlaybackEngine.softRefill()
                pollOnce()
                sendHeartbeat()
            }
        }
        scope.launch {
            // Mirrors every engine status update into the UI state, so playback fields are never
            // set anywhere else.
            PlaybackEngine.status.collect { st ->
                _ui.value = _ui.value.copy(playback = st)
            }
        }
        scope.launch { restoreSession() }
    }

    private suspend fun restoreSession() {
        val code = prefs.getScreenCode()
        // A null or blank stored code means no screen is paired, so the UI is sent to pairing and
        // nothing else starts.
        if (code.isNullOrBlank()) {
            _ui.value = _ui.value.copy(screenCode = null, needsPairing = true)
            return
        }
        PlaybackEngine.setScreenCode(code)
        // Marked paired before the network check succeeds. The failure branch below turns this
        // back to false.
        _ui.value = _ui.value.copy(screenCode = code, paired = true, needsPairing = false)
        runCatching {
            withContext(Dispatchers.IO) {
                api.register(code, buildClientInfo())
                api.getCatalog(code)
            }
        }.fold(
            onSuccess = { catalog ->
                _ui.value = _ui.value.copy(
                    paired = true,
                    catalog = catalog,
                    error = null,
                )
                catalog.sync?.let { applySync(it) }
                startLoops()
                if (prefs.getWantPlaying()) {
                    // Playback restarts right away only if it was wanted before. Otherwise the
                    // loops alone bring the sync state in.
                    pollOnce()
                }
            },
            onFailure = { err ->
                _ui.value = _ui.value.copy(paired = false, offline = true, error = err.message)
                startLoops()
            },
        )
    }

    /** Resumes playback when a screen is paired and playback was wanted. */
    suspend fun resumeIfNeeded() {
        // Returns silently when there is no stored code or playback was not wanted, so calling
        // this often is harmless.
        val code = prefs.getScreenCode() ?: return
        if (!prefs.getWantPlaying()) return
        PlaybackEngine.configure(appContext, System.getProperty("dss.api.url", "https://music-api.example/api"), "harmonic", code)
        pollOnce()
    }

    fun pair(rawCode: String) {
        scope.launch {
            // The raw input is normalised before validation. The error text is shown whenever the
            // normalised code fails isPairingCode.
            val code = normalizePairingCode(rawCode)
            if (!isPairingCode(code)) {
                _ui.value = _ui.value.copy(error = "Wpisz 6-cyfrowy kod z TV")
                return@launch
            }
            // Nothing is saved until register and catalog both succeed, so a failed attempt keeps
            // any earlier pairing in prefs.
            _ui.value = _ui.value.copy(pairing = true, error = null)
            runCatching {
                withContext(Dispatchers.IO) {
                    api.register(code, buildClientInfo())
                    api.getCatalog(code)
                }
            }.fold(
                onSuccess = { catalog ->
                    prefs.setScreenCode(code)
                    prefs.setWantPlaying(false)
                    PlaybackEngine.setScreenCode(code)
                    PlaybackEngine.pause()
                    _ui.value = _ui.value.copy(
                        pairing = false,
                        paired = true,
                        needsPairing = false,
                        screenCode = code,
                        catalog = catalog,
                        error = null,
                    )
                    catalog.sync?.let { applySync(it) }
                    startLoops()
                    pollOnce()
                },
                onFailure = { err ->
                    _ui.value = _ui.value.copy(pairing = false, error = err.message)
                },
            )
        }
    }

    /**
     * Loops are stopped first, then the engine is paused and the code is cleared in prefs and in
     * the engine. The whole UI state is then replaced with a fresh one that needs pairing.
     */
    fun unpair() {
        scope.launch {
            stopLoops()
            PlaybackEngine.pause()
            prefs.setScreenCode(null)
            prefs.setWantPlaying(false)
            PlaybackEngine.setScreenCode(null)
            _ui.value = PlayerUiState(needsPairing = true)
        }
    }

    /**
     * A positive dir moves forward and zero or a negative value moves back. The local engine moves
     * at once, and the server's reply then goes through applySync. A failure marks the UI offline.
     */
    fun skip(dir: Int) {
        scope.launch {
            val code = prefs.getScreenCode() ?: return@launch
            if (dir > 0) PlaybackEngine.next() else PlaybackEngine.previous()
            runCatching {
                withContext(Dispatchers.IO) {
                    api.skip(code, dir)
                }
            }.onSuccess { next ->
                applySync(next)
            }.onFailure { err ->
                _ui.value = _ui.value.copy(offline = true, error = err.message)
            }
        }
    }

    /**
     * Unlike skip, the engine is not moved locally, and a failure only sets the error without
     * marking the UI offline.
     */
    fun seek(index: Int) {
        scope.launch {
            val code = prefs.getScreenCode() ?: return@launch
            runCatching {
                withContext(Dispatchers.IO) {
                    api.seek(code, index)
                }
            }.onSuccess { next ->
                applySync(next)
            }.onFailure { err ->
                _ui.value = _ui.value.copy(error = err.message)
            }
        }
    }

    fun toggleDislike(track: LibraryTrack) {
        scope.launch {
            val code = prefs.getScreenCode() ?: return@launch
            runCatching {
                withContext(Dispatchers.IO) {
                    // The helper runs on IO and returns a pair of state and catalog. Either part
                    // may be null, and only the non-null parts are applied.
                    MusicRepositoryToggleDislike(track, this@MusicRepository, code)()
                }
            }.onSuccess { (state, catalog) ->
                catalog?.let { cat -> _ui.value = _ui.value.copy(catalog = cat) }
                state?.let { applySync(it) }
            }.onFailure { err ->
                _ui.value = _ui.value.copy(error = err.message)
            }
        }
    }

    /**
     * Same steps as the queue-exhausted handler in init, but the heartbeat is sent before the
     * poll.
     */
    fun softRefillAndHeartbeat() {
        scope.launch {
            PlaybackEngine.softRefill()
            sendHeartbeat()
            pollOnce()
        }
    }

    fun togglePlay() {
        PlaybackEngine.togglePlayPause()
    }

    /**
     * Failures are dropped with no error shown, so the last catalog stays visible.
     */
    fun refreshCatalog() {
        scope.launch {
            val code = prefs.getScreenCode() ?: return@launch
            runCatching {
                withContext(Dispatchers.IO) {
                    api.getCatalog(code)
                }
            }.onSuccess { catalog ->
                _ui.value = _ui.value.copy(catalog = catalog)
                catalog.sync?.let { applySync(it) }
            }
        }
    }

    internal fun startLoops() {
        // If the poll loop is still active, this returns, so repeated calls from restore, pair and
        // others don't start a second pair of loops.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                pollOnce()
                // Back off while offline, otherwise poll at the regular interval.
                val delayMs = if (_ui.value.offline) {
                    // Example: the first failed poll raises reconnectStep to 1, so the next wait
                    // is 10,000 ms. A restore failure sets offline while the step is still 0,
                    // which gives 5,000 ms. After three or more failures the step stays at 3,
                    // which gives 30,000 ms.
                    RECONNECT_STEPS_MS[reconnectStep.coerceIn(0, RECONNECT_STEPS_MS.lastIndex)]
                } else {
                    SYNC_POLL_MS
                }
                delay(delayMs)
            }
        }
        heartbeatJob = scope.launch {
            while (isActive) {
                sendHeartbeat()
                delay(HEARTBEAT_MS)
            }
        }
    }

    private fun stopLoops() {
        pollJob?.cancel()
        heartbeatJob?.cancel()
        pollJob = null
        heartbeatJob = null
    }

    /**
     * Returns early without a code. The fetch asks for LOOKAHEAD upcoming tracks, and its outcome
     * sets both the offline flag and the backoff step.
     */
    internal suspend fun pollOnce() {
        val code = prefs.getScreenCode()
        if (code.isNullOrBlank()) return
        runCatching {
            withContext(Dispatchers.IO) { api.getMusicSync(LOOKAHEAD) }
        }.onSuccess { sync ->
            reconnectStep = 0
            _ui.value = _ui.value.copy(offline = false, error = null)
            applySync(sync)
        }.onFailure {
            reconnectStep = (reconnectStep + 1).coerceAtMost(RECONNECT_STEPS_MS.lastIndex)
            _ui.value = _ui.value.copy(offline = true)
        }
    }

    internal suspend fun applySync(next: MusicSyncState) {
        // The raw sync state is stored before the playback decision, so the UI shows it even when
        // the decision is Noop.
        _ui.value = _ui.value.copy(sync = next)
        val queue = buildQueue(next)
        // The policy compares the sync track URL with the engine's current URL and the queue, and
        // picks exactly one of three actions.
        when (
            val decision = PlaybackPolicy.decideSyncAction(
                syncTrackUrl = next.track?.url,
                currentNativeUrl = PlaybackEngine.currentNativeUrl(),
                queue = queue,
            )
        ) {
            is PlaybackPolicy.SyncDecision.PlayQueue ->
                PlaybackEngine.playQueue(decision.tracks)

            is PlaybackPolicy.SyncDecision.Append ->
                PlaybackEngine.appendTracks(decision.tracks)

            PlaybackPolicy.SyncDecision.Noop -> Unit
        }
    }

    private suspend fun sendHeartbeat() {
        val code = prefs.getScreenCode() ?: return
        val pb = PlaybackEngine.status.value
        // With no current URL, nowPlaying is null. A missing index is sent as JSONObject.NULL, so
        // the key is still present.
        val nowPlaying = if (pb.url != null) {
            JSONObject()
                .put("mode", "library")
                .put("libraryPlaylist", "harmonic")
                .put("index", pb.index ?: JSONObject.NULL)
                .put("name", pb.title)
                .put("url", pb.url)
                .put("file", pb.file)
        } else null
        // Heartbeat failures are swallowed and do not change the offline flag or the backoff.
        runCatching {
            withContext(Dispatchers.IO) {
                api.heartbeat(code, buildClientInfo(), nowPlaying)
            }
        }
    }

    /**
     * Example: track A with upcoming [A, B, C] gives [A, B, C], because the repeated A is dropped.
     * Only the current track's URL is filtered, so repeats inside upcoming stay.
     */
    private fun buildQueue(next: MusicSyncState): List<QueueTrack> {
        val tracks = ArrayList<QueueTrack>()
        next.track?.let { tracks.add(toQueue(it)) }
        for (t in next.upcoming) {
            if (t.url != next.track?.url) tracks.add(toQueue(t))
        }
        return tracks
    }

    /**
     * Subtitle example: camelot "8A" with bpm 124.6 gives "8A · 124 BPM", because toInt truncates.
     * Camelot without bpm gives just "8A", and no camelot gives "MusicDays".
     */
    private fun toQueue(t: LibraryTrack) = QueueTrack(
        url = t.url,
        title = t.name,
        subtitle = t.camelot?.let { "$it${t.bpm?.let { b -> " · ${b.toInt()} BPM" } ?: ""}" } ?: "MusicDays",
        file = t.file,
        index = t.index,
    )

    internal fun buildClientInfo(): ClientInfo {
        // getRealMetrics reports the full display size, including system bars. The deprecated
        // defaultDisplay is used with its warning suppressed.
        val manager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        manager.defaultDisplay.getRealMetrics(dm)
        return ClientInfo(
            brand = Build.BRAND,
            os = "Android ${Build.VERSION.RELEASE}",
            userAgent = "DSS-Music/1.1.0 (${Build.MODEL})",
            screenWidth = dm.widthPixels,
            screenHeight = dm.heightPixels,
            appVersion = "1.1.0",
        )
    }

    companion object {
        const val HEARTBEAT_MS = 30_000L
        const val LOOKAHEAD = 20
        const val SYNC_POLL_MS = 4_000L
        val RECONNECT_STEPS_MS = longArrayOf(5_000, 10_000, 20_000, 30_000)

        @Volatile
        private var instance: MusicRepository? = null

        /**
         * Double-checked locking on the volatile instance, so concurrent first calls create only
         * one repository. It is built from the application context and never from the caller's
         * context.
         */
        fun get(context: Context): MusicRepository {
            return instance ?: synchronized(this) {
                instance ?: MusicRepository(
                    context.applicationContext,
                    PrefsStore(context.applicationContext),
                ).also { instance = it }
            }
        }
    }
}
