package com.zenberel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part, not a test (surefire leaves it out unless named): starts the server stand-in
 * with one user and prints the pairing code, starts MainActivity against it, lets the activity's
 * own loops run for six seconds, then prints the screen's texts and saves target/start-screen.png.
 *   mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule(order = 0) val server = StubServer("Skipper")
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    @Test fun start() {
        println("Server stand-in at ${server.base}; pairing code for Skipper: ${server.code()}")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            repeat(12) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ui.waitForIdle() }
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            println("The screen shows:")
            ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach { println("  $it") }
            sc.onActivity { a ->
                val v = a.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: target/start-screen.png")
        }
    }
}
