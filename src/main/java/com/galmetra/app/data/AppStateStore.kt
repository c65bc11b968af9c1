/*
 * Keeps recently played track ids and local playlists in private shared preferences, storing ids
 * as one pipe-joined string and resolving them against a caller-supplied track list.
 */
package com.galmetra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.galmetra.app.model.Track
import kotlinx.serialization.json.Json

class AppStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("feiniu_app_state", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * Blank pieces are dropped, so an empty stored string gives an empty list.
     */
    private var recentIds: List<String>
        get() = prefs.getString("recent_ids", "").orEmpty().split('|').filter { it.isNotBlank() }
        set(value) = prefs.edit().putString("recent_ids", value.joinToString("|")).apply()

    // Keeps at most 50 recently started tracks, newest first.
    fun recordStarted(track: Track) {
        // Removing the earlier copy first stops duplicates, e.g. with 50 ids stored, the old copy
        // is removed and the rest cut to 49, giving 50.
        recentIds = listOf(track.guid) + recentIds.filterNot { it == track.guid }.take(49)
    }

    fun recentTracks(all: List<Track>): List<Track> {
        val lookup = all.associateBy { it.guid }
        // Ids missing from all are skipped, keeping newest-first order.
        return recentIds.mapNotNull { lookup[it] }
    }

    fun recordProgress(track: Track, seconds: Double) {
        // Any positive position counts as a start, so seeking or resuming moves the track to the
        // front.
        if (seconds > 0) recordStarted(track)
    }

    fun localPlaylists(): List<LocalPlaylist> {
        val text = prefs.getString("local_playlists", null) ?: return emptyList()
        // Stored JSON that fails to decode yields an empty list instead of throwing.
        return runCatching { json.decodeFromString<List<LocalPlaylist>>(text) }.getOrDefault(emptyList())
    }

    fun saveLocalPlaylists(value: List<LocalPlaylist>) {
        prefs.edit().putString("local_playlists", json.encodeToString(value)).apply()
    }
}
