/*
 * What the tests share: MainActivity started from the manifest against the stand-in server
 * (stubs/server, started by stubs/server/run.sh), its views found as a person finds them, a second
 * person on the server, remote media put in the stand-in room, and a fresh Session after each test
 * (Session is process-wide, and Robolectric keeps one process for all of them).
 */
package ru.torvatra.homespeak

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val SERVER = "https://localhost:8443"

/** Runs the main looper, where Session's coroutines run, until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Another person: a plain Socket.IO client of the stand-in server that records what it gets. */
class Peer(val name: String) {
    val socket: Socket = IO.socket(SERVER)
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val id: String get() = socket.id()

    init {
        for (event in listOf("peer:joined", "peer:left", "peer:state")) {
            socket.on(event) { events += event to it.firstOrNull() }
        }
        socket.connect()
        waitUntil("$name connected") { socket.connected() }
    }

    fun join(roomId: String) {
        val reply = AtomicReference<JSONObject>()
        socket.emit("room:join", JSONObject().put("name", name).put("roomId", roomId).put("mediaProtocol", "sfu-v1"),
            Ack { reply.set(it.first() as JSONObject) })
        waitUntil("$name joined") { reply.get()?.getBoolean("ok") == true }
    }

    fun received(event: String) = events.filter { it.first == event }.map { it.second }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
    private val peers = mutableListOf<Peer>()
    internal val state get() = Session.state.value

    /** The socket that Session holds now. */
    private val socketField = Session::class.java.getDeclaredField("socket").apply { isAccessible = true }
    val appSocket get() = socketField.get(Session) as Socket

    private val root get() = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as LinearLayout
    val status get() = root.getChildAt(2) as TextView
    val server get() = root.children.filterIsInstance<EditText>().first()
    val name get() = root.children.filterIsInstance<EditText>().last()
    val spinner get() = root.children.filterIsInstance<Spinner>().single()
    val people get() = root.getChildAt(root.childCount - 1) as LinearLayout
    val controls get() = button("Выключить звук собеседников", "Включить звук собеседников").parent as View

    fun button(vararg texts: String) = views(root).filterIsInstance<Button>().single { it.text in texts }
    fun views(view: View): Sequence<View> = sequenceOf(view) + ((view as? ViewGroup)?.children?.flatMap(::views) ?: emptySequence())
    fun entries() = (0 until (spinner.adapter?.count ?: 0)).map { spinner.adapter.getItem(it).toString() }
    fun card(id: String) = people.children.single { it.tag == id } as LinearLayout
    fun cardName(id: String) = (card(id).getChildAt(0) as TextView)
    fun names() = people.children.map { ((it as LinearLayout).getChildAt(0) as TextView).text.toString() }.toList()
    fun waitStatus(text: String) = waitUntil("status '$text', not '${status.text}'") { status.text == text }

    fun peer(name: String, roomId: String? = null) = Peer(name).also { peers += it; if (roomId != null) it.join(roomId) }

    fun start(): MainActivity {
        app.getSharedPreferences("homespeak", Context.MODE_PRIVATE).edit().putString("server", SERVER).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    fun connected() {
        start()
        waitUntil("the channel list") { entries().isNotEmpty() }
    }

    /** Joins the selected channel as a person with the microphone already allowed would. */
    fun joined(person: String = "Аня") {
        connected()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        name.setText(person)
        button("Войти в канал").performClick()
        waitUntil("joined") { state.joined }
    }

    /** Answers the last permission request the way the person did. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    /** Puts the other person in the stand-in media room with a microphone and a camera. */
    fun inMedia(peer: Peer): RemoteParticipant {
        val room = Session.room!!
        val remote = RemoteParticipant(Participant.Identity("${peer.id}:phone"), peer.name)
        remote.trackPublications["audio"] = TrackPublication(RemoteAudioTrack("audio"))
        remote.trackPublications["video"] = TrackPublication(VideoTrack("video"))
        room.remoteParticipants[remote.identity!!] = remote
        room.events.post(RoomEvent.TrackSubscribed(room))
        shadowOf(Looper.getMainLooper()).idle()
        return remote
    }

    @After
    fun closeAll() {
        peers.forEach { it.socket.disconnect() }
        Session.leave(stopService = false)
        (socketField.get(Session) as Socket?)?.run { off(); disconnect() }
        socketField.set(Session, null)
        Session.mutable.value = UiState()
    }
}
