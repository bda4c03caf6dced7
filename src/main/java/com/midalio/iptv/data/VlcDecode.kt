package com.midalio.iptv.data

/** Dekodowanie w VLC: automatyczne, sprzętowe albo programowe. */
enum class VlcDecode { AUTO, HW, SW }
