package com.midalio.iptv.ui

import com.midalio.iptv.data.Playlist

/** Which editor panel is open. */
sealed class Editor {
    /** Nothing open. */
    data object None : Editor()

    /** The editor is open for a new playlist. */
    data object New : Editor()

    /** The editor is open for an existing playlist. */
    data class Edit(val playlist: Playlist) : Editor()

    /** The playback settings are open. */
    data object Playback : Editor()
}
