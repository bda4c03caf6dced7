/*
 * Runs MainViewModel.cloudExport and cloudImport, each of which reports back through a callback
 * with a success flag and a message. A StubServer with no preset files runs for each test and is
 * closed after it. The test checks that a short code is refused, that an unknown code gives HTTP
 * 404, and that importing the sent code restores the exact lists.
 */
package com.midalio.iptv.vm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midalio.iptv.SAMPLE_M3U
import com.midalio.iptv.StubServer
import com.midalio.iptv.waitFor
import com.midalio.iptv.data.PlaylistConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudBackupTest {
    private val server = StubServer(emptyMap())
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
    private var answer: Pair<Boolean, String>? = null
    private val cb = { ok: Boolean, msg: String -> answer = ok to msg }

    @After
    fun stop() = server.close()

    /**
     * Waits for the callback, then clears the answer so the next await sees only a fresh reply.
     */
    private fun await(): Pair<Boolean, String> {
        waitFor { answer != null }
        return answer!!.also { answer = null }
    }

    @Test
    fun sentListsComeBackUnderTheirCode() {
        vm.setDefaultEpg("")
        vm.addPlaylist("Dom", PlaylistConfig(m3uContent = SAMPLE_M3U, userAgent = "UA"))
        vm.addPlaylist("Xtream", PlaylistConfig(xtreamHost = "http://x", xtreamUser = "u"))
        val sent = vm.playlists()

        // "ab1 " is rejected as under 4 characters, so trailing space does not count. " kod-1 " is
        // accepted and reported as kod-1, without the spaces.
        vm.cloudExport("ab1 ", cb)
        assertEquals(false to "Podaj kod (min. 4 znaki).", await())
        vm.cloudExport(" kod-1 ", cb)
        assertEquals(true to "Wysłano kopię na serwer (kod: kod-1).", await())

        // The first list is deleted before importing, so a passing equality check shows that
        // import restored it, including the user agent and the Xtream settings.
        vm.deletePlaylist(sent[0].id)
        vm.cloudImport("kod-2", cb)
        assertEquals(false to "Brak kopii na serwerze (HTTP 404).", await())
        vm.cloudImport("kod-1", cb)
        assertEquals(true to "Przywrócono listy z serwera.", await())
        assertEquals(sent, vm.playlists())
    }
}
