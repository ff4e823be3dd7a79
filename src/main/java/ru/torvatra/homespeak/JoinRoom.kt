/*
 * Joins a channel in two steps: a room:join acknowledgement over the socket, then a LiveKit
 * connection to the media address and token that reply carries. The visit argument is compared
 * with Session.revision after the waits, so a join that has been superseded stops and leaves
 * shared state alone. On success it fills Session.selfId, room, roomEvents and the people list,
 * saves the name and marks the state joined. When the current attempt fails, it calls
 * Session.leave and then shows the message.
 */
package ru.torvatra.homespeak

import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection
import org.json.JSONArray
import org.json.JSONObject

suspend fun joinRoom(client: Socket, name: String, channel: Channel, visit: Long) {
    try {
        val response = Session.acknowledgement(
            client, "room:join",
            JSONObject()
                .put("name", name.trim())
                .put("roomId", channel.id)
                .put("muted", false)
                .put("mediaProtocol", "sfu-v1")
        )
        if (!response.optBoolean("ok")) error(
            response.optString("error", "Вход не удался")
        )
        // The acknowledgement may arrive after the user left or rejoined; a changed revision or a
        // dropped socket means this reply belongs to a stale attempt.
        if (visit != Session.revision || !client.connected()) error("Вход отменён")
        val media = response.getJSONObject("media")
        val mediaUri = URI(media.getString("url"))
        // Only a secure media address without embedded credentials is accepted
        if (mediaUri.scheme != "wss" || mediaUri.userInfo != null) {
            error("Сервер выдал небезопасный адрес медиа")
        }
        Session.selfId = response.getJSONObject("self").getString("id")
        val peerArray = response.getJSONArray("peers")
        // The people list always starts with self, followed by the peers in the order the server
        // listed them.
        Session.mutable.update {
            it.copy(
                people = listOf(Session.person(response.getJSONObject("self"))) +
                    (0 until peerArray.length()).map { index ->
                        Session.person(peerArray.getJSONObject(index))
                    }
            )
        }
        val iceArray = media.optJSONArray("iceServers") ?: JSONArray()
        val servers = (0 until iceArray.length()).map { index ->
            val server = iceArray.getJSONObject(index)
            // urls may be an array or a single value; a lone value becomes a one-element list.
            val uris = server.get("urls").let { value ->
                if (value is JSONArray) {
                    (0 until value.length()).map { child -> value.getString(child) }
                } else listOf(value.toString())
            }
            PeerConnection.IceServer.builder(uris)
                .setUsername(server.optString("username"))
                .setPassword(server.optString("credential"))
                .createIceServer()
        }
        val room = LiveKit.create(
            Session.context,
            options = RoomOptions(
                adaptiveStream = false,
                dynacast = false,
                audioTrackCaptureDefaults = LocalAudioTrackOptions(
                    noiseSuppression = true
                )
            )
        )
        Session.room = room
        // The event collector is started before connect, kept in Session.roomEvents, and receives
        // the same visit number as this join.
        Session.roomEvents = Session.scope.launch {
            RoomEventListener(room, visit).run()
        }
        room.connect(
            url = mediaUri.toString(),
            token = media.getString("token"),
            options = ConnectOptions(
                iceServers = servers,
                audio = true
            )
        )
        // connect suspends as well, so staleness is checked again before the name is saved and
        // joined is set.
        if (visit != Session.revision) error("Вход отменён")
        Session.prefs.edit().putString("name", name.trim()).apply()
        Session.mutable.update {
            it.copy(
                joining = false,
                joined = true,
                status = "Голос и видео через сервер"
            )
        }
    } catch (error: Exception) {
        // A stale attempt swallows its error, so it cannot leave or show errors over a newer join.
        if (visit == Session.revision) {
            val message = if (error is TimeoutCancellationException) {
                "Сервер не ответил. Повтори вход."
            } else error.message ?: "Не удалось войти"
            Session.leave()
            Session.showError(message)
        }
    }
}
