package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

class FeiniuApiClient {
    @Volatile
    private var configuration: ServerConfiguration? = null
    @Volatile
    private var token: String? = null
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    // Fetches one page of an artist's tracks, newest first, as an authenticated GET on the IO dispatcher.
    suspend fun artistTracks(guid: String, page: Int, size: Int): PageList<Track> {
        val path = "track/artist-detail/list"
        val query = pageQuery(page, size, mapOf("artistGUID" to guid, "sort" to "createdAt,desc"))
        return withContext(Dispatchers.IO) {
            // Each volatile field is read once, so one request uses a single server and token even
            // if they change meanwhile.
            val server = configuration ?: throw FeiniuException.InvalidServer
            val builder = Request.Builder()
                .url(server.apiUrl(path, query))
                .header("Cache-Control", "no-cache")
            val authToken = token ?: throw FeiniuException.Unauthenticated
            server.headers(authToken).forEach { name, value -> builder.header(name, value) }
            builder.get()
            try {
                executeRaw(builder.build(), server).use { response ->
                    validateHttp(response)
                    // An IOException while reading the body is caught here too, so it is reported
                    // as InvalidResponse, not NetworkUnavailable.
                    val root = try {
                        json.parseToJsonElement(response.body.string()).jsonObject
                    } catch (e: Exception) {
                        throw FeiniuException.InvalidResponse
                    }
                    validateEnvelope(root)
                    // A missing "data" key yields null, which the outer elvis turns into
                    // InvalidResponse.
                    val data = root["data"] ?: return@use null
                    // A JSON null payload decodes to no result.
                    if (data.toString() == "null") {
                        null
                    } else {
                        json.decodeFromJsonElement<PageList<Track>?>(data)
                    }
                }
            } catch (error: FeiniuException) {
                throw error
            } catch (e: IOException) {
                throw FeiniuException.NetworkUnavailable
            } catch (e: Exception) {
                throw FeiniuException.InvalidResponse
            }
        } ?: throw FeiniuException.InvalidResponse
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
