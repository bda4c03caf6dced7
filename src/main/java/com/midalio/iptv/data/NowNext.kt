package com.midalio.iptv.data

/** Para aktualnie emitowany + następny program. */
data class NowNext(val now: EpgProgramme? = null, val next: EpgProgramme? = null)
