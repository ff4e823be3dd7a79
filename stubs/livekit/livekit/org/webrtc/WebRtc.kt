/*
 * Stand-in for the parts of LiveKit's WebRTC build that the app names: the ICE server description
 * and the video renderer view. WebRTC's native code does not run on the JVM, so nothing is drawn.
 */
package livekit.org.webrtc

import android.content.Context
import android.view.SurfaceView

class PeerConnection {
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context) {
    var initialized = false
        private set

    fun init() {
        initialized = true
    }

    fun release() {
        initialized = false
    }
}
