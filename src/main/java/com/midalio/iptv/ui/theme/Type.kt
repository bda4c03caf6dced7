package com.midalio.iptv.ui.theme

import androidx.compose.material3.Typography

/** Material's default type scale; the Faza colours come from the colour scheme. */
val FazaTypography = Typography()
