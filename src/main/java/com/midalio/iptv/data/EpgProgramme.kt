package com.midalio.iptv.data

import kotlinx.serialization.Serializable

/** Pojedynczy wpis EPG (TV Guide). */
@Serializable
data class EpgProgramme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String = ""
)
