/*
 * Turns an Xtream player API into a channel list, using a caller-supplied fetch that maps a URL to
 * a response body. load first fetches live categories, best effort, to map category ids to names.
 * It then fetches live streams and builds a Channel for each, with a .m3u8 URL and a group name
 * taken from that map. The EPG address is the configured override when non-empty, else xmltv.php
 * on the same host with the same encoded credentials.
 */
package com.midalio.iptv.data

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object XtreamClient {

    data class XtreamResult(
        val channels: List<Channel>,
        val epgUrl: String
    )

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Loads live channels (and the EPG URL) from an Xtream server.
     */
    fun load(cfg: PlaylistConfig, fetch: (String) -> String): XtreamResult {
        val base = cfg.xtreamHost.trimEnd('/')
        val u = enc(cfg.xtreamUser)
        val p = enc(cfg.xtreamPass)
        val api = "$base/player_api.php?username=$u&password=$p"

        // category id -> name (best effort)
        val catNames = HashMap<String, String>()
        // Any failure here, in fetching or parsing, is swallowed and leaves the map empty, so
        // every channel then falls into "Inne".
        try {
            val cats = fetch("$api&action=get_live_categories")
            val arr = json.parseToJsonElement(cats).jsonArray
            for (el in arr) {
                val o = el.jsonObject
                val id = o["category_id"]?.jsonPrimitive?.contentOrNull ?: continue
                val name = o["category_name"]?.jsonPrimitive?.contentOrNull ?: "Inne"
                catNames[id] = name
            }
        } catch (e: Exception) {
        }

        // The streams payload is required; if it throws, the exception propagates
        // to the caller.
        val channels = ArrayList<Channel>()
        val raw = fetch("$api&action=get_live_streams")
        val arr = json.parseToJsonElement(raw).jsonArray
        for (el in arr) {
            val o = el.jsonObject
            // Entries without stream_id are skipped; the rest get the channel id "x_<sid>".
            val sid = o["stream_id"]?.jsonPrimitive?.contentOrNull ?: continue
            val name = o["name"]?.jsonPrimitive?.contentOrNull ?: "Kanał $sid"
            val logo = o["stream_icon"]?.jsonPrimitive?.contentOrNull ?: ""
            val catId = o["category_id"]?.jsonPrimitive?.contentOrNull ?: ""
            val epgId = o["epg_channel_id"]?.jsonPrimitive?.contentOrNull ?: ""
            val catName = catNames[catId] ?: "Inne"
            // With user "a b" and stream 42 this yields base/live/a%20b/<p>/42.m3u8, reusing the
            // encoded credentials in the path.
            val url = "$base/live/$u/$p/$sid.m3u8"
            channels.add(
                Channel(
                    id = "x_$sid",
                    name = name,
                    url = url,
                    logo = logo,
                    group = catName,
                    tvgId = epgId,
                    epgChannelId = epgId
                )
            )
        }

        val epg = if (cfg.epgUrlOverride.isNotEmpty()) cfg.epgUrlOverride
        else "$base/xmltv.php?username=$u&password=$p"
        return XtreamResult(channels, epg)
    }

    // A space becomes %20, not the form encoding's '+', which a URL path would keep literally.
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
