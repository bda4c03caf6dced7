package com.midalio.iptv.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val storage = Storage(ApplicationProvider.getApplicationContext())

    @Test
    fun savedStateLoadsBackAndBadTextIsRefused() {
        assertEquals(AppState(), storage.load())
        val pl = Playlist("pl_1", "Dom", PlaylistConfig(m3uContent = "#EXTM3U"), listOf("b", "a"), setOf("c"), setOf("Sport"))
        val st = AppState(listOf(pl), "pl_1", "a", Engine.VLC, VlcDecode.SW, logoBaseUrl = "http://logo", cloudCode = "abcd")
        storage.save(st)
        assertEquals(st, Storage(ApplicationProvider.getApplicationContext()).load())
        assertEquals(st, storage.decode(storage.encode(st)))
        // Keys missing from the text take their defaults; text that is no AppState is null.
        assertEquals(AppState(activeId = "x"), storage.decode("""{"activeId":"x","extra":1}"""))
        assertNull(storage.decode("to nie JSON"))
        assertNull(storage.decode("""{"playlists":[{"name":"bez id"}]}"""))
    }
}
