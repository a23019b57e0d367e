/*
 * Saves to preferences whether playback is wanted, without any API call.
 */
package pl.dornedex.dss.music.data

internal class MusicRepositorySetWantPlaying(private val repository: MusicRepository, private val want: Boolean) {
    suspend operator fun invoke() { repository.prefs.setWantPlaying(want) }
}
