/*
 * Draws one channel row of the browser by giving ChannelActionRow the play, favourite and move
 * callbacks and filling its slot with the number, an optional logo, the name and the title on air.
 * The favourite and move callbacks reach MainViewModel by channel id. Logo and programme are
 * computed once per channel and EPG counter and reused across recompositions. The slot lambda gets
 * a focus flag from ChannelActionRow, which sets the row's background and bold name.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.midalio.iptv.data.Channel
import com.midalio.iptv.ui.theme.FazaGlass
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import com.midalio.iptv.vm.MainViewModel

/**
 * One channel of the browser: number, logo, name and the programme on air, with the favourite
 * star and, in "Ulubione", ▲▼ to reorder. [epgReady] is the EPG counter: logo and programme are
 * looked up again when it changes.
 */
@Composable
internal fun BrowserChannelRow(
    vm: MainViewModel,
    channel: Channel,
    number: Int,
    isFav: Boolean,
    epgReady: Int,
    isCurrent: Boolean,
    inFavorites: Boolean,
    requestFocus: FocusRequester?,
    onSelect: () -> Unit,
) {
    // A null logo drops both the image and the spacer after it, so the name column starts right
    // after the number.
    val logo = remember(channel, epgReady) { vm.channelLogo(channel) }
    // Only the on-air half of nowNext is kept; with no programme on air this is null and the row
    // has no second line.
    val now = remember(channel, epgReady) { vm.nowNext(channel).now }
    ChannelActionRow(
        isFavorite = isFav,
        showMoveButtons = inFavorites,
        channelName = channel.name,
        requester = requestFocus,
        onPlay = onSelect,
        onFavorite = { vm.toggleFavorite(channel.id) },
        onMoveUp = { vm.moveFavorite(channel.id, up = true) },
        onMoveDown = { vm.moveFavorite(channel.id, up = false) },
    ) { focused ->
        Row(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .background(if (focused) FazaGlass else Color.Transparent)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 40 dp width keeps names lined up across rows whose numbers have different
            // widths.
            Text("$number", color = if (isCurrent) FazaYellow else FazaTextDim, modifier = Modifier.width(40.dp))
            if (logo != null) {
                AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(40.dp))
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                // Yellow marks only the current channel, while bold marks either the focused row
                // or the current one, so the two cues can sit on different rows at once.
                Text(
                    channel.name,
                    color = if (isCurrent) FazaYellow else FazaText,
                    fontWeight = if (focused || isCurrent) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shares the row's single-line ellipsis rule, so a long title never makes the row
                // taller.
                if (now != null) Text(now.title, color = FazaTextDim, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
