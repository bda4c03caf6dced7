package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/** Lista kanałów użytkownika: źródło oraz ulubione i ukryte (po id kanału / nazwie grupy). */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val config: PlaylistConfig = PlaylistConfig(),
    /** Kept in the user's order, which ▲▼ changes. */
    val favorites: List<String> = emptyList(),
    val hiddenChannels: Set<String> = emptySet(),
    val hiddenGroups: Set<String> = emptySet(),
)
