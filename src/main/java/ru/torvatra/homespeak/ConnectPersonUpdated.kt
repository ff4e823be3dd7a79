/*
 * Replaces a known person in Session's people list with a fresh copy parsed from a socket event,
 * keeping the list order.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket
import kotlinx.coroutines.flow.update
import org.json.JSONObject

// Сервер прислал новую запись о пользователе. Ищем по id среди
// уже известных и заменяем целиком. Если такого id нет — список не меняется.
internal class ConnectPersonUpdated(private val args: Array<Any>, private val client: Socket) {
    fun run() {
        if (!Session.isCurrentConnection(client)) return
        val payload = args.firstOrNull() as? JSONObject ?: return
        val updatedPerson = Session.person(payload)
        // Unlike the added handler, this never appends, so an update that arrives before the
        // person is listed is dropped.
        Session.mutable.update { roomState ->
            roomState.copy(people = roomState.people.map { if (it.id == updatedPerson.id) updatedPerson else it })
        }
    }
}
