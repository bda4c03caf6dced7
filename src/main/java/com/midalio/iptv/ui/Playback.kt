/*
 * Plays a stream URL inside Compose through one of three backends (libVLC, Android's MediaPlayer
 * or Media3 ExoPlayer), chosen by PlaybackHost from the engine value. Each host keeps its player
 * in remember, attaches it to a view through AndroidView and turns the player's callbacks into
 * PlaybackState values that reach the caller through onState. A local update function forwards a
 * state only when it differs from the last one. Every host pauses on lifecycle ON_STOP and resumes
 * on ON_START. After a failure, a retry counter restarts the stream with a growing delay, and a
 * fresh URL resets that counter.
 */
package com.midalio.iptv.ui

import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.VlcDecode
import kotlinx.coroutines.delay
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

internal const val ERR_GENERIC = "Nie można odtworzyć kanału.\nNieobsługiwany format lub strumień niedostępny."

internal fun prettyMime(m: String?): String {
    if (m.isNullOrBlank()) return ""
    // Keeps only the part after the slash and maps a few codec names to short labels; for example
    // "video/avc" becomes "H264", "audio/mp4a-latm" becomes "AAC", and an unlisted "video/x-foo"
    // comes back as "X-FOO". A value without a slash is used whole, and null or blank gives "".
    val s = m.substringAfter('/').uppercase()
    return when (s) { "MPEG2" -> "MPEG2"; "AVC" -> "H264"; "HEVC" -> "HEVC"; "MP4A-LATM" -> "AAC"; "MP4V-ES" -> "MPEG4"; "AC3" -> "AC3"; "EAC3" -> "E-AC3"; "MPEG-L2" -> "MP2"; else -> s }
}

/** Wybiera silnik odtwarzania: VLC, systemowy MediaPlayer albo domyślnie Media3/ExoPlayer. */
@Composable
fun PlaybackHost(
    url: String?,
    engine: Engine,
    paused: Boolean = false,
    userAgent: String = "",
    decode: VlcDecode = VlcDecode.AUTO,
    selectedAudio: Int? = null,           // indeks ścieżki audio albo null = domyślna
    onState: (PlaybackState) -> Unit,
) {
    // Each branch is a different composable, so changing engine removes the old host from
    // composition and its DisposableEffects release that player; any engine other than VLC and
    // SYSTEM falls through to ExoPlayer.
    when (engine) {
        Engine.VLC -> VlcHost(url, paused, userAgent, decode, selectedAudio, onState)
        Engine.SYSTEM -> SystemHost(url, paused, userAgent, selectedAudio, onState)
        else -> ExoHost(url, paused, userAgent, selectedAudio, onState)
    }
}

@Composable
private fun ExoHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    // Retry counter: 0 means no retry pending, and each raise relaunches the backoff effect below;
    // the listener built from it is given this same state.
    val retrySig = remember { mutableIntStateOf(0) }
    // The current paused flag, for listeners and waits that outlive the composition they started in.
    val pausedNow = rememberUpdatedState(paused)
    // Pairs of a track group and a track index inside that group; selectedAudio is a position in
    // this list, not a track id.
    val audioIdx = remember { mutableStateListOf<Pair<Tracks.Group, Int>>() }
    // A new user agent builds a new player. DisposableEffect(player) then releases the old one, and
    // the effects keyed by player move to the new one.
    val player = remember(userAgent) {
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise. The load control below targets 64 MiB (67,108,864 bytes), but because time
        // thresholds take priority, loading continues until the 15 s minimum is buffered even past
        // that byte target.
        val rendererFactory = DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER) // preferuj dekodery z rozszerzeń
        // Bufor 15–40 s, start po 2 s, po rebufferingu 4 s.
        // DataSource.Factory z timeoutami połączenia i odczytu.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15000, 40000, 2000, 4000)
            .setTargetBufferBytes(64 * 1_048_576)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        // With a blank agent the factory keeps the library's default User-Agent.
        if (userAgent.isNotBlank()) httpFactory.setUserAgent(userAgent)
        // playWhenReady starts true here and is set from paused each time a URL is loaded.
        ExoPlayer.Builder(context, rendererFactory)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .build().apply { playWhenReady = true; repeatMode = Player.REPEAT_MODE_OFF }
    }

    val lastState = remember { mutableStateOf(PlaybackState()) }
    // Deduplicates by equality so onState fires only on real changes; handlers also build on
    // lastState.value, so partial copies keep the other fields.
    fun update(s: PlaybackState) { if (s != lastState.value) { lastState.value = s; onState(s) } }

    DisposableEffect(player) {
        val listener = PlaybackListener(retrySig, lastState, onState, audioIdx)
        player.addListener(listener)
        // The listener is removed before stop() so the state changes caused by teardown do not
        // reach it or the published state.
        onDispose { player.removeListener(listener); player.stop(); player.clearMediaItems(); player.release() }
    }

    // Pauza przy ON_STOP, wznowienie przy ON_START.
    val owner = LocalLifecycleOwner.current
    // Keyed on player as well, so the observer always controls the live instance after a
    // user-agent rebuild.
    DisposableEffect(owner, player) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> player.pause()
                // In STATE_IDLE there is no prepared media, so play() is skipped; a user's pause stays.
                Lifecycle.Event.ON_START -> if (player.playbackState != Player.STATE_IDLE && !pausedNow.value) player.play()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Runs on first composition, on a new URL and on a rebuilt player. It clears the retry counter
    // and the published state before loading, so stale errors and tracks from the previous channel
    // disappear.
    LaunchedEffect(url, player) {
        if (url == null) return@LaunchedEffect
        retrySig.intValue = 0
        update(PlaybackState())
        player.setMediaItem(buildExoMediaItem(url))
        player.prepare()
        player.playWhenReady = !paused
    }

    // Auto-retry z backoffem
    LaunchedEffect(retrySig.intValue) {
        // Changing the key cancels any pending wait, so resetting the counter to 0 drops a
        // scheduled retry and a new failure restarts the wait with a longer delay.
        if (retrySig.intValue <= 0) return@LaunchedEffect
        // Delay is 1500 ms shifted left by min(n−1, 4), capped at 15 s: n=1 gives 1500, n=2 gives
        // 3000, n=3 gives 6000, n=4 gives 12000, and n≥5 gives 24000, which is capped to 15000.
        delay((1500L shl (retrySig.intValue - 1).coerceAtMost(4)).coerceAtMost(15_000L))
        // Reprepares the current item from its default position; pausedNow gives the pause state
        // at the moment of the retry, not when the error happened.
        try { player.seekToDefaultPosition(); player.prepare(); player.playWhenReady = !pausedNow.value } catch (_: Exception) {}
    }

    // Also runs on first composition, so the initial paused value overrides the builder's
    // playWhenReady = true.
    LaunchedEffect(paused) { player.playWhenReady = !paused }

    // Wybór konkretnej ścieżki audio (wypełniane przez onTracksChanged)
    LaunchedEffect(selectedAudio) {
        // null clears audio overrides so the player picks a track again. An index outside audioIdx
        // leaves the parameters unchanged, and they are reassigned as they were.
        try {
            val params = player.trackSelectionParameters.buildUpon()
            if (selectedAudio == null) {
                params.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            } else if (selectedAudio in audioIdx.indices) {
                val (group, idx) = audioIdx[selectedAudio]
                params.setOverrideForType(
                    TrackSelectionOverride(group.mediaTrackGroup, idx)
                )
            }
            player.trackSelectionParameters = params.build()
        } catch (_: Exception) {}
    }

    // update rebinds the view whenever a user-agent change builds a new player; the built-in
    // controller is hidden, and pausing and playing come only from the paused parameter.
    AndroidView(modifier = Modifier.fillMaxSize().background(Color.Black),
        factory = { PlayerView(it).apply { this.player = player; useController = false; isFocusable = false } },
        update = { it.player = player })
}

// Jawny typ MIME zgadywany z adresu (bez części query).
private fun buildExoMediaItem(url: String): MediaItem {
    // The query is cut and the text lowercased before matching, so "…/live.M3U8?token=x" counts as
    // HLS, while a query like "?fmt=m3u8" alone does not.
    val low = url.substringBefore('?').lowercase()
    val builder = MediaItem.Builder().setUri(url)
    when {
        low.endsWith(".m3u8") -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        // Branch order decides overlaps: "…/dash/live.m3u8" is marked HLS because the HLS checks
        // come before the DASH one.
        low.contains("hls") || low.contains("m3u8") -> builder.setMimeType(MimeTypes.APPLICATION_M3U8)
        low.endsWith(".mpd") || low.contains("dash") -> builder.setMimeType(MimeTypes.APPLICATION_MPD)
        // "/ts/" matches a path segment such as "…/ts/123"; a bare ".ts" must end the path.
        low.endsWith(".ts") || low.contains("mpegts") || low.contains("/ts/") -> builder.setMimeType(MimeTypes.VIDEO_MP2T)
    }
    // With no match no MIME type is set, and the media source factory infers the format itself.
    return builder.build()
}

@Composable
private fun VlcHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    decode: VlcDecode,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    val retrySig = remember { mutableIntStateOf(0) }
    val pausedNow = rememberUpdatedState(paused)
    // A new user agent makes a new LibVLC and player; DisposableEffect(player) releases the old pair.
    val vlc = remember(userAgent) {
        // Instance-wide options: caching values are in milliseconds, and the two http flags ask
        // libVLC to reconnect and keep reading continuous HTTP streams.
        val opts = arrayListOf(
            "--network-caching=3000",
            "--live-caching=3000",
            "--http-reconnect",
            "--http-continuous",
            "--audio-time-stretch",
            "--adaptive-maxbuffer=15000",
        )
        // The same agent is also set per media when a URL is opened.
        if (userAgent.isNotBlank()) opts.add("--http-user-agent=$userAgent")
        LibVLC(context, opts)
    }
    // Keyed on vlc so that a new LibVLC instance always gets its own player.
    val player = remember(vlc) { MediaPlayer(vlc) }
    // The layout is not keyed: one view survives player rebuilds and is attached to each new
    // player in the DisposableEffect below.
    val layout = remember { VLCVideoLayout(context) }
    // Last URL that was opened, kept in a plain array so the retry effect, which is not keyed on
    // url, can reopen it without recomposition.
    val currentUrl = remember { arrayOfNulls<String>(1) }

    val lastState = remember { mutableStateOf(PlaybackState()) }
    fun update(s: PlaybackState) { if (s != lastState.value) { lastState.value = s; onState(s) } }

    // Publikacja ścieżek audio
    fun readAudioTracks() {
        try {
            // Skips the id −1 entry, which libVLC uses for "no track", and names unnamed tracks
            // "Audio <id>"; the ids published here are the values setAudioTrack expects.
            val tracks = player.audioTracks ?: return
            val labeled = tracks.mapNotNull { t ->
                if (t.id != -1) TrackInfo(t.id, t.name ?: "Audio ${t.id}") else null
            }
            update(lastState.value.copy(audioTracks = labeled))
        } catch (_: Exception) {}
    }

    // Dekoder
    fun applyDecode(med: Media) {
        // The second flag forces hardware decoding: AUTO enables it without forcing, HW forces it,
        // and SW turns it off.
        when (decode) {
            VlcDecode.AUTO -> med.setHWDecoderEnabled(true, false)
            VlcDecode.HW -> med.setHWDecoderEnabled(true, true)
            VlcDecode.SW -> med.setHWDecoderEnabled(false, false)
        }
    }

    DisposableEffect(player) {
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.Playing -> {
                    // Reaching Playing clears the retry counter, so the next failure starts again
                    // at 1500 ms.
                    retrySig.intValue = 0
                    update(lastState.value.copy(playing = true, buffering = false, error = null))
                    readAudioTracks()
                }
                MediaPlayer.Event.EndReached -> update(lastState.value.copy(playing = false))
                MediaPlayer.Event.Buffering -> {
                    // event.buffering is a percentage; anything below 100 counts as buffering, and
                    // only a change of that flag is published.
                    val b = event.buffering < 100f
                    if (b != lastState.value.buffering) update(lastState.value.copy(buffering = b))
                }
                MediaPlayer.Event.EncounteredError -> {
                    // An error is shown as buffering with no error text while the counter
                    // schedules another attempt; each error raises the counter and so lengthens
                    // the next wait.
                    update(lastState.value.copy(buffering = true, error = null))
                    retrySig.intValue += 1
                }
                MediaPlayer.Event.ESAdded -> {
                    // Wykryto nową ścieżkę — zapisz ponownie listę audio
                    readAudioTracks()
                }
                MediaPlayer.Event.Vout -> {
                    // Rozdzielczość z bieżącej ścieżki wideo libVLC
                    val vt = player.currentVideoTrack
                    // currentVideoTrack can be null when there is no decoded video, and then the
                    // height is left as it was.
                    if (vt != null) update(lastState.value.copy(videoHeight = vt.height))
                }
            }
        }
        // Przypnij do widoku
        player.attachViews(layout, null, /*ENABLE_SUBTITLES*/ false, /*USE_TEXTURE_VIEW*/ false)
        // Views and listener are dropped before stop so no event updates state during teardown;
        // the player is released before the LibVLC instance it was made from.
        onDispose {
            player.detachViews()
            player.setEventListener(null)
            player.stop()
            player.release()
            vlc.release()
        }
    }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, player) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> try { if (player.isPlaying) player.pause() } catch (_: Exception) {}
                Lifecycle.Event.ON_START -> try { if (!pausedNow.value) player.play() } catch (_: Exception) {}
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // decode is a key because the decoder choice is applied per Media, so changing it reopens the
    // current URL with the new setting.
    LaunchedEffect(url, decode, player) {
        if (url == null) return@LaunchedEffect
        currentUrl[0] = url
        retrySig.intValue = 0
        update(PlaybackState())
        val med = Media(vlc, Uri.parse(url))
        applyDecode(med)
        // The colon prefix makes these options apply to this media only.
        med.addOption(":network-caching=3000")
        if (userAgent.isNotBlank()) med.addOption(":http-user-agent=$userAgent")
        player.media = med
        // The player holds its own reference to the media, so only the local reference is released
        // here.
        med.release()
        if (!paused) player.play()
    }

    LaunchedEffect(retrySig.intValue) {
        if (retrySig.intValue <= 0) return@LaunchedEffect
        // Same backoff as ExoHost: 1500, 3000, 6000, 12000, then 15000 ms.
        delay((1500L shl (retrySig.intValue - 1).coerceAtMost(4)).coerceAtMost(15_000L))
        try {
            // Does nothing while paused or before any URL was opened; the counter keeps its value,
            // and Playing clears it later.
            currentUrl[0]?.let { url ->
                if (!pausedNow.value) {
                    val med = Media(vlc, Uri.parse(url))
                    applyDecode(med)
                    med.addOption(":network-caching=3000")
                    if (userAgent.isNotBlank()) med.addOption(":http-user-agent=$userAgent")
                    player.media = med
                    med.release()
                    player.play()
                }
            }
        } catch (_: Exception) {}
    }

    LaunchedEffect(paused) {
        // Also runs on first composition; play() is called here and in the load effect, both only
        // when not paused.
        try { if (paused) { if (player.isPlaying) player.pause() } else player.play() } catch (_: Exception) {}
    }

    LaunchedEffect(selectedAudio) {
        try {
            // The value goes straight to libVLC as a track id; null keeps whatever track is
            // playing.
            if (selectedAudio != null) player.setAudioTrack(selectedAudio)
        } catch (_: Exception) {}
    }

    // The factory returns the remembered layout, so the view that players attach to is the one
    // shown.
    AndroidView(modifier = Modifier.fillMaxSize().background(Color.Black),
        factory = { layout })
}

@Composable
private fun SystemHost(
    url: String?,
    paused: Boolean,
    userAgent: String,
    selectedAudio: Int?,
    onState: (PlaybackState) -> Unit,
) {
    val context = LocalContext.current
    val retrySig = remember { mutableIntStateOf(0) }
    // A single MediaPlayer for the host's lifetime; URL changes and retries reuse it through
    // reset().
    val mp = remember { android.media.MediaPlayer() }
    // Filled and cleared by the texture listener; startUrl attaches the surface only if one
    // already exists.
    val surface = remember { arrayOfNulls<Surface>(1) }
    val pausedNow = rememberUpdatedState(paused)
    // start() is allowed only once prepareAsync has finished, so this is kept for the paused and
    // lifecycle switches.
    val prepared = remember { booleanArrayOf(false) }

    val lastState = remember { mutableStateOf(PlaybackState()) }
    // Same deduplicating publisher as in the other hosts.
    fun update(s: PlaybackState) { if (s != lastState.value) { lastState.value = s; onState(s) } }

    // Start odtwarzania adresu; błąd przygotowania zwiększa licznik ponowień
    fun startUrl(u: String) {
        try {
            // reset() returns the player to the idle state, which setDataSource requires; prepared
            // drops to false until the new prepare finishes.
            mp.reset()
            prepared[0] = false
            // The User-Agent header is sent only when an agent is given; otherwise the plain
            // setDataSource overload is used.
            val headers: HashMap<String, String>? = if (userAgent.isNotBlank()) hashMapOf("User-Agent" to userAgent) else null
            if (headers != null) mp.setDataSource(context, Uri.parse(u), headers)
            else mp.setDataSource(context, Uri.parse(u))
            // Any failure in reset, setDataSource or prepareAsync raises the retry counter instead
            // of failing the composition.
            surface[0]?.let { mp.setSurface(it) }
            mp.prepareAsync()
        } catch (_: Exception) { retrySig.intValue += 1 }
    }

    DisposableEffect(mp) {
        // Marks the player prepared, publishes playing as the inverse of the current pause flag
        // and starts only when not paused.
        mp.setOnPreparedListener {
            prepared[0] = true
            update(lastState.value.copy(playing = !pausedNow.value, buffering = false, error = null))
            if (!pausedNow.value) it.start()
        }
        // Only positive heights are published, since MediaPlayer reports 0 when the size is
        // unknown or there is no video.
        mp.setOnVideoSizeChangedListener { _, _, h ->
            if (h > 0) update(lastState.value.copy(videoHeight = h))
        }
        mp.setOnInfoListener { _, what, _ ->
            when (what) {
                android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START -> update(lastState.value.copy(buffering = true))
                android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END -> update(lastState.value.copy(buffering = false))
            }
            // Returning false reports the info as not handled; only buffering start and end change
            // state.
            false
        }
        mp.setOnErrorListener { _, _, _ ->
            update(lastState.value.copy(buffering = true, error = null))
            retrySig.intValue += 1
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            true
        }
        // Each call has its own try, so a failing reset() still lets release() run.
        onDispose {
            try { mp.reset() } catch (_: Exception) {}
            try { mp.release() } catch (_: Exception) {}
        }
    }

    val owner = LocalLifecycleOwner.current
    // Keyed only on owner because mp never changes.
    DisposableEffect(owner) {
        val obs = LifecycleEventObserver { _, ev ->
            when (ev) {
                Lifecycle.Event.ON_STOP -> try { if (mp.isPlaying) mp.pause() } catch (_: Exception) {}
                // start() is attempted only after preparation; before that, the prepared listener
                // starts playback itself.
                Lifecycle.Event.ON_START -> if (!pausedNow.value && prepared[0]) try { mp.start() } catch (_: Exception) {}
                else -> {}
            }
        }
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs) }
    }

    // Clears the retry counter and published state, then begins preparing the new URL
    // asynchronously.
    LaunchedEffect(url) {
        if (url == null) return@LaunchedEffect
        retrySig.intValue = 0
        update(PlaybackState())
        startUrl(url)
    }
    LaunchedEffect(retrySig.intValue) {
        if (retrySig.intValue <= 0) return@LaunchedEffect
        // Same backoff steps as the other hosts: 1500, 3000, 6000, 12000, then 15000 ms.
        delay((1500L shl (retrySig.intValue - 1).coerceAtMost(4)).coerceAtMost(15_000L))
        if (url != null) {
            startUrl(url)
        }
    }

    LaunchedEffect(paused) {
        // Unpausing before preparation does nothing here; the prepared listener reads pausedNow
        // and starts playback then.
        try { if (paused) { if (mp.isPlaying) mp.pause() } else if (prepared[0]) mp.start() } catch (_: Exception) {}
    }

    AndroidView(modifier = Modifier.fillMaxSize().background(Color.Black),
        factory = { ctx ->
            TextureView(ctx).apply {
                // The surface is kept in surface[0] so that startUrl can attach it after each reset().
                this.surfaceTextureListener = PlaybackSurfaceListener(surface, mp)
            }
        })
}
