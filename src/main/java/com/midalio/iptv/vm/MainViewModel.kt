/*
 * Keeps the state of an IPTV player: the persisted AppState (playlists, active id, settings), the
 * channels of the active playlist, loading and error flags, browse filters and parsed EPG data.
 * Every change to AppState goes through setState, which publishes the new value at once and saves
 * it to Storage after a short delay. Changes that affect the active playlist's source then call
 * reload, which fetches channels on the IO dispatcher and afterwards the EPG, restricted to keys
 * derived from those channels. Since the EPG is held in a plain field rather than a flow, the
 * epgReady counter is bumped to tell the UI to redraw. Cloud backup sends or fetches the exported
 * JSON over HTTP, keyed by a user code.
 */
package com.midalio.iptv.vm

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.midalio.iptv.data.AppState
import com.midalio.iptv.data.Channel
import com.midalio.iptv.data.Engine
import com.midalio.iptv.data.EpgParser
import com.midalio.iptv.data.EpgProgramme
import com.midalio.iptv.data.ListFilter
import com.midalio.iptv.data.NowNext
import com.midalio.iptv.data.Playlist
import com.midalio.iptv.data.PlaylistConfig
import com.midalio.iptv.data.Repository
import com.midalio.iptv.data.Skin
import com.midalio.iptv.data.SourceMode
import com.midalio.iptv.data.Storage
import com.midalio.iptv.data.VlcDecode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel aplikacji — trzyma stan, listę kanałów i program (EPG).
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Storage supplies the initial AppState synchronously during construction and receives every
     * later save.
     */
    private val storage = Storage(app)
    private val repo = Repository()

    private val _state = MutableStateFlow(storage.load())
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _filter = MutableStateFlow(ListFilter.ALL)
    val filter: StateFlow<ListFilter> = _filter.asStateFlow()

    private val _group = MutableStateFlow<String?>(null)
    val group: StateFlow<String?> = _group.asStateFlow()

    // null = wszystkie widoczne kanały, "FAV" = ulubione,
    // inna wartość = kanały danej grupy.
    private val _browseCategory = MutableStateFlow<String?>(null)
    val browseCategory: StateFlow<String?> = _browseCategory.asStateFlow()

    fun setBrowseCategory(c: String?) { _browseCategory.value = c }

    // Program (EPG) przefiltrowany do kanałów bieżącej listy.
    private var epg: EpgParser.EpgData? = null

    /** Czy EPG jest już pobrany. */
    val epgLoaded: Boolean get() = epg != null

    /**
     * Only changes to this number matter, not its value: each increment tells observers that EPG
     * data or logo sources changed and channel rows should be redrawn.
     */
    private val _epgReady = MutableStateFlow(0)
    val epgReady: StateFlow<Int> = _epgReady.asStateFlow()

    /**
     * Each job is kept so the next call of the same kind can cancel the one still running.
     */
    private var loadJob: Job? = null
    private var epgJob: Job? = null
    private var saveJob: Job? = null

    /**
     * A reload runs only when some playlist exists; otherwise channels stay empty and error stays
     * null until reload is called later.
     */
    init {
        if (active() != null) reload()
    }

    // ---- pochodne ----

    fun active(): Playlist? {
        // Falls back to the first playlist when activeId matches none, for example after
        // deletePlaylist emptied it, and returns null only when there are no playlists. Example:
        // playlists [A, B] with activeId "X" gives A.
        val st = _state.value
        return st.playlists.firstOrNull { it.id == st.activeId } ?: st.playlists.firstOrNull()
    }

    fun playlists(): List<Playlist> = _state.value.playlists

    fun activeName(): String = active()?.name ?: "Brak listy"

    /**
     * M3U needs either a URL or inline content, XTREAM needs a host, and any other mode counts as
     * having no source.
     */
    private fun hasSource(c: PlaylistConfig): Boolean =
        (c.mode == SourceMode.M3U && (c.m3uUrl.isNotBlank() || c.m3uContent.isNotBlank())) ||
        (c.mode == SourceMode.XTREAM && c.xtreamHost.isNotBlank())

    // ---- ładowanie ----

    /** Pobiera kanały, a potem w tle program (EPG). */
    fun reload() {
        val pl = active()
        // Cancelling the previous load and EPG refresh stops an older result from overwriting the
        // channels and EPG of a newly selected (or emptied) playlist.
        loadJob?.cancel(); epgJob?.cancel()
        // Without a playlist or source, channels and EPG are cleared and a message replaces the
        // error so the UI can prompt for setup.
        if (pl == null || !hasSource(pl.config)) {
            _channels.value = emptyList(); epg = null; _loading.value = false
            _error.value = if (pl == null) "Dodaj listę kanałów w ustawieniach."
                           else "Uzupełnij dane źródła."
            return
        }
        // Clearing epg and bumping epgReady right away makes the UI drop the previous list's
        // programme before the new one arrives.
        _loading.value = true; _error.value = null; _group.value = null
        epg = null; _epgReady.value += 1

        loadJob = viewModelScope.launch {
            // The repository result carries the channels, an error text and the EPG URL embedded
            // in the source.
            val res = withContext(Dispatchers.IO) { repo.loadChannels(pl.config) }
            _channels.value = res.channels
            _error.value = res.error
            _loading.value = false

            // EPG w tle — filtrowany do kanałów listy.
            val epgUrl = res.epgUrl.ifBlank { _state.value.defaultEpgUrl }
            // With no URL or no channels there is nothing to match, so the EPG step is skipped.
            if (epgUrl.isBlank() || res.channels.isEmpty()) return@launch
            // withContext rechecks cancellation when it returns, so a load cancelled by a newer
            // reload does not assign its result.
            val data = withContext(Dispatchers.IO) { repo.loadEpg(epgUrl, wantedKeys(res.channels)) }
            // A null result leaves epg unchanged, which after reload means it stays null.
            if (data != null) {
                epg = data
                _epgReady.value += 1   // powiadom o nowym programie
            }
        }
    }

    /** Ponowne pobranie samego EPG (przycisk na stronie programu). */
    fun refreshEpg() {
        // Uses epgJob, which reload also cancels. The channel source is fetched again only to read
        // its embedded EPG URL, and the channels from that fetch are not stored.
        val pl = active() ?: return
        epgJob?.cancel()
        epgJob = viewModelScope.launch {
            val embedded = withContext(Dispatchers.IO) { repo.loadChannels(pl.config).epgUrl }
            val url = embedded.ifBlank { _state.value.defaultEpgUrl }
            // Keys come from the channel list current after the fetch returns.
            val wanted = wantedKeys(_channels.value)
            if (url.isBlank()) return@launch
            val data = withContext(Dispatchers.IO) { repo.loadEpg(url, wanted) }
            if (data != null) { epg = data; _epgReady.value += 1 }
        }
    }

    /** Klucze dopasowania programu dla kanałów z listy. */
    private fun wantedKeys(list: List<Channel>): Set<String> {
        // Capacity is sized for up to three keys per channel.
        val s = HashSet<String>(list.size * 3)
        for (c in list) {
            if (c.tvgId.isNotEmpty()) s.add(EpgParser.normalize(c.tvgId))
            if (c.epgChannelId.isNotEmpty()) s.add(EpgParser.normalize(c.epgChannelId))
            // The name is always added, so a channel without ids still has one key, normalized the
            // same way programmes() looks it up.
            s.add(EpgParser.normalize(c.name))
        }
        return s
    }

    /** Ikona kanału z XMLTV, gdy EPG jest pobrany. */
    fun epgLogo(c: Channel): String? = epg?.let { EpgParser.iconFor(it, c) }

    /** Logo do wyświetlenia: M3U → XMLTV → `<logoBaseUrl>/<kod>.png`
     *  (kod = nazwa kanału małymi literami, tylko znaki a-z0-9). */
    fun channelLogo(c: Channel): String? {
        // Order: M3U logo, then XMLTV icon, then a URL built from logoBaseUrl. Example: name "TVP
        // 1 HD" with a base ending in a slash gives the base without that slash plus
        // "/tvp1hd.png". Letters outside a-z, such as Polish diacritics, are dropped, and a name
        // with no a-z0-9 characters gives null.
        if (c.logo.isNotEmpty()) return c.logo
        epgLogo(c)?.takeIf { it.isNotEmpty() }?.let { return it }
        val base = _state.value.logoBaseUrl
        if (base.isNotBlank()) {
            c.name.lowercase().replace(Regex("[^a-z0-9]"), "")
                .takeIf { it.isNotEmpty() }
                ?.let { return base.trimEnd('/') + "/" + it + ".png" }
        }
        return null
    }

    fun setDefaultEpg(url: String) {
        // reload also fetches the channels again, since the EPG is only loaded after them.
        setState(_state.value.copy(defaultEpgUrl = url.trim()))
        reload()
    }

    /** Bazowy adres logo: `<adres>/<kod>.png`. */
    fun setLogoBase(url: String) {
        setState(_state.value.copy(logoBaseUrl = url.trim()))
        // Logos are computed on demand, so a redraw signal is enough and nothing is fetched.
        _epgReady.value += 1   // wymuś przerysowanie logo
    }

    // ---- import / eksport JSON ----

    /** Eksport stanu jako JSON. */
    fun exportJson(): String = storage.encode(_state.value)

    /**
     * When decode returns null the state is left untouched and false is returned; otherwise the
     * whole AppState, settings included, is replaced.
     */
    fun importJson(text: String): Boolean {
        val imported = storage.decode(text) ?: return false
        setState(imported)
        reload()
        return true
    }

    // ---- kopia w chmurze (BACKUP_URL?code=, GET/POST) ----

    fun cloudExport(code: String, cb: (ok: Boolean, msg: String) -> Unit) {
        val c = code.trim()
        // The code is checked after trimming, and in this case the callback runs synchronously,
        // before any coroutine starts.
        if (c.length < 4) { cb(false, "Podaj kod (min. 4 znaki)."); return }
        // The JSON is taken before launching, so changes made while sending are not included.
        val body = exportJson()
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { httpSend(c, body) }
            cb(r.first, r.second)
        }
    }

    fun cloudImport(code: String, cb: (ok: Boolean, msg: String) -> Unit) {
        val c = code.trim()
        if (c.length < 4) { cb(false, "Podaj kod (min. 4 znaki)."); return }
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) { httpFetch(c) }
            if (!r.first) { cb(false, r.second); return@launch }
            // This runs back on viewModelScope's dispatcher after withContext returns, so
            // importJson and the reload it starts run there too.
            val ok = importJson(r.second)
            cb(ok, if (ok) "Przywrócono listy z serwera." else "Serwer zwrócił nieprawidłowy plik.")
        }
    }

    /** Adres kopii dla kodu (także treść kodu QR w ustawieniach). */
    // The code is URL-encoded so spaces or '&' cannot break the query string.
    fun cloudLink(code: String): String = backupUrl() + "?code=" + URLEncoder.encode(code.trim(), "UTF-8")

    /**
     * Any exception, including a malformed URL, becomes (false, message). Only a 2xx status counts
     * as success, and the response body is not read.
     */
    private fun httpSend(code: String, body: String): Pair<Boolean, String> = try {
        val u = URL(cloudLink(code))
        val conn = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            // Timeouts in milliseconds: 15 s to connect, 20 s to read.
            connectTimeout = 15000; readTimeout = 20000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val status = conn.responseCode
        conn.disconnect()
        if (status in 200..299) Pair(true, "Wysłano kopię na serwer (kod: $code).")
        else Pair(false, "Serwer odrzucił zapis (HTTP $status).")
    } catch (e: Exception) { Pair(false, "Błąd sieci: ${e.message}") }

    /**
     * On success the second value is the response body rather than a message; callers tell the two
     * apart by the first value.
     */
    private fun httpFetch(code: String): Pair<Boolean, String> = try {
        val u = URL(cloudLink(code))
        val conn = (u.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000; readTimeout = 20000
        }
        val status = conn.responseCode
        if (status !in 200..299) {
            conn.disconnect()
            Pair(false, "Brak kopii na serwerze (HTTP $status).")
        } else {
            val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            conn.disconnect()
            Pair(true, txt)
        }
    } catch (e: Exception) { Pair(false, "Błąd sieci: ${e.message}") }

    // ---- mutacje playlist ----

    fun addPlaylist(name: String, config: PlaylistConfig) {
        // The id is a fixed prefix plus a random UUID, a blank name becomes "Nowa lista", and the
        // new playlist becomes active.
        val pl = Playlist(
            id = "pl_${UUID.randomUUID()}",
            name = name.trim().ifEmpty { "Nowa lista" },
            config = config
        )
        setState(
            _state.value.copy(
                playlists = _state.value.playlists + pl,
                activeId = pl.id
            )
        )
        reload()
    }

    /**
     * A blank name keeps the old one. A reload happens only when the edited playlist is the active
     * one, including the fallback chosen by active().
     */
    fun updatePlaylist(id: String, name: String, config: PlaylistConfig) {
        val list = _state.value.playlists.map { pl ->
            if (pl.id != id) pl
            else pl.copy(name = name.trim().ifEmpty { pl.name }, config = config)
        }
        setState(_state.value.copy(playlists = list))
        if (active()?.id == id) reload()
    }

    fun deletePlaylist(id: String) {
        val st = _state.value
        val list = st.playlists.filterNot { it.id == id }
        // Deleting the active playlist activates the first remaining one; with none left, active()
        // returns null and reload shows the add-a-list message.
        val activeId = if (st.activeId == id) list.firstOrNull()?.id ?: "" else st.activeId
        setState(st.copy(playlists = list, activeId = activeId))
        reload()
    }

    fun setActivePlaylist(id: String) {
        // Selecting the already active id does nothing. The filter resets here and the group
        // resets in reload, while browseCategory is kept.
        if (_state.value.activeId == id) return
        setState(_state.value.copy(activeId = id))
        _filter.value = ListFilter.ALL
        reload()
    }

    fun setFilter(f: ListFilter) { _filter.value = f }
    fun setGroup(g: String?) { _group.value = g }

    // ---- ulubione / ukrywanie ----

    fun toggleFavorite(channelId: String) = updateActive { pl ->
        val fav = pl.favorites.toMutableList()
        // Removing by value takes out only the first occurrence of the id.
        if (fav.contains(channelId)) fav.remove(channelId) else fav.add(channelId)
        pl.copy(favorites = fav)
    }

    /**
     * Swaps with the neighbour, and an unknown id or a move past either end returns the playlist
     * unchanged. Example: [a, b, c], moving c up gives idx 2, to 1, result [a, c, b].
     */
    fun moveFavorite(channelId: String, up: Boolean) = updateActive { pl ->
        val fav = pl.favorites.toMutableList()
        val idx = fav.indexOf(channelId)
        if (idx < 0) pl
        else {
            val to = if (up) idx - 1 else idx + 1
            if (to in fav.indices) {
                val tmp = fav[idx]; fav[idx] = fav[to]; fav[to] = tmp
                pl.copy(favorites = fav)
            } else pl
        }
    }

    fun favoritesOrdered(): List<Channel> {
        val pl = active() ?: return emptyList()
        val byId = _channels.value.associateBy { it.id }
        // Keeps the stored favourites order and skips ids missing from the current channel list,
        // which stay stored.
        return pl.favorites.mapNotNull { byId[it] }
    }

    fun toggleFavoriteGroup(group: String) {
        val ids = _channels.value.filter { it.group == group }.map { it.id }
        if (ids.isEmpty()) return
        updateActive { pl ->
            val fav = pl.favorites.toMutableList()
            // If every channel of the group is already a favourite, all of them are removed;
            // otherwise the missing ones are appended. Example: favourites [x, a] and group [a, b]
            // give [x, a, b].
            if (ids.all { fav.contains(it) }) fav.removeAll(ids.toSet())
            else ids.forEach { if (!fav.contains(it)) fav.add(it) }
            pl.copy(favorites = fav)
        }
    }

    fun isGroupFavorite(group: String): Boolean {
        val pl = active() ?: return false
        val ids = _channels.value.filter { it.group == group }.map { it.id }
        // An empty or unknown group is never a favourite.
        return ids.isNotEmpty() && ids.all { pl.favorites.contains(it) }
    }

    fun toggleHiddenChannel(channelId: String) = updateActive { pl ->
        val set = pl.hiddenChannels.toMutableSet()
        // add returns false when the id is already present, so a second call removes it.
        if (!set.add(channelId)) set.remove(channelId)
        pl.copy(hiddenChannels = set)
    }

    fun toggleHiddenGroup(group: String) = updateActive { pl ->
        val set = pl.hiddenGroups.toMutableSet()
        if (!set.add(group)) set.remove(group)
        pl.copy(hiddenGroups = set)
    }

    // ---- stan uruchomienia ----

    fun setLastChannel(id: String) {
        // resolveStartChannel uses this id on the next start.
        setState(_state.value.copy(lastChannelId = id))
    }

    // ---- listy pochodne ----

    fun groups(): List<String> =
        _channels.value.map { it.group }.distinct().sorted()

    /**
     * The current time is passed in epoch seconds, and without EPG an empty NowNext is returned.
     */
    fun nowNext(channel: Channel): NowNext =
        epg?.let { EpgParser.nowNext(it, channel, System.currentTimeMillis() / 1000L) } ?: NowNext()

    fun visibleChannels(): List<Channel> {
        val pl = active() ?: return emptyList()
        val list = _channels.value
        val cat = _browseCategory.value
        return when {
            // With no category both hidden channels and hidden groups are excluded. FAV ignores
            // hidden state and keeps the favourites order. A named group excludes only hidden
            // channels, so a hidden group can still be opened directly.
            cat == null -> list.filter { it.id !in pl.hiddenChannels && it.group !in pl.hiddenGroups }
            cat == "FAV" -> {
                val byId = list.associateBy { it.id }
                pl.favorites.mapNotNull { byId[it] }
            }
            else -> list.filter { it.group == cat && it.id !in pl.hiddenChannels }
        }
    }

    fun isFavorite(id: String): Boolean = active()?.favorites?.contains(id) == true
    fun isHidden(c: Channel): Boolean {
        val pl = active() ?: return false
        return c.id in pl.hiddenChannels || c.group in pl.hiddenGroups
    }

    fun resolveStartChannel(): Channel? {
        val st = _state.value
        val vis = visibleChannels()
        // Tries the last channel if visible, then the first visible one, then the first channel of
        // the whole list even if hidden, and null when there are no channels.
        return vis.firstOrNull { it.id == st.lastChannelId } ?: vis.firstOrNull() ?: _channels.value.firstOrNull()
    }

    /** Program kanału: pierwszy niepusty wpis wg tvg-id, id kanału EPG, nazwy. */
    fun programmes(channel: Channel): List<EpgProgramme> {
        val data = epg ?: return emptyList()
        // The linked set keeps priority order and drops a duplicate, such as a tvg-id that
        // normalizes to the same key as the name.
        val keys = LinkedHashSet<String>()
        if (channel.tvgId.isNotEmpty()) keys.add(EpgParser.normalize(channel.tvgId))
        if (channel.epgChannelId.isNotEmpty()) keys.add(EpgParser.normalize(channel.epgChannelId))
        keys.add(EpgParser.normalize(channel.name))
        for (key in keys) {
            val list = data.byChannelKey[key]
            if (!list.isNullOrEmpty()) return list
        }
        return emptyList()
    }

    /**
     * Groups keep their first-appearance order and are not sorted, unlike groups().
     */
    fun groupCounts(): List<Pair<String, Int>> =
        _channels.value.groupBy { it.group }.mapValues { it.value.size }.toList()

    fun favoritesCount(): Int = active()?.favorites?.size ?: 0
    fun totalCount(): Int = _channels.value.size

    // ---- silnik / ustawienia ----

    fun engine(): Engine = _state.value.engine
    fun setEngine(e: Engine) { setState(_state.value.copy(engine = e)) }
    fun vlcDecoding(): VlcDecode = _state.value.vlcDecoding
    fun setVlcDecoding(d: VlcDecode) { setState(_state.value.copy(vlcDecoding = d)) }
    fun skin(): Skin = _state.value.skin
    fun setSkin(s: Skin) { setState(_state.value.copy(skin = s)) }
    fun cloudCode(): String = _state.value.cloudCode
    fun setCloudCode(s: String) { setState(_state.value.copy(cloudCode = s.trim())) }

    /**
     * dir is added to the index, for example -1 for up and +1 for down; a target outside the list
     * leaves it unchanged.
     */
    fun movePlaylist(id: String, dir: Int) {
        val list = _state.value.playlists.toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        if (idx < 0) return
        val to = idx + dir
        if (to !in list.indices) return
        val tmp = list[idx]; list[idx] = list[to]; list[to] = tmp
        setState(_state.value.copy(playlists = list))
    }

    // ---- wewnętrzne ----

    private fun updateActive(block: (Playlist) -> Playlist) {
        val st = _state.value
        // With no playlist this does nothing. The id comes from active(), so the fallback playlist
        // is updated even when activeId matches none.
        val id = active()?.id ?: return
        val list = st.playlists.map { if (it.id == id) block(it) else it }
        setState(st.copy(playlists = list))
    }

    /** Ustawia stan i zapisuje go z opóźnieniem 400 ms. */
    private fun setState(newState: AppState) {
        // The new state is published at once, and each call cancels any pending save, so only the
        // last of rapid changes is written. Example: three toggles within 400 ms lead to one save.
        _state.value = newState
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            withContext(Dispatchers.IO) { storage.save(newState) }
        }
    }

    /**
     * viewModelScope is already cancelled here, so a pending delayed save may never run. The state
     * is therefore written synchronously, and any exception is ignored.
     */
    override fun onCleared() {
        super.onCleared()
        // Natychmiastowy zapis przy zamknięciu ekranu.
        try { storage.save(_state.value) } catch (_: Exception) {}
    }

    /**
     * The JVM system property, when set, replaces the built-in backup address.
     */
    private companion object {
        // Adres kopii list w chmurze.
        const val BACKUP_URL = "https://iptv.example/kopia.php"

        // Właściwość JVM midalio.backup.url wskazuje inny serwer kopii (np. zastępczy ze stubs/).
        fun backupUrl(): String = System.getProperty("midalio.backup.url") ?: BACKUP_URL
    }
}
