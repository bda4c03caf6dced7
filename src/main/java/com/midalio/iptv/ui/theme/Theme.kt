/*
 * Wraps content in a dark Material 3 theme built from the Faza palette, so Material components use
 * those colors and FazaTypography.
 */
package com.midalio.iptv.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep their darkColorScheme defaults.
 */
private val FazaColors = darkColorScheme(
    primary = FazaYellow, onPrimary = FazaDark,
    secondary = FazaYellowDim,
    background = FazaDark, onBackground = FazaText,
    surface = FazaSurface, onSurface = FazaText,
    surfaceVariant = FazaSurface2, onSurfaceVariant = FazaTextDim,
    error = FazaRed,
)

@Composable
fun MidaLioTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = FazaColors, typography = FazaTypography, content = content)
}
