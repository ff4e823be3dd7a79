/*
 * Toggles screen sharing in the current room under the shared media lock; without a room it
 * returns, and any failure shows an error without changing state.
 */
package ru.torvatra.homespeak

import android.content.Intent
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

suspend fun toggleScreenShare(permission: Intent?) = Session.mediaLock.withLock {
    val activeRoom = Session.room ?: return@withLock
    // The direction comes from the current state: when screen is false this call enables sharing,
    // which needs the permission result.
    val enable = !Session.state.value.screen
    try {
        val params = if (enable) {
            ScreenCaptureParams(requireNotNull(permission), 2, CallService.notification(Session.context, true)) {
                Session.scope.launch { screenShareStopped() }
            }
        } else null
        // check throws when the call returns false, so state is updated and published only after
        // success.
        check(activeRoom.localParticipant.setScreenShareEnabled(enable, params))
        Session.mutable.update { it.copy(screen = enable, mediaRevision = it.mediaRevision + 1) }
        Session.publishState()
    } catch (e: Exception) {
        Session.showError("Не удалось запустить демонстрацию. Повтори выбор экрана.")
    }
}
