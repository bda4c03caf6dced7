package com.midalio.iptv.data

/** Kanał z listy M3U albo z serwera Xtream. */
data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String = "",
    val group: String = "",
    val tvgId: String = "",
    /** Xtream epg_channel_id; empty for M3U channels. */
    val epgChannelId: String = "",
)
