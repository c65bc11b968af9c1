/*
 * Holds one server's URLs and credentials and turns them into request URLs and headers. apiUrl
 * resolves a path against apiBase and adds query parameters, headers adds the encoded access code
 * and a cookie, and applying returns a copy with new credentials.
 */
package com.galmetra.app.data

import android.util.Base64
import okhttp3.HttpUrl

data class ServerConfiguration(
    val origin: HttpUrl,
    val apiBase: HttpUrl,
    val displayName: String,
    val accessCode: String = "",
    val relayMode: Boolean = false
) {
    val useHttps: Boolean get() = origin.isHttps

    fun applying(accessCode: String, relayMode: Boolean = this.relayMode): ServerConfiguration =
        copy(accessCode = accessCode, relayMode = relayMode)

    @Throws(FeiniuException.InvalidServer::class)
    fun apiUrl(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        // Leading slashes are stripped so resolve treats the path as relative to apiBase rather
        // than to the host root, e.g. "/songs" and "songs" give the same URL.
        val relativePath = path.trimStart('/')
        val url = apiBase.resolve(relativePath) ?: throw FeiniuException.InvalidServer
        val builder = url.newBuilder()
        for ((key, value) in query) {
            builder.addQueryParameter(key, value)
        }
        return builder.build()
    }

    fun headers(token: String? = null): Map<String, String> = buildMap {
        if (accessCode.isNotBlank()) {
            val encoded = Base64.encodeToString(accessCode.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            put("x-access-code", encoded)
            put("x-access-source", "app")
        }
        when {
            // Relay mode without a token still sends a cookie holding only mode=relay, while no
            // token and no relay mode send no cookie.
            token != null && relayMode -> put("Cookie", "music-token=$token; mode=relay")
            token != null -> put("Cookie", "music-token=$token")
            relayMode -> put("Cookie", "mode=relay")
        }
    }
}
