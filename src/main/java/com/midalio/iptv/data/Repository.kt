/*
 * Loads a channel list either from an Xtream server through XtreamClient or from M3U text, which
 * is given inline or downloaded, and separately streams an XMLTV guide into EpgParser.
 * loadChannels never throws: every failure or empty result comes back as text in
 * ChannelsResult.error. loadEpg returns null when the URL is blank or anything fails. Both paths
 * use openConn for the same timeouts, redirects and User-Agent. fetchText reads the whole body and
 * then disconnects, while fetchStream hands the open stream to the caller, who must close it.
 */
package com.midalio.iptv.data

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Spina M3U/Xtream + XMLTV EPG.
 */
class Repository {

    /**
     * When error is set, channels is empty; epgUrl may be empty in either case.
     */
    data class ChannelsResult(
        val channels: List<Channel>,
        val epgUrl: String,
        val error: String? = null
    )

    /** Załaduj kanały (Xtream lub M3U). */
    fun loadChannels(cfg: PlaylistConfig): ChannelsResult {
        return try {
            val channels: List<Channel>
            val epgUrl: String
            // Xtream mode with a blank host skips this branch and returns an error from the next
            // one, without any network call.
            if (cfg.mode == SourceMode.XTREAM && cfg.xtreamHost.isNotBlank()) {
                // fetchText is passed as the fetch callback, so requests made through it share
                // openConn's settings.
                val x = XtreamClient.load(cfg) { fetchText(it) }
                channels = x.channels
                epgUrl = x.epgUrl
            } else if (cfg.mode == SourceMode.XTREAM) {
                return ChannelsResult(emptyList(), "", "Brak danych Xtream.")
            } else {
                // m3uContent bierze priorytet; inaczej pobierz po m3uUrl.
                val m3uText = when {
                    cfg.m3uContent.isNotBlank() -> cfg.m3uContent
                    cfg.m3uUrl.isNotBlank() -> fetchText(cfg.m3uUrl)
                    else -> return ChannelsResult(emptyList(), "", "Brak adresu listy M3U.")
                }
                val m = M3uParser.parse(m3uText)
                channels = m.channels
                // ifEmpty means only a truly empty override falls back to the playlist's tvgUrl;
                // an override of spaces is kept.
                epgUrl = cfg.epgUrlOverride.ifEmpty { m.tvgUrl }
            }
            // Even with no channels found, the resolved epgUrl is still returned alongside the
            // error.
            if (channels.isEmpty()) {
                ChannelsResult(emptyList(), epgUrl, "Nie znaleziono kanałów. Sprawdź adres/dane.")
            } else {
                ChannelsResult(channels, epgUrl)
            }
        } catch (e: Throwable) {
            // Catching Throwable turns network, parse and other errors into a message; a null
            // message shows as "null".
            ChannelsResult(emptyList(), "", "Błąd ładowania: ${e.message}")
        }
    }

    /**
     * Strumieniuj i sparsuj URL EPG (XMLTV) bez ładowania całego pliku
     * do RAM. Strumień zamykany; wyjątki połykane (EPG best-effort).
     * [wanted] — ogranicz do tych kanałów.
     */
    fun loadEpg(epgUrl: String, wanted: Set<String>? = null): EpgParser.EpgData? {
        if (epgUrl.isBlank()) return null
        return try {
            // use closes the response stream after parsing, even when parsing throws.
            fetchStream(epgUrl).use { ins ->
                val buf = if (ins is BufferedInputStream) ins else BufferedInputStream(ins, 65536)
                EpgParser.parse(buf, wanted)
            }
        } catch (_: Throwable) {
            null
        }
    }

    // ── HTTP ──
    private fun openConn(urlStr: String): HttpURLConnection {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        // 15 s to connect, 60 s allowed between reads.
        conn.connectTimeout = 15000
        conn.readTimeout = 60000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "MidaLio-IPTV/1.0")
        return conn
    }

    private fun fetchText(urlStr: String): String {
        val conn = openConn(urlStr)
        try {
            return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use {
                it.readText()
            }
        } finally {
            // Runs in finally, so the connection is released even when reading fails.
            conn.disconnect()
        }
    }

    /** Zwraca strumień odpowiedzi; zamyka go wywołujący. */
    private fun fetchStream(urlStr: String): InputStream {
        val conn = openConn(urlStr)
        // Nothing disconnects this connection; closing the returned stream is the only cleanup.
        return conn.inputStream
    }
}
