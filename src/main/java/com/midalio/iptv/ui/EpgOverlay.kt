/*
 * Shows one channel's guide as a list of programmes, plus a scrollable detail column once a
 * programme is picked. Programmes come from MainViewModel and are fetched again per channel and
 * EPG counter. The on-air index is found against a clock sampled at the same moment, and a
 * launched effect scrolls to that row and focuses it. Row content, keys and content types come
 * from helper classes built over the same list, and the picked programme lives in a state that is
 * cleared whenever the channel changes.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midalio.iptv.data.Channel
import com.midalio.iptv.data.EpgProgramme
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.vm.MainViewModel

/**
 * The programme guide of [channel]: its programmes with the one on air focused, the description of
 * the chosen one, and a button that downloads the guide again. [epgReady] is the EPG counter.
 */
@Composable
internal fun EpgOverlay(vm: MainViewModel, channel: Channel, epgReady: Int, panel: Brush, modifier: Modifier = Modifier) {
    val items = remember(channel, epgReady) { vm.programmes(channel) }
    // The clock is sampled only when the list is recomputed, so the on-air row stays put while the
    // overlay is open on the same data.
    val nowSec = remember(items) { System.currentTimeMillis() / 1000 }
    // -1 when no programme covers now, as with an empty list or a gap. Start is inclusive and stop
    // exclusive, so at 20:00 a 19:00–20:00 programme is over and 20:00–21:00 is on air.
    val nowIndex = items.indexOfFirst { it.start <= nowSec && nowSec < it.stop }
    val selected = remember(channel) { mutableStateOf<EpgProgramme?>(null) }
    val epgFocus = remember { FocusRequester() }
    // A negative index is clamped to 0, so the list opens at the top. The initial index only
    // applies when the state is first created, which is why the effect below scrolls again for new
    // items.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = nowIndex.coerceAtLeast(0))
    val itemContent = EpgOverlayItemContent(items, nowSec, nowIndex, epgFocus, selected)
    LaunchedEffect(items) {
        if (nowIndex < 0) return@LaunchedEffect
        listState.scrollToItem(nowIndex)
        // Waiting one frame after the scroll lets the on-air row be composed and its focus
        // requester attached before focus is requested.
        withFrameNanos { }
        // requestFocus throws if the requester is still not attached; runCatching swallows that,
        // leaving focus where it was.
        runCatching { epgFocus.requestFocus() }
    }

    Column(modifier.background(panel).padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Program: ${channel.name}", color = FazaYellow, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            FazaButton("Odśwież EPG", onClick = vm::refreshEpg)
        }
        Spacer(Modifier.height(12.dp))
        // The empty message appears above the list, which is still composed but empty; no row is
        // focused because nowIndex is -1.
        if (items.isEmpty()) Text("Brak programu dla tego kanału.", color = FazaTextDim)
        Row(Modifier.fillMaxHeight()) {
            LazyColumn(Modifier.weight(0.55f), state = listState) {
                // Keys combine the index with the start time, so two programmes with the same
                // start second still get distinct keys.
                items(
                    count = items.size,
                    key = EpgItemsKey({ i, p -> "$i:${p.start}" }, items),
                    contentType = EpgItemsContentType(items),
                ) { itemContent(this, it) }
            }
            // The detail column and its spacer exist only after a programme has been picked.
            selected.value?.let { p ->
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(0.45f).verticalScroll(rememberScrollState())) {
                    Text("${clock(p.start)}–${clock(p.stop)}", color = FazaTextDim)
                    Text(p.title, color = FazaText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // An empty description shows a fallback text instead of a blank area.
                    Text(p.description.ifEmpty { "Brak opisu." }, color = FazaText)
                }
            }
        }
    }
}
