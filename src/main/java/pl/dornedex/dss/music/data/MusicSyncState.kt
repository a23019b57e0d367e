/*
 * Immutable snapshot of playlist, track position and timing values, plus upcoming tracks.
 */
package pl.dornedex.dss.music.data

/**
 * The current track may be null, and upcoming is empty unless given.
 */
data class MusicSyncState(
    val playlistKey: String,
    val playlistName: String,
    val trackCount: Int,
    val index: Int,
    val positionSec: Double,
    val durationSec: Double,
    val serverNow: Long,
    val anchorAt: Long,
    val track: LibraryTrack?,
    val upcoming: List<LibraryTrack> = emptyList(),
)
