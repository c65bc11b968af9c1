package com.galmetra.app.data

import com.galmetra.app.model.LyricList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException

class FeiniuApiClient(
) {
    /**
     * Volatile so IO-dispatcher threads see updates made from other threads.
     */
    @Volatile
    private var configuration: ServerConfiguration? = null

    @Volatile
    private var token: String? = null
    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun lyrics(trackGuid: String): LyricList = get(
        path = "lyric/list",
        query = mapOf("trackGUID" to trackGuid),
    )

    suspend fun coverData(coverId: String, size: Int = 600): ByteArray = withContext(Dispatchers.IO) {
        val server = configuration ?: throw FeiniuException.InvalidServer
        val url = server.apiUrl("static/cover", mapOf("coverId" to coverId, "size" to size.toString()))
        val request = Request.Builder().url(url).apply {
            server.headers(token).forEach { name, value -> header(name, value) }
        }.get().build()
        executeRaw(request, server).use { response ->
            validateHttp(response)
            // An empty body is treated as invalid, never returned as an empty image.
            response.body.bytes().takeIf { it.isNotEmpty() } ?: throw FeiniuException.InvalidResponse
        }
    }

    fun streamUrl(trackGuid: String): HttpUrl =
        configuration?.apiUrl("track/stream", mapOf("guid" to trackGuid)) ?: throw FeiniuException.InvalidServer

    /**
     * Returns an empty map when no server is configured.
     */
    fun currentHeaders(): Map<String, String> = configuration?.headers(token).orEmpty()

    fun currentConfiguration(): ServerConfiguration? = configuration

    /**
     * Later entries win, so page and size override same-named keys in extras, e.g. extras size=5
     * with size 20 sends size=20.
     */
    private fun pageQuery(page: Int, size: Int, extras: Map<String, String>): Map<String, String> =
        extras + mapOf("page" to page.toString(), "size" to size.toString())

    /**
     * A missing or null data field is an error for callers that expect a value.
     */
    private suspend inline fun <reified T> get(
        path: String,
        query: Map<String, String> = emptyMap(),
        authenticated: Boolean = true,
    ): T = requestEnvelope<T>("GET", path, query = query, body = null, authenticated = authenticated)
        ?: throw FeiniuException.InvalidResponse

    private suspend inline fun <reified T> post(
        path: String,
        body: String,
        authenticated: Boolean = true,
    ): T = requestEnvelope<T>(
        method = "POST",
        path = path,
        query = emptyMap(),
        body = body.toByteArray(Charsets.UTF_8),
        authenticated = authenticated,
    ) ?: throw FeiniuException.InvalidResponse

    private suspend inline fun <reified T> requestEnvelope(
        method: String,
        path: String,
        query: Map<String, String>,
        body: ByteArray?,
        authenticated: Boolean,
    ): T? = withContext(Dispatchers.IO) {
        // Configuration is read once so a concurrent change cannot mix two servers within one
        // request.
        val server = configuration ?: throw FeiniuException.InvalidServer
        val builder = Request.Builder()
            .url(server.apiUrl(path, query))
            .header("Cache-Control", "no-cache")

        // An authenticated call without a token fails here, before any network traffic.
        val currentToken = if (authenticated) {
            token ?: throw FeiniuException.Unauthenticated
        } else {
            null
        }
        server.headers(currentToken).forEach { name, value -> builder.header(name, value) }

        if (body != null) {
            builder.header("Content-Type", "application/json")
        }

        if (method == "POST") {
            builder.post((body ?: ByteArray(0)).toRequestBody(JSON_MEDIA_TYPE))
        } else {
            builder.get()
        }

        try {
            executeRaw(builder.build(), server).use { response ->
                validateHttp(response)
                // Any body that is not a JSON object becomes InvalidResponse rather than a parser
                // exception.
                val root = try {
                    json.parseToJsonElement(response.body.string()).jsonObject
                } catch (error: Exception) {
                    throw FeiniuException.InvalidResponse
                }
                validateEnvelope(root)

                // A missing or JSON null payload yields no result.
                val data = root["data"] ?: return@use null
                if (data.toString() == "null") return@use null

                json.decodeFromJsonElement<T?>(data)
            }
        } catch (error: FeiniuException) {
            // Rethrown as is so that envelope and auth errors are not swallowed by the generic
            // catch below and turned into InvalidResponse.
            throw error
        } catch (error: IOException) {
            throw FeiniuException.NetworkUnavailable
        } catch (error: Exception) {
            throw FeiniuException.InvalidResponse
        }
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json".toMediaType()
    }
}
