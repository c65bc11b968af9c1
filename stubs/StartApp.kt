/*
 * Stand-in for the Android host: under Robolectric this runner starts the stand-in NAS server
 * (StubNasServer), then the app the way Android does (GalmeTraApplication, MainActivity and the
 * playback service that MainActivity starts), lets it run, prints the texts on the screen and
 * saves a PNG of it under target/. Given -Dstart.user and -Dstart.password it types them and the
 * stand-in's address into the login screen, logs in and shows the main shell the same way.
 */
package com.galmetra.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.galmetra.app.GalmeTraApplication
import com.galmetra.app.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        StubNasServer(StubNasServer.DEFAULT_PORT).start().use { server ->
            val app = compose.activity.application as GalmeTraApplication
            // MainActivity asked for the playback service; the host starts it.
            shadowOf(app).nextStartedService?.let { intent ->
                Robolectric.buildService(com.galmetra.app.playback.FeiniuPlaybackService::class.java, intent).create().startCommand(0, 1)
            }
            run(2_000)
            show("start")
            val user = System.getProperty("start.user").orEmpty()
            if (user.isEmpty()) return
            compose.onNode(hasSetTextAction() and hasText("NAS 地址")).performTextReplacement(server.address)
            compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
            compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput(System.getProperty("start.password").orEmpty())
            compose.onNode(hasText("登录") and !hasSetTextAction()).performClick()
            val deadline = System.currentTimeMillis() + 20_000
            while (!app.container.library.state.value.isAuthenticated && System.currentTimeMillis() < deadline) run(100)
            run(3_000)
            show(if (app.container.library.state.value.isAuthenticated) "main" else "login")
        }
    }

    /** Lets the main looper and the app's background work run for about [ms] milliseconds. */
    private fun run(ms: Long) {
        // A device runs the main looper on its own in real time. Here it moves only by idleFor in
        // 20 ms steps, with 10 ms real sleeps between them for background threads, so run(2_000)
        // takes 100 steps.
        repeat((ms / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
        compose.waitForIdle()
    }

    private fun show(name: String) {
        val texts = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "($it)" }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screen-$name.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen ($name) ==")
        texts.forEach(::println)
        println("== saved $png ==")
    }
}
