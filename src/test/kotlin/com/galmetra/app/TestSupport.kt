/*
 * Shared test helpers: fixed demo credentials, getters for the application and its container, a
 * polling wait, and a login that blocks until the library has tracks.
 */
package com.galmetra.app

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galmetra.stubs.StubNasServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

const val USER = "demo"
const val PASSWORD = "demo123"

val app: GalmeTraApplication get() = ApplicationProvider.getApplicationContext()
val container: AppContainer get() = app.container

/** Runs the main looper (and with it the app's coroutines) until [condition] holds. */
fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out waiting", System.currentTimeMillis() < end)
        // Robolectric's paused main looper only runs posted work when it is idled, so each poll
        // advances it by 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(5)
    }
}

/** Logs the app's container in to [server] and waits for the first library load. */
fun logIn(server: StubNasServer, remember: Boolean = true) {
    val ok = runBlocking { container.library.login(server.address, false, "", USER, PASSWORD, remember) }
    assertTrue(container.library.state.value.errorMessage, ok)
    // Waiting for tracks as well as !isLoading stops this from passing before the first load has
    // even started.
    waitFor { container.library.state.value.let { !it.isLoading && it.tracks.isNotEmpty() } }
}
