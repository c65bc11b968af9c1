package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Playlist
import kotlinx.serialization.json.Json

class FeiniuApiClient {
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        // Null or invalid values for properties with defaults decode as those defaults instead of
        // throwing.
        coerceInputValues = true
    }

    /**
     * Volatile, so requests on other threads see updates.
     */
    @Volatile
    var configuration: ServerConfiguration? = null

    @Volatile
    var token: String? = null

    // A missing or null "data" field is treated as an invalid response.
    suspend fun playlists(): List<Playlist> =
        get<PageList<Playlist>>("playlist/list")?.list ?: throw FeiniuException.InvalidResponse

}
