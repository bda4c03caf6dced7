/*
 * Draws the app's brand mark: AppIconMark shows the logo drawable at a given size, with corners
 * rounded to 24% of that size, and BrandLogo places it beside a bold two-tone "Faza"/"TV"
 * wordmark. BrandLogo passes iconSize straight to AppIconMark and uses fontSize for both words, so
 * callers scale the icon and the text separately.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midalio.iptv.R
import com.midalio.iptv.ui.theme.FazaYellow

// The app icon as the brand mark, clipped to rounded corners.
@Composable
fun AppIconMark(size: Dp = 32.dp) {
    // The corner radius scales with size: the default 32.dp gives corners of about 7.68.dp.
    Image(
        painter = painterResource(id = R.drawable.faza_logo),
        contentDescription = "FazaTV",
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.24f))
    )
}

// Wordmark: the app icon plus "Faza" (yellow) + "TV" (white), bold.
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BrandLogo(
    modifier: Modifier = Modifier,
    fontSize: Int = 22,
    iconSize: Dp = 32.dp
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        AppIconMark(size = iconSize)
        // A fixed 10.dp gap between icon and wordmark, independent of either size.
        Spacer(Modifier.width(10.dp))
        // Lets "Faza" and "TV" wrap onto separate lines when space is short.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Slightly negative letter spacing tightens the heavy lettering; both words share size
            // and weight so they read as one word.
            Text(
                text = "Faza",
                color = FazaYellow,
                fontWeight = FontWeight.ExtraBold,
                fontSize = fontSize.sp,
                letterSpacing = (-0.5).sp
            )
            Text(
                text = "TV",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                fontSize = fontSize.sp,
                letterSpacing = (-0.5).sp
            )
        }
    }
}
