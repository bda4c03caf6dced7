/*
 * Runs the real MainActivity through its settings screen. The tests add an M3U list by address,
 * try an Xtream list the server cannot answer, import JSON, and hide a group. A StubServer serves
 * one M3U file whose url-tvg names an EPG file the server does not have. The view model is read
 * from the activity, so the checks see the same state the UI uses.
 */
package com.midalio.iptv.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.midalio.iptv.FreshApp
import com.midalio.iptv.MainActivity
import com.midalio.iptv.SAMPLE_M3U
import com.midalio.iptv.StubServer
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Storage
import com.midalio.iptv.playing
import com.midalio.iptv.vm.MainViewModel
import com.midalio.iptv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Only lista.m3u is served, so requests for brak.xml or any Xtream endpoint get no file from
     * the stub.
     */
    private val server = StubServer(mapOf("lista.m3u" to SAMPLE_M3U.replace("#EXTM3U", "#EXTM3U url-tvg=\"brak.xml\"").toByteArray()))
    /**
     * A getter, so the view model is looked up from the current activity each time it is used.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @After
    fun stop() = server.close()

    /**
     * Takes the first matching node and scrolls to it first, because the settings content has to
     * be scrolled.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text)[0].performScrollTo().performClick()
    /**
     * Finds the text field by its label text and types into it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun openSettings() {
        // Takes the first "Ustawienia" node, because the text can appear more than once.
        rule.onAllNodesWithText("Ustawienia")[0].performClick()
    }

    @Test
    fun startsWithoutAListAndAnM3uListAddedByAddressPlays() {
        rule.onNodeWithText("Dodaj listę kanałów w ustawieniach.").assertExists()
        openSettings()
        click("Nowa lista")
        type("Nazwa", "Dom")
        // The address points at the stub server, and the sample list there holds three channels.
        type("Adres listy M3U", "${server.base}/lista.m3u")
        click("Zapisz")
        waitFor { vm.channels.value.size == 3 }
        rule.onNodeWithText("Listy kanałów (aktywna: Dom)").assertExists()
        // Going back to the player starts the first channel of the new list.
        click("← Wstecz")
        rule.waitForIdle()
        assertEquals("http://s/tvp1", rule.activity.window.decorView.playing())
    }

    @Test
    fun xtreamListWithAWrongPasswordShowsTheError() {
        openSettings()
        click("Nowa lista")
        click("Xtream")
        // The stub serves no player_api.php, so loading fails and vm.error is set.
        type("Host Xtream (http://host:port)", server.base)
        type("Użytkownik", "jan")
        type("Hasło", "zle")
        click("Zapisz")
        waitFor { vm.error.value != null }
        rule.onNodeWithText("Błąd ładowania:", substring = true).assertExists()
    }

    @Test
    fun badJsonIsRefusedAndGoodJsonReplacesTheLists() {
        vm.addPlaylist("Dom", PlaylistConfig(m3uUrl = "${server.base}/lista.m3u"))
        openSettings()
        // Malformed JSON leaves the existing "Dom" list in place and shows the refusal message.
        type("Wklej JSON do importu", "{ to nie jest JSON")
        click("Importuj")
        rule.onNodeWithText("Nieprawidłowy JSON — nic nie zmieniono.").assertExists()
        assertEquals(listOf("Dom"), vm.playlists().map { it.name })

        // Storage.encode builds valid import text, and importing it replaces all lists with the
        // single "Z pliku" list.
        val good = Storage(rule.activity).encode(AppState(listOf(Playlist("pl_z", "Z pliku", PlaylistConfig(m3uContent = SAMPLE_M3U))), "pl_z", defaultEpgUrl = ""))
        rule.onNodeWithText("Wklej JSON do importu").performTextClearance()
        type("Wklej JSON do importu", good)
        click("Importuj")
        rule.onNodeWithText("Zaimportowano listy.").assertExists()
        assertEquals(listOf("Z pliku"), vm.playlists().map { it.name })
    }

    @Test
    fun hidingAGroupTakesItsChannelsOutOfAll() {
        vm.setDefaultEpg("")
        vm.addPlaylist("Dom", PlaylistConfig(m3uContent = SAMPLE_M3U))
        waitFor { vm.channels.value.isNotEmpty() }
        openSettings()
        // Index 1 is the second "Ukryj grupę" button. Per the result it hides Sport, leaving tvp1
        // and tvn visible.
        rule.onAllNodesWithText("Ukryj grupę")[1].performScrollTo().performClick()
        rule.onNodeWithText("Pokaż grupę").assertExists()
        assertEquals(listOf("tvp1", "tvn"), vm.visibleChannels().map { it.id })
    }
}
