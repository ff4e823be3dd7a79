/*
 * Rebuilds the channels field of the shared Session state from the first argument of a socket
 * event.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket
import kotlinx.coroutines.flow.update
import org.json.JSONArray

// Сервер прислал новый список каналов: заменяем им список в состоянии.
// Без массива в payload ничего не меняем.
internal class ConnectRoomsUpdate(private val args: Array<Any>, private val client: Socket) {
    fun run() {
        if (!Session.isCurrentConnection(client)) return
        val channels = args.firstOrNull() as? JSONArray ?: return
        // getString throws if id or name is missing, while optInt turns a missing count into 0.
        Session.mutable.update { old -> old.copy(channels = (0 until channels.length()).map { i -> channels.getJSONObject(i).let { Channel(it.getString("id"), it.getString("name"), it.optInt("count")) } }) }
    }
}
