/*
 * Supplies the background, accent and panel paints for a skin; each function ignores its skin
 * argument and returns the same fixed value.
 */
package com.midalio.iptv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import com.midalio.iptv.data.Skin

/**
 * Alpha 0xF0 leaves panels slightly see-through over the opaque background.
 */
private val Panel = SolidColor(Color(0xF00A0B10))
private val Background = SolidColor(Color(0xFF000000))

@Composable
fun skinBrush(skin: Skin): Brush = Background

fun skinAccentBottom(skin: Skin): Color = Color(0xF0000000)

fun skinPanel(skin: Skin): Brush = Panel
