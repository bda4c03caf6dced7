/*
 * Turns M3U playlist text into a list of channels plus one EPG address. Lines are read in order:
 * #EXTINF and #EXTGRP lines fill pending fields, and the next line that is not a comment is taken
 * as the stream URL that uses them up. The fields are then cleared, so metadata applies only to
 * the URL that follows it.
 */
package com.midalio.iptv.data

/**
 * Parser playlist M3U / M3U8. Wyciąga kanały + opcjonalny adres EPG z nagłówka #EXTM3U.
 */
object M3uParser {
    /**
     * Matches key="value" pairs; the value stops at the next double quote.
     */
    private val attrRegex = Regex("""([a-zA-Z0-9-]+)="([^"]*)"""")

    fun parse(content: String): M3uResult {
        val channels = ArrayList<Channel>()
        var tvgUrl = ""

        val lines = content.split("\n")
        var i = 0

        // Pending EXTINF metadata
        var pendingTvgId = ""
        var pendingLogo = ""
        var pendingGroup = ""
        var pendingName = ""

        while (i < lines.size) {
            // Trimming also drops a trailing carriage return left by Windows line endings.
            val line = lines[i].trim()
            i++
            if (line.isEmpty()) continue

            if (line.startsWith("#EXTM3U")) {
                val u1 = attr(line, "url-tvg")
                val u2 = attr(line, "x-tvg-url")
                // url-tvg wins when both header attributes are present.
                val epg = if (u1.isNotEmpty()) u1 else u2
                if (epg.isNotEmpty()) {
                    // bywa lista rozdzielona przecinkami – bierzemy pierwszą
                    tvgUrl = epg.split(",").firstOrNull()?.trim() ?: epg
                }
                continue
            }

            if (line.startsWith("#EXTINF")) {
                pendingTvgId = attr(line, "tvg-id")
                pendingLogo = attr(line, "tvg-logo")
                pendingGroup = attr(line, "group-title")
                pendingName = attr(line, "tvg-name")
                // nazwa po przecinku (pierwszym za atrybutami, bo sama nazwa może mieć przecinek)
                val comma = line.indexOf(',', attrRegex.findAll(line).lastOrNull()?.range?.last ?: 0)
                // A missing comma (-1) or a comma at the very end keeps tvg-name as the name.
                if (comma in 0 until line.length - 1) {
                    val afterComma = line.substring(comma + 1).trim()
                    if (afterComma.isNotEmpty()) pendingName = afterComma
                }
                continue
            }

            if (line.startsWith("#EXTGRP")) {
                val g = line.substringAfter(":", "").trim()
                if (g.isNotEmpty()) pendingGroup = g
                continue
            }

            // Inne komentarze
            if (line.startsWith("#")) continue

            // To jest URL strumienia
            val url = line
            // For example, a URL with no name arriving when two channels exist becomes "Kanał 3".
            if (pendingName.isEmpty()) pendingName = "Kanał ${channels.size + 1}"
            // Without tvg-id, the same URL always gets the same id.
            val id = if (pendingTvgId.isNotEmpty()) pendingTvgId else stableId(url)
            channels.add(
                Channel(
                    id = id,
                    name = pendingName,
                    url = url,
                    logo = pendingLogo,
                    group = pendingGroup.ifEmpty { "Inne" },
                    tvgId = pendingTvgId
                )
            )
            pendingTvgId = ""; pendingLogo = ""; pendingGroup = ""; pendingName = ""
        }
        return M3uResult(channels, tvgUrl)
    }

    private fun attr(line: String, key: String): String {
        for (m in attrRegex.findAll(line)) {
            // Keys match case-insensitively, and the first match wins.
            if (m.groupValues[1].equals(key, ignoreCase = true)) {
                return m.groupValues[2]
            }
        }
        return ""
    }

    /**
     * hashCode may be negative, giving ids like "u_-42".
     */
    private fun stableId(url: String): String = "u_" + url.hashCode().toString()
}
