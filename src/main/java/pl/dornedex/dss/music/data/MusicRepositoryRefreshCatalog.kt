/*
 * Fetches the catalog for the given screen code from the API.
 */
package pl.dornedex.dss.music.data

internal class MusicRepositoryRefreshCatalog(private val repository: MusicRepository, private val code: String) {
    suspend operator fun invoke() = repository.api.getCatalog(code)
}
