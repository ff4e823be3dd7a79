/*
 * Keeps a single process-wide voice session: a Socket.IO connection to one HTTPS server for
 * signalling, plus an optional LiveKit room for media, with all observable state published through
 * one StateFlow of UiState. connect validates and normalises the address, tears down any previous
 * socket and room, then registers handlers that each receive the socket they were bound to. join
 * and leave bump a shared revision counter so work started for an earlier visit can be told apart
 * from the current one. initialize must run before anything that reads prefs or starts the call
 * service.
 */
package ru.torvatra.homespeak

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal object Session {
    lateinit var context: Context
    private var socket: Socket? = null
    var room: Room? = null
    /**
     * SupervisorJob keeps one failing handler coroutine from cancelling the others, and
     * Main.immediate runs launches already on the main thread without re-dispatching.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var joinJob: Job? = null
    private var pingJob: Job? = null
    val mediaLock = Mutex()
    var selfId: String? = null
    /**
     * Incremented by both join and leave, so a value captured by one join differs from the current
     * one after any later join or leave.
     */
    var revision = 0L
    internal var roomEvents: Job? = null
    val serviceVersion: Long get() = revision
    val mutable = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutable.asStateFlow()

    val prefs: SharedPreferences get() = context.getSharedPreferences("homespeak", Context.MODE_PRIVATE)

    fun initialize(app: Context) {
        context = app.applicationContext
    }

    fun savedServer(): String = prefs.getString("server", "https://voice-server.example")!!
    fun savedName(): String = prefs.getString("name", "")!!
    fun showError(text: String) { mutable.update { it.copy(status = text) } }

    // True while the given client is still the active socket
    fun isCurrentConnection(client: Socket) = socket === client

    /**
     * getString throws JSONException when id or name is absent, while optBoolean reads a missing
     * muted as false.
     */
    fun person(json: JSONObject) = Person(json.getString("id"), json.getString("name"), json.optBoolean("muted"))

    fun connect(address: String) {
        try {
            val uri = URI(address.trim())
            require(
                uri.scheme == "https" && !uri.host.isNullOrBlank() &&
                    uri.userInfo == null && uri.query == null && uri.fragment == null
            ) { "Нужен HTTPS-адрес сервера без логина и параметров." }
            val origin = buildString {
                append("https://")
                append(uri.host)
                if (uri.port > 0) append(":").append(uri.port)
            }
            // Leaves any room and detaches every listener from the old socket before disconnecting
            // it, so its late events cannot reach the handlers.
            leave()
            socket?.off()
            socket?.disconnect()
            pingJob?.cancel()
            // The normalised origin is saved before the connection has been attempted.
            prefs.edit().putString("server", origin).apply()
            mutable.value = UiState()
            val opts = IO.Options().apply {
                reconnection = true
                timeout = 10_000
            }
            val ws = IO.socket(origin, opts)
            socket = ws
            // Each handler is given the socket it was registered on, so it can be checked against
            // the current socket with isCurrentConnection().
            ws.on(Socket.EVENT_CONNECT) { scope.launch { markServerOnline(ws) } }
            ws.on(Socket.EVENT_CONNECT_ERROR) { arguments ->
                Log.w("HomeSpeakConnection", "HTTPS connection failed", arguments.firstOrNull() as? Throwable)
                scope.launch { reportConnectError(ws) }
            }
            ws.on(Socket.EVENT_DISCONNECT) { scope.launch { handleConnectLost(ws) } }
            ws.on("room:list") { arguments -> scope.launch { ConnectRoomsUpdate(arguments, ws).run() } }
            ws.on("peer:joined") { arguments -> scope.launch { ConnectPersonAdded(arguments, ws).run() } }
            ws.on("peer:left") { arguments -> scope.launch { ConnectPersonLeft(ws, arguments).run() } }
            ws.on("peer:state") { arguments -> scope.launch { ConnectPersonUpdated(arguments, ws).run() } }
            // The probe is acknowledged at once with no payload, when the last argument is an Ack.
            ws.on("admin:probe") { arguments -> (arguments.lastOrNull() as? Ack)?.call() }
            ws.connect()
            pingJob = scope.launch { pingLoop(ws) }
        } catch (error: Exception) {
            showError(error.message ?: "Некорректный адрес сервера")
        }
    }

    /**
     * Emits one event and suspends until the server's acknowledgement; after 15 seconds
     * withTimeout cancels the wait with a TimeoutCancellationException.
     */
    suspend fun acknowledgement(
        client: Socket, event: String, data: JSONObject
    ): JSONObject = withTimeout(15_000) {
        suspendCancellableCoroutine { cont ->
            client.emit(event, data, Ack { arguments ->
                if (cont.isActive) {
                    val value = arguments.firstOrNull() as? JSONObject
                    // A missing or non-JSON reply is turned into an object with ok set to false
                    // and an error text.
                    cont.resume(value ?: JSONObject().put("ok", false).put("error", "Некорректный ответ сервера"))
                }
            })
        }
    }

    fun join(channel: Channel, name: String) {
        // Does nothing while a join is under way, already joined, or without a connected socket.
        if (state.value.joined || state.value.joining || !state.value.connected) return
        if (name.trim().isEmpty()) return showError("Введи имя")
        val active = socket ?: return
        revision += 1
        val visit = revision
        mutable.update {
            it.copy(
                status = "Подключаем голос и видео…", joining = true, roomName = channel.name
            )
        }
        // The foreground service is started before the room join is launched.
        context.startForegroundService(Intent(context, CallService::class.java))
        joinJob = scope.launch { joinRoom(active, name, channel, visit) }
    }

    /**
     * Cancels the pending join and room event collection before releasing the room, and clears
     * room first so readers never see a room that is being disconnected.
     */
    fun leave(stopService: Boolean = true) {
        revision += 1
        joinJob?.cancel()
        joinJob = null
        roomEvents?.cancel()
        roomEvents = null
        val previous = room
        room = null
        previous?.disconnect()
        previous?.release()
        // Sends room:leave only if a join was completed or still in progress.
        if (selfId != null || state.value.joining) socket?.emit("room:leave")
        selfId = null
        mutable.update {
            // Raising mediaRevision tells observers that the set of media tracks has changed.
            it.copy(joined = false, joining = false, people = emptyList(), muted = false, camera = false, screen = false, deafened = false, status = "Выбери канал", sharingPeers = emptySet(), mediaRevision = it.mediaRevision + 1)
        }
        if (stopService) context.stopService(Intent(context, CallService::class.java))
    }

    fun publishState() {
        // Copies the local muted flag onto this client's own entry in people, then sends all three
        // flags read from the updated state.
        mutable.update { snapshot ->
            snapshot.copy(people = snapshot.people.map { if (it.id == selfId) it.copy(muted = snapshot.muted) else it })
        }
        socket?.emit("peer:state", JSONObject()
            .put("muted", state.value.muted)
            .put("camera", state.value.camera)
            .put("sharing", state.value.screen))
    }

    fun mute() = scope.launch { toggleMute() }
    fun camera() = scope.launch { toggleCamera() }

    fun screen(permission: Intent? = null) = scope.launch { toggleScreenShare(permission) }

    fun deafen() {
        mutable.update { it.copy(deafened = !it.deafened) }
        applyVolumes()
    }

    fun volume(name: String): Int = (prefs.getFloat("volume:$name", 1f) * 100).roundToInt()
    fun setVolume(name: String, percent: Int) {
        // Stored as a fraction: 150 is clamped to 100 and saved as 1.0, while 50 is saved as 0.5
        // and read back by volume as 50.
        prefs.edit().putFloat("volume:$name", percent.coerceIn(0, 100) / 100f).apply()
        applyVolumes()
    }

    fun applyVolumes() {
        room?.remoteParticipants?.values?.forEach { participant ->
            val volume = if (state.value.deafened) 0.0 else volume(participant.name ?: "") / 100.0
            participant.trackPublications.values.forEach { publication ->
                (publication.track as? RemoteAudioTrack)?.setVolume(volume)
            }
        }
    }

    fun videos(id: String): List<VideoTrack> {
        val activeRoom = room ?: return emptyList()
        val participant: Participant? = if (id != selfId) {
            // Remote identities are matched on the part before the first colon, so an identity
            // "abc:x" matches id "abc".
            activeRoom.remoteParticipants.values.firstOrNull { it.identity?.value?.substringBefore(':') == id }
        } else {
            activeRoom.localParticipant
        }
        // Muted publications are skipped, and the result is empty when there is no room or no
        // matching participant.
        return participant?.trackPublications?.values
            ?.filter { !it.muted }
            ?.mapNotNull { it.track as? VideoTrack }
            .orEmpty()
    }
}
