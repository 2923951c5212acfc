/*
 * Persists user preferences and per-pubkey connection history in a private SharedPreferences file.
 * Theme, auto-connect and favorites are mirrored into Compose state, so each update writes the
 * preference asynchronously and then sets the observable value. History is stored as a JSON list
 * under a key built from the pubkey. recordConnected prepends an entry and returns its id, which
 * recordDisconnected later uses to fill in the duration. The history methods are synchronized so
 * their read-modify-write cycles don't interleave.
 */
package com.obnerel.app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID

class LocalSettings(context: Context) {
    private val prefs = context.getSharedPreferences("teixugo_local_settings", Context.MODE_PRIVATE)
    private val gson = Gson()

    var lightTheme by mutableStateOf(prefs.getBoolean("light_theme", false))
        private set
    var autoConnect by mutableStateOf(prefs.getBoolean("auto_connect", false))
        private set
    /**
     * The set from getStringSet must not be modified, so it is copied; a missing key gives an
     * empty set.
     */
    var favorites by mutableStateOf(prefs.getStringSet("favorite_servers", emptySet())?.toSet() ?: emptySet())
        private set

    fun updateLightTheme(value: Boolean) {
        prefs.edit().putBoolean("light_theme", value).apply()
        lightTheme = value
    }

    fun updateAutoConnect(value: Boolean) {
        prefs.edit().putBoolean("auto_connect", value).apply()
        autoConnect = value
    }

    fun toggleFavorite(serverId: Int) {
        val key = serverId.toString()
        // Builds a new set rather than mutating the current one, so toggling 3 turns {"3"} into {}
        // and {} into {"3"}.
        val updated = favorites.toMutableSet().apply { if (contains(key)) remove(key) else add(key) }
        prefs.edit().putStringSet("favorite_servers", updated).apply()
        favorites = updated
    }

    /**
     * Null entries and entries with a blank id, a blank server or a negative startedAt are
     * dropped, and at most the first 20 are kept. Any parse failure yields an empty list.
     */
    @Synchronized
    fun history(pubkey: String): List<ConnectionRecord> {
        return try {
            val type = object : TypeToken<List<ConnectionRecord>>() {}.type
            (gson.fromJson<List<ConnectionRecord?>>(prefs.getString("history_$pubkey", "[]"), type) ?: emptyList())
                .filterNotNull()
                .filter { it.id.isNotBlank() && it.server.isNotBlank() && it.startedAt >= 0 }
                .take(20)
        } catch (e: Exception) {
            emptyList()
        }
    }

    @Synchronized
    fun recordConnected(pubkey: String, server: String): String {
        val record = ConnectionRecord(
            id = UUID.randomUUID().toString(),
            server = server,
            startedAt = System.currentTimeMillis(),
        )
        // The new record goes first, so the list stays newest-first and the oldest entry falls off
        // past 20.
        saveHistory(pubkey, (listOf(record) + history(pubkey)).take(20))
        return record.id
    }

    @Synchronized
    fun recordDisconnected(pubkey: String, id: String, durationSeconds: Long) {
        // An unknown id leaves the entries unchanged but still rewrites them, and a negative
        // duration is stored as 0.
        val updated = history(pubkey).map {
            if (it.id == id) it.copy(durationSeconds = durationSeconds.coerceAtLeast(0)) else it
        }
        saveHistory(pubkey, updated)
    }

    @Synchronized
    fun clearHistory(pubkey: String) {
        prefs.edit().remove("history_$pubkey").apply()
    }

    /**
     * Not synchronized itself; every caller shown already holds the lock.
     */
    private fun saveHistory(pubkey: String, records: List<ConnectionRecord>) {
        prefs.edit().putString("history_$pubkey", gson.toJson(records)).apply()
    }
}
