/*
 * Foreground service that keeps a call alive while showing an ongoing notification with open and
 * leave actions. A start with the "leave" action ends the Session and stops the service. Any other
 * start records Session.serviceVersion and promotes the service to foreground, adding the camera
 * type only while the session has the camera on. onDestroy compares that recorded version with the
 * current one, so stopping an outdated instance never ends a newer call. The companion builds the
 * channel and notification, and callers can pass screen=true for the screen-sharing title.
 */
package ru.torvatra.homespeak

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Форграунд-сервис звонка. */
class CallService : Service() {
    /**
     * Session.serviceVersion as seen at the last non-leave start, or -1 before any start.
     */
    private var serviceVersion = -1L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This action comes from the notification's leave button built below, so it never reaches
        // startForeground.
        if (intent?.action == "leave") {
            Session.leave()
            stopSelf()
            return START_NOT_STICKY
        }
        // Recorded so that onDestroy can tell whether this instance still belongs to the current
        // session.
        serviceVersion = Session.serviceVersion
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (Session.state.value.camera)
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        // The overload taking a type mask exists from API 29; for example, with the camera on the
        // mask is MICROPHONE or CAMERA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification(this), types)
        } else {
            @Suppress("DEPRECATION")
            startForeground(1, notification(this))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Только если это наш текущий сервис, а не остановка старого.
        if (serviceVersion == Session.serviceVersion) Session.leave(stopService = false)
        super.onDestroy()
    }

    companion object {
        /**
         * Called before every notification build; creating a channel with an existing id does not
         * add a second one.
         */
        fun ensureChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(
                    NotificationChannel("homespeak-call", "Звонок HomeSpeak",
                        NotificationManager.IMPORTANCE_LOW))
        }

        fun notification(context: Context, screen: Boolean = false): Notification {
            ensureChannel(context)
            val open = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val leave = PendingIntent.getService(context, 1,
                Intent(context, CallService::class.java).setAction("leave"),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val title = if (screen) "HomeSpeak — демонстрация экрана"
                        else "HomeSpeak — голосовой канал"
            // An empty room name shows the connecting text instead.
            val room = Session.state.value.roomName
            return Notification.Builder(context, "homespeak-call")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title)
                .setContentText(if (room.isEmpty()) "Подключаемся…" else room)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "Выйти", leave).build())
                .build()
        }
    }
}
