/*
 * Toggles the microphone while holding Session.mediaLock so toggles cannot interleave. The state
 * flips and is published only after the room confirms the change; otherwise an error is shown and
 * muted keeps its old value.
 */
package ru.torvatra.homespeak

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

suspend fun toggleMute() {
    Session.mediaLock.withLock {
        try {
            val room = Session.room ?: return
            val next = !Session.state.value.muted
            // The microphone is enabled exactly when the new state is unmuted
            check(room.localParticipant.setMicrophoneEnabled(!next))
            Session.mutable.update { it.copy(muted = next) }
            Session.publishState()
        } catch (e: Exception) {
            Session.showError("Не удалось переключить микрофон")
        }
    }
}
