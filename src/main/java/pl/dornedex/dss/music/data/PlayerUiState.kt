package pl.dornedex.dss.music.data

import pl.dornedex.dss.music.player.PlaybackStatus

/** Combined UI state for the player screen. */
data class PlayerUiState(
    val screenCode: String? = null,
    val sessionReady: Boolean = false,
    val pairing: Boolean = false,
    val offline: Boolean = false,
    val sync: MusicSyncState? = null,
    val catalog: MusicCatalog? = null,
    val playing: Boolean = false,
    val error: String? = null,
    val loading: Boolean = true,
    val needsPairing: Boolean = false,
    val paired: Boolean = false,
    val playback: PlaybackStatus = PlaybackStatus(),
)
