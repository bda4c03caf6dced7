package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode saved state that lacks some keys,
 * filling them from these values.
 */
@Serializable
data class AppState(
    val playlists: List<Playlist> = emptyList(),
    val activeId: String = "",
    val lastChannelId: String = "",
    val engine: Engine = Engine.EXO,
    val vlcDecoding: VlcDecode = VlcDecode.AUTO,
    // Domyślne źródło EPG.
    val defaultEpgUrl: String = "https://epg.ovh/pl.xml",
    // Opcjonalny bazowy adres logo kanałów. Domyślnie pusty.
    val logoBaseUrl: String = "",
    // Wybrany motyw UI. Domyślnie `klasyczny`.
    val skin: Skin = Skin.KLASYCZNY,
    // Kod synchronizacji z chmurą. Domyślnie pusty.
    val cloudCode: String = "",
)
