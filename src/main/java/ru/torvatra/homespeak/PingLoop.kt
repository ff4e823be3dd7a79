/*
 * Loops until the scope is cancelled or another client becomes the current connection, measuring
 * one ping per pass while connected.
 */
package ru.torvatra.homespeak

import android.os.SystemClock

import io.socket.client.Ack
import io.socket.client.Socket

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

// Pings the server every five seconds and stores the round-trip time; a timed-out ping clears it.
internal suspend fun CoroutineScope.pingLoop(client: Socket) {
    while (isActive && Session.isCurrentConnection(client)) {
        if (client.connected()) {
            val started = SystemClock.elapsedRealtime()
            try {
                withTimeout(4_000) {
                    // The Ack resumes only an active continuation, so an acknowledgement arriving
                    // after the four-second timeout has cancelled it is ignored.
                    suspendCancellableCoroutine<Unit> { continuation ->
                        client.emit("connection:ping", Ack { if (continuation.isActive) continuation.resume(Unit) })
                    }
                }
                Session.mutable.update { state -> state.copy(pingMs = SystemClock.elapsedRealtime() - started) }
            } catch (e: TimeoutCancellationException) {
                Session.mutable.update { state -> state.copy(pingMs = null) }
            }
        }
        // The delay also runs while disconnected, so isActive and the current connection are
        // re-checked every five seconds.
        delay(5_000)
    }
}
