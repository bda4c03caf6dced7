/*
 * Draws one clickable category line with the name on the left and the channel count at the right
 * edge. Selection changes both the background handed to fazaClickable and the name's colour.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.midalio.iptv.ui.theme.FazaSurface2
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaTextDim
import com.midalio.iptv.ui.theme.FazaYellow

/** One category of the browser: its name and channel count; the chosen one is highlighted. */
@Composable
internal fun CategoryRow(label: String, count: Int, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .fazaClickable(if (selected) FazaSurface2 else Color.Transparent, onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label only the width left after the count, so a long name is cut
        // with an ellipsis and does not push the count off the row.
        Text(
            label,
            color = if (selected) FazaYellow else FazaText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Text("$count", color = FazaTextDim)
    }
}
