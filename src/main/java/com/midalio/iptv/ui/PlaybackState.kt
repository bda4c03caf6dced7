package com.midalio.iptv.ui

import androidx.compose.runtime.MutableState

/**
 * Buffering starts true, so the loader shows before the first player event.
 */
data class PlaybackState(
    val playing: Boolean = false,
    val buffering: Boolean = true,
    val error: String? = null,
    val videoHeight: Int = 0,
    val audioTracks: List<TrackInfo> = emptyList(),
    val videoCodec: String = "",
    val audioCodec: String = "",
)

/** Applies [change] and calls [onState] only when the state really changed, as the hosts' update() does. */
internal fun MutableState<PlaybackState>.publish(onState: (PlaybackState) -> Unit, change: (PlaybackState) -> PlaybackState) {
    val s = change(value)
    if (s != value) { value = s; onState(s) }
}
