/*
 * Shows RadioScreen in a Robolectric activity, picks the first catalogue station and checks that
 * the player gets its stream URL. It then checks that Stop removes the player view and that both
 * system back and the on-screen back button reach onBack.
 */
package com.midalio.iptv.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.midalio.iptv.data.RadioCatalog
import com.midalio.iptv.FreshApp
import com.midalio.iptv.playerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    @get:Rule(order = 0)
    val fresh = FreshApp()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun pickingAStationPlaysItsStreamAndBackCallsOnBack() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        var back = 0
        activity.setContent { RadioScreen(onBack = { back++ }) }
        val rmf = RadioCatalog.stations.first()

        rule.onNodeWithText(rmf.name).performClick()
        // The buffering label appears right after the click, before any audio plays.
        rule.onNodeWithText("Buforowanie…").assertExists()
        val player = activity.window.decorView.playerView()!!.player!!
        assertEquals(rmf.streamUrl, player.currentMediaItem?.localConfiguration?.uri.toString())

        // Stop removes the player view from the view tree.
        rule.onNodeWithText("■ Stop").performClick()
        rule.waitForIdle()
        assertNull(activity.window.decorView.playerView())

        // System back and the "← Wstecz" button each call onBack once, which makes 2.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("← Wstecz").performClick()
        assertEquals(2, back)
        // The activity is built inside the test, so it is torn down here.
        controller.pause().stop().destroy()
    }
}
