/*
 * The app's start on this machine, not a test: Robolectric, the app's host here, starts the
 * manifest's launcher MainActivity under HomeSpeakApp with the stand-in server on loopback saved as
 * the server, and prints the status line and the channels once it has connected. README's start
 * command runs it: bash stubs/server/run.sh mvn -q test -Dtest=StartApp
 */
package ru.torvatra.homespeak

import org.junit.Test

class StartApp : AppTest() {
    @Test
    fun run() {
        connected()
        println("HomeSpeak: ${status.text}")
        println("Каналы: ${entries().joinToString()}")
    }
}
