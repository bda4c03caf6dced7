/*
 * Builds the home screen around one player. View-model flows supply playlists, channels, load
 * state, browse category and the EPG counter. Local states hold the overlay, typed digits, current
 * channel id, banner trigger and pause flag, and they are shared with PlayerHomeKeyHandler, the
 * browser's selection callback and the launched effects. A changed channel id becomes a saved last
 * channel and a banner shown for five seconds. The player, browser and guide are composable
 * lambdas: on wide screens they are stacked in a Box, and on portrait phones they are placed in a
 * column with the browser always under a 16:9 player.
 */
package com.midalio.iptv.ui

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.midalio.iptv.data.Channel
import com.midalio.iptv.ui.theme.FazaRed
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.vm.MainViewModel
import kotlinx.coroutines.delay

/**
 * The player: the current channel full screen with its banner, the channel browser and the EPG as
 * overlays, remote keys through [PlayerHomeKeyHandler]. On a portrait phone the browser sits below
 * the player instead.
 */
@Composable
fun PlayerHomeScreen(vm: MainViewModel, onOpenSettings: () -> Unit, onOpenRadio: () -> Unit) {
    val state by vm.state.collectAsState()
    val channels by vm.channels.collectAsState()
    val loading by vm.loading.collectAsState()
    val error by vm.error.collectAsState()
    val category by vm.browseCategory.collectAsState()
    // Kept as a State rather than a delegated value because ChannelListContent takes the State
    // itself; elsewhere its value is read.
    val epgReady = vm.epgReady.collectAsState()

    val overlay = remember { mutableStateOf(Overlay.NONE) }
    val numInput = remember { mutableStateOf("") }
    // An empty string means no channel is chosen yet; the current channel is looked up by this id
    // in channels on every recomposition.
    val currentId = remember { mutableStateOf("") }
    // Only its changes matter: each increment restarts the banner effect below, so repeated
    // triggers start the five seconds again.
    val bannerTrigger = remember { mutableIntStateOf(0) }
    // Shared with PlaybackHost and the key handler; the banner also stays up for as long as
    // playback is paused.
    val paused = remember { mutableStateOf(false) }
    var playback by remember { mutableStateOf(PlaybackState()) }
    // null means the default track; it is reset whenever the current channel changes.
    var selectedAudio by remember { mutableStateOf<Int?>(null) }
    var audioMenu by remember { mutableStateOf(false) }
    var bannerShown by remember { mutableStateOf(false) }
    val homeFocus = remember { FocusRequester() }

    val config = LocalConfiguration.current
    // Portrait and narrower than 600 dp counts as a phone, so a portrait tablet still gets the
    // overlay layout.
    val portraitPhone = config.orientation == Configuration.ORIENTATION_PORTRAIT && config.screenWidthDp < 600
    // Jump-by-number, the banner number and the browser list all index into this filtered list,
    // not into channels, so numbers follow what the user sees.
    val visible = remember(channels, state, category) { vm.visibleChannels() }
    // null while channels load, before a start channel is chosen, or after a reload no longer
    // holds that id.
    val current = channels.firstOrNull { it.id == currentId.value }

    // The start channel, once channels arrive or when the list changes under the current one.
    LaunchedEffect(channels) {
        // current is taken from the composition that started the effect, that is, with the new
        // channels, so a chosen id that survives a reload is kept and no new start channel is
        // picked.
        if (current == null) vm.resolveStartChannel()?.let { currentId.value = it.id; bannerTrigger.intValue++ }
    }
    LaunchedEffect(currentId.value) {
        // Skips the initial empty id, so no empty last channel is stored.
        if (currentId.value.isNotEmpty()) vm.setLastChannel(currentId.value)
        selectedAudio = null
    }
    // Gathered digits jump to that number of the visible list after a short pause.
    LaunchedEffect(numInput.value) {
        // Empty or non-numeric input stops here. Each new digit restarts the effect, so the 1.5 s
        // wait counts from the last key: typing 1 then 2 selects the twelfth visible channel.
        // Clearing the digits at the end restarts the effect, which then returns at once; 0 or an
        // out-of-range number only clears the digits.
        val n = numInput.value.toIntOrNull() ?: return@LaunchedEffect
        delay(1500)
        visible.getOrNull(n - 1)?.let { currentId.value = it.id; bannerTrigger.intValue++ }
        numInput.value = ""
    }
    // Also runs once on entry with the value 0, so the banner shows for five seconds when the
    // screen opens.
    LaunchedEffect(bannerTrigger.intValue) {
        bannerShown = true
        delay(5000)
        bannerShown = false
    }
    // Returns focus to the focusable home Box after an overlay closes, so its key handler receives
    // remote keys again. On portrait phones homeFocus is never attached, and runCatching absorbs
    // the failed request.
    LaunchedEffect(overlay.value) { if (overlay.value == Overlay.NONE) runCatching { homeFocus.requestFocus() } }
    // Back closes an open overlay first and the audio menu second; with neither open the handler
    // is disabled and Back passes to the handlers below.
    BackHandler(enabled = overlay.value != Overlay.NONE || audioMenu) {
        if (overlay.value != Overlay.NONE) overlay.value = Overlay.NONE else audioMenu = false
    }

    // Rebuilt on each recomposition so it holds the current visible list; the other arguments are
    // the state holders themselves, so the handler can write to them.
    val keyHandler = PlayerHomeKeyHandler(onOpenSettings, portraitPhone, overlay, numInput, visible, currentId, bannerTrigger, paused)
    // Used by the browser rows: it switches the channel, closes the overlay and shows the banner
    // again.
    val onSelect: (Channel) -> Unit = { ch ->
        currentId.value = ch.id
        overlay.value = Overlay.NONE
        bannerTrigger.intValue++
    }

    // Layers in one Box, later ones drawn on top: playback, a full-size tap catcher, at most one
    // status message, typed digits, the banner, the button row and the audio menu.
    val player: @Composable BoxScope.() -> Unit = {
        PlaybackHost(
            url = current?.url,
            engine = vm.engine(),
            paused = paused.value,
            userAgent = vm.active()?.config?.userAgent.orEmpty(),
            decode = vm.vlcDecoding(),
            selectedAudio = selectedAudio,
            onState = { playback = it },
        )
        // A tap shows the banner and the buttons again.
        Box(Modifier.fillMaxSize().clickable(null, null) { bannerTrigger.intValue++ })
        when {
            // The first matching case wins, so loading and list errors hide playback messages;
            // with no current channel no message is shown, and the button row is forced visible
            // instead.
            loading -> Message("Ładowanie kanałów…", progress = true)
            // The !! repeats the null check just made, because a delegated property does not
            // smart-cast.
            error != null -> Message(error!!, onOpenSettings)
            state.playlists.isEmpty() -> Message("Dodaj listę kanałów w ustawieniach.", onOpenSettings)
            current == null -> {}
            playback.error != null -> Message(playback.error!!)
            playback.buffering -> Message("Buforowanie…", progress = true)
        }
        if (numInput.value.isNotEmpty()) {
            Text(numInput.value, color = FazaYellow, fontSize = 40.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopEnd).padding(24.dp))
        }
        if (current != null && (bannerShown || paused.value)) {
            // indexOf gives -1 when the current channel is filtered out of the list, so the number
            // becomes 0, which Banner does not draw.
            Banner(vm, current, visible.indexOf(current) + 1, playback, paused.value, epgReady.value, skinAccentBottom(state.skin), Modifier.align(Alignment.BottomCenter))
        }
        if (bannerShown || current == null) {
            // The buttons show with the banner, and also whenever nothing plays, so Settings and
            // Radio stay reachable without a channel.
            Row(
                Modifier.align(Alignment.TopStart).padding(16.dp).focusProperties { canFocus = false },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Left out on portrait phones because the browser is already on screen there.
                if (!portraitPhone) FazaButton("Kanały") { overlay.value = Overlay.BROWSER }
                FazaButton("EPG") { overlay.value = Overlay.EPG }
                if (playback.audioTracks.isNotEmpty()) FazaButton("Ścieżka audio") { audioMenu = true }
                FazaButton("Ustawienia", onClick = onOpenSettings)
                FazaButton("Radio", onClick = onOpenRadio)
            }
        }
        if (audioMenu) {
            Column(
                Modifier.align(Alignment.CenterEnd).padding(24.dp).background(skinPanel(state.skin)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The leading null entry is the default track and matches while selectedAudio is
                // null; the other entries are matched by track index.
                Text("Ścieżka audio", color = FazaYellow, fontWeight = FontWeight.Bold)
                (listOf<TrackInfo?>(null) + playback.audioTracks).forEach { t ->
                    FazaButton(t?.name ?: "Domyślna", selected = selectedAudio == t?.index) {
                        selectedAudio = t?.index
                        audioMenu = false
                    }
                }
            }
        }
    }

    // Since the browser's list state, focus requester and pick counter are remembered inside this
    // lambda, they are dropped whenever the browser leaves the composition and start fresh the
    // next time it opens.
    val browser: @Composable (Modifier) -> Unit = { modifier ->
        val listState = rememberLazyListState()
        val rowFocus = remember { FocusRequester() }
        val focusChannels = remember { mutableIntStateOf(0) }
        val onPick: () -> Unit = remember { { focusChannels.intValue++ } }
        val targetIndex = visible.indexOfFirst { it.id == currentId.value }.coerceAtLeast(0)
        val favIds = remember(state) { vm.active()?.favorites.orEmpty().toSet() }
        val counts = remember(channels) { vm.groupCounts() }
        // The current channel's row (or the first) takes focus on opening and after a category pick.
        LaunchedEffect(focusChannels.intValue, category) {
            // Restarts on each category pick and each category change. It scrolls to the current
            // channel's index, or to 0 when that channel is not visible, waits one frame for the
            // rows to be composed, then requests rowFocus. Portrait phones skip the focus request.
            if (visible.isEmpty()) return@LaunchedEffect
            listState.scrollToItem(targetIndex)
            withFrameNanos { }
            if (!portraitPhone) runCatching { rowFocus.requestFocus() }
        }
        val categories = @Composable { m: Modifier ->
            // The item classes are called, not handed on: the Compose compiler gives a class that
            // implements a composable function type no bridge for the generic invoke.
            val all = AllChannelsCategoryItem(vm, category, onPick)
            // The favourites count is read on every recomposition of the category column, while
            // the group counts are remembered per channel list.
            val favorites = FavoritesCategoryItem(vm.favoritesCount(), category, vm, onPick)
            val groups = CategoryItemsContent(counts, category, vm, onPick)
            // Group keys are the first element of each counts entry, so those must be unique,
            // because LazyColumn rejects duplicate keys.
            LazyColumn(m) {
                item { all(this) }
                item { favorites(this) }
                items(
                    count = counts.size,
                    key = CategoryItemsKey({ it.first }, counts),
                    contentType = CategoryItemsContentType(NullContentType, counts),
                ) { groups(this, it) }
            }
        }
        val list = @Composable { m: Modifier ->
            LazyColumn(m, state = listState, content = ChannelListContent(visible, vm, favIds, currentId.value, category, targetIndex, rowFocus, onSelect, epgReady))
        }
        if (portraitPhone) {
            // Portrait: categories sit above channels with no panel background, since the player
            // already occupies the top of the screen.
            Column(modifier.padding(8.dp)) {
                categories(Modifier.fillMaxWidth().weight(0.35f))
                list(Modifier.fillMaxWidth().weight(0.65f))
            }
        } else {
            Row(modifier.background(skinPanel(state.skin)).padding(16.dp)) {
                categories(Modifier.fillMaxHeight().weight(0.35f))
                Spacer(Modifier.width(16.dp))
                list(Modifier.fillMaxHeight().weight(0.65f))
            }
        }
    }

    // Draws nothing without a current channel, so the EPG overlay can be open yet empty.
    val epg = @Composable { m: Modifier -> current?.let { EpgOverlay(vm, it, epgReady.value, skinPanel(state.skin), m) } }
    if (portraitPhone) {
        // The browser sits below the player; the EPG takes its place while open.
        Column(Modifier.fillMaxSize().onKeyEvent(keyHandler)) {
            // The player keeps 16:9 at full width; the remaining height goes to the EPG or the
            // browser.
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f), content = player)
            if (overlay.value == Overlay.EPG) epg(Modifier.fillMaxWidth().weight(1f)) else browser(Modifier.fillMaxWidth().weight(1f))
        }
        // The early return keeps the wide layout below from ever being composed on portrait
        // phones.
        return
    }
    // Wide layout: the Box is focusable and holds homeFocus, so remote keys reach the handler with
    // no overlay open; an open overlay covers the whole player.
    Box(Modifier.fillMaxSize().onKeyEvent(keyHandler).focusRequester(homeFocus).focusable()) {
        player()
        when (overlay.value) {
            Overlay.BROWSER -> browser(Modifier.fillMaxSize())
            Overlay.EPG -> epg(Modifier.fillMaxSize())
            Overlay.NONE -> {}
        }
    }
}

/** A centred message with an optional loader, and a way to Settings when [onOpenSettings] is given. */
@Composable
private fun BoxScope.Message(text: String, onOpenSettings: (() -> Unit)? = null, progress: Boolean = false) {
    // A message offering Settings is drawn in red as an error; a plain message uses the normal
    // text colour.
    Column(Modifier.align(Alignment.Center).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        if (progress) CircularProgressIndicator(color = FazaYellow)
        Text(text, color = if (onOpenSettings != null) FazaRed else FazaText, textAlign = TextAlign.Center)
        if (onOpenSettings != null) {
            Spacer(Modifier.size(12.dp))
            FazaButton("Ustawienia", onClick = onOpenSettings)
        }
    }
}

/** Number, logo, name, now/next with times, resolution and codecs of the playing channel. */
@Composable
private fun Banner(
    vm: MainViewModel,
    channel: Channel,
    number: Int,
    playback: PlaybackState,
    paused: Boolean,
    epgReady: Int,
    background: Color,
    modifier: Modifier,
) {
    // Logo and now/next are both recomputed only when the channel or the EPG counter changes, the
    // same as in the browser row.
    val logo = remember(channel, epgReady) { vm.channelLogo(channel) }
    val nowNext = remember(channel, epgReady) { vm.nowNext(channel) }
    Row(modifier.fillMaxWidth().background(background).padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
        // number is 0 when the channel is not in the visible list, so no number is drawn, though
        // the spacer after it stays.
        if (number > 0) Text("$number", color = FazaYellow, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(16.dp))
        if (logo != null) {
            AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(56.dp))
            Spacer(Modifier.width(16.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = FazaText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            nowNext.now?.let { Text("${clock(it.start)}–${clock(it.stop)}  ${it.title}", color = FazaText) }
            nowNext.next?.let { Text("Następnie ${clock(it.start)}  ${it.title}", color = FazaTextDim) }
        }
        Column(horizontalAlignment = Alignment.End) {
            if (paused) Text("⏸ Pauza", color = FazaYellow, fontWeight = FontWeight.Bold)
            if (playback.videoHeight > 0) Text("${playback.videoHeight}p", color = FazaText)
            // Empty codec names are dropped, so the line shows one codec, both joined by " / ", or
            // nothing at all.
            val codecs = listOf(playback.videoCodec, playback.audioCodec).filter { it.isNotEmpty() }
            if (codecs.isNotEmpty()) Text(codecs.joinToString(" / "), color = FazaTextDim)
        }
    }
}
