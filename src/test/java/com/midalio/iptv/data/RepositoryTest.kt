package com.midalio.iptv.data

import com.midalio.iptv.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val m3u = """#EXTM3U
#EXTINF:-1 tvg-id="tvp1.pl" tvg-logo="http://l/tvp1.png" group-title="Ogólne",TVP 1
http://s/tvp1
#EXTINF:-1 tvg-id="eurosport.pl" group-title="Sport",Eurosport
http://s/eurosport
"""
    private val xmltv = """<tv><channel id="tvp1.pl"><display-name>TVP 1</display-name></channel>
<programme channel="tvp1.pl" start="20000101000000 +0000" stop="29991231000000 +0000"><title>Zawsze</title></programme></tv>"""

    @Test
    fun xtreamListAndItsGuideLoadOverHttp() = StubServer(mapOf("lista.m3u" to m3u.toByteArray(), "epg.xml" to xmltv.toByteArray())).use { s ->
        val repo = Repository()
        val cfg = PlaylistConfig(SourceMode.XTREAM, xtreamHost = s.base, xtreamUser = "jan", xtreamPass = "tajne")
        val r = repo.loadChannels(cfg)
        assertEquals(
            listOf(
                Channel("x_1", "TVP 1", "${s.base}/live/jan/tajne/1.m3u8", "http://l/tvp1.png", "Ogólne", "tvp1.pl", "tvp1.pl"),
                Channel("x_2", "Eurosport", "${s.base}/live/jan/tajne/2.m3u8", "", "Sport", "eurosport.pl", "eurosport.pl"),
            ),
            r.channels,
        )
        assertEquals("${s.base}/xmltv.php?username=jan&password=tajne", r.epgUrl)
        assertEquals("Zawsze", repo.loadEpg(r.epgUrl)?.byChannelKey?.get("tvp1")?.single()?.title)

        val refused = repo.loadChannels(cfg.copy(xtreamPass = "zle"))
        assertTrue(refused.error!!, refused.channels.isEmpty() && refused.error!!.startsWith("Błąd ładowania:"))
        // An M3U list by address takes its guide from url-tvg unless the override is set.
        val byUrl = repo.loadChannels(PlaylistConfig(m3uUrl = "${s.base}/lista.m3u", epgUrlOverride = "${s.base}/epg.xml"))
        assertEquals(listOf("TVP 1", "Eurosport"), byUrl.channels.map { it.name })
        assertEquals("${s.base}/epg.xml", byUrl.epgUrl)
    }
}
