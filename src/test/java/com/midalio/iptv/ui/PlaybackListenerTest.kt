/*
 * Calls PlaybackListener's Media3 callbacks directly, giving it a retry counter, a state holder, a
 * callback that collects published states, and an empty state list. It checks that only changed
 * states are published, that a network error bumps the retry counter, and that an unsupported
 * format ends in ERR_GENERIC.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.midalio.iptv.FreshApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackListenerTest {
    // The Compose state written here makes Compose schedule work on the main looper (see FreshApp).
    @get:Rule
    val fresh = FreshApp()

    @Test
    fun publishesOnlyChangesRetriesErrorsButShowsAnUnsupportedFormat() {
        val retry = mutableIntStateOf(0)
        val state = mutableStateOf(PlaybackState())
        val published = ArrayList<PlaybackState>()
        val listener = PlaybackListener(retry, state, { published.add(it) }, mutableStateListOf())

        // The two identical onIsPlayingChanged(true) calls yield a single published entry, so a
        // repeated state is not published again.
        listener.onPlaybackStateChanged(Player.STATE_BUFFERING)
        listener.onIsPlayingChanged(true)
        listener.onIsPlayingChanged(true)
        assertEquals(listOf(PlaybackState(playing = true)), published)

        // A network connection error raises the retry count to 1 and marks the state as buffering,
        // with no error shown.
        listener.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals(1 to PlaybackState(playing = true, buffering = true), retry.intValue to state.value)

        // An unsupported format error leaves the retry count at 1. After STATE_IDLE, buffering is
        // cleared and the error is ERR_GENERIC.
        listener.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED))
        listener.onPlaybackStateChanged(Player.STATE_IDLE)
        assertEquals(1 to PlaybackState(playing = true, buffering = false, error = ERR_GENERIC), retry.intValue to state.value)
    }
}
