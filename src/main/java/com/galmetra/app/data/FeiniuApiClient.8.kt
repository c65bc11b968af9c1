package com.galmetra.app.data

import com.galmetra.app.model.Album
import com.galmetra.app.model.PageList
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

class FeiniuApiClient(
    internal val json: Json,
) {
    /**
     * Volatile so values set on one thread are visible to requests running on others; token
     * follows the same rule.
     */
    @Volatile
    internal var configuration: ServerConfiguration? = null

    @Volatile
    internal var token: String? = null

    // Lists albums, newest track additions first; a missing "data" payload is treated as invalid.
    suspend fun albums(page: Int, size: Int): PageList<Album> {
        val query = pageQuery(page, size, mapOf("sort" to "newTrackAddedAt,desc"))
        return get<PageList<Album>>("album/list", query = query)
            ?: throw FeiniuException.InvalidResponse
    }

    companion object {
        /**
         * Parsed once and shared by all requests.
         */
        internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}
