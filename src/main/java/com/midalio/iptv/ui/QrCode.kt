/*
 * Encodes text as a QR code with ZXing and draws it as a Compose tile. makeQr turns the encoded
 * matrix into a black-and-white bitmap and returns null on any exception. QrTile caches that
 * bitmap per text and lays an optional centered mark over it.
 */
package com.midalio.iptv.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.midalio.iptv.ui.theme.FazaYellow
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Default bitmap edge in pixels. QrTile never passes sizePx, so its bitmap is always 320 px and is
 * scaled to the tile's dp size.
 */
private const val QR_SIZE = 320

/** Render text to a QR bitmap with quiet zone (margin 1) and high EC; null on failure. */
fun makeQr(text: String, sizePx: Int = QR_SIZE): android.graphics.Bitmap? =
    try {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
            EncodeHintType.MARGIN to 1,
        )
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
        // Width and height are read back from the matrix rather than assumed to equal sizePx.
        val w = matrix.width
        val h = matrix.height
        val bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888)
        for (x in 0 until w) {
            for (y in 0 until h) {
                // This runs once per pixel, so a 320 x 320 matrix takes 102,400 setPixel calls.
                bmp.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        bmp
    } catch (_: Exception) {
        null
    }

/** QR rendered as a clean centered tile; an optional yellow mark sits
 *  in the middle. Callers can pass `showBadge = false` for plain QR. */
@Composable
fun QrTile(text: String, size: Dp, modifier: Modifier = Modifier, showBadge: Boolean = true) {
    // Keyed only on text: a new size reuses the cached bitmap, because the pixel size never
    // changes.
    val bmp = remember(text) { makeQr(text) }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .padding(3.dp),
        contentAlignment = Alignment.Center,
    ) {
        // When encoding fails, the tile stays plain white, with the badge if it is shown.
        if (bmp != null) {
            // Subtracting 6.dp makes up for the 3.dp padding on each side.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(size - 6.dp),
            )
        }
        if (showBadge) {
            // Small yellow center mark on a white backing.
            Box(
                modifier = Modifier
                    .size(size * 0.22f)
                    .clip(RoundedCornerShape(3.dp))
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                // With size 100.dp, the backing is 22.dp and the mark 16.dp, which leaves a 3.dp
                // white rim.
                Box(
                    modifier = Modifier
                        .size(size * 0.16f)
                        .clip(RoundedCornerShape(2.dp))
                        .background(FazaYellow),
                )
            }
        }
    }
}
