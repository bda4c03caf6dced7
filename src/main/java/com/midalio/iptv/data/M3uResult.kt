package com.midalio.iptv.data

/** Wynik parsowania M3U. */
data class M3uResult(
    val channels: List<Channel>,
    val tvgUrl: String
)
