package com.galmetra.app.data

import com.galmetra.app.model.LoginResult
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import kotlin.jvm.Volatile

class FeiniuApiClient(
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        /**
         * Omits null properties when encoding, and together with ignoreUnknownKeys lets responses
         * carry extra fields without failing to decode.
         */
        explicitNulls = false
    },
) {
    // Volatile so a token set by login on one thread is seen by later calls on another.
    @Volatile
    private var configuration: ServerConfiguration? = null

    @Volatile
    private var token: String? = null

    // Signs in with the SHA-256 hash of the password and keeps the returned user token.
    suspend fun login(
        username: String,
        password: String,
        deviceId: String,
    ): LoginResult {
        val body = json.encodeToString(
            mapOf(
                "username" to username,
                "password" to sha256(password),
                "deviceId" to deviceId,
            ),
        )
        // A null result throws before the token is replaced.
        val result = post<LoginResult>(
            path = "user/password-login",
            body = body,
            authenticated = false,
        ) ?: throw FeiniuException.InvalidResponse
        token = result.userToken
        return result
    }

    // A failed logout request is ignored; the local token is cleared either way.
    suspend fun logout() {
        runCatching {
            // Runs before the token is cleared because this request is authenticated.
            requestUnit(
                path = "user/logout",
                method = "POST",
                body = ByteArray(0),
                authenticated = true,
            )
        }
        token = null
    }
}
