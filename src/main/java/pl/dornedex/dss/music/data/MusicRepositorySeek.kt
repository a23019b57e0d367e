/*
 * Sends a seek to the given index for this screen code to the API.
 */
package pl.dornedex.dss.music.data

internal class MusicRepositorySeek(private val repository: MusicRepository, private val code: String, private val index: Int) {
    suspend operator fun invoke() = repository.api.seek(code, index)
}
