/*
 * Builds the whole screen in code, keeps a voice session with a home server through Session and
 * redraws itself from Session.state. Clicks call Session directly or first pass through a
 * permission or screen-capture launcher that finishes the action in its callback. A collector that
 * runs only while the activity is started copies each state into button labels, enabled flags, the
 * channel spinner and the participant cards. The cards attach SurfaceViewRenderers to video
 * tracks, and the renderers list tracks each one so it is detached and released before cards are
 * rebuilt and when the activity is destroyed.
 */
package ru.torvatra.homespeak

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.launch

import livekit.org.webrtc.SurfaceViewRenderer

class MainActivity : ComponentActivity() {
    private lateinit var server: EditText
    private lateinit var name: EditText
    private lateinit var connect: Button
    private lateinit var join: Button
    private lateinit var mute: Button
    private lateinit var camera: Button
    private lateinit var screen: Button
    private lateinit var deafen: Button
    private lateinit var status: TextView
    private lateinit var channels: Spinner
    private lateinit var people: LinearLayout
    /**
     * Fingerprint of the people list and media revision behind the cards now on screen; the
     * collector compares against it so cards are not rebuilt on every emission.
     */
    private var renderedKey = ""
    /**
     * Keeps each renderer paired with its track so removeRenderer is called on the same track
     * before the renderer is released.
     */
    private var renderers = mutableListOf<Pair<VideoTrack, SurfaceViewRenderer>>()
    /**
     * The list the spinner adapter was built from, so spinner positions index into it; the join
     * click reads from here rather than from the newest state.
     */
    private var lastChannels: List<Channel> = emptyList()
    private val green = Color.rgb(173, 215, 112)

    /**
     * Launchers are created as fields because registerForActivityResult must be called before the
     * activity reaches STARTED.
     */
    private val permissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        // Only the microphone result decides whether to join; the notification and Bluetooth
        // permissions requested alongside it may be refused without blocking the call.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingChannel?.let { Session.join(it, name.text.toString()) }
        } else {
            Session.showError("Для разговора нужен доступ к микрофону.")
        }
        // Cleared on both outcomes so a later grant can never join a stale channel.
        pendingChannel = null
    }

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) Session.camera()
        else Session.showError("Для камеры нужно разрешить её использование.")
    }

    /**
     * The capture result is used only if the user is still in a channel, because they may have
     * left while the system consent dialog was open.
     */
    private val projection = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null && Session.state.value.joined) {
            Session.screen(result.data)
        }
    }

    /**
     * Channel chosen while the microphone permission was still missing; read by the permissions
     * callback.
     */
    private var pendingChannel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(16, 18, 23)
        window.navigationBarColor = Color.rgb(16, 18, 23)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(28))
            setBackgroundColor(Color.rgb(16, 18, 23))
        }
        // The ScrollView lets the long form scroll, and isFillViewport stretches root to at least
        // the screen height so its background fills the window.
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        root.addView(label("HomeSpeak", 30f).apply {
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(green)
        })
        root.addView(label("Твой голос. Твой сервер.", 15f))
        status = label("Подключаемся…", 14f).also { root.addView(it) }

        root.addView(label("Сервер"))
        server = EditText(this).apply {
            setSingleLine()
            setText(Session.savedServer())
            setTextColor(Color.WHITE)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            root.addView(this)
        }
        connect = button("Подключиться к серверу") { Session.connect(server.text.toString()) }
            .also { root.addView(it) }

        root.addView(label("Как тебя называть?"))
        name = EditText(this).apply {
            setSingleLine()
            setText(Session.savedName())
            setTextColor(Color.WHITE)
            // Names are cut at 32 characters as they are typed or pasted.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
            root.addView(this)
        }

        root.addView(label("Голосовой канал"))
        channels = Spinner(this).also {
            root.addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))
        }
        join = button("Войти в канал") {
            // The same button toggles: while joined or still joining it leaves, otherwise it joins
            // the selected channel. getOrNull returns null when nothing is selected (position -1),
            // and then the click does nothing.
            if (Session.state.value.joined || Session.state.value.joining) {
                Session.leave()
            } else lastChannels.getOrNull(channels.selectedItemPosition)?.let { channel ->
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    Session.join(channel, name.text.toString())
                } else {
                    pendingChannel = channel
                    val requested = mutableListOf(Manifest.permission.RECORD_AUDIO)
                    // POST_NOTIFICATIONS exists only from API 33 and BLUETOOTH_CONNECT is a
                    // runtime permission only from API 31, so older systems are not asked for
                    // them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        requested += Manifest.permission.POST_NOTIFICATIONS
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        requested += Manifest.permission.BLUETOOTH_CONNECT
                    permissions.launch(requested.toTypedArray())
                }
            }
        }.also { root.addView(it) }

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            root.addView(this)
        }
        mute = button("Выключить микрофон") { Session.mute() }.also { controls.addView(it) }
        camera = button("Включить камеру") {
            if (checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) Session.camera()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }.also { controls.addView(it) }
        screen = button("Демонстрировать экран") {
            // While sharing, calling screen() with no data stops it. Otherwise the system consent
            // screen is launched, and the projection callback starts sharing.
            if (Session.state.value.screen) {
                Session.screen()
            } else {
                val manager =
                    getSystemService(MediaProjectionManager::class.java)
                projection.launch(manager.createScreenCaptureIntent())
            }
        }.also { controls.addView(it) }
        deafen = button("Выключить звук собеседников") { Session.deafen() }
            .also { controls.addView(it) }

        root.addView(label("Участники", 20f))
        people = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(people)

        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and restarted when it starts again,
            // so views are never touched in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Session.state.collect { value ->
                    status.text = value.status + if (value.connected) {
                        // The ping is appended only while connected and when known; for example
                        // ping 42 gives the status followed by " · 42 мс".
                        value.pingMs?.let { " · $it мс" }.orEmpty()
                    } else ""
                    status.setTextColor(if (value.connected) green else Color.rgb(240, 170, 130))
                    // Joining counts as active, so the server, name and channel fields lock as
                    // soon as a join starts, not after it completes.
                    val active = value.joined || value.joining
                    server.isEnabled = !active
                    connect.isEnabled = !active
                    name.isEnabled = !active
                    channels.isEnabled = !active
                    // Leaving must always be possible, so an active session keeps the button
                    // enabled even with no channels. When connected but not active, it is enabled
                    // only if at least one channel exists.
                    join.isEnabled = value.connected && (value.channels.isNotEmpty() || active)
                    join.text = if (active) "Выйти из канала" else "Войти в канал"
                    controls.isVisible = value.joined
                    mute.text =
                        if (value.muted) "Включить микрофон" else "Выключить микрофон"
                    camera.text =
                        if (value.camera) "Выключить камеру" else "Включить камеру"
                    screen.text = if (value.screen) "Остановить демонстрацию"
                    else "Демонстрировать экран"
                    deafen.text = if (value.deafened) "Включить звук собеседников"
                    else "Выключить звук собеседников"
                    // The adapter is replaced only when the list really changes, because a new
                    // adapter resets the selection. The old selection's id is read before
                    // lastChannels is overwritten and restored by id, so a count update or reorder
                    // keeps the user's choice. If that channel is gone, indexOfFirst gives -1 and
                    // the spinner keeps its default.
                    if (lastChannels != value.channels) {
                        val selected = lastChannels.getOrNull(channels.selectedItemPosition)?.id
                        lastChannels = value.channels
                        channels.adapter = ArrayAdapter(
                            this@MainActivity, android.R.layout.simple_spinner_dropdown_item,
                            value.channels.map { "${it.name} · ${it.count}" },
                        )
                        value.channels.indexOfFirst { it.id == selected }
                            .takeIf { it >= 0 }?.let(channels::setSelection)
                    }
                    // Participant cards are rebuilt only when people or their media change
                    val nextKey = value.people.toString() + ":" + value.mediaRevision
                    // Any change in the people list's string form or a new mediaRevision rebuilds
                    // every card, including its video renderers.
                    if (nextKey != renderedKey) { renderedKey = nextKey; renderPeople(value) }
                    // Speaking highlights change often, so they are repainted on every emission
                    // without a rebuild. Each row is found through the id tag set in renderPeople,
                    // and its first child is the name label.
                    for (index in 0 until people.childCount) {
                        val row = people.getChildAt(index) as? LinearLayout ?: continue
                        val id = row.tag as? String ?: continue
                        (row.getChildAt(0) as? TextView)?.setTextColor(
                            if (id in value.speaking) green else Color.WHITE,
                        )
                    }
                }
            }
        }
        // Connects automatically only when Session is neither connected nor in a channel, so
        // recreating the activity during a call does not reconnect.
        if (!Session.state.value.connected && !Session.state.value.joined) {
            Session.connect(Session.savedServer())
        }
    }

    /**
     * Shared text style; the size is in sp and defaults to 16.
     */
    private fun label(text: String, size: Float = 16f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.rgb(232, 237, 224))
        setPadding(0, dp(8), 0, dp(8))
    }

    /**
     * Turns off all-caps so the labels keep their own casing; each click runs the given action.
     */
    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setTextColor(Color.rgb(20, 29, 17))
        backgroundTintList = ColorStateList.valueOf(green)
        setOnClickListener { action() }
    }

    private fun renderPeople(value: UiState) {
        // Old renderers are detached from their tracks first, so no track keeps drawing into a
        // view that is about to be removed.
        releaseRenderers()
        people.removeAllViews()
        value.people.forEach { person ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                tag = person.id
                setPadding(dp(12), dp(10), dp(12), dp(14))
                setBackgroundColor(Color.rgb(27, 31, 38))
                addView(TextView(this@MainActivity).apply {
                    text = person.name +
                        (if (person.id == Session.selfId) " (ты)" else "") +
                        (if (person.muted) " · микрофон выключен" else "")
                    textSize = 18f
                    setTextColor(Color.WHITE)
                })
                // Each video track gets its own 240dp renderer. It is initialised through the room
                // before the track is attached, and that step is skipped when room is null.
                Session.videos(person.id).forEach { track ->
                    SurfaceViewRenderer(this@MainActivity).also {
                        Session.room?.initVideoRenderer(it)
                        addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)))
                        track.addRenderer(it)
                        renderers.add(track to it)
                    }
                }
                // Your own card has no volume control. Volume is stored and read by person.name,
                // so participants with the same name share one setting.
                if (person.id != Session.selfId) {
                    val volumeLabel = TextView(this@MainActivity).apply {
                        text = "Громкость: ${Session.volume(person.name)}%"
                        setTextColor(Color.LTGRAY)
                    }
                    addView(volumeLabel)
                    val slider = SeekBar(this@MainActivity).apply {
                        max = 100
                        progress = Session.volume(person.name)
                        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                            override fun onProgressChanged(seek: SeekBar?, p: Int, user: Boolean) {
                                // Only user drags are forwarded. Setting progress in code for the
                                // initial value sets user to false, so it does not write the
                                // volume back.
                                if (user) {
                                    Session.setVolume(person.name, p)
                                    volumeLabel.text = "Громкость: $p%"
                                }
                            }
                            override fun onStartTrackingTouch(seek: SeekBar?) {}
                            override fun onStopTrackingTouch(seek: SeekBar?) {}
                        })
                    }
                    addView(slider)
                }
            }
            people.addView(
                row,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    bottomMargin = dp(12)
                },
            )
        }
    }

    /**
     * Converts dp to pixels and truncates. For example, at density 2.75, 20dp becomes 55px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun releaseRenderers() {
        // Each renderer is detached from its track before release, and then the list is emptied so
        // the next render starts fresh.
        renderers.forEach { (track, renderer) -> track.removeRenderer(renderer); renderer.release() }
        renderers.clear()
    }

    override fun onDestroy() {
        // Renderers are released here because Session and its tracks outlive this activity, and
        // attached renderers would otherwise keep their surfaces.
        releaseRenderers()
        super.onDestroy()
    }
}
