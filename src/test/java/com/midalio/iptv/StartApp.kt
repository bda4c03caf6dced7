package com.midalio.iptv

import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's run leaves it out by its name): the start command, tools/start.sh, runs
 * it. Robolectric starts the real MainActivity, with the saved state that the system property
 * midalio.start.state names, runs it for a few seconds, prints the texts on the screen and writes
 * the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        System.getProperty("midalio.start.state")?.let { File(it).copyTo(File(app.filesDir, "midalio_iptv_state.json"), true) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val looper = shadowOf(Looper.getMainLooper())
        repeat(35) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val window = controller.get().window

        val texts = ArrayList<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts.add(it.text) }
            node.children.forEach(::collect)
        }
        fun roots(v: View): List<RootForTest> = listOfNotNull(v as? RootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        roots(window.decorView).forEach { collect(it.semanticsOwner.unmergedRootSemanticsNode) }
        println("Na ekranie:\n" + texts.joinToString("\n") { "  $it" })

        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        looper.idle()
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Zrzut ekranu: ${png.absolutePath}")
        controller.pause().stop().destroy()
        looper.idleFor(Duration.ofSeconds(1))
    }
}
