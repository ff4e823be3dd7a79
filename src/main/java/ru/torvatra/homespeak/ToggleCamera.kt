/*
 * Flips the local camera under the shared media lock, then records it, starts the call service and
 * publishes state; any failure shows an error.
 */
package ru.torvatra.homespeak

import android.content.Intent

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

internal suspend fun toggleCamera() {
    Session.mediaLock.withLock {
        try {
            val room = Session.room ?: return@withLock
            val enabled = !Session.state.value.camera
            // check throws when the call returns false, skipping the state update so the catch
            // reports it.
            check(room.localParticipant.setCameraEnabled(enabled))
            Session.mutable.update { it.copy(camera = enabled, mediaRevision = it.mediaRevision + 1) }
            Session.context.startService(Intent(Session.context, CallService::class.java))
            Session.publishState()
        } catch (e: Exception) {
            Session.showError("Не удалось переключить камеру")
        }
    }
}
