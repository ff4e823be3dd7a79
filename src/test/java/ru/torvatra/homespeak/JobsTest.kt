/*
 * One short test for each thing the app does, each through MainActivity as a person
 * uses it, against the stand-in server and the stand-in media room.
 */
package ru.torvatra.homespeak

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import io.socket.client.Manager
import java.io.File
import java.time.Duration
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts from AppTest's helpers (start, connected or joined), acts through the views or
 * through Session, then polls with waitUntil, which runs the main looper, until the status text, a
 * card or a peer's recorded events show the result. Peers are separate Socket.IO clients joined to
 * "lobby", so a test can check both what the app shows and what another member of the channel
 * receives. AppTest.closeAll resets Session after every test, so no test depends on another.
 */
class JobsTest : AppTest() {
    @Test
    fun `the start shows the form and connects to the saved server`() {
        // The name is stored before start() so that the form opens already filled in; start()
        // itself stores only the server address.
        app.getSharedPreferences("homespeak", 0).edit().putString("name", "Аня").commit()
        start()
        assertTrue(app is HomeSpeakApp)
        assertEquals(SERVER, server.text.toString())
        assertEquals("Аня", name.text.toString())
        assertEquals(View.GONE, controls.visibility)
        waitStatus("Сервер доступен")
        // No one has joined yet, so both counts are 0. The entries keep the order in which the
        // server sent them.
        waitUntil("channels") { entries() == listOf("Общий · 0", "Игры · 0") }
        assertTrue(button("Войти в канал").isEnabled)
    }

    @Test
    fun `a typed address is reduced to its origin, saved and connected`() {
        start()
        // The path and trailing slash are dropped, so the saved value equals SERVER exactly.
        server.setText("https://localhost:8443/voice/")
        button("Подключиться к серверу").performClick()
        waitStatus("Сервер доступен")
        assertEquals(SERVER, Session.savedServer())
        // Nothing answers on port 1, so connecting fails and the status shows the connection-error
        // text.
        server.setText("https://localhost:1")
        button("Подключиться к серверу").performClick()
        waitStatus("Не удалось подключиться. Проверь адрес, HTTPS и сеть.")
    }

    @Test
    fun `a channel list update keeps the chosen channel`() {
        connected()
        // The second channel is chosen before the update arrives. When Боб joins "lobby", only the
        // first count changes (0 to 1), and the selection has to stay at index 1.
        spinner.setSelection(1)
        peer("Боб", "lobby")
        waitUntil("the new count") { entries() == listOf("Общий · 1", "Игры · 0") }
        assertEquals(1, spinner.selectedItemPosition)
    }

    @Test
    fun `joining asks for the microphone, lists the people and connects the media room`() {
        // Боб is already in "lobby" when Аня joins, so he comes back in her join reply's peer list
        // rather than through a peer:joined event.
        val bob = peer("Боб", "lobby")
        connected()
        // The surrounding spaces check that joinRoom trims the name: " Аня " becomes "Аня" in the
        // saved preference and in the peer:joined payload that Боб receives.
        name.setText(" Аня ")
        button("Войти в канал").performClick()
        // The join button asks for the microphone first, and the join goes on only after this
        // granted answer.
        answerPermissions(granted = true)
        waitStatus("Голос и видео через сервер")
        // Self comes first and is marked "(ты)", followed by the peers, which is the order
        // joinRoom builds.
        assertEquals(listOf("Аня (ты)", "Боб"), names())
        assertEquals(listOf("Аня"), bob.received("peer:joined").map { (it as JSONObject).getString("name") })
        assertTrue(Session.room!!.connected)
        // The room URL is the wss address from the join reply's media object.
        assertEquals("wss://localhost:8443", Session.room!!.url)
        assertEquals("Аня", Session.savedName())
        assertEquals(View.VISIBLE, controls.visibility)
        assertTrue(button("Выйти из канала").isEnabled)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun `the same button leaves the channel`() {
        val bob = peer("Боб", "lobby")
        joined()
        // The id is read while still joined, because Боб's peer:left payload is compared with it.
        val self = Session.selfId
        button("Выйти из канала").performClick()
        // peer:left carries only the leaving person's id, so the list must hold exactly that one
        // value.
        waitUntil("peer:left") { bob.received("peer:left") == listOf(self) }
        assertFalse(state.joined)
        assertEquals(0, people.childCount)
        assertEquals(View.GONE, controls.visibility)
        assertEquals("Выбери канал", status.text)
        assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun `the cards follow the others and show who speaks`() {
        joined()
        // Боб joins after Аня, so his card can only come from a peer:joined event, not from the
        // join reply.
        val bob = peer("Боб", "lobby")
        waitUntil("Боб's card") { people.childCount == 2 }
        // Боб's own peer:state reaches Аня's app and changes the label on his card.
        bob.socket.emit("peer:state", JSONObject().put("muted", true))
        waitUntil("Боб muted") { cardName(bob.id).text == "Боб · микрофон выключен" }
        val room = Session.room!!
        // inMedia first gives Боб a media participant, then he is reported as the active speaker.
        // His name is no longer white, while Аня's stays white.
        room.events.post(RoomEvent.ActiveSpeakersChanged(room, listOf(inMedia(bob))))
        waitUntil("Боб speaking") { cardName(bob.id).currentTextColor != Color.WHITE }
        assertEquals(Color.WHITE, cardName(Session.selfId!!).currentTextColor)
        // A room:leave from Боб removes his card, leaving only Аня's.
        bob.socket.emit("room:leave")
        waitUntil("Боб gone") { people.childCount == 1 }
    }

    @Test
    fun `mute and unmute the microphone`() {
        val bob = peer("Боб", "lobby")
        joined()
        button("Выключить микрофон").performClick()
        waitUntil("muted") { cardName(Session.selfId!!).text == "Аня (ты) · микрофон выключен" }
        // The published microphone track is muted locally, and the change is also sent to Боб as a
        // peer:state with muted set to true.
        assertTrue(Session.room!!.localParticipant.trackPublications["microphone"]!!.muted)
        waitUntil("peer:state") { bob.received("peer:state").any { (it as JSONObject).getBoolean("muted") } }
        button("Включить микрофон").performClick()
        waitUntil("unmuted") { cardName(Session.selfId!!).text == "Аня (ты)" }
        // After unmuting, the button shows its "turn off" text again.
        assertEquals("Выключить микрофон", button("Выключить микрофон", "Включить микрофон").text)
    }

    @Test
    fun `the camera asks for its permission and shows on the own card`() {
        val bob = peer("Боб", "lobby")
        joined()
        // Turning the camera on asks for the camera permission, and the granted answer lets it
        // start.
        button("Включить камеру").performClick()
        answerPermissions(granted = true)
        waitUntil("camera on") { button("Включить камеру", "Выключить камеру").text == "Выключить камеру" }
        // Exactly one renderer appears on Аня's own card, and it must already be initialized.
        val renderer = views(card(Session.selfId!!)).filterIsInstance<SurfaceViewRenderer>().single()
        assertTrue(renderer.initialized)
        waitUntil("peer:state") { bob.received("peer:state").any { (it as JSONObject).getBoolean("camera") } }
        button("Выключить камеру").performClick()
        // Turning the camera off removes the renderer from the card.
        waitUntil("camera off") { views(card(Session.selfId!!)).none { it is SurfaceViewRenderer } }
    }

    @Test
    fun `screen sharing starts with the capture consent and stops by the button or the capture`() {
        joined()
        // Round 0 stops sharing with the button. Round 1 stops the capture directly, which goes
        // through the ScreenCaptureParams callback to screenShareStopped.
        repeat(2) { round ->
            button("Демонстрировать экран").performClick()
            val request = shadowOf(activity).nextStartedActivityForResult
            // The consent Intent becomes the permission passed to toggleScreenShare, where
            // requireNotNull needs it to enable sharing.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent("consent"))
            waitUntil("sharing") { button("Демонстрировать экран", "Остановить демонстрацию").text == "Остановить демонстрацию" }
            // The shared screen is the only renderer on Аня's card, since the camera is off.
            assertEquals(1, views(card(Session.selfId!!)).count { it is SurfaceViewRenderer })
            if (round == 0) button("Остановить демонстрацию").performClick()
            else Session.room!!.localParticipant.stopScreenCapture()
            waitUntil("sharing off") { button("Демонстрировать экран", "Остановить демонстрацию").text == "Демонстрировать экран" }
            // Either way of stopping must leave state.screen false.
            assertFalse(state.screen)
        }
    }

    @Test
    fun `deafen silences every other person and undeafen restores them`() {
        val bob = peer("Боб", "lobby")
        joined()
        val audio = inMedia(bob).trackPublications["audio"]!!.track as RemoteAudioTrack
        button("Выключить звук собеседников").performClick()
        // Muting the others sets Боб's track volume to exactly 0.0, with zero tolerance.
        assertEquals(0.0, audio.volume, 0.0)
        button("Включить звук собеседников").performClick()
        // Unmuting restores the track to 1.0, which is Боб's stored volume of 100%.
        assertEquals(1.0, audio.volume, 0.0)
    }

    @Test
    fun `the slider on another person's card sets that person's volume`() {
        val bob = peer("Боб", "lobby")
        joined()
        val audio = inMedia(bob).trackPublications["audio"]!!.track as RemoteAudioTrack
        val slider = views(card(bob.id)).filterIsInstance<SeekBar>().single()
        // The listener is called directly as a user change. Progress 40 becomes a track volume of
        // 0.4 and is stored under the name "Боб".
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 40, true)
        assertEquals(0.4, audio.volume, 0.0)
        assertEquals(40, Session.volume("Боб"))
        assertTrue(views(card(bob.id)).any { it is TextView && it.text == "Громкость: 40%" })
        // Only other people's cards have a volume slider.
        assertTrue(views(card(Session.selfId!!)).none { it is SeekBar })
    }

    @Test
    fun `the ping shows after the status`() {
        connected()
        // Advances the looper clock by one five-second pingLoop interval, so the next ping pass
        // can run without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The ping is added to the status as " · N мс".
        waitUntil("the ping") { Regex("Сервер доступен · \\d+ мс").matches(status.text) }
    }

    @Test
    fun `a lost connection leaves the call and the server is up again after reconnection`() {
        val bob = peer("Боб", "lobby")
        joined()
        val engine = Manager::class.java.getDeclaredField("engine").apply { isAccessible = true }
        (engine.get(appSocket.io()) as io.socket.engineio.client.Socket).close()
        waitStatus("Связь потеряна. Переподключаемся…")
        assertFalse(state.joined)
        // The server drops Аня from the channel, and Боб receives exactly one peer:left.
        waitUntil("peer:left") { bob.received("peer:left").size == 1 }
        // The app reconnects on its own, and the status goes back to reachable.
        waitStatus("Сервер доступен")
    }

    @Test
    fun `the admin probe is acknowledged`() {
        connected()
        val log = File("stubs/server/local/server.log")
        // The server writes this line to its log when the app's socket, identified by its id,
        // acknowledges admin:probe.
        waitUntil("the acknowledgement") { log.readText().contains("admin:probe acknowledged by ${appSocket.id()}") }
    }

    @Test
    fun `the call notification names the channel and its leave action ends the call`() {
        val bob = peer("Боб", "lobby")
        joined()
        // The service is started as its first start command (id 1), and its foreground
        // notification is read back.
        val service = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("HomeSpeak — голосовой канал", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Общий", notification.extras.getString(Notification.EXTRA_TEXT))
        // The notification is marked ongoing, so it stays while the call lasts.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Leaving is the notification's only action.
        val leave = notification.actions.single()
        assertEquals("Выйти", leave.title)
        // The leave action's Intent is sent back as start command 2. It ends the call and stops
        // the service.
        service.withIntent(shadowOf(leave.actionIntent).savedIntent).startCommand(0, 2)
        assertFalse(state.joined)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        waitUntil("peer:left") { bob.received("peer:left").size == 1 }
    }

    @Test
    fun `media room events tell of the connection and refresh the media`() {
        val bob = peer("Боб", "lobby")
        joined()
        val room = Session.room!!
        room.events.post(RoomEvent.Reconnecting(room))
        // A media reconnect shows its own status, and Reconnected restores the joined status.
        waitStatus("Восстанавливаем голос и видео…")
        room.events.post(RoomEvent.Reconnected(room))
        waitStatus("Голос и видео через сервер")
        // The volume is set before Боб has media. When his track is subscribed, inMedia's event
        // applies 30 as 0.3.
        Session.setVolume("Боб", 30)
        val audio = inMedia(bob).trackPublications["audio"]!!.track as RemoteAudioTrack
        assertEquals(0.3, audio.volume, 0.0)
        // Боб's camera track is shown as one renderer on his card.
        assertEquals(1, views(card(bob.id)).count { it is SurfaceViewRenderer })
        // A media disconnect ends the call: joined is cleared and Session.room becomes null.
        room.events.post(RoomEvent.Disconnected(room))
        waitStatus("Медиасоединение закрыто. Войди в канал заново.")
        assertFalse(state.joined)
        assertNull(Session.room)
    }
}
