package com.midalio.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import com.midalio.iptv.data.Channel

/**
 * Moves the current channel [dir] steps through [visible], wrapping at both ends, and bumps the
 * banner counter so the banner shows again. A current id missing from the list starts at the first
 * channel.
 */
internal fun zap(
    visible: List<Channel>,
    currentIdState: MutableState<String>,
    bannerTriggerState: MutableIntState,
    dir: Int,
) {
    if (visible.isEmpty()) return
    val idx = visible.indexOfFirst { it.id == currentIdState.value }
    currentIdState.value = visible[if (idx < 0) 0 else (idx + dir).mod(visible.size)].id
    bannerTriggerState.intValue += 1
}

private val digitKeys = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
private val numPadKeys = listOf(Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4, Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9)

/** The digit of a number key or a keypad digit, else null. */
internal fun digitOf(key: Key): Char? {
    val i = digitKeys.indexOf(key).takeIf { it >= 0 } ?: numPadKeys.indexOf(key).takeIf { it >= 0 } ?: return null
    return '0' + i
}
