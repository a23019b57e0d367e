/*
 * One snapshot the updater publishes; the defaults mean nothing is available or downloading.
 */
package pl.dornedex.dss.music.update

data class UpdateUiState(
    val available: Boolean = false,
    val manifest: UpdateManifest? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val error: String? = null
)
