/*
 * Keeps the signed-in session and the music library snapshot for one server, and publishes every
 * change through a StateFlow. Both login and restoreSession configure the API client, fill in the
 * state and load a cached library whose key matches the server origin and user name. They then
 * start a server identity lookup and a full refresh in the background. refreshAll runs five loads
 * at once and merges the results, keeping old sections where a load failed, then rewrites the
 * cache. Session fields, the library cache and the device id all share one SharedPreferences file,
 * and logoutLocally resets both the file and the state.
 */
package com.galmetra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.PageList
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.Track
import com.galmetra.app.model.User
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class LibraryStore(
    private val context: Context,
    internal val api: FeiniuApiClient,
) {
    /**
     * SupervisorJob keeps one failing launched child from cancelling the scope or its siblings.
     * Coroutines launched here start on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val prefs: SharedPreferences = context.getSharedPreferences("feiniu_session", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. With explicitNulls off,
     * null properties are left out when encoding and missing ones read back as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    /**
     * Set before any other work, so every later call to restoreSession on this instance returns at
     * once.
     */
    private var didRestore = false
    /**
     * The in-flight refresh, which concurrent refreshAll callers share.
     */
    private var refreshTask: Deferred<Unit>? = null
    /**
     * Holds "origin|user name" for the live session, or null when signed out. saveLibraryCache
     * skips writing while it is null, and background identity results are dropped if it has
     * changed.
     */
    private var activeCacheKey: String? = null

    private val _state = MutableStateFlow(LibrarySnapshot())
    val state: StateFlow<LibrarySnapshot> = _state.asStateFlow()

    suspend fun restoreSession() {
        if (didRestore) return
        didRestore = true

        // A missing schema reads as 0, so a session saved under any other schema is wiped, library
        // cache included.
        if (prefs.getInt(KEY_SCHEMA, 0) != SESSION_SCHEMA) {
            clearPersistedSession()
            _state.value = _state.value.copy(isRestoring = false)
            return
        }

        val storedServerData = prefs.getString(KEY_SERVER, null)
        val storedServer = storedServerData?.let {
            runCatching { json.decodeFromString(StoredServer.serializer(), it) }.getOrNull()
        }
        val storedToken = prefs.getString(KEY_TOKEN, null)

        // A missing or undecodable server entry, or a blank token, leaves the user signed out.
        // Only the restoring flag is cleared.
        if (storedServer == null || storedToken.isNullOrBlank()) {
            _state.value = _state.value.copy(isRestoring = false)
            return
        }

        try {
            // relayMode is not an input to normalize, so it is copied back from the stored entry
            // afterwards.
            val accessCode = prefs.getString(KEY_ACCESS_CODE, "").orEmpty()
            val restoredServer = ServerUrlNormalizer.normalize(
                address = storedServer.address,
                useHttps = storedServer.useHttps,
                accessCode = accessCode,
            ).copy(relayMode = storedServer.relayMode)

            api.configure(restoredServer, storedToken)

            val storedUserData = prefs.getString(KEY_USER, null)
            val storedUser = storedUserData?.let {
                runCatching { json.decodeFromString(User.serializer(), it) }.getOrNull()
            }

            val currentState = _state.value
            // The address the user typed is preferred. Otherwise an id is inferred from the
            // origin, and the stored API base address is the last fallback.
            val inputHost = storedServer.sourceAddress ?: run {
                ConnectionResolver(context).inferredFnId(restoredServer.origin) ?: storedServer.address
            }
            _state.value = currentState.copy(
                isAuthenticated = true,
                isRestoring = false,
                serverIdentity = null,
                user = storedUser,
                connectionInput = inputHost,
                currentConnectionUrl = restoredServer.origin,
                relayMode = restoredServer.relayMode,
            )
            val cacheKey = cacheKey(restoredServer, storedUser)
            activeCacheKey = cacheKey
            // The cached library is shown before the network refresh, so the last known contents
            // appear immediately.
            restoreLibraryCache(cacheKey)

            refreshServerIdentityInBackground(cacheKey)

            scope.launch { refreshAll() }
        } catch (e: Exception) {
            logoutLocally()
            _state.value = _state.value.copy(isRestoring = false, errorMessage = null)
        }
    }

    suspend fun login(
        address: String,
        useHttps: Boolean,
        accessCode: String,
        username: String,
        password: String,
        rememberSession: Boolean,
    ): Boolean {
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
        return try {
            val server = api.resolveServer(address, useHttps, accessCode)
            api.configure(server)
            // With no access code, the server is asked whether one is required, and the login
            // fails with AccessCodeRequired if so. A code that is given is verified before
            // credentials are sent.
            if (accessCode.isBlank()) {
                if (api.requiresAccessCode()) throw FeiniuException.AccessCodeRequired
            } else {
                api.verifyAccessCode()
            }

            val login = api.login(
                username = username,
                password = password,
                deviceId = deviceId(),
            )
            // A blank token counts as an invalid response, and the catch turns it into a failed
            // login.
            if (login.userToken.isBlank()) throw FeiniuException.InvalidResponse

            // The display name falls back to the typed username when the server returns none or a
            // blank one.
            val finalUser = User(name = login.user?.name?.takeIf { it.isNotBlank() } ?: username)
            val state = _state.value
            _state.value = state.copy(
                isAuthenticated = true,
                isRestoring = false,
                isLoading = false,
                user = finalUser,
                connectionInput = address.trim(),
                currentConnectionUrl = server.origin,
                relayMode = server.relayMode,
            )
            val newCacheKey = cacheKey(server, finalUser)
            activeCacheKey = newCacheKey
            restoreLibraryCache(newCacheKey)

            if (rememberSession) {
                persistSession(server, address.trim(), login.userToken, accessCode, finalUser)
            } else {
                // When the session is not remembered, any previously stored session and library
                // cache are removed.
                clearPersistedSession()
            }

            refreshServerIdentityInBackground(newCacheKey)

            scope.launch { refreshAll() }
            true
        } catch (error: Exception) {
            // Every failure leaves the user signed out with the exception message or a fixed
            // fallback text, and the method returns false.
            _state.value = _state.value.copy(
                isAuthenticated = false,
                isRestoring = false,
                isLoading = false,
                errorMessage = error.message ?: "无法连接飞牛音乐服务",
            )
            false
        }
    }

    suspend fun refreshAll() {
        if (!_state.value.isAuthenticated) return
        // Concurrent callers share the running refresh instead of starting another one.
        // A finished task (its starter may have been cancelled before clearing it) is not shared.
        val existingTask = refreshTask
        if (existingTask != null && existingTask.isActive) {
            existingTask.await()
            return
        }
        // The task runs in the store's scope, so cancelling a waiting caller does not cancel the
        // refresh itself.
        val task = scope.async { performRefresh() }
        refreshTask = task
        task.await()
        refreshTask = null
    }

    private suspend fun performRefresh() = coroutineScope {
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)

        // All five loads run concurrently. Tracks are paged through collectPages and wrapped in
        // runCatching, so every load yields a Result.
        val playlistsDeferred = async { refreshPlaylists() }
        val artistsDeferred = async { refreshArtists() }
        val albumsDeferred = async { refreshAlbums() }
        val tracksDeferred = async { runCatching { collectPages { page, limit -> refreshTrackPage(page, limit) } } }
        val favoritesDeferred = async { refreshFavorites() }

        val playlistsResult = playlistsDeferred.await()
        val artistsResult = artistsDeferred.await()
        val albumsResult = albumsDeferred.await()
        val tracksResult = tracksDeferred.await()
        val favoritesResult = favoritesDeferred.await()

        // A section that failed to load keeps its previous contents.
        val currentState = _state.value
        val nextPlaylists = if (playlistsResult.isSuccess) {
            playlistsResult.getOrNull()!!
        } else {
            currentState.playlists
        }
        val nextArtists = if (artistsResult.isSuccess) {
            artistsResult.getOrNull()!!
        } else {
            currentState.artists
        }
        val nextAlbums = if (albumsResult.isSuccess) {
            albumsResult.getOrNull()!!
        } else {
            currentState.albums
        }
        val nextTracks = if (tracksResult.isSuccess) {
            tracksResult.getOrNull()!!
        } else {
            currentState.tracks
        }
        val nextFavorites = if (favoritesResult.isSuccess) {
            favoritesResult.getOrNull()!!
        } else {
            currentState.favorites
        }
        // Only a tracks failure reaches errorMessage or can end the session. Failures in the other
        // sections are silent.
        val failure = tracksResult.exceptionOrNull()

        _state.value = currentState.copy(
            isLoading = false,
            playlists = nextPlaylists,
            artists = nextArtists,
            albums = nextAlbums,
            tracks = nextTracks,
            favorites = nextFavorites,
            errorMessage = failure?.message,
        )
        // The cache is written even after partial failure, and it then holds the retained older
        // sections.
        saveLibraryCache()

        // The session ends locally only on an Unauthenticated tracks failure, which discards the
        // state just built.
        if (failure is FeiniuException.Unauthenticated) {
            logoutLocally()
        }
    }

    /**
     * Requests pages from 1 with 200 items each. Loading stops when a page comes back empty or the
     * collected count reaches the reported total. For example, with a total of 450, pages 1 to 3
     * return 200, 200 and 50 items, and the loop stops at 450.
     */
    internal suspend fun <T> collectPages(
        fetch: suspend (Int, Int) -> PageList<T>,
    ): List<T> {
        val items = mutableListOf<T>()
        var page = 1
        val limit = 200
        while (true) {
            val current = fetch(page, limit)
            items += current.list
            // The empty-page check ends the loop even when total is larger than what the server
            // actually returns.
            if (current.list.isEmpty() || items.size >= current.total) break
            page += 1
        }
        return items
    }

    /**
     * Returns the list from a single response, without paging through collectPages.
     */
    suspend fun tracksIn(playlist: Playlist): List<Track> = api.playlistTracks(playlist.guid).list

    /**
     * A page size of 1 reads the reported total while fetching at most one track.
     */
    suspend fun playlistTrackCount(playlist: Playlist): Int = api.playlistTracks(
        guid = playlist.guid,
        page = 1,
        size = 1,
    ).total

    suspend fun tracksIn(album: Album): List<Track> = api.albumTracks(album.guid).list

    suspend fun tracksBy(artist: Artist): List<Track> = api.artistTracks(artist.guid).list

    /**
     * Sends the opposite of the track's current flag, then reloads the whole favorites list rather
     * than patching it locally. On error, only errorMessage changes.
     */
    suspend fun toggleFavorite(track: Track) {
        try {
            api.setFavorite(favorite = !track.isFavorite, trackGuid = track.guid)
            val favorites = api.favoriteTracks().list
            _state.value = _state.value.copy(
                favorites = favorites,
                errorMessage = null,
            )
        } catch (error: Exception) {
            _state.value = _state.value.copy(errorMessage = error.message)
        }
    }

    suspend fun logout() {
        // A failed server logout is ignored, and local logout always follows.
        runCatching { api.logout() }
        logoutLocally()
    }

    fun clearError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun refreshInBackground() {
        scope.launch { refreshAll() }
    }

    /**
     * A failed lookup is ignored. The result is discarded if the user signed out or switched
     * session before it arrived.
     */
    private fun refreshServerIdentityInBackground(expectedCacheKey: String) {
        scope.launch {
            val identity = runCatching { api.systemConfig() }.getOrNull() ?: return@launch
            if (_state.value.isAuthenticated && activeCacheKey == expectedCacheKey) {
                _state.value = _state.value.copy(serverIdentity = identity)
            }
        }
    }

    /**
     * Returns the typed connection input if it is an FN id. Otherwise an id is inferred from the
     * current connection URL, which may give null.
     */
    fun fnConnectId(): String? {
        val state = _state.value
        val input = state.connectionInput?.takeIf { ConnectionResolver.isFnId(it) }
        if (input != null) return input
        return state.currentConnectionUrl?.let { ConnectionResolver(context).inferredFnId(it) }
    }

    /**
     * Cancels any running refresh and resets the snapshot to its defaults, with restoring already
     * finished.
     */
    private fun logoutLocally() {
        refreshTask?.cancel()
        refreshTask = null
        activeCacheKey = null
        clearPersistedSession()
        api.clearSession()
        _state.value = LibrarySnapshot(isRestoring = false)
    }

    private fun persistSession(
        server: ServerConfiguration,
        sourceAddress: String,
        token: String,
        accessCode: String,
        user: User,
    ) {
        // The API base address is stored as a string and passed back to normalize on restore. The
        // typed address is kept separately for display.
        val storedServer = StoredServer(
            address = server.apiBase.toString(),
            useHttps = server.useHttps,
            relayMode = server.relayMode,
            sourceAddress = sourceAddress,
        )
        // apply writes asynchronously, so a read right after may still see the old file contents.
        prefs.edit()
            .putString(KEY_SERVER, json.encodeToString(StoredServer.serializer(), storedServer))
            .putString(KEY_USER, json.encodeToString(User.serializer(), user))
            .putString(KEY_TOKEN, token)
            .putString(KEY_ACCESS_CODE, accessCode)
            .putInt(KEY_SCHEMA, SESSION_SCHEMA)
            .apply()
    }

    /**
     * Also drops the library cache. The device id is kept.
     */
    private fun clearPersistedSession() {
        prefs.edit()
            .remove(KEY_SERVER)
            .remove(KEY_USER)
            .remove(KEY_TOKEN)
            .remove(KEY_ACCESS_CODE)
            .remove(KEY_SCHEMA)
            .remove(KEY_LIBRARY_CACHE)
            .apply()
    }

    private fun cacheKey(server: ServerConfiguration, user: User?): String = "${server.origin}|${user?.name.orEmpty()}"

    /**
     * The cache is applied only when its key matches, so another server's or user's library is
     * never shown.
     */
    private fun restoreLibraryCache(cacheKey: String) {
        if (cacheKey.isBlank()) return
        val raw = prefs.getString(KEY_LIBRARY_CACHE, null) ?: return
        val cached = runCatching { json.decodeFromString(LibraryCache.serializer(), raw) }.getOrNull() ?: return
        if (cached.cacheKey != cacheKey) return
        _state.value = _state.value.copy(
            playlists = cached.playlists,
            artists = cached.artists,
            albums = cached.albums,
            tracks = cached.tracks,
            favorites = cached.favorites,
        )
    }

    private fun saveLibraryCache() {
        val cacheKey = activeCacheKey ?: return
        val state = _state.value
        val cached = LibraryCache(
            cacheKey = cacheKey,
            playlists = state.playlists,
            artists = state.artists,
            albums = state.albums,
            tracks = state.tracks,
            favorites = state.favorites,
        )
        prefs.edit()
            .putString(KEY_LIBRARY_CACHE, json.encodeToString(LibraryCache.serializer(), cached))
            .apply()
    }

    /**
     * Makes 16 random bytes and writes them as 32 lowercase hex characters, stored across logouts.
     * A stored value that does not match that pattern is replaced.
     */
    private fun deviceId(): String {
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        if (existing != null && HEX_DEVICE.matches(existing)) return existing
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        val value = bytes.joinToString("") { "%02x".format(it) }
        prefs.edit().putString(KEY_DEVICE_ID, value).apply()
        return value
    }

    companion object {
        private const val KEY_SERVER = "feiniu.server"
        private const val KEY_USER = "feiniu.user"
        private const val KEY_TOKEN = "user-token"
        private const val KEY_ACCESS_CODE = "access-code"
        private const val KEY_SCHEMA = "feiniu.session-schema"
        private const val KEY_LIBRARY_CACHE = "feiniu.library-cache"
        private const val KEY_DEVICE_ID = "feiniu_device_id"
        /**
         * Stored sessions saved under a different number are discarded by restoreSession.
         */
        private const val SESSION_SCHEMA = 2
        private val HEX_DEVICE = Regex("^[0-9a-f]{32}$")
    }
}
