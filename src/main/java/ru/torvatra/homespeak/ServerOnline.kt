/*
 * Marks the session connected with a status message, only while this client is still the current
 * connection.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.markServerOnline(client: Socket) {
    if (Session.isCurrentConnection(client)) Session.mutable.update {
        it.copy(connected = true, status = "Сервер доступен")
    }
}
