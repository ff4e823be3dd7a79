/*
 * Stand-in for the LiveKit SDK's tracks and publications: a video track keeps the renderers that
 * draw it, a remote audio track the volume last set. No media flows through them.
 */
package io.livekit.android.room.track

import livekit.org.webrtc.SurfaceViewRenderer

class TrackPublication(val track: Track?, var muted: Boolean = false)

open class Track(val name: String)

class VideoTrack(name: String) : Track(name) {
    val renderers = mutableListOf<SurfaceViewRenderer>()

    fun addRenderer(renderer: SurfaceViewRenderer) {
        renderers += renderer
    }

    fun removeRenderer(renderer: SurfaceViewRenderer) {
        renderers -= renderer
    }
}

class RemoteAudioTrack(name: String) : Track(name) {
    var volume = 1.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

data class LocalAudioTrackOptions(val noiseSuppression: Boolean = true)
