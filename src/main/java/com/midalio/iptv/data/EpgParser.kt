package com.midalio.iptv.data

import android.util.Xml
import java.io.InputStream
import java.io.PushbackInputStream
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Parses an XMLTV feed (plain or gzipped) into programmes grouped by normalized channel key.
 *  - programmes ending more than [WINDOW_BACKWARD_HOURS] before "now" or starting more than
 *    [WINDOW_FORWARD_HOURS] after it are skipped without reading their content,
 *  - when [wanted] is supplied, programmes of channels that match none of its keys are skipped too.
 */
object EpgParser {

    data class EpgData(
        val byChannelKey: Map<String, List<EpgProgramme>>,
        /** playlist (EPG-mapped) channel key → XMLTV `<icon src>`, when a channel supplies one. */
        val iconByKey: Map<String, String> = emptyMap(),
    )

    /**
     * [wanted] is the set of normalized channel keys to keep — programmes and icons for channels
     * outside this set are discarded at parse time. Pass null to keep everything.
     */
    fun parse(
        rawStream: InputStream,
        wanted: Set<String>? = null,
    ): EpgData {
        val nowSec = System.currentTimeMillis() / 1000
        val minStop = nowSec - WINDOW_BACKWARD_HOURS * 3600L
        val maxStart = nowSec + WINDOW_FORWARD_HOURS * 3600L
        val acceptCache = HashMap<String, Boolean>()

        val input = wrapMaybeGzip(rawStream)
        val byChannel = HashMap<String, ArrayList<EpgProgramme>>()
        // XMLTV channel id → its normalized id and display names, so a programme keyed by that id
        // is also findable by the playlist's tvg-id/name.
        val namesByKey = HashMap<String, MutableSet<String>>()
        // XMLTV channel id → first <icon src>, to match EPG to playlist logos by key later.
        val iconsBySource = HashMap<String, String>()
        /** resolves a programme's XMLTV channel id to "is it wanted?" once per channel. */
        fun accept(channelId: String): Boolean =
            acceptCache.getOrPut(channelId) {
                // A channel with no <channel> element seen yet is keyed only by its normalized id.
                val keySet = namesByKey[channelId] ?: setOf(normalize(channelId))
                wanted == null || keySet.any { it in wanted }
            }
        val parser = Xml.newPullParser().apply {
            // With namespaces off, parser.name is the raw tag text that the string matches below
            // compare against.
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            setInput(input, null)
        }

        var currentChannelId = ""
        var programmeChannelId = ""
        var start = 0L
        var stop = 0L
        var inProgramme = false
        var inTitle = false
        var inDesc = false
        var inDisplayName = false
        var title = StringBuilder()
        var desc = StringBuilder()
        val displayNameBuf = StringBuilder()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> {
                        // Map the XMLTV channel id to itself (normalized); its <display-name>s are
                        // added at their end tags.
                        currentChannelId = parser.getAttributeValue(null, "id") ?: ""
                        if (currentChannelId.isNotEmpty()) {
                            namesByKey.getOrPut(currentChannelId) { mutableSetOf() }
                                .add(normalize(currentChannelId))
                        }
                    }
                    "display-name" -> { inDisplayName = true; displayNameBuf.setLength(0) }
                    "programme" -> {
                        inProgramme = true
                        programmeChannelId = parser.getAttributeValue(null, "channel") ?: ""
                        start = parseXmltvTime(parser.getAttributeValue(null, "start"))
                        stop = parseXmltvTime(parser.getAttributeValue(null, "stop"))
                        title = StringBuilder()
                        desc = StringBuilder()
                    }
                    "icon" -> {
                        // <icon src="..."/> of the current <channel> (outside any programme) — first one wins.
                        if (!inProgramme && currentChannelId.isNotEmpty()) {
                            val src = parser.getAttributeValue(null, "src").orEmpty()
                            if (src.isNotEmpty() && currentChannelId !in iconsBySource) {
                                iconsBySource[currentChannelId] = src
                            }
                        }
                    }
                    "title" -> if (inProgramme) { inTitle = true; title = StringBuilder() }
                    "desc" -> if (inProgramme) { inDesc = true; desc = StringBuilder() }
                }
                XmlPullParser.TEXT -> {
                    when {
                        inDisplayName -> displayNameBuf.append(parser.text)
                        inTitle -> title.append(parser.text)
                        // The length is checked before appending, so one text chunk can push the
                        // description past MAX_DESC_CHARS.
                        inDesc -> if (desc.length < MAX_DESC_CHARS) desc.append(parser.text)
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "display-name" -> {
                        val name = displayNameBuf.toString().trim()
                        if (currentChannelId.isNotEmpty() && name.isNotEmpty()) {
                            namesByKey.getOrPut(currentChannelId) { mutableSetOf() }
                                .add(normalize(name))
                        }
                        inDisplayName = false
                    }
                    "title" -> inTitle = false
                    "desc" -> inDesc = false
                    "programme" -> {
                        // File the programme under every key of its channel (or its normalized id
                        // when the channel is unknown).
                        val keySet = namesByKey[programmeChannelId] ?: mutableSetOf(normalize(programmeChannelId))
                        val programme = EpgProgramme(
                            channelId = programmeChannelId,
                            start = start,
                            stop = stop,
                            title = title.toString().trim(),
                            description = desc.toString().trim(),
                        )
                        // The same EpgProgramme instance is shared across every key of its
                        // channel, but each key has its own list.
                        for (k in keySet) byChannel.getOrPut(k) { ArrayList() }.add(programme)
                        inProgramme = false
                    }
                }
            }
            // On a <programme> start tag, skip the whole element when it lies outside the time
            // window or its channel isn't wanted.
            if (parser.eventType == XmlPullParser.START_TAG && parser.name == "programme") {
                // XMLTV's stop is optional: a programme without one (stop 0) is windowed by its start.
                val keep = maxOf(stop, start) >= minStop && start <= maxStart && accept(programmeChannelId)
                if (!keep) {
                    skipSubtree(parser)        // consume through </programme>
                    // Reset so that icons met after a skipped programme still count as channel
                    // icons.
                    inProgramme = false
                    // skipSubtree leaves the cursor on </programme>, so the END_TAG branch never
                    // runs and nothing is filed. next() moves past it.
                    event = parser.next()
                    continue
                }
            }
            event = parser.next()
        }
        // Sort each channel's programmes by start time.
        val channelPrograms = HashMap<String, List<EpgProgramme>>()
        for ((k, v) in byChannel) {
            // Sorts the list in place. nowNext relies on this start order to stop scanning early.
            // A programme without a stop lasts until the next one of its channel starts; the last
            // one has no known end and stops at its own start.
            channelPrograms[k] = v.apply { if (size > 1) sortBy { it.start } }.mapIndexed { i, p ->
                if (p.stop > 0L) p
                else p.copy(stop = v.subList(i + 1, v.size).firstOrNull { it.channelId == p.channelId }?.start ?: p.start)
            }
        }
        // Spread each channel's icon over all its keys, for wanted channels only.
        val iconByKey = HashMap<String, String>()
        for ((chId, src) in iconsBySource) {
            val keySet = namesByKey[chId] ?: setOf(normalize(chId))
            // Applies the same wanted test as accept, so icons of discarded channels are dropped.
            if (wanted != null && keySet.none { it in wanted }) continue
            for (k in keySet) iconByKey[k] = src
        }
        return EpgData(channelPrograms, iconByKey)
    }

    /** EPG `<icon src>` for this channel, matched by its XMLTV id / tvg-id / normalized name. */
    fun iconFor(epg: EpgData, channel: Channel): String? {
        // Skips building keys when the feed supplied no icons.
        if (epg.iconByKey.isEmpty()) return null
        val keys = linkedSetOf<String>()
        if (channel.tvgId.isNotEmpty()) keys.add(normalize(channel.tvgId))
        if (channel.epgChannelId.isNotEmpty()) keys.add(normalize(channel.epgChannelId))
        keys.add(normalize(channel.name))
        for (k in keys) epg.iconByKey[k]?.let { if (it.isNotEmpty()) return it }
        return null
    }

    /**
     * "Now" and "Next" programmes for a channel, looked up by its normalized tvg-id, EPG channel id
     * and name — the first key that has programmes wins.
     */
    fun nowNext(epg: EpgData, channel: Channel, nowSec: Long): NowNext {
        val keys = linkedSetOf<String>()
        if (channel.tvgId.isNotEmpty()) keys.add(normalize(channel.tvgId))
        if (channel.epgChannelId.isNotEmpty()) keys.add(normalize(channel.epgChannelId))
        keys.add(normalize(channel.name))
        var programs: List<EpgProgramme>? = null
        for (k in keys) {
            val found = epg.byChannelKey[k]
            if (!found.isNullOrEmpty()) { programs = found; break }
        }
        val list = programs ?: return NowNext(null, null)

        var currentIndex = -1
        for ((i, p) in list.withIndex()) {
            // The interval is half-open: a programme is current from start up to, but not
            // including, stop.
            if (p.start <= nowSec && nowSec < p.stop) { currentIndex = i; break }
            // The list is sorted, so nothing later can contain nowSec.
            if (p.start > nowSec) break
        }
        return if (currentIndex >= 0) {
            // "Next" is simply the following entry in start order, with no check that it begins at
            // this one's stop.
            NowNext(list[currentIndex], list.getOrNull(currentIndex + 1))
        } else {
            NowNext(null, list.firstOrNull { it.start > nowSec })
        }
    }

    /** Case/whitespace-insensitive key so the same channel matches across naming differences. */
    fun normalize(value: String): String = buildString(value.length) {
        // Keeps only letters and digits after lowercasing, e.g. "BBC One-HD" becomes "bbconehd".
        // Non-ASCII letters are kept.
        value.lowercase().forEach { if (it.isLetterOrDigit()) append(it) }
    }

    /** Cursor is on a start tag; consume through its matching end tag. */
    private fun skipSubtree(parser: XmlPullParser) {
        var depth = 1
        while (depth > 0) {
            when (parser.next()) {
                // Truncated input ends the skip instead of looping past END_DOCUMENT.
                XmlPullParser.END_DOCUMENT -> depth = 0
                XmlPullParser.START_TAG -> depth++
                XmlPullParser.END_TAG -> depth--
            }
        }
    }

    /**
     * Parses "yyyyMMddHHmmss +HHMM" into epoch seconds with pure integer math and a civil-date
     * conversion.
     */
    private fun parseXmltvTime(raw: String?): Long {
        if (raw.isNullOrBlank()) return 0L
        val s = raw.trim()
        // Anything shorter than the 14 date digits yields 0, the same as a missing time.
        if (s.length < 14) return 0L
        return try {
            val year = s.substring(0, 4).toInt()
            val month = s.substring(4, 6).toInt()
            val day = s.substring(6, 8).toInt()
            val hour = s.substring(8, 10).toInt()
            val minute = s.substring(10, 12).toInt()
            val second = s.substring(12, 14).toInt()
            val days = daysFromCivil(year, month, day)
            val epoch = days * 86400L + hour * 3600L + minute * 60L + second
            // Offset: "+HHMM" / "-HHMM" trailing; no suffix at all means local (JVM default) time;
            // any other suffix is taken as UTC.
            val tail = s.substring(14).trim()
            val offsetSec = if (tail.length >= 5 && (tail[0] == '+' || tail[0] == '-')) {
                // For "+0130" this gives 1*3600 + 30*60 = 5400, which is subtracted from the
                // wall-clock seconds to get UTC.
                val off = tail.substring(1, 3).toInt() * 3600 + tail.substring(3, 5).toInt() * 60
                if (tail[0] == '+') off.toLong() else -off.toLong()
            } else if (tail.isEmpty()) {
                // The zone offset is looked up at the wall-clock value read as if it were UTC.
                TimeZone.getDefault().getOffset(epoch * 1000L) / 1000L
            } else {
                0L
            }
            epoch - offsetSec
        } catch (_: Exception) {
            // Non-numeric fields also yield 0 rather than failing the whole parse.
            0L
        }
    }

    /**
     * Number of days between 1970-01-01 and the given civil date (proleptic Gregorian), so the
     * result can feed straight into epoch-seconds math.
     */
    private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
        // January and February count as months 13 and 14 of the previous year, which puts the leap
        // day at the end of the year.
        val y = if (m <= 2) y0 - 1 else y0
        // Floor division, so negative years fall into the correct 400-year era of 146097 days.
        val era = (if (y >= 0) y else y - 399) / 400
        val yoe = y - era * 400
        val doy = (153 * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1
        val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
        return era * 146097L + doe - 719468L
    }

    /** Buffers, peeks the gzip magic, and rewinds (PushbackInputStream) when content is plain XML. */
    private fun wrapMaybeGzip(stream: InputStream): InputStream {
        val pushback = PushbackInputStream(stream, 2)
        val b0 = pushback.read()
        val b1 = pushback.read()
        // Unread in reverse order so that b0 is read first again. This is why the pushback buffer
        // holds 2 bytes.
        if (b1 != -1) pushback.unread(b1)
        if (b0 != -1) pushback.unread(b0)
        // 0x1F 0x8B is the gzip header. Anything else, including a stream shorter than two bytes,
        // is passed through as plain XML.
        return if (b0 == 0x1F && b1 == 0x8B) GZIPInputStream(pushback) else pushback
    }

    // Programmes that ended more than 30h ago or start more than 54h ahead are skipped.
    private const val WINDOW_BACKWARD_HOURS = 30L
    private const val WINDOW_FORWARD_HOURS = 54L
    // Stop appending a programme's description text once it has reached this length.
    private const val MAX_DESC_CHARS = 700
}
