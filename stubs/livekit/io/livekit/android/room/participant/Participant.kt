/*
 * Stand-in for the LiveKit SDK's participants. The local participant publishes and unpublishes
 * its microphone, camera and screen as real publication objects, in place of the devices and the
 * media server; remote participants are the ones a run puts in a room.
 */
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

open class Participant(val identity: Identity?, val name: String?) {
    data class Identity(val value: String)

    val trackPublications = mutableMapOf<String, TrackPublication>()
}

class RemoteParticipant(identity: Identity, name: String?) : Participant(identity, name)

class LocalParticipant : Participant(null, null) {
    private var screenCapture: ScreenCaptureParams? = null

    /** The microphone stays published once it is on; while disabled its publication is muted. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        trackPublications.getOrPut("microphone") { TrackPublication(Track("microphone")) }.muted = !enabled
        return true
    }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean {
        if (enabled) trackPublications.getOrPut("camera") { TrackPublication(VideoTrack("camera")) }
        else trackPublications.remove("camera")
        return true
    }

    /** Sharing starts only with the system's capture consent in screenCaptureParams. */
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        if (!enabled) {
            trackPublications.remove("screen")
            screenCapture = null
            return true
        }
        screenCapture = screenCaptureParams ?: return false
        trackPublications["screen"] = TrackPublication(VideoTrack("screen"))
        return true
    }

    /** The capture ending on its own (the system's stop): the screen is unpublished and told so. */
    fun stopScreenCapture() {
        val params = screenCapture ?: return
        trackPublications.remove("screen")
        screenCapture = null
        params.onStop()
    }
}
