/*
 * Tests XtreamClient.load with a fake fetch function that records every requested URL and answers
 * the categories and streams actions with fixed JSON. The tests check the order of requests, how
 * the user and password are encoded, how stream records become Channel values, and which EPG
 * address wins.
 */
package com.midalio.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class XtreamClientTest {
    private val cfg = PlaylistConfig(SourceMode.XTREAM, xtreamHost = "http://x:8080/", xtreamUser = "jan kowal", xtreamPass = "p&1")
    private val asked = ArrayList<String>()

    /**
     * Passing null makes the categories request throw an IOException, which simulates a failed
     * request. Any other unexpected URL fails the test through error().
     */
    private fun fetch(categories: String?): (String) -> String = { url ->
        asked.add(url)
        when {
            url.endsWith("get_live_categories") -> categories ?: throw java.io.IOException("brak")
            // There are three records: a full one, one with a string id and an unknown category,
            // and one with no id. Only x_7 and x_8 are expected back, and the second gets the name
            // "Kanał 8" and the group "Inne".
            url.endsWith("get_live_streams") -> """[
                {"stream_id":7,"name":"TVN","stream_icon":"http://i/tvn.png","category_id":"1","epg_channel_id":"tvn.pl"},
                {"stream_id":"8","category_id":"9"},
                {"name":"bez id"}]"""
            else -> error(url)
        }
    }

    @Test
    fun loadsStreamsWithCategoriesAndServerEpg() {
        val r = XtreamClient.load(cfg, fetch("""[{"category_id":"1","category_name":"Informacje"}]"""))
        // The space in the user becomes %20 and the & in the password becomes %26. The host's
        // trailing slash is not doubled before player_api.php.
        val api = "http://x:8080/player_api.php?username=jan%20kowal&password=p%261"
        assertEquals(listOf("$api&action=get_live_categories", "$api&action=get_live_streams"), asked)
        assertEquals(
            listOf(
                Channel("x_7", "TVN", "http://x:8080/live/jan%20kowal/p%261/7.m3u8", "http://i/tvn.png", "Informacje", "tvn.pl", "tvn.pl"),
                Channel("x_8", "Kanał 8", "http://x:8080/live/jan%20kowal/p%261/8.m3u8", "", "Inne", "", ""),
            ),
            r.channels,
        )
        assertEquals("http://x:8080/xmltv.php?username=jan%20kowal&password=p%261", r.epgUrl)
    }

    @Test
    fun failedCategoriesPutEveryChannelInInneAndOverrideWins() {
        // With categories failing, every channel falls back to "Inne". A non-null epgUrlOverride
        // replaces the xmltv.php address.
        val r = XtreamClient.load(cfg.copy(epgUrlOverride = "http://epg/own.xml"), fetch(null))
        assertTrue(r.channels.all { it.group == "Inne" })
        assertEquals("http://epg/own.xml", r.epgUrl)
    }
}
