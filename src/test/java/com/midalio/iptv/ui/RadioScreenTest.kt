package com.midalio.iptv.ui

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import com.midalio.iptv.data.RadioCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun View.playerView(): PlayerView? = this as? PlayerView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).playerView() } }

    @Test
    fun pickingAStationPlaysItsStreamAndBackCallsOnBack() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var back = 0
        activity.setContent { RadioScreen(onBack = { back++ }) }
        val rmf = RadioCatalog.stations.first()

        rule.onNodeWithText(rmf.name).performClick()
        rule.onNodeWithText("Buforowanie…").assertExists()
        val player = activity.window.decorView.playerView()!!.player!!
        assertEquals(rmf.streamUrl, player.currentMediaItem?.localConfiguration?.uri.toString())

        rule.onNodeWithText("■ Stop").performClick()
        rule.waitForIdle()
        assertNull(activity.window.decorView.playerView())

        activity.onBackPressedDispatcher.onBackPressed()
        rule.onNodeWithText("← Wstecz").performClick()
        assertEquals(2, back)
    }
}
