package com.galmetra.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class FeiniuApiClient {
    /* ---- envelope ---------------------------------------------------- */

    private suspend inline fun <reified T> requestEnvelope(
        path: String,
        query: Map<String, String?> = emptyMap(),
        method: String = "GET",
        body: ByteArray? = null,
        authenticated: Boolean = true,
    ): T? =
        withContext(Dispatchers.IO) {
            val config = configuration ?: throw FeiniuException.InvalidServer
            val builder =
                Request.Builder()
                    .url(config.apiUrl(path, query))
                    .header("Cache-Control", "no-cache")
            // The token is checked before any network call, so an unauthenticated caller fails
            // fast.
            val authToken = if (authenticated) token ?: throw FeiniuException.Unauthenticated else null
            config.headers(authToken).forEach { (name, value) -> builder.header(name, value) }
            if (body != null) builder.header("Content-Type", "application/json")
            // A POST with no body still sends an empty JSON body.
            when (method) {
                "POST" -> builder.post((body ?: ByteArray(0)).toRequestBody(JSON_MEDIA_TYPE))
                else -> builder.get()
            }
            try {
                executeRaw(builder.build(), config).use { http ->
                    validateHttp(http)
                    val root =
                        try {
                            json.parseToJsonElement(http.body.string()).jsonObject
                        } catch (_: Exception) {
                            throw FeiniuException.InvalidResponse
                        }
                    validateEnvelope(root)
                    // A missing or JSON-null "data" yields null instead of a decoding error.
                    root["data"]?.takeIf { it.toString() != "null" }?.let { json.decodeFromJsonElement<T>(it) }
                }
            } catch (error: FeiniuException) {
                // This is rethrown first so the catch-all below does not turn typed failures into
                // InvalidResponse.
                throw error
            } catch (_: IOException) {
                throw FeiniuException.NetworkUnavailable
            } catch (_: Exception) {
                throw FeiniuException.InvalidResponse
            }
        }

    private suspend fun requestUnit(
        path: String,
        method: String,
        body: ByteArray?,
        authenticated: Boolean,
    ) {
        withContext(Dispatchers.IO) {
            val config = configuration ?: throw FeiniuException.InvalidServer
            val builder =
                Request.Builder()
                    .url(config.apiUrl(path))
            val authToken = if (authenticated) token ?: throw FeiniuException.Unauthenticated else null
            config.headers(authToken).forEach { (name, value) -> builder.header(name, value) }
            if (body != null) builder.header("Content-Type", "application/json")
            when (method) {
                "POST" -> builder.post((body ?: ByteArray(0)).toRequestBody(JSON_MEDIA_TYPE))
                else -> builder.get()
            }
            try {
                executeRaw(builder.build(), config).use { http ->
                    validateHttp(http)
                    val text = http.body.string()
                    // An empty body counts as success; otherwise the envelope must be valid.
                    if (text.isNotBlank()) {
                        val root =
                            runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull()
                                ?: throw FeiniuException.InvalidResponse
                        validateEnvelope(root)
                    }
                }
            } catch (error: FeiniuException) {
                throw error
            } catch (_: IOException) {
                throw FeiniuException.NetworkUnavailable
            }
        }
    }

    /**
     * Executes the request through the client for its host, following redirects
     * (each through the client for the redirect's host). A redirect to another
     * origin carries only the configuration's unauthenticated headers. At most
     * six calls are made; the sixth response is returned as it is.
     */
    private fun executeRaw(original: Request, config: ServerConfiguration): Response {
        var request = original
        repeat(6) {
            val response = NetworkClients.forHost(request.url.host).newCall(request).execute()
            // The sixth call (it == 5) returns even if it is still a redirect, so the caller's
            // HTTP check rejects it rather than following further.
            if (response.code !in 300..399 || it == 5) return response
            // A relative Location resolves against the current hop's URL.
            val location = response.header("Location")?.let { request.url.resolve(it) }
            response.close()
            // A redirect without a Location header cannot be followed and is reported as a network
            // failure.
            val target = location ?: throw FeiniuException.NetworkUnavailable
            val builder = request.newBuilder().url(target)
            // Origin is compared with the first request, not the previous hop, so scheme, host and
            // port must all match it to keep the headers.
            if (target.host != original.url.host || target.port != original.url.port || target.scheme != original.url.scheme) {
                // Every header except Cache-Control and Content-Type is dropped, which strips the
                // auth token. Then only the headers built with a null token are added back.
                request.headers.names().forEach { name ->
                    if (!name.equals("Cache-Control", ignoreCase = true) && !name.equals("Content-Type", ignoreCase = true)) {
                        builder.removeHeader(name)
                    }
                }
                config.headers(null).forEach { (name, value) -> builder.header(name, value) }
            }
            request = builder.build()
        }
        throw FeiniuException.NetworkUnavailable
    }

    private fun validateEnvelope(root: JsonObject) {
        // The code is parsed as a number, so both 0 and "0.0" count as success. A missing or
        // non-numeric code becomes -1 and is reported as a server error.
        val code = root["code"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.toInt() ?: -1
        if (code == 0) return
        if (code == 401) throw FeiniuException.Unauthenticated
        throw FeiniuException.Server(code, root["msg"]?.jsonPrimitive?.contentOrNull ?: "")
    }

    private fun validateHttp(response: Response) {
        if (response.code == 401) throw FeiniuException.Unauthenticated
        // Any other non-2xx status carries its HTTP code and reason phrase.
        if (!response.isSuccessful) throw FeiniuException.Server(response.code, response.message)
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
