package com.midalio.iptv.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Values are 0xAARRGGBB; the leading byte is alpha, FF meaning opaque.
 */
val FazaDark      = Color(0xFF070A14)  /* fond tres sombre */
val FazaSurface   = Color(0xFF111628)  /* surface (EPG/panneaux) */
val FazaSurface2  = Color(0xFF1B2140)  /* surfaces elevees */
val FazaYellow    = Color(0xFFFFB23F)  /* accent or/jaune MidaLio */
val FazaYellowDim = Color(0xFFC77A1F)
val FazaText      = Color(0xFFF3F4FA)
val FazaTextDim   = Color(0xFF9097B5)
val FazaRed       = Color(0xFFFF4D6D)

/* Skin "Flamme" */
val FazaOrange     = Color(0xFFFF5A4E)          /* mirage orange */
val FazaBlueDeep   = Color(0xFF241A3A)          /* fond profond */
/**
 * Alpha EB is about 92% opaque.
 */
val FazaPanel      = Color(0xEB0C1022)          /* panneaux vitreux */
val FazaPanelHi    = Color(0xF0171D38)          /* panneaux eleves */
val FazaLive       = Color(0xFFFF2E63)          /* rouge vif (signal LIVE) */
val FazaMagenta    = Color(0xFFD63CFF)          /* magenta vif */
val FazaCyan       = Color(0xFF4FD8FF)
/**
 * Alphas 1F and 26 give roughly 12% and 15% white.
 */
val FazaGlass      = Color(0x1FFFFFFF)          /* verre */
val FazaGlassLine  = Color(0x26FFFFFF)

/**
 * Stops spread evenly across the width, in list order.
 */
val FazaFlame: Brush = Brush.horizontalGradient(listOf(FazaYellow, FazaOrange, FazaMagenta))
val FazaFocus: Brush = Brush.horizontalGradient(listOf(Color(0xFFFF7A3D), Color(0xFFFF3D6E), Color(0xFFB83CFF)))
val FazaSoft:  Brush = Brush.horizontalGradient(listOf(Color(0x40FF7A3D), Color(0x22B83CFF)))
