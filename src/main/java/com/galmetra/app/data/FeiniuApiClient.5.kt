package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

class FeiniuApiClient {

    /**
     * Volatile so a configuration or token set on one thread is seen by requests on others.
     */
    @Volatile
    internal var configuration: ServerConfiguration? = null
    @Volatile
    internal var token: String? = null
    /**
     * Extra fields in server responses are skipped instead of failing decoding.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Tracks come newest-added first.
     */
    suspend fun playlistTracks(guid: String, page: Int, size: Int): PageList<Track> =
        get<PageList<Track>>("track/playlist-detail/list", pageQuery(page, size, mapOf("playlistGUID" to guid, "sort" to "trackAddedAt,desc")), authenticated = true)

    companion object {
        internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
