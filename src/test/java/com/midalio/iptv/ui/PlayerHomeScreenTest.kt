/*
 * Renders PlayerHomeScreen inside a Robolectric ComponentActivity at a 960×540 landscape size,
 * backed by a real MainViewModel loaded with a pasted M3U list. Each test calls start(), sends
 * keys or clicks through the Compose rule, and reads the stream URL being played from the
 * activity's view tree. Some tests push the activity to the background and back to check that
 * pause survives. The system-player test uses ShadowMediaPlayer to step through preparation by
 * hand.
 */
package com.midalio.iptv.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ApplicationProvider
import com.midalio.iptv.SAMPLE_M3U
import com.midalio.iptv.StubServer
import com.midalio.iptv.FreshApp
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.playerView
import com.midalio.iptv.playing
import com.midalio.iptv.vm.MainViewModel
import com.midalio.iptv.waitFor
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class PlayerHomeScreenTest {
    /**
     * Order 0 makes FreshApp wrap the Compose rule.
     */
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so every test gets its own view model and
     * activity.
     */
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()

    /**
     * The activity is set up in a field initialiser, so it is torn down here.
     */
    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * Clearing the default EPG leaves only the playlist's own EPG address. Waiting for channels
     * before setContent means the screen composes with a loaded list.
     */
    private fun start(m3u: String = SAMPLE_M3U) {
        vm.setDefaultEpg("")
        vm.addPlaylist("Dom", PlaylistConfig(m3uContent = m3u))
        waitFor { vm.channels.value.isNotEmpty() }
        activity.setContent { PlayerHomeScreen(vm, {}, {}) }
        rule.waitForIdle()
    }

    private fun press(key: Key) = rule.onRoot().performKeyInput { pressKey(key) }
    private fun toBackgroundAndBack() {
        // Runs the activity through pause, stop, start and resume, as a trip to the background
        // does.
        controller.pause().stop().start().resume()
        rule.waitForIdle()
    }
    /**
     * Waiting for idle first lets any pending zap reach the player before its URL is read.
     */
    private fun playing(): String? {
        rule.waitForIdle()
        return activity.window.decorView.playing()
    }

    @Test
    fun playsTheFirstChannelZapsAndJumpsByNumber() {
        start()
        assertEquals("http://s/tvp1", playing())
        press(Key.DirectionDown)
        assertEquals("http://s/tvn", playing())
        assertEquals("tvn", vm.state.value.lastChannelId)
        // Pressing 3 starts a number entry. After 2000 ms on the Compose clock, the third channel,
        // Eurosport, is playing.
        press(Key.Three)
        rule.waitForIdle()
        rule.mainClock.advanceTimeBy(2000)
        assertEquals("http://s/eurosport", playing())
    }

    @Test
    fun aPauseOutlastsTheBackgroundAndANewUserAgentKeepsTheChannel() {
        // A server that takes the request and never answers keeps the stream loading.
        ServerSocket(0).use { slow ->
            val url = "http://127.0.0.1:${slow.localPort}/tvp1.ts"
            start(SAMPLE_M3U.replace("http://s/tvp1", url))
            // Space pauses the stream while it is still loading from the silent socket. After the
            // background trip, playWhenReady stays false.
            press(Key.Spacebar)
            rule.waitForIdle()
            toBackgroundAndBack()
            assertFalse(activity.window.decorView.playerView()!!.player!!.playWhenReady)

            // Changing the user agent reloads the active list. Once loading ends, the same URL
            // plays again, so the channel is kept.
            val pl = vm.active()!!
            vm.updatePlaylist(pl.id, pl.name, pl.config.copy(userAgent = "FazaTV/2"))
            waitFor { !vm.loading.value }
            assertEquals(url, playing())
        }
    }

    @Test
    fun theSystemPlayerStartsOnlyWhenPreparedAndKeepsAPause() {
        var mp: ShadowMediaPlayer? = null
        // As on a device, start() before the end of preparation is an error.
        ShadowMediaPlayer.setCreateListener { _, s -> s.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE; mp = s }
        // A 60 s duration with a negative preparation delay keeps the shadow in PREPARING until
        // invokePreparedListener is called.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, -1) }
        vm.setEngine(Engine.SYSTEM)
        start()
        fun state(): ShadowMediaPlayer.State { rule.waitForIdle(); return mp!!.state }
        assertEquals(ShadowMediaPlayer.State.PREPARING, state())
        // Space during preparation pauses, so once preparation ends the player stays PREPARED
        // instead of starting.
        press(Key.Spacebar)
        rule.waitForIdle()
        mp!!.invokePreparedListener()
        assertEquals(ShadowMediaPlayer.State.PREPARED, state())
        // Play pressed while the next channel prepares waits for the end of preparation.
        press(Key.DirectionDown)
        press(Key.Spacebar)
        assertEquals(ShadowMediaPlayer.State.PREPARING, state())
        mp!!.invokePreparedListener()
        assertEquals(ShadowMediaPlayer.State.STARTED, state())
        // Space pauses the started player, and the background trip leaves it PAUSED.
        press(Key.Spacebar)
        rule.waitForIdle()
        toBackgroundAndBack()
        assertEquals(ShadowMediaPlayer.State.PAUSED, state())
    }

    @Test
    fun browserFiltersByGroupAndShowsFavourites() {
        start()
        press(Key.DirectionCenter)
        // Picking the Sport group hides TVN's favourite button, because only Eurosport is in
        // Sport.
        rule.onNodeWithText("Sport").performClick()
        rule.onNodeWithContentDescription("Ulubione: TVN").assertDoesNotExist()
        rule.onNodeWithContentDescription("Ulubione: Eurosport").performClick()
        assertTrue(vm.isFavorite("eurosport"))
        // The Ulubione category shows a move-up button for favourites. Choosing Eurosport there
        // plays it and closes the browser.
        rule.onNodeWithText("Ulubione").performClick()
        rule.onNodeWithContentDescription("Przesuń kanał w górę").assertExists()
        rule.onNodeWithText("Eurosport").performClick()
        assertEquals("http://s/eurosport", playing())
        rule.onNodeWithText("Ulubione").assertDoesNotExist()
    }

    @Test
    fun epgOverlayListsTheProgrammesOfTheCurrentChannel() {
        // Times use the XMLTV format with a zone offset. The first programme runs from 10 minutes
        // ago to 10 minutes ahead and the second follows it.
        val now = System.currentTimeMillis() / 1000
        fun t(s: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z").format(java.util.Date(s * 1000))
        val xml = """<tv><channel id="tvp1"><display-name>TVP 1</display-name></channel>
            <programme channel="tvp1" start="${t(now - 600)}" stop="${t(now + 600)}"><title>Teleexpress</title><desc>Wiadomości.</desc></programme>
            <programme channel="tvp1" start="${t(now + 600)}" stop="${t(now + 3600)}"><title>Pogoda</title></programme></tv>"""
        StubServer(mapOf("epg.xml" to xml.toByteArray())).use { s ->
            start(SAMPLE_M3U.replace("#EXTM3U", "#EXTM3U url-tvg=\"${s.base}/epg.xml\""))
            waitFor { vm.epgLoaded }
            // RIGHT opens the EPG overlay. Clicking the current programme shows its description.
            press(Key.DirectionRight)
            rule.onNodeWithText("Pogoda").assertExists()
            rule.onNodeWithText("Teleexpress").performClick()
            rule.onNodeWithText("Wiadomości.").assertExists()
            rule.onNodeWithText("Odśwież EPG").assertExists()
        }
    }
}
