/*
 * Stand-in for the LiveKit Android SDK's entry point (not served for the JVM here): creates the
 * stand-in Room and holds the option classes that the app passes to it.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrackOptions
import livekit.org.webrtc.PeerConnection

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()) = Room()
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
)

/** audio = true publishes the microphone as soon as the room is connected. */
data class ConnectOptions(
    val iceServers: List<PeerConnection.IceServer>? = null,
    val audio: Boolean = false,
)
