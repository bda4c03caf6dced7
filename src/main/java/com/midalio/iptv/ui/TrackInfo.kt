package com.midalio.iptv.ui

/** An audio track offered by the player: [index] is what selectedAudio takes. */
data class TrackInfo(val index: Int, val name: String)
