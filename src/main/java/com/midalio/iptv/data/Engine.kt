package com.midalio.iptv.data

/** Silnik odtwarzania: Media3/ExoPlayer, libVLC albo systemowy MediaPlayer. */
enum class Engine { EXO, VLC, SYSTEM }
