/*
 * Holds the immutable snapshot that Session replaces through copy and then publishes.
 */
package ru.torvatra.homespeak

/**
 * Defaults describe the state before connecting; mediaRevision grows on each successful screen
 * toggle, so snapshots with the same flags still compare unequal.
 */
internal data class UiState(
    val connected: Boolean = false,
    val joining: Boolean = false,
    val joined: Boolean = false,
    val channels: List<Channel> = emptyList(),
    val people: List<Person> = emptyList(),
    val roomName: String = "",
    val muted: Boolean = false,
    val camera: Boolean = false,
    val screen: Boolean = false,
    val deafened: Boolean = false,
    val pingMs: Long? = null,
    val speaking: Set<String> = emptySet(),
    val mediaRevision: Long = 0,
    val sharingPeers: Set<String> = emptySet(),
    val status: String = "Подключаемся к серверу…"
)
