/*
 * Feeds Android key events, wrapped as Compose KeyEvents, into PlayerHomeKeyHandler and watches
 * the Compose state holders it writes. Those holders are the overlay, the typed number, the
 * current channel id, a banner counter and the paused flag. The tests cover zapping through the
 * visible list, digit entry, play/pause, and how an open overlay blocks keys.
 */
package com.midalio.iptv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.KeyEvent
import com.midalio.iptv.FreshApp
import com.midalio.iptv.data.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerHomeKeyHandlerTest {
    // The Compose state written here makes Compose schedule work on the main looper (see FreshApp).
    @get:Rule
    val fresh = FreshApp()

    private val overlay = mutableStateOf(Overlay.NONE)
    private val number = mutableStateOf("")
    /**
     * The current channel starts at "b", the middle of the three visible channels, so zapping both
     * ways and wrapping can be checked.
     */
    private val current = mutableStateOf("b")
    private val banner = mutableIntStateOf(0)
    private val paused = mutableStateOf(false)
    private var settings = 0
    private val visible = listOf(Channel("a", "A", "u"), Channel("b", "B", "u"), Channel("c", "C", "u"))
    private val handler = PlayerHomeKeyHandler({ settings++ }, false, overlay, number, visible, current, banner, paused)

    /**
     * Sends a key down by default. The handler's Boolean result says whether the key was consumed.
     */
    private fun press(code: Int, action: Int = AndroidKeyEvent.ACTION_DOWN) = handler(KeyEvent(AndroidKeyEvent(action, code)))

    @Test
    fun zapsThroughTheVisibleListGathersDigitsAndPauses() {
        // DOWN from b gives c, and a key up returns false. DOWN from c wraps to a, and CHANNEL_UP
        // from a wraps to c. Each of those three zaps bumps the banner, giving 3.
        assertTrue(press(AndroidKeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("c", current.value)
        assertFalse(press(AndroidKeyEvent.KEYCODE_DPAD_DOWN, AndroidKeyEvent.ACTION_UP))
        press(AndroidKeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("a", current.value)
        press(AndroidKeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("c", current.value)
        assertEquals(3, banner.intValue)

        // All five digits are consumed, including NUMPAD_2, but the number holds only "1209", so
        // the fifth digit is not appended.
        listOf(AndroidKeyEvent.KEYCODE_1, AndroidKeyEvent.KEYCODE_NUMPAD_2, AndroidKeyEvent.KEYCODE_0, AndroidKeyEvent.KEYCODE_9, AndroidKeyEvent.KEYCODE_5)
            .forEach { assertTrue(press(it)) }
        assertEquals("1209", number.value)

        // Play/pause sets paused and bumps the banner from 3 to 4.
        press(AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(paused.value)
        assertEquals(4, banner.intValue)
        press(AndroidKeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Overlay.EPG, overlay.value)
    }

    @Test
    fun anOpenOverlayTakesNoKeyButMenu() {
        // CENTER opens the channel browser. While it is open, DOWN, a digit and LEFT are refused
        // and leave the channel and number untouched, but MENU still calls the settings callback
        // once.
        press(AndroidKeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(Overlay.BROWSER, overlay.value)
        assertFalse(press(AndroidKeyEvent.KEYCODE_DPAD_DOWN))
        assertFalse(press(AndroidKeyEvent.KEYCODE_7))
        assertFalse(press(AndroidKeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals("b" to "", current.value to number.value)
        assertTrue(press(AndroidKeyEvent.KEYCODE_MENU))
        assertEquals(1, settings)
    }
}
