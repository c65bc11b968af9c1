/*
 * Runs the app's media library service under Robolectric and talks to it through a real Media3
 * MediaBrowser, with the session logged into a StubNasServer. setUp logs in, creates the service
 * and registers its binder for the service's component, then connects the browser; tearDown
 * releases them in reverse order. The first test walks the browse tree by media id and then plays
 * an item through the browser, checking that the app's own ExoPlayer picks it up. The second
 * checks the nodes that come from favourites, recent plays and paging.
 */
package com.galmetra.app.playback

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.galmetra.app.app
import com.galmetra.app.container
import com.galmetra.app.logIn
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaBrowserTest {
    private val server = StubNasServer().start()
    private val intent = Intent(MediaLibraryService.SERVICE_INTERFACE)
    /**
     * The service is only built here; setUp creates it so that its onBind result can be registered
     * before the browser binds.
     */
    private val service = Robolectric.buildService(FeiniuPlaybackService::class.java, intent)
    private lateinit var browser: MediaBrowser

    /**
     * Polls isDone through waitFor. get() then returns the value, or rethrows the failure, without
     * blocking.
     */
    private fun <T> ListenableFuture<T>.await(): T = run { waitFor { isDone }; get() }
    /**
     * A LibraryResult with no value, such as an error, reads as an empty list. The empty-list
     * assertions below rely on this.
     */
    private fun items(parent: String, page: Int = 0, size: Int = 100) = browser.getChildren(parent, page, size, null).await().value.orEmpty()
    private fun ids(parent: String, page: Int = 0, size: Int = 100) = items(parent, page, size).map { it.mediaId }

    @Before
    fun setUp() {
        logIn(server)
        val component = ComponentName(app, FeiniuPlaybackService::class.java)
        // Robolectric hands this binder to any bindService call for the component, so the
        // SessionToken below connects in-process to the created service.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.create().get().onBind(intent))
        browser = MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync().await()
    }

    @After
    fun tearDown() {
        browser.release()
        service.destroy()
        server.close()
    }

    @Test
    fun browserWalksTheTreeAndPlaysThroughTheAppPlayer() {
        assertEquals("root", browser.getLibraryRoot(null).await().value?.mediaId)
        assertEquals(listOf("listen", "browse", "library", "recommend", "discover", "mine").map { "category:$it" }, ids("root"))
        // Each browse child carries a count as its subtitle; the 12 matches the size of
        // library:songs checked below.
        assertEquals(listOf("12 首", "4 个", "4 位", "3 个"), items("category:browse").map { it.mediaMetadata.subtitle.toString() })
        assertEquals(listOf("library:favorites", "library:recent", "library:songs"), ids("category:library"))
        assertEquals(12, ids("library:songs").size)
        assertEquals((1..4).map { "album:al-$it" }, ids("library:albums").sorted())
        // The discover category lists the same album nodes as library:albums, and in the same
        // order, because these lists are compared unsorted.
        assertEquals(ids("library:albums"), ids("category:discover"))
        assertEquals((1..4).map { "artist:ar-$it" }, ids("library:artists").sorted())
        // The mine category is the favourites node followed by every playlist node, in playlist
        // order.
        assertEquals(listOf("library:favorites") + ids("library:playlists"), ids("category:mine"))
        assertEquals(listOf("t-01", "t-02", "t-03").map { "track:$it" }, ids("album:al-1"))
        // Artist tracks are compared as sets, so their order is left open, unlike album and
        // playlist tracks.
        assertEquals(setOf("t-04", "t-05", "t-06", "t-11").map { "track:$it" }.toSet(), ids("artist:ar-2").toSet())
        assertEquals(listOf("t-11", "t-08", "t-06", "t-12").map { "track:$it" }, ids("playlist:pl-2"))
        // An unknown album gives no children, and so do favourites and recent on a fresh login;
        // the three results are joined, so all three must be empty.
        assertEquals(emptyList<String>(), ids("album:none") + ids("library:favorites") + ids("library:recent"))

        // Index 1 of album al-1 is track:t-02, as listed above.
        browser.setMediaItem(items("album:al-1")[1])
        browser.prepare()
        browser.play()
        // The session plays through the app's player, so a command sent by the browser shows up on
        // container.player.exoPlayer.
        waitFor { container.player.exoPlayer.isPlaying }
        assertEquals("track:t-02", container.player.exoPlayer.currentMediaItem?.mediaId)
    }

    @Test
    fun favouritesRecentAndPagesAreComputedFromTheLibrary() {
        // With no favourites yet, recommend gives every song.
        assertEquals(ids("library:songs"), ids("category:recommend"))
        val tracks = container.library.state.value.tracks
        runBlocking { container.library.toggleFavorite(tracks.first { it.guid == "t-05" }) }
        container.appState.recordStarted(tracks.first { it.guid == "t-08" })
        // Once t-05 is a favourite, recommend gives the favourites alone.
        assertEquals(listOf("track:t-05", "track:t-05"), ids("library:favorites") + ids("category:recommend"))
        assertEquals(listOf("track:t-08"), ids("library:recent"))
        // Listen starts with the recent play and then the library's first track.
        assertEquals(listOf("track:t-08", "track:${tracks[0].guid}"), ids("category:listen").take(2))

        val all = ids("library:songs")
        // Page 2 of size 5 starts at offset 10, so of 12 songs only the last two remain; page 3
        // starts at 15 and is empty.
        assertEquals(all.subList(10, 12), ids("library:songs", page = 2, size = 5))
        assertEquals(emptyList<String>(), ids("library:songs", page = 3, size = 5))
    }
}
