/*
 * Maps LiveKit room events onto Session: reconnect notices become user messages, a disconnect
 * leaves the session, speaker changes rewrite speaking with each identity cut at its first colon
 * ("ab:1" gives "ab"), and track changes reapply volumes.
 */
package ru.torvatra.homespeak

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Реагирует на события LiveKit-комнаты, сгруппированы тематически:
// состояние самого медиа-соединения (переподключение/обрыв), говорящие, и
// публикация/подписка треков (после которых заново применяются громкости).
class RoomEventCollector(private val activeRoom: Room, private val visit: Long) : FlowCollector<RoomEvent> {
    override suspend fun emit(event: RoomEvent) {
        // Session.room and Session.revision must both still match this collector's values, so
        // events from a replaced room or an older visit cannot alter newer state.
        if (Session.room !== activeRoom || Session.revision != visit) return
        when (event) {
            is RoomEvent.Reconnecting -> Session.showError("Восстанавливаем голос и видео…")
            is RoomEvent.Reconnected -> Session.showError("Голос и видео через сервер")
            is RoomEvent.Disconnected -> {
                // A closed media connection is not retried here, so the user must join again.
                Session.leave()
                Session.showError("Медиасоединение закрыто. Войди в канал заново.")
            }
            is RoomEvent.ActiveSpeakersChanged -> Session.mutable.update { old -> old.copy(speaking = event.speakers.mapNotNull { it.identity?.value?.substringBefore(':') }.toSet()) }
            is RoomEvent.TrackSubscribed, is RoomEvent.TrackUnsubscribed, is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished, is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> {
                // После любого изменения треков заново применяем громкости
                // и увеличиваем mediaRevision, чтобы интерфейс перечитал медиа.
                Session.applyVolumes()
                Session.mutable.update { old -> old.copy(mediaRevision = old.mediaRevision + 1L) }
            }
            else -> Unit
        }
    }
}
