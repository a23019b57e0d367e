/*
 * Pairs the screen with a code the user typed. The trimmed code is registered on the IO
 * dispatcher. On success the UI state is marked paired with the fetched catalog, then the loops
 * start and one poll runs. Any failure clears loading and shows its message.
 */
package pl.dornedex.dss.music.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MusicRepositoryPair(private val rawCode: String, private val repository: MusicRepository) {
    suspend operator fun invoke() {
        val code = rawCode.trim()
        // Whitespace-only input counts as blank and sets an error without starting loading or
        // calling the server.
        if (code.isBlank()) {
            repository._ui.value = repository._ui.value.copy(error = "Podaj screenCode")
            return
        }
        repository._ui.value = repository._ui.value.copy(loading = true, error = null)
        runCatching { withContext(Dispatchers.IO) { MusicRepositoryRegister(repository, code)() } }
            .onSuccess { cat ->
                repository._ui.value = repository._ui.value.copy(
                    loading = false, paired = true, screenCode = code, catalog = cat, error = null,
                )
                // Zastosuj stan synchronizacji dołączony do katalogu.
                cat.sync?.let { repository.applySync(it) }
                repository.startLoops()
                repository.pollOnce()
            }
            .onFailure {
                repository._ui.value = repository._ui.value.copy(loading = false, error = it.message ?: "Parowanie nieudane")
            }
    }
}
