/*
 * Formats guide times and draws one programme row. EpgOverlay supplies the shared clock and an
 * optional focus requester. The row decides for itself whether it is on air, using the same
 * half-open interval as the overlay's on-air search, so the marked row and the focused row agree.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midalio.iptv.data.EpgProgramme
import com.midalio.iptv.ui.theme.FazaLive
import com.midalio.iptv.ui.theme.FazaSurface2
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Epoch seconds as local "HH:mm". */
internal fun clock(sec: Long): String = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(sec * 1000))

/** One programme of the EPG overlay: start–stop, title; the one on air is marked. */
@Composable
internal fun EpgRow(p: EpgProgramme, isSel: Boolean, nowSec: Long, focus: FocusRequester?, click: () -> Unit) {
    // Half-open test: a programme ending exactly at nowSec is not on air, so back-to-back
    // programmes never both show TERAZ.
    val onAir = p.start <= nowSec && nowSec < p.stop
    // Only the row that EpgOverlay hands a requester to can be focused by code; the others get a
    // plain Modifier. Selection and on-air are kept apart: the picked row gets the surface
    // background, while the on-air row gets a yellow time, a bold title and the marker.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
            .fazaClickable(if (isSel) FazaSurface2 else Color.Transparent, click)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${clock(p.start)}–${clock(p.stop)}", color = if (onAir) FazaYellow else FazaTextDim)
        Spacer(Modifier.width(12.dp))
        Text(
            p.title,
            color = FazaText,
            fontWeight = if (onAir) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (onAir) Text("TERAZ", color = FazaLive, fontWeight = FontWeight.Bold)
    }
}
