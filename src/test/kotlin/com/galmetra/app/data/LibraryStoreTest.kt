/*
 * Drives LibraryStore end to end against a fresh StubNasServer that is started for each test and
 * closed afterwards. Tests log in through the shared container, then check what lands in
 * library.state: loaded sections, error messages, restored sessions, refreshes, favourites,
 * logout, media endpoints and the local AppStateStore. Refreshes run in the background on the main
 * looper, so assertions after a refresh use waitFor. They often compare trackListCalls() before
 * and after to show that a new load really reached the server.
 */
package com.galmetra.app.data

import android.graphics.BitmapFactory
import com.galmetra.app.PASSWORD
import com.galmetra.app.USER
import com.galmetra.app.app
import com.galmetra.app.container
import com.galmetra.app.logIn
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryStoreTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own stub server and
     * request log.
     */
    private val server = StubNasServer().start()
    private val library get() = container.library
    private val state get() = library.state.value

    @After
    fun stop() = server.close()

    private fun trackListCalls() = server.requests.count { it.path.endsWith("track/list") }

    @Test
    fun loginLoadsLibraryAndRememberedSessionRestoresFromCacheThenRefreshes() {
        logIn(server)
        // The stub's fixed library: 12 tracks, 4 albums, 4 artists and 3 playlists.
        assertEquals(listOf(12, 4, 4, 3), listOf(state.tracks.size, state.albums.size, state.artists.size, state.playlists.size))
        assertEquals(USER, state.user?.name)
        // The server identity can arrive after the library load, so it is waited for separately.
        waitFor { state.serverIdentity != null }
        assertEquals("Home Music Box", state.serverIdentity?.serverName)

        // A new store with its own client reads the remembered session: it must show the 12 cached
        // tracks right after restoring, then fetch track/list again, which shows up as a higher
        // call count.
        val calls = trackListCalls()
        val restored = LibraryStore(app, FeiniuApiClient(app))
        runBlocking { restored.restoreSession() }
        assertTrue(restored.state.value.isAuthenticated)
        assertFalse(restored.state.value.isRestoring)
        assertEquals(12, restored.state.value.tracks.size)
        waitFor { !restored.state.value.isLoading && trackListCalls() > calls }
    }

    @Test
    fun loginErrorsAreShownFromTheLibraryState() {
        // Each attempt also checks that login's return value matches isAuthenticated.
        fun attempt(address: String = server.address, accessCode: String = "", password: String = PASSWORD): String? {
            val ok = runBlocking { library.login(address, false, accessCode, USER, password, false) }
            assertEquals(ok, state.isAuthenticated)
            return state.errorMessage
        }
        assertEquals("用户名或密码错误", attempt(password = "wrong"))
        assertEquals(FeiniuException.InvalidServer.message, attempt(address = "http://[bad"))
        // Nothing is expected to listen on loopback port 1; only the presence of an error is
        // checked, not its text.
        assertNotNull(attempt(address = "127.0.0.1:1"))
        // Once the stub requires a code, an empty code, a wrong code and the right code each give
        // a different result.
        server.accessCode = "2468"
        assertEquals(FeiniuException.AccessCodeRequired.message, attempt())
        assertEquals(FeiniuException.InvalidAccessCode.message, attempt(accessCode = "1357"))
        // A successful login clears the error message to null.
        assertNull(attempt(accessCode = "2468"))
    }

    @Test
    fun pagesAreCollectedAndAFailingSectionKeepsItsData() {
        logIn(server)
        // A page size of 5 over 12 tracks needs pages 1 to 3, with 2 tracks on the last page, and
        // the collected order must match the state's order.
        val tracks = runBlocking { library.collectPages { page, _ -> library.api.allTracks(page, 5) } }
        assertEquals(state.tracks.map { it.guid }, tracks.map { it.guid })
        assertTrue(server.requests.any { it.path.endsWith("track/list") && it.query.orEmpty().contains("page=3") })

        // The albums fail on this refresh, yet the earlier 4 albums stay and no error is shown.
        server.failingPaths += "album/list"
        val calls = trackListCalls()
        library.refreshInBackground()
        waitFor { trackListCalls() > calls && !state.isLoading }
        assertEquals(4, state.albums.size)
        assertNull(state.errorMessage)
    }

    @Test
    fun aRefreshWhoseCallerWasCancelledDoesNotBlockLaterRefreshes() {
        logIn(server)
        val calls = trackListCalls()
        // Main.immediate runs refreshAll at once until it first suspends, so the refresh is
        // already under way when cancel hits; the waits then show it still finished and did not
        // block the next one.
        CoroutineScope(Dispatchers.Main.immediate).launch { library.refreshAll() }.cancel()
        waitFor { trackListCalls() > calls && !state.isLoading }
        val after = trackListCalls()
        library.refreshInBackground()
        waitFor { trackListCalls() > after }
    }

    @Test
    fun unauthorizedTrackListLogsOut() {
        logIn(server)
        // After the tokens expire, the refresh gets an unauthorized track list, which must log the
        // user out and clear the tracks.
        server.expireTokens()
        library.refreshInBackground()
        waitFor { !state.isAuthenticated }
        assertTrue(state.tracks.isEmpty())
    }

    @Test
    fun tracksOfAlbumArtistAndPlaylistWithCount() = runBlocking {
        logIn(server)
        val album = state.albums.first { it.guid == "al-1" }
        assertEquals(listOf("t-01", "t-02", "t-03"), library.tracksIn(album).map { it.guid })
        val artist = state.artists.first { it.guid == "ar-2" }
        assertEquals(setOf("t-04", "t-05", "t-06", "t-11"), library.tracksBy(artist).map { it.guid }.toSet())
        // A playlist with a null trackCount makes playlistTrackCount work the count out, and the
        // test expects it to equal the playlist's track list size.
        val playlist = state.playlists.first { it.trackCount == null }
        assertEquals(library.tracksIn(playlist).size, library.playlistTrackCount(playlist))
        assertEquals(listOf("t-11", "t-08", "t-06", "t-12"), library.tracksIn(playlist).map { it.guid })
    }

    @Test
    fun favouriteToggleRefetchesFavourites() = runBlocking {
        logIn(server)
        // The chosen track must be unfavourited both by its own flag and by the favourites list.
        val track = state.tracks.first { !it.isFavorite && it.guid !in state.favorites.map { f -> f.guid } }
        library.toggleFavorite(track)
        assertTrue(state.favorites.any { it.guid == track.guid && it.isFavorite })
        library.toggleFavorite(state.favorites.first { it.guid == track.guid })
        assertFalse(state.favorites.any { it.guid == track.guid })
    }

    @Test
    fun logoutEndsTheRememberedSession() {
        logIn(server)
        runBlocking { library.logout() }
        assertFalse(state.isAuthenticated)
        assertTrue(server.requests.any { it.path.endsWith("user/logout") })
        // A new store fails to restore after logout, which shows that the remembered session was
        // removed.
        val next = LibraryStore(app, FeiniuApiClient(app))
        runBlocking { next.restoreSession() }
        assertFalse(next.state.value.isAuthenticated)
    }

    @Test
    fun lyricsCoversAndStreamUseTheSession() = runBlocking {
        logIn(server)
        val api = container.api
        assertTrue(api.lyrics("t-01").list.single().content.startsWith("[00:00.00]"))
        val cover = api.coverData("cov-al-1", 48)
        // Asking for a cover at 48 must return an image that decodes to a width of 48.
        assertEquals(48, BitmapFactory.decodeByteArray(cover, 0, cover.size).width)
        assertTrue(api.streamUrl("t-01").toString().startsWith("http://${server.address}/"))
        assertTrue(api.currentHeaders().getValue("Cookie").startsWith("music-token="))
    }

    @Test
    fun appStateKeepsRecentTracksAndLocalPlaylists() {
        logIn(server)
        val store = AppStateStore(app)
        val (a, b) = state.tracks
        store.recordStarted(a)
        store.recordStarted(b)
        // Starting a again moves it to the front without a duplicate, giving a, b with the most
        // recent first.
        store.recordStarted(a)
        assertEquals(listOf(a, b), store.recentTracks(state.tracks))
        store.saveLocalPlaylists(listOf(LocalPlaylist("路上", listOf(a.guid))))
        // A new AppStateStore instance reads the saved playlists back, so they are persisted, not
        // just held in memory.
        assertEquals(listOf(LocalPlaylist("路上", listOf(a.guid))), AppStateStore(app).localPlaylists())
    }
}
