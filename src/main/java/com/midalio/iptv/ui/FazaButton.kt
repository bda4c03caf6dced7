/*
 * Draws a button as a padded Text whose click handling and coloured background come from
 * fazaClickable. Selection swaps both colours, dark text on yellow, so it stays readable.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.midalio.iptv.ui.theme.FazaDark
import com.midalio.iptv.ui.theme.FazaSurface2
import com.midalio.iptv.ui.theme.FazaText
import com.midalio.iptv.ui.theme.FazaYellow

/** A text button reachable by remote (focusBorder) and touch; [selected] fills it yellow. */
@Composable
internal fun FazaButton(text: String, modifier: Modifier = Modifier, selected: Boolean = false, onClick: () -> Unit) {
    // The caller's modifier comes before fazaClickable and the inner padding, so any size or outer
    // padding it sets wraps the whole clickable area.
    Text(
        text,
        color = if (selected) FazaDark else FazaText,
        modifier = modifier.fazaClickable(if (selected) FazaYellow else FazaSurface2, onClick).padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
