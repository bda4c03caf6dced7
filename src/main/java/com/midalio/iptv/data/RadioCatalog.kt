/*
 * Supplies a fixed list of radio stations as a Kotlin singleton, so callers get the same entries
 * without any network or storage lookup. The list is built once, on first access to the object,
 * and is exposed as a read-only List, so its contents and order cannot be changed through this
 * reference. Each entry is a RadioStation built from four positional strings. Adding a station
 * means appending one more constructor call with the same argument order.
 */
package com.midalio.iptv.data

/** The built-in Polish stations. */
object RadioCatalog {
    /**
     * Holds thirty entries in the order callers receive them, grouped as the section comments
     * mark: twelve leading stations, five public-broadcaster streams, seven more commercial
     * stations and six regionals. Each entry takes, in order, a lowercase hyphenated slug, a
     * display name, a stream URL and a logo image URL. Every slug in the list is distinct. The
     * stream URLs are mixed: some use plain http with an explicit port, and several end in
     * playlist.m3u8 (HLS) rather than a direct MP3 file. The logos are also mixed, as jpg, png,
     * svg, webp and ico files.
     */
    val stations: List<RadioStation> = listOf(
        RadioStation("rmf-fm", "RMF FM", "https://rs101-krk.rmfstream.pl/rmf_fm", "https://www.rmf.fm/assets/images/rmf-fm-logo.jpg"),
        RadioStation("radio-zet", "Radio ZET", "https://zt01.cdn.eurozet.pl/zet-net.mp3", "https://gfx.radiozet.pl/extension/radiozet/design/standard/images/favicon/apple-touch-icon.png"),
        RadioStation("eska", "Radio ESKA", "https://ic1.smcdn.pl/2380-1.mp3", "https://www.eska.pl/apple-touch-icon.png"),
        RadioStation("eska2", "ESKA2", "https://ic1.smcdn.pl/1530-1.mp3", "https://dwa.eska.pl/apple-touch-icon.png"),
        RadioStation("vox-fm", "VOX FM", "https://ic1.smcdn.pl/3990-1.mp3", "https://www.voxfm.pl/apple-touch-icon.png"),
        RadioStation("tok-fm", "TOK FM", "https://radiostream.pl/tuba10-1.mp3", "https://gfx.tokfm.pl/design/tokfm/images/favicon/apple-touch-icon.png"),
        RadioStation("antyradio", "Antyradio", "https://an02.cdn.eurozet.pl/ant-web.mp3", "https://gfx.antyradio.pl/design/antyradio/src/images/favicon/favicon.png"),
        RadioStation("rmf-maxx", "RMF MAXX", "https://rs101-krk.rmfstream.pl/rmf_maxxx", "https://www.rmfmaxx.pl/assets-22/images/favicons/apple-touch-icon.png"),
        RadioStation("rmf-classic", "RMF Classic", "https://rs101-krk.rmfstream.pl/rmf_classic", "https://www.rmfclassic.pl/dist-v2021/images/logo-rmf-classic-2022.png"),
        RadioStation("radio-plus", "Radio Plus", "https://pl02.cdn.eurozet.pl/plu-waw.mp3", "https://www.radioplus.pl/apple-touch-icon.png"),
        RadioStation("radio-maryja", "Radio Maryja", "https://radiomaryja.fastcast4u.com/proxy/radiomaryja?mp=/1", "https://myradioonline.pl/public/uploads/radio_img/radio-maryja/fb_cover.jpg"),
        RadioStation("radio-wnet", "Radio Wnet", "https://media.wnet.fm/wnet.fm", "https://myradioonline.pl/public/uploads/radio_img/radio-wnet/fb_cover.jpg"),

        // ── Polskie Radio (public broadcaster) ─────────────────────────────
        RadioStation("jedynka", "Jedynka", "http://mp3.polskieradio.pl:8900/;.mp3", "https://static.prsa.pl/images/61420846-bf36-42d5-9ebd-bf9ab9a733fb.webp?format=240"),
        RadioStation("dwojka", "Dwójka", "https://stream12.polskieradio.pl/pr2/pr2.sdp/playlist.m3u8", "https://static.prsa.pl/images/9a98d97e-ec57-4bf3-bf76-ff9d4fc5830b.webp?format=120"),
        RadioStation("trojka", "Trójka", "https://stream13.polskieradio.pl/pr3/pr3.sdp/playlist.m3u8", "https://trojka.polskieradio.pl/icon.png?c881625985db9e6f"),
        RadioStation("czworka", "Czwórka", "https://stream14.polskieradio.pl/pr4/pr4.sdp/playlist.m3u8", "https://upload.wikimedia.org/wikipedia/commons/thumb/2/2c/Czw%C3%B3rka_Polskie_Radio_logo.jpg/330px-Czw%C3%B3rka_Polskie_Radio_logo.jpg"),
        RadioStation("polskie-radio-24", "Polskie Radio 24", "https://stream15.polskieradio.pl/pr24/pr24.sdp/playlist.m3u8", "https://polskieradio24.pl/favicon.ico?5787742e143fb9e7"),

        // ── More commercial / pop / rock ───────────────────────────────────
        RadioStation("radio-nowy-swiat", "Radio Nowy Świat", "https://stream.rcs.revma.com/ypqt40u0x1zuv", "https://nowyswiat.online/userfiles/radio_nowy_swiat_logo.jpg"),
        RadioStation("radio-357", "Radio 357", "https://stream.radio357.pl/", "https://radio357.pl/wp-content/themes/customTpl/img/apple-touch-icon.png"),
        RadioStation("radio-pogoda", "Radio Pogoda", "https://radiostream.pl/tuba140-1.mp3", "https://gfx.radiopogoda.pl/extension/radiopogoda/design/standard/images/favicon/apple-touch-icon.png"),
        RadioStation("zlote-przeboje", "Radio Złote Przeboje", "https://radiostream.pl/tuba8904-1.mp3", "https://gfx.zloteprzeboje.pl/extension/zloteprzeboje/design/standard/images/favicon/apple-touch-icon.png"),
        RadioStation("meloradio", "Meloradio", "https://ml03.cdn.eurozet.pl/mel-klc.mp3", "https://gfx.meloradio.pl/extension/meloradio/design/standard/images/favicon/apple-touch-icon.png"),
        RadioStation("rock-radio", "Rock Radio", "https://radiostream.pl/tuba8-1.mp3", "https://covers.tuba.pl/tuba3/_js/player_2020/assets/img/brands/rr/logo-rr.svg"),
        RadioStation("chillizet", "Chillizet", "https://ch01.cdn.eurozet.pl/chi-net.mp3", "https://gfx.chillizet.pl/extension/chillizet/design/standard/images/favicon/apple-touch-icon.png"),

        // ── Regionals ──────────────────────────────────────────────────────
        RadioStation("radio-gdansk", "Radio Gdańsk", "https://stream.task.gda.pl:8443/rg1", "https://radiogdansk.pl/wp-content/uploads/2026/02/radio-gdansk-logo-1.svg"),
        RadioStation("radio-poznan", "Radio Poznań", "http://stream4.nadaje.com:8578/poznan", "https://radiopoznan.fm/v3/img/logo.png"),
        RadioStation("radio-katowice", "Radio Katowice", "http://stream4.nadaje.com:9212/radiokatowice", "https://www.radio.katowice.pl/apple-touch-icon.png"),
        RadioStation("radio-krakow", "Radio Kraków", "http://stream3.nadaje.com:9116/radiokrakow", "https://www.radiokrakow.pl/application/site/web/images/favicon.png?v=20261026113355"),
        RadioStation("radio-wroclaw", "Radio Wrocław", "http://stream4.nadaje.com:9240/prw", "https://www.radiowroclaw.pl/nlayout/img/radioWroclawLogo.svg"),
        RadioStation("radio-lublin", "Radio Lublin", "https://streaming.radio.lublin.pl:8843/128k", "https://radio.lublin.pl/wp-content/uploads/2023/04/logo_rl.png"),
    )
}
