package com.midalio.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.midalio.iptv.data.Channel

/** Remote key handling for the player home screen. Menu always opens
 *  settings; the other keys act only while no overlay is open. */
internal class PlayerHomeKeyHandler(
    private val onOpenSettings: () -> Unit,
    private val portraitPhone: Boolean,
    private val overlayState: MutableState<Overlay>,
    private val numInputState: MutableState<String>,
    private val visible: List<Channel>,
    private val currentIdState: MutableState<String>,
    private val bannerTriggerState: MutableIntState,
    private val pausedState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Only KeyDown acts, so one press never fires twice on down and up.
        if (event.type != KeyEventType.KeyDown) return false

        // The remote's Menu button opens settings from anywhere.
        if (event.key == Key.Menu) {
            onOpenSettings()
            return true
        }
        // While an overlay is open, every key except Menu stays unconsumed.
        if (overlayState.value != Overlay.NONE) return false
        // On a portrait phone the remaining keys are not handled here.
        if (portraitPhone && event.key != Key.Menu) return false
        val digit = digitOf(event.key)
        if (digit != null) {
            // The buffer caps at four digits; further digits are still consumed but dropped.
            if (numInputState.value.length < 4) numInputState.value += digit
            return true
        }
        when (event.key) {
            Key.DirectionUp, Key.ChannelUp -> {
                zap(visible, currentIdState, bannerTriggerState, -1); return true
            }
            Key.DirectionDown, Key.ChannelDown -> {
                zap(visible, currentIdState, bannerTriggerState, 1); return true
            }
            Key.DirectionCenter, Key.Enter -> {
                overlayState.value = Overlay.BROWSER; return true
            }
            Key.DirectionRight -> {
                overlayState.value = Overlay.EPG; return true
            }
            Key.DirectionLeft -> {
                onOpenSettings(); return true
            }
            Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause, Key.Spacebar -> {
                // Play and Pause set their state, the other keys toggle it; the banner shows again.
                pausedState.value = when (event.key) { Key.MediaPlay -> false; Key.MediaPause -> true; else -> !pausedState.value }
                // Only the change of this counter matters, so every press bumps it, even when the
                // value repeats.
                bannerTriggerState.intValue += 1
                return true
            }
        }
        // Unlisted keys stay unconsumed.
        return false
    }
}
