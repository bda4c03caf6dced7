package com.midalio.iptv.ui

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
