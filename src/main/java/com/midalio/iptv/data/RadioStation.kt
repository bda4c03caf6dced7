package com.midalio.iptv.data

/** Stacja radiowa. */
data class RadioStation(
    val id: String,
    val name: String,
    val streamUrl: String,
    val logoUrl: String
)
