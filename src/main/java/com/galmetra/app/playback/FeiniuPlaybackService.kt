/*
 * Exposes the music library to media controllers as a tree of browsable folders and playable
 * tracks, driven by the shared player from the application container. onCreate builds one
 * MediaLibrarySession around that player, and onGetSession hands that same session to every
 * controller. Browse requests go to BrowserCallback, which reads the current library snapshot
 * inside a coroutine, maps the parent id to a list of items, and returns the requested page.
 * Folder ids are either fixed constants or a prefix plus a guid, which later browse requests are
 * parsed back from.
 */
package com.galmetra.app.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.galmetra.app.GalmeTraApplication
import com.galmetra.app.MainActivity
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class FeiniuPlaybackService : MediaLibraryService() {
    /**
     * SupervisorJob keeps one failing browse coroutine from cancelling the others; Main.immediate
     * runs launched work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned in onCreate; onGetSession and onDestroy rely on onCreate having run first.
     */
    private lateinit var session: MediaLibrarySession

    override fun onCreate() {
        super.onCreate()
        val container = (application as GalmeTraApplication).container
        // Lets controllers, such as a media notification, open MainActivity. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses and updates any matching PendingIntent. FLAG_IMMUTABLE stops
        // other apps from altering the intent.
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaLibrarySession.Builder(
            this,
            container.player.exoPlayer,
            BrowserCallback(),
        )
            .setSessionActivity(activity)
            .build()
    }

    /**
     * The same session goes to every controller, so no per-controller filtering or permission
     * check happens here.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession =
        session

    override fun onDestroy() {
        // The session is released before the scope is cancelled, and super.onDestroy runs last.
        session.release()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Builds a folder node that is browsable but not playable, so controllers navigate into it
     * instead of queueing it.
     */
    private fun browsable(id: String, title: String, subtitle: String): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build(),
            )
            .build()

    private inner class BrowserCallback : MediaLibrarySession.Callback {
        // The root is answered synchronously with a fixed node, echoing the caller's params.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            Futures.immediateFuture(
                LibraryResult.ofItem(browsable(ROOT, "肥妞音乐", "飞牛音乐资料库"), params),
            )

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The future is returned at once and completed later by the coroutine; the controller
            // waits on it.
            val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            scope.launch {
                val container = (application as GalmeTraApplication).container
                // The state is read once, so the counts in subtitles and the lists in one response
                // all come from the same snapshot.
                val snapshot = container.library.state.value
                // Any exception thrown while building the list becomes an empty result instead of
                // a failed request.
                val items = runCatching {
                    when (parentId) {
                        ROOT -> listOf(
                            browsable(LISTEN, "现在就听", "最近播放与最近添加"),
                            browsable(BROWSE, "浏览", "歌曲、专辑、艺术家与歌单"),
                            browsable(LIBRARY, "资料库", "你的音乐收藏"),
                            browsable(RECOMMEND, "推荐", "为你推荐的音乐"),
                            browsable(DISCOVER, "发现", "发现专辑与音乐"),
                            browsable(MINE, "我的", "歌单与收藏"),
                        )
                        // Recent tracks come first, then all tracks; distinctBy keeps the first
                        // copy of each guid and the list is capped at 100. Example: recent [B, A]
                        // and tracks [A, B, C] give [B, A, C].
                        LISTEN -> (container.appState.recentTracks(snapshot.tracks) + snapshot.tracks)
                            .distinctBy { it.guid }.take(100).map { container.player.mediaItem(it) }
                        BROWSE -> listOf(
                            browsable(SONGS, "歌曲", "${snapshot.tracks.size} 首"),
                            browsable(ALBUMS, "专辑", "${snapshot.albums.size} 个"),
                            browsable(ARTISTS, "艺术家", "${snapshot.artists.size} 位"),
                            browsable(PLAYLISTS, "歌单", "${snapshot.playlists.size} 个"),
                        )
                        LIBRARY -> listOf(
                            browsable(FAVORITES, "收藏", "${snapshot.favorites.size} 首"),
                            browsable(RECENT, "最近播放", "最近播放的歌曲"),
                            browsable(SONGS, "全部歌曲", "${snapshot.tracks.size} 首"),
                        )
                        // Falls back to all tracks when there are no favorites, and takes at most
                        // the first 100.
                        RECOMMEND -> (snapshot.favorites.ifEmpty { snapshot.tracks }).take(100)
                            .map { container.player.mediaItem(it) }
                        // A favorites folder comes first, then one folder per playlist; the
                        // prefixed ids resolve through the PLAYLIST_PREFIX branch below.
                        MINE -> listOf(browsable(FAVORITES, "收藏", "${snapshot.favorites.size} 首")) +
                            snapshot.playlists.map {
                                browsable("$PLAYLIST_PREFIX${it.guid}", it.name, "飞牛音乐")
                            }
                        // Produces the same album folders as ALBUMS; both resolve through the
                        // ALBUM_PREFIX branch.
                        DISCOVER -> snapshot.albums.map {
                            browsable("$ALBUM_PREFIX${it.guid}", it.name, it.artists.joinToString(" / ") { it.name })
                        }
                        FAVORITES -> snapshot.favorites.map { container.player.mediaItem(it) }
                        RECENT -> container.appState.recentTracks(snapshot.tracks)
                            .map { container.player.mediaItem(it) }
                        SONGS -> snapshot.tracks.map { container.player.mediaItem(it) }
                        ALBUMS -> snapshot.albums.map {
                            browsable("$ALBUM_PREFIX${it.guid}", it.name, it.artists.joinToString(" / ") { it.name })
                        }
                        ARTISTS -> snapshot.artists.map {
                            browsable("$ARTIST_PREFIX${it.guid}", it.name, "${it.trackCount ?: 0} 首")
                        }
                        PLAYLISTS -> snapshot.playlists.map {
                            browsable("$PLAYLIST_PREFIX${it.guid}", it.name, "${it.trackCount ?: 0} 首")
                        }
                        else -> when {
                            // Strips the prefix and matches the rest against a guid. An unknown
                            // guid gives null, and orEmpty turns that into an empty list.
                            parentId.startsWith(ALBUM_PREFIX) -> snapshot.albums
                                .firstOrNull { parentId.removePrefix(ALBUM_PREFIX) == it.guid }
                                ?.let { album -> container.library.tracksIn(album).map { container.player.mediaItem(it) } }
                                .orEmpty()
                            parentId.startsWith(ARTIST_PREFIX) -> snapshot.artists
                                .firstOrNull { parentId.removePrefix(ARTIST_PREFIX) == it.guid }
                                ?.let { artist -> container.library.tracksBy(artist).map { container.player.mediaItem(it) } }
                                .orEmpty()
                            parentId.startsWith(PLAYLIST_PREFIX) -> snapshot.playlists
                                .firstOrNull { parentId.removePrefix(PLAYLIST_PREFIX) == it.guid }
                                ?.let { playlist -> container.library.tracksIn(playlist).map { container.player.mediaItem(it) } }
                                .orEmpty()
                            else -> emptyList()
                        }
                    }
                }.getOrDefault(emptyList())
                // Both bounds are clamped to the list size. Example: 250 items with pageSize 100
                // give 200 to 250 for page 2, and an empty page for page 3, since offset and end
                // both clamp to 250.
                val offset = (page * pageSize).coerceAtMost(items.size)
                val end = (offset + pageSize).coerceAtMost(items.size)
                future.set(LibraryResult.ofItemList(items.subList(offset, end), params))
            }
            return future
        }

        // Controllers send items without their stream URI; each is rebuilt from the library by its id.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
        ): ListenableFuture<List<MediaItem>> {
            val container = (application as GalmeTraApplication).container
            // Only media ids of the form "track:" plus a guid in the current snapshot are matched.
            val tracks = container.library.state.value.tracks.associateBy { "track:${it.guid}" }
            // Items with no match are dropped by mapNotNull, so the returned list can be shorter
            // than the request. Matched items are rebuilt by the player's mediaItem.
            return Futures.immediateFuture(mediaItems.mapNotNull { tracks[it.mediaId]?.let(container.player::mediaItem) })
        }

        // Every subscription is acknowledged without being recorded, and nothing in this class
        // sends change notifications.
        override fun onSubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<Void>> = Futures.immediateFuture(LibraryResult.ofVoid())
    }

    /**
     * "category:" ids are the root's children and "library:" ids are fixed sub-lists. SONGS is
     * reachable from both BROWSE and LIBRARY. The three prefixes are joined to a guid for
     * per-entity folders.
     */
    companion object {
        private const val ROOT = "root"
        private const val LISTEN = "category:listen"
        private const val BROWSE = "category:browse"
        private const val LIBRARY = "category:library"
        private const val RECOMMEND = "category:recommend"
        private const val DISCOVER = "category:discover"
        private const val MINE = "category:mine"
        private const val FAVORITES = "library:favorites"
        private const val RECENT = "library:recent"
        private const val SONGS = "library:songs"
        private const val ALBUMS = "library:albums"
        private const val ARTISTS = "library:artists"
        private const val PLAYLISTS = "library:playlists"
        private const val ALBUM_PREFIX = "album:"
        private const val ARTIST_PREFIX = "artist:"
        private const val PLAYLIST_PREFIX = "playlist:"
    }
}
