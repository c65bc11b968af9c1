package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track

class FeiniuApiClient {
    suspend fun allTracks(page: Int, size: Int): PageList<Track> {
        // Newest tracks come first; the request is sent authenticated.
        val response = get<PageList<Track>>(
            "track/list",
            pageQuery(page, size, mapOf("sort" to "createdAt,desc")),
            authenticated = true,
        )
        if (response != null) {
            return response
        }
        // A null response is an error here, not an empty page.
        throw FeiniuException.InvalidResponse
    }

    companion object
}
