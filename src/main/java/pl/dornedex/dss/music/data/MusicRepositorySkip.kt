/*
 * Sends a skip request for the screen code in direction dir to the API.
 */
package pl.dornedex.dss.music.data

internal class MusicRepositorySkip(private val repository: MusicRepository, private val code: String, private val dir: Int) {
    /**
     * dir is forwarded unchanged.
     */
    suspend operator fun invoke() = repository.api.skip(code, dir)
}
