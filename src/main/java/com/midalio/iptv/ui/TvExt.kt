/*
 * Helpers that let remote and touch users reach the same element: a per-element focus outline, and
 * a rounded, filled, clickable style that adds that outline before the click handler.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.midalio.iptv.ui.theme.FazaYellow

/**
 * composed gives each modified element its own remembered focus flag instead of one shared value.
 */
fun Modifier.focusBorder(shape: Shape = RoundedCornerShape(10.dp)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    // Reports focus from the next focus target in the chain, such as the clickable added after it
    // in fazaClickable; when focused the border is 3 dp yellow, otherwise 0 dp transparent.
    onFocusChanged { focused = it.isFocused }
        .border(width = if (focused) 3.dp else 0.dp, color = if (focused) FazaYellow else Color.Transparent, shape = shape)
}

/** A row or button that the remote (focusBorder) and touch both reach: rounded and filled with [fill]. */
internal fun Modifier.fazaClickable(fill: Color, onClick: () -> Unit): Modifier =
    clip(RoundedCornerShape(10.dp)).background(fill).focusBorder().clickable(onClick = onClick)
