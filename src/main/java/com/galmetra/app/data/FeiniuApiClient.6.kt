package com.galmetra.app.data

import com.galmetra.app.model.Artist
import com.galmetra.app.model.PageList
import kotlinx.serialization.json.Json

/**
 * Extra response fields are ignored, and missing nullable fields decode as null.
 */
class FeiniuApiClient(
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) {
    // Volatile, so a value set on one thread is seen by requests on other threads.
    @Volatile
    var configuration: ServerConfiguration? = null

    @Volatile
    var token: String? = null

    // Fetches one page of artists, sorted by track count in descending order.
    suspend fun artists(page: Int, size: Int): PageList<Artist> =
        get<PageList<Artist>?>("artist/list", pageQuery(page, size, mapOf("sort" to "trackCount,desc")), authenticated = true)
            ?: throw FeiniuException.InvalidResponse
}
