package ru.belvilix.uzi

import android.os.Looper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Runs the main looper until [done] holds: Room and the network answer on their own threads. */
fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun <T> blocking(block: suspend () -> T): T = runBlocking { block() }

/** A local HTTP server that the app's settings point at, with the given token saved. */
fun serverWithToken(token: String = "t0k"): MockWebServer = MockWebServer().also {
    it.start()
    app.prefs.serverUrl = it.url("/").toString()
    app.prefs.token = token
}

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)
