/*
 * Lists the stations from RadioCatalog in an adaptive grid and plays the chosen one through a
 * zero-size PlaybackHost. The chosen station is the only selection state, and it drives
 * everything: it highlights its tile, shows the status row and keeps the host composed. Clearing
 * it, with Stop or a second tap on the same tile, removes the host from the composition. Playback
 * state reported by the host fills in the status text next to the station name.
 */
package com.midalio.iptv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.RadioCatalog
import com.midalio.iptv.data.RadioStation
import com.midalio.iptv.ui.theme.FazaPanel
import com.midalio.iptv.ui.theme.FazaSurface2
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow

/** The built-in radio stations; picking one plays it, picking it again or "Stop" stops. */
@Composable
fun RadioScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // RadioCatalog's logos include svg, which coil decodes only with SvgDecoder.
    val imageLoader = remember { ImageLoader.Builder(context).components { add(SvgDecoder.Factory()) }.build() }
    var playing by remember { mutableStateOf<RadioStation?>(null) }
    var state by remember { mutableStateOf(PlaybackState()) }
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().padding(24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FazaButton("← Wstecz", onClick = onBack)
            Spacer(Modifier.width(16.dp))
            BrandLogo()
            Spacer(Modifier.width(16.dp))
            Text("Radio", color = FazaText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
        playing?.let { st ->
            Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(st.name, color = FazaYellow, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(12.dp))
                // An error takes precedence; otherwise the status reads Odtwarzanie only while the
                // host reports playing, and Buforowanie… in every other state.
                Text(state.error ?: if (state.playing) "Odtwarzanie" else "Buforowanie…", color = FazaTextDim)
                Spacer(Modifier.width(16.dp))
                FazaButton("■ Stop") { playing = null }
            }
            // Audio only: the player's view takes no room.
            Box(Modifier.size(0.dp)) {
                // ExoPlayer is fixed here, whatever engine is chosen for TV; user agent, decoding
                // and audio track are not passed, so PlaybackHost's defaults apply.
                PlaybackHost(url = st.streamUrl, engine = Engine.EXO, onState = { state = it })
            }
        }
        Spacer(Modifier.height(12.dp))
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Tiles are keyed by station id. Comparing a tile with playing by equality decides
            // both the highlight and the tap: a tap on the playing tile stops it, and a tap on any
            // other tile switches to that station.
            items(RadioCatalog.stations, key = { it.id }) { st ->
                Column(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (st == playing) FazaSurface2 else FazaPanel)
                        .focusBorder(RoundedCornerShape(12.dp))
                        .clickable { playing = if (st == playing) null else st }
                        .padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Uses the loader built above, so svg logos decode the same way as the other
                    // formats.
                    AsyncImage(model = st.logoUrl, imageLoader = imageLoader, contentDescription = null, modifier = Modifier.size(72.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(
                        st.name,
                        color = if (st == playing) FazaYellow else FazaText,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
