/*
 * Turns screen sharing off in state, bumps mediaRevision, then publishes the new state.
 */
package ru.torvatra.homespeak

import kotlinx.coroutines.flow.update

suspend fun screenShareStopped() {
    Session.mutable.update { it.copy(screen = false, mediaRevision = it.mediaRevision + 1) }
    Session.publishState()
}
