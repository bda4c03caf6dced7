package com.midalio.iptv.ui

/** Which overlay covers the player on the home screen. */
enum class Overlay { NONE, BROWSER, EPG }
