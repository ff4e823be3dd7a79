/*
 * Stand-in for the LiveKit room, in place of the SDK and the media server (SFU) behind it. It
 * records the address, token and options it is connected with; the remote participants and the
 * room events are the ones that a run puts in place (remoteParticipants, events.post): it invents
 * none of them.
 */
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.EventFlow
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import livekit.org.webrtc.SurfaceViewRenderer

class Room {
    val localParticipant = LocalParticipant()
    val remoteParticipants = mutableMapOf<Participant.Identity, RemoteParticipant>()
    val events = EventFlow<RoomEvent>()
    var url: String? = null
        private set
    var token: String? = null
        private set
    var connectOptions: ConnectOptions? = null
        private set
    var connected = false
        private set

    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        this.url = url
        this.token = token
        connectOptions = options
        connected = true
        if (options.audio) localParticipant.setMicrophoneEnabled(true)
    }

    fun initVideoRenderer(viewRenderer: SurfaceViewRenderer) = viewRenderer.init()

    /** Leaves the media server: the local publications end with the connection. */
    fun disconnect() {
        connected = false
        localParticipant.trackPublications.clear()
    }

    fun release() {
        disconnect()
        remoteParticipants.clear()
    }
}
