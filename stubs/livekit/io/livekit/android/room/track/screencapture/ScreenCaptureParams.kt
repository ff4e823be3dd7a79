/*
 * Stand-in for the LiveKit SDK's screen capture parameters: the system's capture consent, the
 * notification of the capture, and what to call when the capture stops on its own.
 */
package io.livekit.android.room.track.screencapture

import android.app.Notification
import android.content.Intent

class ScreenCaptureParams(
    val mediaProjectionPermissionResultData: Intent,
    val notificationId: Int? = null,
    val notification: Notification? = null,
    val onStop: () -> Unit = {},
)
