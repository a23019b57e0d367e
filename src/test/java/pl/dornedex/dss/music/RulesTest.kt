/*
 * Unit-checks two pure rules without Android: pairing-code normalisation and validation, and the
 * sync decision to keep, replace or append to the player's queue.
 */
package pl.dornedex.dss.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.dornedex.dss.music.data.isPairingCode
import pl.dornedex.dss.music.data.normalizePairingCode
import pl.dornedex.dss.music.player.PlaybackPolicy
import pl.dornedex.dss.music.player.PlaybackPolicy.SyncDecision
import pl.dornedex.dss.music.player.QueueTrack

class RulesTest {
    private fun track(n: Int) = QueueTrack("http://h/$n.wav", "T$n", null, "$n.mp3", n)

    @Test
    fun pairingCodeAcceptsTheTvCodeWithOrWithoutPrefixInAnyCase() {
        // Spaces inside or around the code, and a missing or lower-case prefix, all normalise to
        // the one canonical form.
        for (typed in listOf("SCREEN-123456", " screen-123456 ", "123456", "123 456")) {
            assertEquals("SCREEN-123456", normalizePairingCode(typed))
            assertTrue(typed, isPairingCode(normalizePairingCode(typed)))
        }
        for (typed in listOf("SCREEN-", "SCREEN-12345", "1234567", "SCREEN-12a456", "TV-123456")) {
            assertFalse(typed, isPairingCode(normalizePairingCode(typed)))
        }
    }

    @Test
    fun syncNeverRestartsThePlayingTrackAndFollowsAServerMove() {
        val queue = listOf(track(1), track(2))
        // Same url playing and reported by the server appends and keeps the current track. A
        // different or missing server url replays the queue, and an empty queue does nothing.
        assertEquals(SyncDecision.Append(queue), PlaybackPolicy.decideSyncAction(track(1).url, track(1).url, queue))
        assertEquals(SyncDecision.PlayQueue(queue), PlaybackPolicy.decideSyncAction(track(1).url, track(5).url, queue))
        assertEquals(SyncDecision.PlayQueue(queue), PlaybackPolicy.decideSyncAction(track(1).url, null, queue))
        assertEquals(SyncDecision.Noop, PlaybackPolicy.decideSyncAction(null, track(1).url, emptyList()))
    }
}
