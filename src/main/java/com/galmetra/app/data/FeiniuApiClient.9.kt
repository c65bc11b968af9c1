package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

class FeiniuApiClient(
    private val json: Json,
) {
    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Volatile so a value set on one thread is seen by others.
     */
    @Volatile
    private var configuration: ServerConfiguration? = null

    @Volatile
    private var token: String? = null

    /**
     * A null response throws FeiniuException.InvalidResponse instead of returning null; tracks are
     * sorted by trackNo ascending.
     */
    suspend fun albumTracks(guid: String, page: Int, size: Int): PageList<Track> =
        get(
            path = "track/album-detail/list",
            query = pageQuery(page, size, mapOf("albumGUID" to guid, "sort" to "trackNo,asc")),
            authenticated = true,
        ) ?: throw FeiniuException.InvalidResponse
}
