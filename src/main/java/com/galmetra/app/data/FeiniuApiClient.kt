/*
 * Talks to the server's JSON API over OkHttp and keeps one server configuration and one user
 * token, which every request reads. A caller resolves a server with resolveServer and passes it to
 * configure, optionally with a token, then may call login, which stores the returned token. Until
 * configure runs, requests throw InvalidServer, and authenticated requests without a token throw
 * Unauthenticated. Most JSON calls go through get or post into requestEnvelope, which runs on the
 * IO dispatcher, builds the URL and headers, sends through executeRaw, checks the HTTP status and
 * the code/msg envelope, and then decodes the "data" field. In requestEnvelope, IO errors become
 * NetworkUnavailable and parse or decode errors become InvalidResponse.
 */
package com.galmetra.app.data

import android.content.Context
import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.LoginResult
import com.galmetra.app.model.LyricList
import com.galmetra.app.model.PageList
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.ServerIdentity
import com.galmetra.app.model.Track
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, so the result is always
 * 64 characters long.
 */
internal fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

class FeiniuApiClient(
    private val context: Context,
) {
    /**
     * Set by configure and cleared by clearSession; volatile because it is written on the caller's
     * thread and read inside Dispatchers.IO blocks.
     */
    @Volatile
    private var configuration: ServerConfiguration? = null

    /**
     * Filled by configure or login and cleared by clearSession or logout; authenticated requests
     * read it when they are built and throw Unauthenticated if it is null.
     */
    @Volatile
    private var token: String? = null

    /**
     * Tolerant decoder: unknown keys are skipped, lenient parsing accepts non-strict JSON such as
     * unquoted strings, missing nullable fields become null, and nulls or unknown enum values for
     * properties with defaults fall back to those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
    }

    init {
        // The saved 忽略 SSL 证书校验 preference reaches the shared clients at start.
        NetworkClients.ignoreSslErrors = ConnectionPreferenceStore(context).load().ignoreSslErrors
    }

    /**
     * Resolves the typed address through ConnectionResolver, then applies the access code (null
     * becomes an empty code) and the resolver's relay choice; it does not call configure, so the
     * result must be passed to configure before any request.
     */
    suspend fun resolveServer(input: String, useHttps: Boolean, accessCode: String?): ServerConfiguration =
        ConnectionResolver(context).resolve(input, useHttps).let { target ->
            target.server.applying(accessCode.orEmpty(), target.relayMode)
        }

    /**
     * Replaces server and token together; calling it without a token drops any earlier token, so
     * authenticated calls throw Unauthenticated until login runs again.
     */
    fun configure(server: ServerConfiguration, token: String? = null) {
        this.configuration = server
        this.token = token
    }

    fun clearSession() {
        configuration = null
        token = null
    }

    /**
     * Outcome by status: 2xx passes; 401, 403 or 429 throws AccessCodeRequired when no code is set
     * and InvalidAccessCode otherwise; any other status, such as 500, returns without error.
     */
    suspend fun verifyAccessCode() {
        withContext(Dispatchers.IO) {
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
            // Unlike verifyAccessCode, this sends only the relay cookie and none of the
            // configuration headers, and only an exact 401 counts, so 403 or 429 give false.
            val server = requireNotNull(configuration) { throw FeiniuException.InvalidServer }
            val request = Request.Builder()
                .url(server.origin.resolve("access_code_verify")!!)
                .apply {
                    if (server.relayMode) header("Cookie", "mode=relay")
                }
                .get()
                .build()
            executeRaw(request, server).use { response -> response.code == 401 }
        }

    /**
     * Sent without a token, so it works before login; an absent or null data field throws
     * InvalidResponse.
     */
    suspend fun systemConfig(): ServerIdentity =
        get<ServerIdentity?>("sys/config", authenticated = false) ?: throw FeiniuException.InvalidResponse

    // Signs in with the SHA-256 hash of the password and keeps the returned user token.
    suspend fun login(
        username: String,
        password: String,
        deviceId: String,
    ): LoginResult {
        // The body is a flat JSON object of three strings; the password leaves the device only as
        // its hex hash.
        val body = json.encodeToString(
            mapOf(
                "username" to username,
                "password" to password.sha256(),
                "deviceId" to deviceId,
            ),
        )
        val result = post<LoginResult>(
            path = "user/password-login",
            body = body,
            authenticated = false,
        ) ?: throw FeiniuException.InvalidResponse
        // Overwrites any earlier token, so all later authenticated calls use this session.
        token = result.userToken
        return result
    }

    // A failed logout request is ignored; the local token is cleared either way.
    suspend fun logout() {
        runCatching {
            // Sent with an empty body; when no token is held, requestUnit throws Unauthenticated
            // before any network call and runCatching swallows it.
            requestUnit(
                path = "user/logout",
                method = "POST",
                body = ByteArray(0),
                authenticated = true,
            )
        }
        token = null
    }

    // A missing or null "data" field is treated as an invalid response.
    suspend fun playlists(): List<Playlist> =
        get<PageList<Playlist>>("playlist/list")?.list ?: throw FeiniuException.InvalidResponse

    /**
     * Newest additions first; with the default DETAIL_PAGE_SIZE, up to 500 tracks come back in one
     * call.
     */
    suspend fun playlistTracks(guid: String, page: Int = 1, size: Int = DETAIL_PAGE_SIZE): PageList<Track> =
        get<PageList<Track>>("track/playlist-detail/list", pageQuery(page, size, mapOf("playlistGUID" to guid, "sort" to "trackAddedAt,desc")), authenticated = true)

    // Fetches one page of artists, sorted by track count in descending order.
    suspend fun artists(page: Int, size: Int): PageList<Artist> =
        get<PageList<Artist>?>("artist/list", pageQuery(page, size, mapOf("sort" to "trackCount,desc")), authenticated = true)
            ?: throw FeiniuException.InvalidResponse

    // Fetches one page of an artist's tracks, newest first, as an authenticated GET on the IO dispatcher.
    suspend fun artistTracks(guid: String, page: Int = 1, size: Int = DETAIL_PAGE_SIZE): PageList<Track> {
        val path = "track/artist-detail/list"
        val query = pageQuery(page, size, mapOf("artistGUID" to guid, "sort" to "createdAt,desc"))
        return withContext(Dispatchers.IO) {
            val server = configuration ?: throw FeiniuException.InvalidServer
            val builder = Request.Builder()
                .url(server.apiUrl(path, query))
                .header("Cache-Control", "no-cache")
            // The token is checked after the URL is built but before any network call.
            val authToken = token ?: throw FeiniuException.Unauthenticated
            server.headers(authToken).forEach { name, value -> builder.header(name, value) }
            builder.get()
            // FeiniuException from the checks passes through unchanged, other IO errors map to
            // NetworkUnavailable, and decoding errors map to InvalidResponse.
            try {
                executeRaw(builder.build(), server).use { response ->
                    validateHttp(response)
                    val root = try {
                        // Any parse failure, including a top-level JSON array, becomes
                        // InvalidResponse.
                        json.parseToJsonElement(response.body.string()).jsonObject
                    } catch (e: Exception) {
                        throw FeiniuException.InvalidResponse
                    }
                    validateEnvelope(root)
                    // return@use leaves only the use block, so a missing data field reaches the
                    // outer elvis and becomes InvalidResponse.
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

    // Lists albums, newest track additions first; a missing "data" payload is treated as invalid.
    suspend fun albums(page: Int, size: Int): PageList<Album> {
        val query = pageQuery(page, size, mapOf("sort" to "newTrackAddedAt,desc"))
        return get<PageList<Album>>("album/list", query = query)
            ?: throw FeiniuException.InvalidResponse
    }

    /**
     * Ordered by trackNo ascending; a null page throws InvalidResponse.
     */
    suspend fun albumTracks(guid: String, page: Int = 1, size: Int = DETAIL_PAGE_SIZE): PageList<Track> =
        get(
            path = "track/album-detail/list",
            query = pageQuery(page, size, mapOf("albumGUID" to guid, "sort" to "trackNo,asc")),
            authenticated = true,
        ) ?: throw FeiniuException.InvalidResponse

    /**
     * Reads track/list with the newest created first; the caller supplies page and size, which
     * have no defaults.
     */
    suspend fun allTracks(page: Int, size: Int): PageList<Track> {
        val response = get<PageList<Track>>(
            "track/list",
            pageQuery(page, size, mapOf("sort" to "createdAt,desc")),
            authenticated = true,
        )
        if (response != null) {
            return response
        }
        throw FeiniuException.InvalidResponse
    }

    // Favourite-track calls: fetch the favourite list and add or remove a favourite.
    suspend fun favoriteTracks(
        page: Int = 1,
        size: Int = DETAIL_PAGE_SIZE,
    ): PageList<Track> {
        // Most recently favourited first.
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
        // The body is {"trackGUID": trackGuid} as UTF-8 JSON; create and delete share this body
        // and differ only in path.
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

    /**
     * Authenticated by default; the whole list comes in one call with no page or size.
     */
    suspend fun lyrics(trackGuid: String): LyricList = get(
        path = "lyric/list",
        query = mapOf("trackGUID" to trackGuid),
    )

    /**
     * The cover size defaults to 600 and is sent as a query value; the token may be null here,
     * unlike the envelope calls, which throw Unauthenticated.
     */
    suspend fun coverData(coverId: String, size: Int = 600): ByteArray = withContext(Dispatchers.IO) {
        val server = configuration ?: throw FeiniuException.InvalidServer
        val url = server.apiUrl("static/cover", mapOf("coverId" to coverId, "size" to size.toString()))
        val request = Request.Builder().url(url).apply {
            server.headers(token).forEach { name, value -> header(name, value) }
        }.get().build()
        // Returns the raw bytes with no envelope check; an empty body throws InvalidResponse, and
        // IO errors here are not mapped to NetworkUnavailable.
        executeRaw(request, server).use { response ->
            validateHttp(response)
            response.body.bytes().takeIf { it.isNotEmpty() } ?: throw FeiniuException.InvalidResponse
        }
    }

    /**
     * Only builds the URL with no network access; throws InvalidServer when no server is
     * configured.
     */
    fun streamUrl(trackGuid: String): HttpUrl =
        configuration?.apiUrl("track/stream", mapOf("guid" to trackGuid)) ?: throw FeiniuException.InvalidServer

    /**
     * Empty map when unconfigured; otherwise headers for the current token, which may be null.
     */
    fun currentHeaders(): Map<String, String> = configuration?.headers(token).orEmpty()

    fun currentConfiguration(): ServerConfiguration? = configuration

    /**
     * Later map entries win, so page and size override extras with the same name; for example page
     * 2 and size 50 with a sort give sort, page=2 and size=50.
     */
    private fun pageQuery(page: Int, size: Int, extras: Map<String, String>): Map<String, String> =
        extras + mapOf("page" to page.toString(), "size" to size.toString())

    /**
     * Turns a null result from requestEnvelope into InvalidResponse, so it never returns null even
     * when T is nullable.
     */
    private suspend inline fun <reified T> get(
        path: String,
        query: Map<String, String> = emptyMap(),
        authenticated: Boolean = true,
    ): T = requestEnvelope<T>("GET", path, query = query, body = null, authenticated = authenticated)
        ?: throw FeiniuException.InvalidResponse

    /**
     * POST counterpart of get with no query; the string body is encoded as UTF-8.
     */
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

    /**
     * Returns null when data is missing or JSON null; get and post turn that into InvalidResponse.
     */
    private suspend inline fun <reified T> requestEnvelope(
        method: String,
        path: String,
        query: Map<String, String>,
        body: ByteArray?,
        authenticated: Boolean,
    ): T? = withContext(Dispatchers.IO) {
        val server = configuration ?: throw FeiniuException.InvalidServer
        val builder = Request.Builder()
            .url(server.apiUrl(path, query))
            .header("Cache-Control", "no-cache")

        // The token is checked before any network call; calls without authentication pass null to
        // headers.
        val currentToken = if (authenticated) {
            token ?: throw FeiniuException.Unauthenticated
        } else {
            null
        }
        server.headers(currentToken).forEach { name, value -> builder.header(name, value) }

        // Content-Type is set only when a body exists; a GET with a body sends this header but not
        // the body.
        if (body != null) {
            builder.header("Content-Type", "application/json")
        }

        if (method == "POST") {
            // A POST with a null body still sends an empty JSON body.
            builder.post((body ?: ByteArray(0)).toRequestBody(JSON_MEDIA_TYPE))
        } else {
            builder.get()
        }

        try {
            // use closes the response even when validation throws.
            executeRaw(builder.build(), server).use { response ->
                validateHttp(response)
                val root = try {
                    json.parseToJsonElement(response.body.string()).jsonObject
                } catch (error: Exception) {
                    throw FeiniuException.InvalidResponse
                }
                // The envelope code is checked before data, so an error response is never decoded.
                validateEnvelope(root)

                // A missing or JSON null payload yields no result.
                val data = root["data"] ?: return@use null
                if (data.toString() == "null") return@use null

                // Decoding errors fall into the generic catch below and become InvalidResponse.
                json.decodeFromJsonElement<T?>(data)
            }
        } catch (error: FeiniuException) {
            // Caught first so the generic Exception branch does not rewrite it as InvalidResponse.
            throw error
        } catch (error: IOException) {
            throw FeiniuException.NetworkUnavailable
        } catch (error: Exception) {
            throw FeiniuException.InvalidResponse
        }
    }

    /**
     * Sends a request whose payload is not needed; unlike requestEnvelope it sets no Cache-Control
     * header and has no generic catch, so exceptions that are neither IO nor FeiniuException
     * propagate unchanged.
     */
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
                        // Text that cannot be parsed, or is not a JSON object, becomes
                        // InvalidResponse.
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
        // Tracks the latest hop; the origin checks below always compare against original.
        var request = original
        repeat(6) {
            // Each hop asks NetworkClients for the client of that hop's host.
            val response = NetworkClients.forHost(request.url.host).newCall(request).execute()
            // it runs from 0 to 5, so when it is 5 the response is returned even if it is still a
            // redirect; callers that use validateHttp then reject it as a Server error.
            if (response.code !in 300..399 || it == 5) return response
            val location = response.header("Location")?.let { request.url.resolve(it) }
            // Closed before the next call so the connection is released.
            response.close()
            val target = location ?: throw FeiniuException.NetworkUnavailable
            // newBuilder keeps the method, body and headers, so a redirected POST is sent again as
            // a POST.
            val builder = request.newBuilder().url(target)
            // A change in host, port or scheme from the original request counts as another origin.
            if (target.host != original.url.host || target.port != original.url.port || target.scheme != original.url.scheme) {
                // Drops every header except Cache-Control and Content-Type before the
                // configuration headers are added again.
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
        // The code is read as text and then as a double, so 0, "0" and 0.0 all pass; a missing or
        // non-numeric code becomes -1 and throws Server(-1, msg), while a code that is not a JSON
        // primitive throws from jsonPrimitive and ends up as InvalidResponse in requestEnvelope.
        val code = root["code"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()?.toInt() ?: -1
        if (code == 0) return
        if (code == 401) throw FeiniuException.Unauthenticated
        // A missing msg gives an empty detail, which Server replaces with its generic message
        // showing the code.
        throw FeiniuException.Server(code, root["msg"]?.jsonPrimitive?.contentOrNull ?: "")
    }

    private fun validateHttp(response: Response) {
        // 401 is checked first so it maps to Unauthenticated rather than Server; other non-2xx
        // codes, including a 3xx that was not followed, become Server with the HTTP reason phrase.
        if (response.code == 401) throw FeiniuException.Unauthenticated
        if (!response.isSuccessful) throw FeiniuException.Server(response.code, response.message)
    }

    companion object {
        /**
         * Media type for every POST body built in requestEnvelope and requestUnit.
         */
        internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

        // Calls without paging (detail pages, the favourites refetch) ask for this many tracks.
        internal const val DETAIL_PAGE_SIZE = 500
    }
}
