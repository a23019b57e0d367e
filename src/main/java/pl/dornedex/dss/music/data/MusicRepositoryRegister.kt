/*
 * Registers the screen, then saves the code to preferences and the playback engine and fetches its
 * catalog. If registration throws, nothing is saved.
 */
package pl.dornedex.dss.music.data

import pl.dornedex.dss.music.player.PlaybackEngine

internal class MusicRepositoryRegister(private val repository: MusicRepository, private val code: String) {
    suspend operator fun invoke(): MusicCatalog {
        repository.api.register(code, repository.buildClientInfo())
        repository.prefs.setScreenCode(code)
        PlaybackEngine.setScreenCode(code)
        return repository.api.getCatalog(code)
    }
}
