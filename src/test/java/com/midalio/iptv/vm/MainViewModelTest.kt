/*
 * Tests MainViewModel on its own with the sample M3U list: loading, favourites and their order,
 * favourite groups, hiding, browse categories, start-channel choice, list management, and state
 * carried to a new view model. ids() reads visibleChannels(), so each check sees the filtered,
 * ordered list the UI would show.
 */
package com.midalio.iptv.vm

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.midalio.iptv.SAMPLE_M3U
import com.midalio.iptv.waitFor
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Storage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext<Application>())

    private fun ids() = vm.visibleChannels().map { it.id }

    @Test
    fun pastedM3uListLoadsAndFavouritesHidingAndCategoriesWork() {
        vm.setDefaultEpg("")
        vm.addPlaylist("Dom", PlaylistConfig(m3uContent = SAMPLE_M3U))
        waitFor { vm.channels.value.isNotEmpty() }
        assertNull(vm.error.value)
        assertEquals(listOf("tvp1", "tvn", "eurosport"), ids())
        // Group counts follow the order in which groups appear in the list.
        assertEquals(listOf("Ogólne" to 2, "Sport" to 1), vm.groupCounts())

        // Favourites are kept in the order added: eurosport, then tvp1. The first move-up puts
        // tvp1 first, and the second leaves it there.
        vm.toggleFavorite("eurosport"); vm.toggleFavorite("tvp1")
        vm.moveFavorite("tvp1", up = true)
        vm.moveFavorite("tvp1", up = true)
        vm.setBrowseCategory("FAV")
        assertEquals(listOf("tvp1", "eurosport"), ids())
        vm.toggleFavorite("tvp1")
        assertEquals(listOf("eurosport"), ids())
        // A favourite group adds its channels after the favourite channels, without repeating any,
        // which gives eurosport, tvp1, tvn.
        vm.toggleFavoriteGroup("Ogólne")
        assertTrue(vm.isGroupFavorite("Ogólne"))
        assertEquals(listOf("eurosport", "tvp1", "tvn"), ids())

        // With tvn hidden and Sport hidden, the full list keeps only tvp1. Eurosport at index 2
        // counts as hidden through its group.
        vm.toggleHiddenChannel("tvn"); vm.toggleHiddenGroup("Sport")
        vm.setBrowseCategory(null)
        assertEquals(listOf("tvp1"), ids())
        assertTrue(vm.isHidden(vm.channels.value[2]))
        // Choosing a hidden group as the category still lists its channels. The hidden tvn stays
        // out of Ogólne.
        vm.setBrowseCategory("Sport")
        assertEquals(listOf("eurosport"), ids())
        vm.setBrowseCategory("Ogólne")
        assertEquals(listOf("tvp1"), ids())
        vm.toggleHiddenChannel("tvn")
        assertFalse(vm.isHidden(vm.channels.value[1]))
    }

    @Test
    fun startChannelAndDeletingTheActiveList() {
        vm.setDefaultEpg("")
        vm.addPlaylist("A", PlaylistConfig(m3uContent = SAMPLE_M3U))
        waitFor { vm.channels.value.isNotEmpty() }
        // With no last channel, the first visible channel is used. A saved last channel wins, but
        // once it is hidden through its group, the first visible channel is used again.
        assertEquals("tvp1", vm.resolveStartChannel()?.id)
        vm.setLastChannel("eurosport")
        assertEquals("eurosport", vm.resolveStartChannel()?.id)
        vm.toggleHiddenGroup("Sport")
        assertEquals("tvp1", vm.resolveStartChannel()?.id)

        // A blank URL still adds the list and makes it active, but it sets the "fill in the
        // source" error.
        vm.addPlaylist("B", PlaylistConfig(m3uUrl = " "))
        assertEquals("B", vm.activeName())
        assertEquals("Uzupełnij dane źródła.", vm.error.value)
        // Moving by -1 moves the active list one place up.
        vm.movePlaylist(vm.active()!!.id, -1)
        assertEquals(listOf("B", "A"), vm.playlists().map { it.name })
        // Deleting the active list makes the first remaining list active and reloads its three
        // channels. Deleting the last list shows the add-a-list message.
        vm.deletePlaylist(vm.active()!!.id)
        assertEquals("A", vm.activeName())
        assertEquals(vm.playlists()[0].id, vm.state.value.activeId)
        waitFor { vm.channels.value.size == 3 }
        vm.deletePlaylist(vm.active()!!.id)
        assertEquals("Dodaj listę kanałów w ustawieniach.", vm.error.value)
    }

    @Test
    fun stateWrittenByOneViewModelIsReadByTheNext() {
        vm.addPlaylist("Dom", PlaylistConfig(m3uContent = SAMPLE_M3U))
        vm.toggleFavorite("tvn")
        vm.setEngine(Engine.SYSTEM)
        vm.setLastChannel("tvn")
        // Saves wait 400 ms after the last change, then write on Dispatchers.IO.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Waits until storage holds the last channel, so the save has finished before a fresh view
        // model reads it.
        waitFor { Storage(app).load().lastChannelId == "tvn" }
        assertEquals(vm.state.value, MainViewModel(app).state.value)
    }
}
