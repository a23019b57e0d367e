/*
 * Collects playback statuses and copies only their playing flag into the UI state, keeping every
 * other field as it was.
 */
package pl.dornedex.dss.music.data

import kotlinx.coroutines.flow.FlowCollector
import pl.dornedex.dss.music.player.PlaybackStatus

internal class MusicRepositoryStatusCollector(private val repository: MusicRepository) : FlowCollector<PlaybackStatus> {
    override suspend fun emit(st: PlaybackStatus) {
        repository._ui.value = repository._ui.value.copy(playing = st.playing)
    }
}
