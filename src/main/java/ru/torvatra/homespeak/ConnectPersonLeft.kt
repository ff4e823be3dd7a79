package ru.torvatra.homespeak

import io.socket.client.Socket
import kotlinx.coroutines.flow.update

// Пользователь ушёл (сервер сообщил его id) — удаляем его из списка
// и увеличиваем mediaRevision.
internal class ConnectPersonLeft(private val client: Socket, private val args: Array<Any>) { fun run() { if (Session.isCurrentConnection(client)) { Session.mutable.update { old -> old.copy(people = old.people.filterNot { it.id == args.firstOrNull()?.toString() }, mediaRevision = old.mediaRevision + 1L) } } } }
