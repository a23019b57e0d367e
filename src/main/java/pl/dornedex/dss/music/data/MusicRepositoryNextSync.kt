package pl.dornedex.dss.music.data

internal class MusicRepositoryNextSync(private val repository: MusicRepository, private val code: String) {
    /**
     * Advances by one track; Poll applies the returned value as sync state.
     */
    suspend operator fun invoke() = repository.api.skip(code, 1)
}
