package com.midalio.iptv.data

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    @Test
    fun parsesAttributesGroupsAndHeader() {
        val r = M3uParser.parse(
            """
            #EXTM3U url-tvg="http://epg/a.xml, http://epg/b.xml"
            #EXTINF:-1 tvg-id="tvp1.pl" tvg-logo="http://l/tvp1.png" group-title="Ogólne",TVP 1 HD
            http://s/tvp1.m3u8
            #EXTINF:-1 tvg-name="Polsat" group-title="Ogólne",
            #EXTGRP:Rozrywka
            http://s/polsat.ts
            #EXTINF:-1,
            http://s/trzeci
            """.trimIndent().replace("\n", "\r\n")
        )
        assertEquals("http://epg/a.xml", r.tvgUrl)
        val (tvp, polsat, third) = r.channels
        assertEquals(Channel("tvp1.pl", "TVP 1 HD", "http://s/tvp1.m3u8", "http://l/tvp1.png", "Ogólne", "tvp1.pl"), tvp)
        // No text after the comma keeps tvg-name; #EXTGRP after #EXTINF replaces group-title.
        assertEquals("Polsat", polsat.name)
        assertEquals("Rozrywka", polsat.group)
        assertEquals("u_" + "http://s/polsat.ts".hashCode(), polsat.id)
        assertEquals("Kanał 3", third.name)
        assertEquals("Inne", third.group)
    }

    @Test
    fun xTvgUrlIsTheFallbackAndMetadataDoesNotCarryOver() {
        val r = M3uParser.parse("#EXTM3U x-tvg-url=\"http://epg/x.xml\"\n#EXTINF:-1 tvg-logo=\"L\",A\nhttp://a\nhttp://b\n")
        assertEquals("http://epg/x.xml", r.tvgUrl)
        assertEquals(listOf("A", "Kanał 2"), r.channels.map { it.name })
        assertEquals("", r.channels[1].logo)
    }
}
