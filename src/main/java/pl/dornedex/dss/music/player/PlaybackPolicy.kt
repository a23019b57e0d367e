package pl.dornedex.dss.music.player

/** Decides how a server sync is applied to the local player. Pure, so it can be tested alone. */
object PlaybackPolicy {
    sealed interface SyncDecision {
        data class PlayQueue(val tracks: List<QueueTrack>) : SyncDecision
        data class Append(val tracks: List<QueueTrack>) : SyncDecision
        data object Noop : SyncDecision
    }

    fun decideSyncAction(
        syncTrackUrl: String?,
        currentNativeUrl: String?,
        queue: List<QueueTrack>,
    ): SyncDecision = when {
        queue.isEmpty() -> SyncDecision.Noop
        // The engine already plays the server's track: only extend the queue, so the track is
        // never restarted mid-play.
        currentNativeUrl != null && currentNativeUrl == syncTrackUrl -> SyncDecision.Append(queue)
        // Nothing loaded, or the server moved on (seek or skip elsewhere): follow the server.
        else -> SyncDecision.PlayQueue(queue)
    }
}
