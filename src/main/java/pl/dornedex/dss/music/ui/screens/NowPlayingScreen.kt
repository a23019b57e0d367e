/*
 * Renders the full-screen player: a waveform backdrop, a header with library and unpair actions,
 * the track title and metadata, a progress bar with elapsed and total time, and transport and
 * dislike controls. NowPlayingScreen reads the track from the given MusicSyncState, and the live
 * position and duration from PlaybackEngine.status. Between engine updates it estimates a smooth
 * position, then turns it into one progress fraction that drives WaveformPlane, ProgressBar and a
 * parallax shift. Every action goes to the caller's callbacks. The only local state is the menu
 * flag, the confirm-dialog flag and the displayed position.
 */
package pl.dornedex.dss.music.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import pl.dornedex.dss.music.data.MusicSyncState
import pl.dornedex.dss.music.player.PlaybackEngine
import pl.dornedex.dss.music.ui.theme.amber
import pl.dornedex.dss.music.ui.theme.charcoal
import pl.dornedex.dss.music.ui.theme.charcoalElevated
import pl.dornedex.dss.music.ui.theme.cream
import pl.dornedex.dss.music.ui.theme.creamMuted
import pl.dornedex.dss.music.ui.theme.danger
import kotlin.math.absoluteValue
import kotlin.math.sin

/**
 * Holds no playback or pairing state of its own, and every button only invokes a callback. state
 * may be null before the first sync: the title then falls back to a loading text, the metadata is
 * empty and the dislike button is disabled.
 */
@Composable
fun NowPlayingScreen(
    state: MusicSyncState?,
    playing: Boolean,
    offline: Boolean,
    errorMessage: String?,
    disliked: Boolean,
    onTogglePlay: () -> Unit,
    onSkip: (Int) -> Unit,
    onDislike: () -> Unit,
    onOpenLibrary: () -> Unit,
    onUnpair: () -> Unit,
) {
    val track = state?.track
    // Collected as Compose state, so every engine status emission recomposes the screen and
    // restarts the position effect below.
    val playback by PlaybackEngine.status.collectAsState()
    // Once the engine's duration is positive, it is used. Otherwise the synced state's value is
    // used. With neither, the duration is 0, which makes progress 0 and stops interpolation.
    // Example: engine 0.0 and state 215.0 give 215.0.
    val durationSec = when {
        playback.duration > 0 -> playback.duration
        state != null -> state.durationSec
        else -> 0.0
    }

    // Smooth playhead driven by the player engine
    val displayPos = remember(track?.file) { mutableFloatStateOf(playback.currentTime.toFloat()) }
    // Keyed on the play flag, the file and the engine time, so each new engine position cancels
    // the running loop and restarts it from that position. The remembered displayPos above is also
    // reset for each file. While playing with a known duration, the loop adds the wall-clock time
    // since the restart every 250 ms, capped at the duration. Example: base 30.0 s shows 31.0 s a
    // second later. When paused, it holds the engine value.
    LaunchedEffect(playing, track?.file, playback.currentTime) {
        displayPos.floatValue = playback.currentTime.toFloat()
        if (playing && durationSec > 0) {
            val base = playback.currentTime
            val t0 = System.currentTimeMillis()
            // Runs until the effect is cancelled by a key change or by the screen leaving
            // composition.
            while (true) {
                delay(250)
                displayPos.floatValue = (base + (System.currentTimeMillis() - t0) / 1000.0)
                    .toFloat().coerceAtMost(durationSec.toFloat())
            }
        }
    }
    // Fraction of the track played, clamped to 0..1 so a position past the duration cannot
    // overdraw the bar. Example: 60 s of 240 s gives 0.25.
    val progress = if (durationSec > 0) (displayPos.floatValue / durationSec.toFloat()).coerceIn(0f, 1f) else 0f
    // Animated horizontal shift of the backdrop, from 0 to 24 dp across the track; at progress 0.5
    // it settles at 12 dp. The animation smooths sudden jumps such as track changes.
    val parallax = animateFloatAsState(progress * 24f, label = "parallax").value

    // menuOpen and confirmUnpair make unpairing a two-step action. The menu item closes the menu
    // and raises the dialog, and only the dialog's confirm button calls onUnpair.
    var menuOpen by remember { mutableStateOf(false) }
    var confirmUnpair by remember { mutableStateOf(false) }

    // Composed only while the flag is set. Confirming clears the flag before calling onUnpair.
    // Dismissing or pressing Cancel only clears it.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            containerColor = charcoalElevated,
            titleContentColor = cream,
            textContentColor = creamMuted,
            title = { Text("Unpair device?", color = cream) },
            text = {
                Text(
                    "This disconnects DSS Music from your machine. " +
                        "You will need a new pair code to relink.",
                    color = creamMuted,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmUnpair = false; onUnpair() },
                ) { Text("Unpair", color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnpair = false }) { Text("Cancel") }
            },
        )
    }

    // The waveform is drawn first so the text and controls sit on top of it.
    Box(Modifier.fillMaxSize().background(charcoal)) {
        WaveformPlane(
            modifier = Modifier.fillMaxSize().offset(x = parallax.dp),
            progress = progress,
            playing = playing,
        )

        // SpaceBetween pins the header to the top and the controls to the bottom, with the track
        // info between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("DSS Music", color = amber, style = MaterialTheme.typography.titleLarge)
                Row {
                    IconButton(onClick = onOpenLibrary) {
                        Icon(
                            Icons.AutoMirrored.Filled.QueueMusic,
                            contentDescription = "Library",
                            tint = cream,
                        )
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, "Menu", tint = cream)
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("Unpair device") },
                                onClick = { menuOpen = false; confirmUnpair = true },
                            )
                        }
                    }
                }
            }

            // The offline and error lines appear above the title only when needed; a null or blank
            // errorMessage shows nothing.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (offline) {
                    Text("Offline — cache / reconnect", color = amber)
                }
                if (!errorMessage.isNullOrBlank()) {
                    Text(errorMessage, color = danger, style = MaterialTheme.typography.bodyMedium)
                }
                // The title cross-fades when the track name changes; with no track, a fixed
                // loading text is shown.
                AnimatedContent(
                    targetState = track?.name ?: "Ładowanie…",
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "title",
                ) { name ->
                    Text(
                        name,
                        color = cream,
                        style = MaterialTheme.typography.headlineMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Metadata line: the Camelot key, then the BPM truncated to an integer, with the
                // dot separator only when both exist. Example: camelot 8A and bpm 124.6 give "8A ·
                // 124 BPM". A track with neither gets the fixed fallback text, and no track gives
                // an empty string.
                AnimatedContent(
                    targetState = track?.let { t ->
                        buildString {
                            t.camelot?.let { append(it) }
                            t.bpm?.let {
                                if (isNotEmpty()) append(" · ")
                                append("${it.toInt()} BPM")
                            }
                            if (isEmpty()) append("MusicDays")
                        }
                    } ?: "",
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "meta",
                ) { meta -> Text(meta, color = creamMuted, style = MaterialTheme.typography.bodyMedium) }
                Spacer(Modifier.height(8.dp))
                ProgressBar(progress = progress)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The left text shows the interpolated position and the right the resolved
                    // duration, both through formatTime.
                    Text(
                        formatTime(displayPos.floatValue),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        formatTime(durationSec.toFloat()),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The skip direction is passed as -1 for previous and 1 for next.
                    IconButton(onClick = { onSkip(-1) }, modifier = Modifier.size(56.dp)) {
                        Icon(Icons.Default.SkipPrevious, "Previous", tint = cream)
                    }
                    IconButton(
                        onClick = onTogglePlay,
                        modifier = Modifier
                            .size(84.dp)
                            .clip(CircleShape)
                            .background(amber),
                    ) {
                        // Swaps between the drawn pause icon and the play icon as playing flips,
                        // using AnimatedContent's default transition.
                        AnimatedContent(
                            targetState = playing,
                            label = "playPause",
                        ) { isPlaying ->
                            if (isPlaying) {
                                Icon(
                                    PauseIcon,
                                    contentDescription = "Pause",
                                    tint = charcoal,
                                    modifier = Modifier.size(36.dp),
                                )
                            } else {
                                Icon(
                                    Icons.Default.PlayArrow,
                                    contentDescription = "Play",
                                    tint = charcoal,
                                    modifier = Modifier.size(36.dp),
                                )
                            }
                        }
                    }
                    IconButton(onClick = { onSkip(1) }, modifier = Modifier.size(56.dp)) {
                        Icon(Icons.Default.SkipNext, "Next", tint = cream)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Enabled only when a track is loaded. disliked switches the icon tint and the
                // label, so the same callback serves both states.
                TextButton(onClick = onDislike, enabled = track != null) {
                    Icon(
                        Icons.Default.Clear,
                        contentDescription = null,
                        tint = if (disliked) danger else creamMuted,
                    )
                    Spacer(Modifier.size(8.dp))
                    Text(
                        if (disliked) "Cofnij dislike" else "Dislike",
                        color = creamMuted,
                    )
                }
            }
        }
    }
}

/**
 * Draws a 4 dp line with a played segment and a round thumb, vertically centered in a 28 dp box.
 * It only displays progress and handles no input.
 */
@Composable
private fun ProgressBar(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp),
        ) {
            // The background line spans the full width; a strokeWidth equal to the canvas height
            // makes the line fill that height.
            drawLine(
                color = creamMuted.copy(alpha = 0.35f),
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width, size.height / 2f),
                strokeWidth = size.height,
                cap = StrokeCap.Round,
            )
            // The played segment runs from 0 to width × progress, so progress must already be in
            // 0..1.
            drawLine(
                color = amber,
                start = Offset(0f, size.height / 2f),
                end = Offset(size.width * progress, size.height / 2f),
                strokeWidth = size.height,
                cap = StrokeCap.Round,
            )
        }
        // Thumb sits at the right edge of a box as wide as the played fraction
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0.01f, 1f))
                .height(28.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Because of the 0.01 lower bound, the wrapping box keeps a nonzero width at progress
            // 0, and this 14 dp thumb is placed at its right edge.
            Box(
                modifier = Modifier
                    .size(14.dp)
                    .clip(CircleShape)
                    .background(cream),
            )
        }
    }
}

/**
 * Backdrop of 48 vertical bars over a vertical gradient. Bar heights follow a sine pattern shifted
 * by progress, so the shape drifts as the track plays. Bars left of the progress point are
 * brighter, and all bars are shorter when paused.
 */
@Composable
private fun WaveformPlane(
    modifier: Modifier,
    progress: Float,
    playing: Boolean,
) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        drawRect(
            brush = Brush.verticalGradient(
                listOf(charcoalElevated, Color(0xFF2A2218), charcoal),
            ),
        )
        val bars = 48
        // Each bar is w/76.8 wide while bars are spaced w/48 apart, which leaves gaps. Example: w
        // = 960 px gives 12.5 px bars every 20 px.
        val barW = w / (bars * 1.6f)
        for (i in 0 until bars) {
            val x = i.toFloat() * (w / bars)
            // Across the bars, phase spans 0 to 8, giving eight humps of the absolute sine, and
            // progress adds up to 6 more, sliding the pattern. amp ranges from 0.25 to 0.80 while
            // playing and is scaled by 0.55 when paused. Example: phase 0.5 gives 0.80 playing and
            // 0.44 paused.
            val phase = (i.toFloat() / bars * 8f) + progress * 6f
            val amp = (sin(Math.PI * phase).absoluteValue.toFloat() * 0.55f + 0.25f) *
                if (playing) 1f else 0.55f
            // Bars are centered at 42% of the height and are at most 0.35 × 0.80 = 28% of it tall.
            val bh = h * 0.35f * amp
            // A bar is highlighted when i/48 is below progress. At progress 0.5, bars 0 to 23 are
            // bright, since 24/48 equals 0.5 and is not below it.
            drawLine(
                color = amber.copy(alpha = if (i.toFloat() / bars < progress) 0.55f else 0.18f),
                start = Offset(x, h * 0.42f - bh / 2f),
                end = Offset(x, h * 0.42f + bh / 2f),
                strokeWidth = barW,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * Formats seconds as minutes and zero-padded seconds, dropping fractions; NaN, infinite or
 * negative input shows 0:00. Example: 125.7 gives "2:05", and 3725 gives "62:05" because hours are
 * not split out.
 */
private fun formatTime(sec: Float): String {
    if (sec.isInfinite() || sec.isNaN() || sec < 0) return "0:00"
    return "%d:%02d".format((sec / 60).toInt(), (sec % 60).toInt())
}

// Pause icon drawn as two vertical bars.
private val PauseIcon: ImageVector by lazy {
    // lazy builds the vector once, on first use, and reuses it across recompositions.
    ImageVector.Builder(
        name = "Pause",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        addPath(
            pathData = PathBuilder().apply {
                // Each bar is a 4 × 14 rectangle in the 24-unit viewport, at x 6 to 10 and 14 to
                // 18 and y 5 to 19. When drawn, the black fill is replaced by the Icon tint.
                moveTo(6f, 5f); horizontalLineToRelative(4f); verticalLineToRelative(14f); horizontalLineTo(6f); close()
                moveTo(14f, 5f); horizontalLineToRelative(4f); verticalLineToRelative(14f); horizontalLineTo(14f); close()
            }.nodes,
            fill = SolidColor(Color.Black),
        )
    }.build()
}
