package com.midalio.iptv.data

/** Motyw UI. */
enum class Skin { KLASYCZNY }
