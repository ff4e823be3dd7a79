/*
 * One short test a job of the app (../shared/PROJECT.md), each through MainActivity as a person
 * uses it, against the stand-in server and the stand-in media room.
 */
package ru.torvatra.homespeak

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JobsTest : AppTest() {
    @Test
    fun `1 the start shows the form and connects to the saved server`() {
        app.getSharedPreferences("homespeak", 0).edit().putString("name", "Аня").commit()
        start()
        assertTrue(app is HomeSpeakApp)
        assertEquals(SERVER, server.text.toString())
        assertEquals("Аня", name.text.toString())
        assertEquals(View.GONE, controls.visibility)
        waitStatus("Сервер доступен")
        waitUntil("channels") { entries() == listOf("Общий · 0", "Игры · 0") }
        assertTrue(button("Войти в канал").isEnabled)
    }
}
