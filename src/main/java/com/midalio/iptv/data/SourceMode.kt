package com.midalio.iptv.data

/** Źródło kanałów listy. */
enum class SourceMode { M3U, XTREAM }
