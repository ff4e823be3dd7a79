/*
 * For the current client only, leaves the session, then marks it disconnected, clears the ping and
 * sets a status message.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun CoroutineScope.handleConnectLost(client: Socket) {
    if (Session.isCurrentConnection(client)) {
        Session.leave()
        Session.mutable.update {
            it.copy(connected = false, pingMs = null, status = "Связь потеряна. Переподключаемся…")
        }
    }
}
