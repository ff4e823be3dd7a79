/*
 * Initializes Session once when the process starts, before any activity or service.
 */
package ru.torvatra.homespeak

import android.app.Application

class HomeSpeakApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.initialize(this)
    }
}
