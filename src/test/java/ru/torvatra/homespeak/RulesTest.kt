/*
 * The rules and error paths that the jobs rest on, each case once: the address check, the join's
 * guards and answers, stale events, volumes and the matching of remote video.
 */
package ru.torvatra.homespeak

import android.Manifest
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.socket.client.Ack
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.time.Duration
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Most cases call Session or joinRoom directly instead of clicking. answering() builds a Socket
 * that reports itself connected and passes a fixed reply to the Ack at the end of each emit, or
 * never answers when the reply is null, so joinRoom's checks and timeout run without the server.
 * The stale cases pass Session.revision - 1 or a replaced socket and check that the current state
 * stays as it was.
 */
class RulesTest : AppTest() {
    /**
     * The id "lobby" matches a channel on the server; the name and count do not affect the join.
     */
    private val lobby = Channel("lobby", "Общий", 0)

    /** A home server that answers room:join with the given reply, or never. */
    private fun answering(reply: JSONObject?) = object : Socket(Manager(), "/", Manager.Options()) {
        // Reporting a connection lets joinRoom get past its check on the socket after the
        // acknowledgement.
        override fun connected() = true
        // Only the last argument is treated as the Ack. With a null reply it is never called, so
        // the wait ends only by timing out.
        override fun emit(event: String, vararg args: Any?): Emitter = apply { if (reply != null) (args.last() as Ack).call(reply) }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun `the address must be HTTPS with a host and no login, query or fragment`() {
        connected()
        // Each address breaks one rule: plain HTTP, no host, a login, a query, a fragment.
        for (address in listOf("http://localhost:8443", "https:///voice", "https://me@localhost:8443", "https://localhost:8443/?a=1", "https://localhost:8443/#a")) {
            server.setText(address)
            button("Подключиться к серверу").performClick()
            waitStatus("Нужен HTTPS-адрес сервера без логина и параметров.")
            // Clearing the status means the next pass must produce the message again, rather than
            // match the one left by the previous address.
            Session.showError("")
        }
        // None of the rejected addresses replaced the saved one.
        assertEquals(SERVER, Session.savedServer())
    }

    @Test
    fun `no join without a connection, without a name or while one is under way`() {
        // Without a server connection the join does nothing: no joining flag and no service.
        Session.join(lobby, "Аня")
        assertFalse(state.joining)
        assertNull(shadowOf(app).nextStartedService)
        connected()
        // A name of only spaces counts as empty.
        Session.join(lobby, "  ")
        assertEquals("Введи имя", state.status)
        assertFalse(state.joining)
        Session.join(lobby, "Аня")
        val visit = Session.revision
        // A second join while the first is still under way leaves the revision unchanged, so it
        // starts nothing new.
        Session.join(lobby, "Аня")
        assertEquals(visit, Session.revision)
        waitUntil("joined") { state.joined }
    }

    @Test
    fun `a refused microphone shows why and does not join`() {
        connected()
        name.setText("Аня")
        button("Войти в канал").performClick()
        // All three permissions are asked for together in one request.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerPermissions(granted = false)
        waitStatus("Для разговора нужен доступ к микрофону.")
        assertFalse(state.joining)
    }

    @Test
    fun `a refusal from the server shows its error and leaves`() {
        connected()
        // The server has no "attic" channel and refuses with its own error text. joinRoom calls
        // Session.leave, which stops the service, and then shows that text.
        Session.join(Channel("attic", "Чердак", 0), "Аня")
        waitStatus("Такого канала нет")
        assertFalse(state.joining)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun `a join refuses an unsafe media address and tells when the server does not answer`() {
        // One address uses the ws scheme and the other carries a login, so each fails a different
        // part of joinRoom's media address check. The check runs before LiveKit.create, so no room
        // is made.
        for (url in listOf("ws://localhost:8443", "wss://me@localhost:8443")) {
            val reply = JSONObject("""{"ok":true,"self":{"id":"a","name":"Аня"},"peers":[],"media":{"url":"$url","token":"t"}}""")
            Session.showError("")
            // The current revision is passed so that the error belongs to the current attempt and
            // is shown, not swallowed.
            Session.scope.launch { joinRoom(answering(reply), "Аня", lobby, Session.revision) }
            waitUntil(url) { state.status == "Сервер выдал небезопасный адрес медиа" }
            assertNull(Session.room)
        }
        Session.scope.launch { joinRoom(answering(null), "Аня", lobby, Session.revision) }
        // Advances the looper clock so that the unanswered acknowledgement times out, which gives
        // the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        waitUntil("the timeout") { state.status == "Сервер не ответил. Повтори вход." }
    }

    @Test
    fun `events of a replaced socket change nothing`() {
        connected()
        val old = appSocket
        // Connecting again replaces the socket, so the old one becomes stale.
        Session.connect(SERVER)
        waitUntil("connected again") { state.connected && state.channels.isNotEmpty() }
        // An empty room list from the old socket is ignored, and the two channels stay.
        ConnectRoomsUpdate(arrayOf(JSONArray()), old).run()
        Session.scope.launch { handleConnectLost(old); reportConnectError(old) }
        idle()
        assertEquals(2, state.channels.size)
        assertTrue(state.connected)
        assertEquals("Сервер доступен", state.status)
    }

    @Test
    fun `a join and room events of an earlier visit change nothing`() {
        joined()
        val room = Session.room!!
        Session.scope.launch {
            // Revision - 1 marks both the refused join and the Disconnected event as stale, so
            // neither leaves the call nor changes the status.
            joinRoom(answering(JSONObject("""{"ok":false,"error":"Старый ответ"}""")), "Аня", lobby, Session.revision - 1)
            RoomEventCollector(room, Session.revision - 1).emit(RoomEvent.Disconnected(room))
        }
        idle()
        assertTrue(state.joined)
        assertEquals("Голос и видео через сервер", state.status)
    }

    @Test
    fun `stopping an outdated call service keeps the newer call, stopping the current one ends it`() {
        joined()
        // This service belongs to the first call. Clicking the button twice then leaves and joins
        // again.
        val old = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        val join = button("Выйти из канала")
        join.performClick()
        join.performClick()
        waitUntil("joined again") { state.joined }
        old.destroy()
        assertTrue(state.joined)
        // A service started during the current call ends that call when it is destroyed.
        Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).destroy()
        assertFalse(state.joined)
    }

    @Test
    fun `volumes are clamped to 0-100 and read back by name`() {
        // 150 is clamped to 100 and -5 to 0.
        Session.setVolume("Боб", 150)
        assertEquals(100, Session.volume("Боб"))
        Session.setVolume("Боб", -5)
        assertEquals(0, Session.volume("Боб"))
        Session.setVolume("Боб", 53)
        assertEquals(53, Session.volume("Боб"))
        // A name that was never set reads back as the default of 100.
        assertEquals(100, Session.volume("Вера"))
    }

    @Test
    fun `remote video is matched on the identity before its first colon and muted video is skipped`() {
        // The room is created without connecting, which is enough to match participants and
        // tracks.
        val room = LiveKit.create(app)
        Session.room = room
        val shown = VideoTrack("shown")
        // The part of the identity before the first colon is "abc", so Session.videos("abc")
        // matches and "abc:phone" does not.
        val identity = Participant.Identity("abc:phone:2")
        room.remoteParticipants[identity] = RemoteParticipant(identity, "Боб").apply {
            trackPublications["shown"] = TrackPublication(shown)
            // The muted video track and the audio track must both be left out of the result.
            trackPublications["muted"] = TrackPublication(VideoTrack("muted"), muted = true)
            trackPublications["audio"] = TrackPublication(RemoteAudioTrack("audio"))
        }
        assertEquals(listOf(shown), Session.videos("abc"))
        assertEquals(emptyList<VideoTrack>(), Session.videos("abc:phone"))
    }
}
