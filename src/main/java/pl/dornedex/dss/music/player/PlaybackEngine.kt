package pl.dornedex.dss.music.player

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.dornedex.dss.music.data.PrefsStore

/**
 * Process-wide ExoPlayer holder. ExoPlayer only accepts calls on the thread that built it, so
 * configure and every other member must be called on the main thread (callers use
 * Dispatchers.Main.immediate); softRefill switches threads itself.
 */
object PlaybackEngine {
    private const val TAG = "DssPlaybackEngine"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _status = MutableStateFlow(PlaybackStatus())
    val status: StateFlow<PlaybackStatus> = _status.asStateFlow()

    var onWantPlayingChanged: ((Boolean) -> Unit)? = null
    var onQueueExhausted: (() -> Unit)? = null

    /** The user's wish; unlike player.isPlaying it stays true while buffering or between tracks. */
    var isWantPlaying: Boolean = false
        private set

    /** Null until the first configure. */
    var player: Player? = null
        private set

    private var appContext: Context? = null
    private var apiBaseUrl = ""
    private var playlistKey = ""
    private var screenCode: String? = null
    private var ticker: Job? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                startService()
                startTicker()
            } else {
                ticker?.cancel()
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) onQueueExhausted?.invoke()
        }

        // Called once after each batch of changes, so one publish covers them all.
        override fun onEvents(player: Player, events: Player.Events) = publish()
    }

    fun configure(context: Context, apiBaseUrl: String, playlistKey: String, screenCode: String?) {
        val app = context.applicationContext
        appContext = app
        this.apiBaseUrl = apiBaseUrl
        this.playlistKey = playlistKey
        this.screenCode = screenCode
        if (player == null) {
            player = ExoPlayer.Builder(app).build().apply {
                repeatMode = Player.REPEAT_MODE_OFF
                addListener(listener)
            }
        }
        // Restores the stored wish after a restart. The read may finish before the first
        // playQueue (which then starts with playWhenReady = true) or after it (then the loaded
        // queue is started here). onWantPlayingChanged is not called: the value came from there.
        scope.launch {
            if (!runCatching { PrefsStore(app).getWantPlaying() }.getOrDefault(false)) return@launch
            isWantPlaying = true
            val p = player ?: return@launch
            if (p.mediaItemCount > 0 && !p.isPlaying) start(p)
        }
    }

    fun setScreenCode(code: String?) {
        screenCode = code
    }

    /** Null once the queue has ended, so the next sync reloads the server's queue. */
    fun currentNativeUrl(): String? =
        player?.takeIf { it.playbackState != Player.STATE_ENDED }?.currentMediaItem?.mediaId

    /** Replaces the queue and starts from its first track; plays only when playing is wanted. */
    fun playQueue(tracks: List<QueueTrack>) {
        val p = player ?: return
        p.setMediaItems(tracks.distinctBy { it.url }.map(::toMediaItem))
        p.prepare()
        p.playWhenReady = isWantPlaying
        publish()
    }

    /** Adds tracks whose URL is not queued yet; a player that ran out moves on to the first one. */
    fun appendTracks(tracks: List<QueueTrack>) {
        val p = player ?: return
        val known = (0 until p.mediaItemCount).mapTo(HashSet<String>()) { p.getMediaItemAt(it).mediaId }
        val fresh = tracks.filter { known.add(it.url) }
        if (fresh.isEmpty()) return
        val firstNew = p.mediaItemCount
        val ranOut = firstNew == 0 || p.playbackState == Player.STATE_ENDED
        p.addMediaItems(fresh.map(::toMediaItem))
        if (ranOut) {
            p.seekToDefaultPosition(firstNew)
            p.prepare()
            p.playWhenReady = isWantPlaying
        }
        publish()
    }

    /** Fetches upcoming tracks from the server and appends them; failures append nothing. */
    suspend fun softRefill() {
        val base = apiBaseUrl
        val key = playlistKey
        if (base.isEmpty()) return
        val upcoming = withContext(Dispatchers.IO) {
            runCatching { MusicSyncClient().fetchUpcoming(base, key) }.getOrDefault(emptyList())
        }
        withContext(Dispatchers.Main.immediate) { appendTracks(upcoming) }
    }

    fun togglePlayPause() {
        val want = !isWantPlaying
        isWantPlaying = want
        onWantPlayingChanged?.invoke(want)
        val p = player ?: return
        if (want) start(p) else p.pause()
    }

    fun pause() {
        isWantPlaying = false
        onWantPlayingChanged?.invoke(false)
        player?.pause()
    }

    fun next() {
        val p = player ?: return
        // Past the last track there is nothing local to play: ask for more, as at the end.
        if (p.hasNextMediaItem()) p.seekToNextMediaItem() else onQueueExhausted?.invoke()
    }

    fun previous() {
        val p = player ?: return
        if (p.hasPreviousMediaItem()) p.seekToPreviousMediaItem()
    }

    private fun start(p: Player) {
        // A player left idle (never prepared, or stopped by an error) must be prepared first.
        if (p.playbackState == Player.STATE_IDLE) p.prepare()
        p.play()
    }

    private fun toMediaItem(t: QueueTrack): MediaItem = MediaItem.Builder()
        .setUri(t.url)
        .setMediaId(t.url)
        .setTag(t)
        .setMediaMetadata(MediaMetadata.Builder().setTitle(t.title).setSubtitle(t.subtitle).build())
        .build()

    private fun publish() {
        val p = player ?: return
        val item = p.currentMediaItem
        val track = item?.localConfiguration?.tag as? QueueTrack
        val durationMs = p.duration // C.TIME_UNSET (negative) while unknown
        _status.value = PlaybackStatus(
            playing = p.isPlaying,
            currentTime = p.currentPosition.coerceAtLeast(0L) / 1000.0,
            duration = if (durationMs > 0) durationMs / 1000.0 else 0.0,
            url = track?.url ?: item?.mediaId,
            title = track?.title,
            file = track?.file,
            index = track?.index,
        )
    }

    private fun startTicker() {
        // Player events do not fire as the position advances, so the position is polled.
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                publish()
                delay(1_000)
            }
        }
    }

    private fun startService() {
        val ctx = appContext ?: return
        try {
            ContextCompat.startForegroundService(ctx, Intent(ctx, PlaybackService::class.java))
        } catch (e: Exception) {
            // Android 12+ may refuse a foreground start from the background; playback goes on.
            Log.w(TAG, "PlaybackService start refused", e)
        }
    }
}
