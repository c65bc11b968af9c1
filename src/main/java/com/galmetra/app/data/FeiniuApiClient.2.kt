package com.galmetra.app.data

import android.content.Context
import com.galmetra.app.model.ServerIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request

class FeiniuApiClient(
    private val context: Context,
) {
    @Volatile
    private var configuration: ServerConfiguration? = null

    @Volatile
    private var token: String? = null

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    suspend fun resolveServer(input: String, useHttps: Boolean, accessCode: String?): ServerConfiguration =
        ConnectionResolver(context).resolve(input, useHttps).let { target ->
            target.server.applying(accessCode, target.relayMode)
        }

    fun configure(server: ServerConfiguration, token: String? = null) {
        this.configuration = server
        this.token = token
    }

    fun clearSession() {
        configuration = null
        token = null
    }

    suspend fun verifyAccessCode() {
        withContext(Dispatchers.IO) {
            // The lambda throws InvalidServer itself, so callers never see the
            // IllegalArgumentException that requireNotNull would raise.
            val server = requireNotNull(configuration) { throw FeiniuException.InvalidServer }
            val request = Request.Builder()
                .url(server.origin.resolve("access_code_verify")!!)
                .apply {
                    server.headers().forEach { (name, value) -> header(name, value) }
                }
                .get()
                .build()

            executeRaw(request, server).use { response ->
                when {
                    response.code in 200..299 -> Unit
                    // 401, 403 and 429 all count as access code rejections; a blank stored code
                    // means none was sent, so it is reported as required rather than invalid. Any
                    // other non-2xx status passes without error.
                    response.code == 401 || response.code == 403 || response.code == 429 ->
                        if (server.accessCode.isBlank()) throw FeiniuException.AccessCodeRequired
                        else throw FeiniuException.InvalidAccessCode
                    else -> Unit
                }
            }
        }
    }

    // The server answers 401 on this endpoint when an access code is needed.
    suspend fun requiresAccessCode(): Boolean =
        withContext(Dispatchers.IO) {
            val server = requireNotNull(configuration) { throw FeiniuException.InvalidServer }
            val request = Request.Builder()
                .url(server.origin.resolve("access_code_verify")!!)
                .apply {
                    // Only the relay cookie is sent, not the full server headers, so the probe
                    // carries no access code and a 401 reflects the server's own requirement.
                    if (server.relayMode) header("Cookie", "mode=relay")
                }
                .get()
                .build()
            executeRaw(request, server).use { response -> response.code == 401 }
        }

    /**
     * Fetched without the token, so it works before login; a null body becomes InvalidResponse.
     */
    suspend fun systemConfig(): ServerIdentity =
        get<ServerIdentity?>("sys/config", authenticated = false) ?: throw FeiniuException.InvalidResponse

    companion object {
        internal val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()
    }
}
