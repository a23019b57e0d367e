/*
 * Flips the track's dislike on the server by file. Disliked tracks are undisliked and all others
 * are disliked.
 */
package pl.dornedex.dss.music.data

internal class MusicRepositoryToggleDislike(private val track: LibraryTrack, private val repository: MusicRepository, private val code: String) {
    suspend operator fun invoke() = if (track.disliked) repository.api.undislike(code, track.file) else repository.api.dislike(code, track.file)
}
