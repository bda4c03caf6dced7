package com.midalio.iptv.data

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgParserTest {
    private val now = System.currentTimeMillis() / 1000

    private fun t(sec: Long): String = SimpleDateFormat("yyyyMMddHHmmss").apply {
        timeZone = TimeZone.getTimeZone("GMT+2")
    }.format(Date(sec * 1000)) + " +0200"

    private fun prog(ch: String, from: Long, to: Long, title: String, desc: String = "") =
        """<programme channel="$ch" start="${t(from)}" stop="${t(to)}"><title lang="pl">$title</title><desc>$desc</desc></programme>"""

    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="TVP1.pl"><display-name>TVP 1 HD</display-name><icon src="http://i/tvp1.png"/></channel>
          <channel id="tvn.pl"><display-name>TVN</display-name><icon src="http://i/tvn.png"/></channel>
          ${prog("TVP1.pl", now + 1800, now + 3600, "Potem")}
          ${prog("TVP1.pl", now - 1800, now + 1800, "Teraz", "Opis &amp; więcej")}
          ${prog("TVP1.pl", now - 40 * 3600, now - 35 * 3600, "Dawno")}
          ${prog("TVP1.pl", now + 60 * 3600, now + 61 * 3600, "Za daleko")}
          ${prog("tvn.pl", now - 60, now + 60, "Fakty")}
        </tv>"""

    @Test
    fun parsesPlainXmlWithinTheWindowByEveryKey() {
        val epg = EpgParser.parse(xml.byteInputStream())
        // Keyed by the normalized id and display name; sorted by start; outside the window skipped.
        assertEquals(listOf("Teraz", "Potem"), epg.byChannelKey["tvp1pl"]?.map { it.title })
        assertEquals(epg.byChannelKey["tvp1pl"], epg.byChannelKey["tvp1hd"])
        val teraz = epg.byChannelKey.getValue("tvp1hd")[0]
        assertEquals(EpgProgramme("TVP1.pl", now - 1800, now + 1800, "Teraz", "Opis & więcej"), teraz)

        val ch = Channel("u_1", "TVP 1 HD", "http://s/1")
        val nn = EpgParser.nowNext(epg, ch, now)
        assertEquals("Teraz", nn.now?.title)
        assertEquals("Potem", nn.next?.title)
        // Before anything airs: no "now", the first later programme is "next".
        assertNull(EpgParser.nowNext(epg, ch, now - 7200).now)
        assertEquals("Teraz", EpgParser.nowNext(epg, ch, now - 7200).next?.title)
        assertEquals("http://i/tvp1.png", EpgParser.iconFor(epg, ch))
        assertEquals("http://i/tvn.png", EpgParser.iconFor(epg, Channel("x", "inna nazwa", "u", tvgId = "TVN.pl")))
    }

    @Test
    fun aProgrammeWithoutStopLastsUntilTheNextOneStarts() {
        fun p(from: Long, title: String) = """<programme channel="tvn.pl" start="${t(from)}"><title>$title</title></programme>"""
        val epg = EpgParser.parse("<tv>${p(now - 600, "Teraz")}${p(now + 1200, "Potem")}</tv>".byteInputStream())
        assertEquals(listOf(now + 1200, now + 1200), epg.byChannelKey["tvnpl"]?.map { it.stop })
        assertEquals("Teraz", EpgParser.nowNext(epg, Channel("x", "TVN.pl", "u"), now).now?.title)
    }

    @Test
    fun gzipAndWantedKeepOnlyTheWantedChannels() {
        val gz = ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(xml.toByteArray()) } }
        val epg = EpgParser.parse(gz.toByteArray().inputStream(), wanted = setOf("tvn"))
        assertEquals(setOf("tvnpl", "tvn"), epg.byChannelKey.keys)
        assertEquals(mapOf("tvnpl" to "http://i/tvn.png", "tvn" to "http://i/tvn.png"), epg.iconByKey)
        assertEquals(NowNext(), EpgParser.nowNext(epg, Channel("a", "TVP 1 HD", "u"), now))
    }
}
