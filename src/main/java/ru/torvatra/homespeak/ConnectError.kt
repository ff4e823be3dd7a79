/*
 * Shows the connection error only for the current client, so failures from a replaced socket stay
 * silent.
 */
package ru.torvatra.homespeak

import io.socket.client.Socket

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.reportConnectError(client: Socket) {
    if (Session.isCurrentConnection(client)) Session.showError("Не удалось подключиться. Проверь адрес, HTTPS и сеть.")
}
