package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so serialized input that omits a field still decodes. An empty string
 * means the value is not set.
 */
@Serializable
data class PlaylistConfig(
    val mode: SourceMode = SourceMode.M3U,
    /** Remote M3U URL (mode == M3U) */
    val m3uUrl: String = "",
    /** Inline M3U content (mode == M3U) */
    val m3uContent: String = "",
    /** Xtream base URL, e.g. http://host:port (mode == XTREAM) */
    val xtreamHost: String = "",
    val xtreamUser: String = "",
    val xtreamPass: String = "",
    /** Optional explicit EPG (XMLTV) URL */
    val epgUrlOverride: String = "",
    /** Optional User-Agent. Empty when not set. */
    val userAgent: String = "",
)
