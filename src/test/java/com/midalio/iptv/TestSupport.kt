package com.midalio.iptv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import org.robolectric.Shadows.shadowOf
import org.junit.rules.ExternalResource

const val SAMPLE_M3U = """#EXTM3U
#EXTINF:-1 tvg-id="tvp1" group-title="Ogólne",TVP 1
http://s/tvp1
#EXTINF:-1 tvg-id="tvn" group-title="Ogólne",TVN
http://s/tvn
#EXTINF:-1 tvg-id="eurosport" group-title="Sport",Eurosport
http://s/eurosport
"""

/** Runs the main looper until [done], for the view model's loads on Dispatchers.IO. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * The outermost rule of each test that runs the app or writes Compose state. Before: the view
 * model factory forgets the Application it kept from an earlier test (each Robolectric test has
 * its own, with its own files). After (once a Compose rule has torn down): the main looper's
 * frames run, so that no dispatch of Compose's main dispatcher is left scheduled when Robolectric
 * clears the looper; it would never run again in this JVM, and later Compose tests would never
 * get idle.
 */
class FreshApp : ExternalResource() {
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    override fun after() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}

/** The ExoPlayer view under this view, if one is shown. */
fun View.playerView(): PlayerView? = this as? PlayerView
    ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).playerView() } }

/** The address the shown ExoPlayer was given. */
fun View.playing(): String? = playerView()?.player?.currentMediaItem?.localConfiguration?.uri?.toString()
