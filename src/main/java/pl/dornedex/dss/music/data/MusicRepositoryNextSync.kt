package pl.dornedex.dss.music.data

internal class MusicRepositoryNextSync(private val repository: MusicRepository, private val code: String) {
    /**
     * Reads the server's sync state without moving it; Poll applies the returned value.
     */
    suspend operator fun invoke() = repository.api.getMusicSync(MusicRepository.LOOKAHEAD)
}
