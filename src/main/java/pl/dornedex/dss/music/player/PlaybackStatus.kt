package pl.dornedex.dss.music.player

/**
 * Snapshot of the engine for the UI and the heartbeat. Times are in seconds; duration is 0 while
 * unknown. url, title, file and index come from the current item's QueueTrack.
 */
data class PlaybackStatus(
    val playing: Boolean = false,
    val currentTime: Double = 0.0,
    val duration: Double = 0.0,
    val url: String? = null,
    val title: String? = null,
    val file: String? = null,
    val index: Int? = null,
)
