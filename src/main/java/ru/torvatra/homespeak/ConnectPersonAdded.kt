/*
 * Adds one person to Session's people list from a socket event, but only for the current socket
 * and only while joining or joined.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket
import kotlinx.coroutines.flow.update
import org.json.JSONObject

	// Новый пользователь в канале; запись с тем же id заменяется новой.
	internal class ConnectPersonAdded(private val args: Array<Any>, private val client: Socket) {
    fun run() {
        if (!Session.isCurrentConnection(client)) return
        if (!Session.state.value.joined && !Session.state.value.joining) return
        val payload = args.firstOrNull() as? JSONObject ?: return
        val joined = Session.person(payload)
        // Removing the old id first keeps ids unique and moves that entry to the end.
        Session.mutable.update { roomState -> roomState.copy(people = (roomState.people.filterNot { it.id == joined.id } + joined)) }
    }
}
