package com.midalio.iptv.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/** Hands the TextureView's surface to a MediaPlayer and tracks it in [surfaces]. */
internal class PlaybackSurfaceListener(
    private val surfaces: Array<Surface?>,
    private val mediaPlayer: MediaPlayer,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        Surface(st).also {
            surfaces[0] = it
            // A failed setSurface is ignored, and the surface stays recorded in surfaces[0].
            try { mediaPlayer.setSurface(it) } catch (_: Exception) {}
        }
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // The player is detached and the surface released before the texture goes.
        try { mediaPlayer.setSurface(null) } catch (_: Exception) {}
        surfaces[0]?.release()
        surfaces[0] = null
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
