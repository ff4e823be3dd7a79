/*
 * Stand-in for the LiveKit SDK's room events: the ones that the app's RoomEventCollector matches,
 * and the flow they arrive on. In the real SDK the media server causes them; here a run posts them.
 */
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class EventFlow<T> {
    private val flow = MutableSharedFlow<T>(extraBufferCapacity = 64)
    val events: SharedFlow<T> = flow

    fun post(event: T) = check(flow.tryEmit(event))
}

sealed class RoomEvent(val room: Room) {
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class TrackSubscribed(room: Room) : RoomEvent(room)
    class TrackUnsubscribed(room: Room) : RoomEvent(room)
    class TrackPublished(room: Room) : RoomEvent(room)
    class TrackUnpublished(room: Room) : RoomEvent(room)
    class TrackMuted(room: Room) : RoomEvent(room)
    class TrackUnmuted(room: Room) : RoomEvent(room)
}
