/*
 * Polls the sync state once for a stored screen code. With no code it returns, and a failed fetch
 * is silently ignored.
 */
package pl.dornedex.dss.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MusicRepositoryPoll(private val repository: MusicRepository) {
    suspend operator fun invoke() {
        val code = repository.prefs.getScreenCode() ?: return
        runCatching {
            withContext(Dispatchers.IO) { MusicRepositoryNextSync(repository, code)() }
        }.getOrNull()?.let { repository.applySync(it) }
    }
}
