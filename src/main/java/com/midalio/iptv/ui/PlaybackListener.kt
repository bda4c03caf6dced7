/*
 * Turns ExoPlayer callbacks into new copies of PlaybackState, each applied through publish so that
 * onState runs only on a real change. When the tracks change, audioMap is rebuilt, and the
 * position of each entry is the id carried by the matching TrackInfo. retrySignal is shared with
 * the host: most errors raise it, and it drops back to zero once playback starts.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize

/** Publishes ExoPlayer state, tracks, and errors into the playback state. */
internal class PlaybackListener(
    private val retrySignal: MutableIntState,
    private val st: MutableState<PlaybackState>,
    private val onState: (PlaybackState) -> Unit,
    private val audioMap: SnapshotStateList<Pair<Tracks.Group, Int>>,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Resets the shared counter so that later errors count up from zero again.
        if (isPlaying) retrySignal.intValue = 0
        st.publish(onState) { it.copy(playing = isPlaying, error = if (isPlaying) null else it.error) }
    }
    override fun onPlaybackStateChanged(state: Int) {
        st.publish(onState) {
            it.copy(
                buffering = state == Player.STATE_BUFFERING,
                error = if (state == Player.STATE_READY) null else it.error,
            )
        }
    }
    override fun onVideoSizeChanged(size: VideoSize) {
        st.publish(onState) { it.copy(videoHeight = size.height) }
    }
    override fun onTracksChanged(tracks: Tracks) {
        // audioMap is cleared first so that each id, audioMap.size - 1, matches the entry's
        // position: the third audio track added gets id 2.
        audioMap.clear()
        val acc = ArrayList<TrackInfo>()
        var vcodec = ""
        var acodec = ""
        tracks.groups.forEach { group ->
            if (group.type == C.TRACK_TYPE_AUDIO) {
                for (i in 0 until group.length) {
                    val f = group.getTrackFormat(i)
                    val lang = f.language ?: "und"
                    val label = f.label
                    // A label "Main" with language "en" gives "Main (en)", and no label with no
                    // language gives "und".
                    val name = (label ?: lang) + if (label != null) " ($lang)" else ""
                    audioMap.add(group to i); acc.add(TrackInfo(audioMap.size - 1, name))
                    // The isEmpty check keeps the first selected track's codec.
                    if (group.isTrackSelected(i) && acodec.isEmpty()) acodec = prettyMime(f.sampleMimeType)
                }
            }
            if (group.type == C.TRACK_TYPE_VIDEO) {
                for (i in 0 until group.length) {
                    if (group.isTrackSelected(i) && vcodec.isEmpty()) vcodec = prettyMime(group.getTrackFormat(i).sampleMimeType)
                }
            }
        }
        st.publish(onState) { it.copy(audioTracks = acc, videoCodec = vcodec, audioCodec = acodec) }
    }
    override fun onPlayerError(e: PlaybackException) {
        // An unsupported format won't play on a retry, so its error is shown instead.
        if (e.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            st.publish(onState) { it.copy(buffering = false, error = ERR_GENERIC) }
            return
        }
        // Keep showing the loader and retry quietly.
        st.publish(onState) { it.copy(error = null, buffering = true) }
        // Any change to this counter is the host's cue to retry.
        retrySignal.intValue++
    }
}
