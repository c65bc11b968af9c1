package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType

// Favourite-track calls: fetch the favourite list and add or remove a favourite.
class FeiniuApiClient(
    private val json: Json,
) {
    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }

    // Read by the request helpers on every call.
    @Volatile
    private var configuration: ServerConfiguration? = null

    @Volatile
    private var token: String? = null

    suspend fun favoriteTracks(
        page: Int,
        size: Int,
    ): PageList<Track> {
        // A null result becomes InvalidResponse, so callers get either a page or an exception;
        // entries come newest favourite first.
        return get(
            path = "favorite-track/list",
            query = pageQuery(page, size, extras = mapOf("sort" to "favoriteAt,desc")),
            authenticated = true,
        ) ?: throw FeiniuException.InvalidResponse
    }

    suspend fun setFavorite(
        favorite: Boolean,
        trackGuid: String,
    ) {
        // Create and delete send the same one-key JSON body, so only the path tells the server
        // whether to add or remove the favourite.
        val body = json.encodeToString(
            serializer = MapSerializer(String.serializer(), String.serializer()),
            value = mapOf("trackGUID" to trackGuid),
        ).toByteArray(Charsets.UTF_8)
        requestUnit(
            path = if (favorite) "favorite-track/create" else "favorite-track/delete",
            method = "POST",
            body = body,
            authenticated = true,
        )
    }
}
