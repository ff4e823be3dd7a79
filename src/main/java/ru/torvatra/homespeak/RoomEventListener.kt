package ru.torvatra.homespeak

import io.livekit.android.room.Room

// Подписка на события LiveKit-комнаты: собирает их в RoomEventCollector,
// пока корутина не будет отменена.
class RoomEventListener(private val activeRoom: Room, private val visit: Long) { suspend fun run() { activeRoom.events.events.collect(RoomEventCollector(activeRoom, visit)) } }
