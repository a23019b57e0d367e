/*
 * Playlist snapshot with its tracks, where dislikes default to empty and sync state to null.
 */
package pl.dornedex.dss.music.data

data class MusicCatalog(
    val playlistKey: String,
    val playlistName: String,
    val trackCount: Int,
    val tracks: List<LibraryTrack>,
    val dislikes: List<String> = emptyList(),
    val sync: MusicSyncState? = null,
)
