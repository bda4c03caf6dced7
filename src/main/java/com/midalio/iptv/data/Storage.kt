/*
 * Persists AppState as pretty-printed JSON in one file in app-private storage, written through
 * AtomicFile so a failed write leaves the previous file intact. load and save are synchronized on
 * the instance. load falls back to a default AppState when the file is missing or unreadable.
 * encode and decode use the same Json settings for export and import and never touch the file.
 */
package com.midalio.iptv.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.Json

/**
 * Persystencja stanu w pliku (JSON) + eksport/import.
 */
class Storage(context: Context) {
    private val file = File(context.filesDir, "midalio_iptv_state.json")
    private val atomicFile = AtomicFile(file)
    private val json = Json {
        // Extra keys in stored or imported JSON are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = true
    }

    @Synchronized
    fun load(): AppState {
        if (!file.exists()) return AppState()
        return try {
            val text = atomicFile.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() }
            json.decodeFromString(AppState.serializer(), text)
        } catch (_: Exception) {
            // Corrupt content silently yields defaults; the next save overwrites it.
            AppState()
        }
    }

    @Synchronized
    fun save(state: AppState) {
        var out: FileOutputStream? = null
        try {
            // Encoding happens before startWrite, so an encoding error calls failWrite with null
            // and leaves the file untouched.
            val bytes = json.encodeToString(AppState.serializer(), state).toByteArray(Charsets.UTF_8)
            out = atomicFile.startWrite()
            out.write(bytes)
            atomicFile.finishWrite(out)
        } catch (_: Exception) {
            // Discards the partial write and keeps the old file; the caller is not told that
            // saving failed.
            atomicFile.failWrite(out)
        }
    }

    /** Eksport stanu jako tekst JSON. */
    fun encode(state: AppState): String = json.encodeToString(AppState.serializer(), state)

    /** Import: przywraca stan z tekstu. Zwraca null przy błędzie formatu. */
    fun decode(text: String): AppState? {
        return try {
            json.decodeFromString(AppState.serializer(), text)
        } catch (_: Exception) {
            // Null tells the caller the text was not a valid AppState.
            null
        }
    }
}
