package pl.dornedex.dss.music.player

/** One entry of the engine's queue; url doubles as the media id, so it is unique per queue. */
data class QueueTrack(
    val url: String,
    val title: String?,
    val subtitle: String?,
    val file: String?,
    val index: Int?,
)
