/*
 * Renders the four pages of the main pager from the library snapshot that the container's library
 * store exposes, and lets each page drill down into lists, albums, artists and playlists.
 * pageContent collects that snapshot and keeps a per-page stack of Detail values. It shows either
 * the top detail or the page body chosen by index. Tiles and entry rows push onto the stack
 * through the open callback. Album, artist and playlist details fetch their tracks from the store
 * with produceState, while list details show the lists stored in them when they were opened.
 * Search filters the snapshot in memory.
 */
package com.galmetra.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galmetra.app.data.LibrarySnapshot
import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.Track

/**
 * Minimum tile width and the Adaptive cell size in TileGrid, so grid cells and the tiles in search
 * rows share one size.
 */
private val TileSize = 150.dp

/**
 * Page [page] of the shell's pager: 0 现在就听, 1 浏览, 2 资料库, 3 搜索. Each page keeps its own
 * stack of open details; the last one is shown, and back pops it.
 */
@Composable
fun pageContent(page: Int) {
    val container = LocalAppContainer.current
    // Every new snapshot recomposes the whole page, including the progress bar and error text
    // above the body.
    val library by container.library.state.collectAsState()
    // Empty while the page body is shown; remember keeps it only as long as this pageContent call
    // stays composed.
    var details by remember { mutableStateOf(emptyList<Detail>()) }
    // Held here, so the query survives opening a result and coming back.
    var query by remember { mutableStateOf("") }
    // Opening appends, so tapping an album in the albums grid gives [Albums, AlbumDetail], and
    // back then returns to the grid.
    val open: (Detail) -> Unit = { details = details + it }
    // dropLast on a one-entry stack leaves it empty, which shows the page body again.
    val back: () -> Unit = { details = details.dropLast(1) }
    val detail = details.lastOrNull()
    // Enabled only while a detail is open, so on a page body the system back goes to whatever
    // handler sits outside this page.
    BackHandler(enabled = detail != null, onBack = back)

    Column(Modifier.fillMaxSize()) {
        // Shown above the body and above any open detail while the snapshot reports loading.
        if (library.isLoading) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = FeiniuPink)
        }
        // The library error appears on every page while the snapshot carries one.
        library.errorMessage?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // An open detail replaces the page body entirely, so the page index has no effect until
        // the stack is empty.
        if (detail != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Text(
                    detail.heading(),
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Passing open lets a detail push further details, such as an album opened from inside
            // the albums grid.
            DetailContent(detail, open)
        } else when (page) {
            0 -> ListenPage(library)
            1 -> BrowsePage(library, open)
            2 -> CollectionPage(library, open)
            else -> SearchPage(library, query, { query = it }, open)
        }
    }
}

/**
 * The when expression has no else, so a new Detail subtype will not compile until it gets a
 * heading here. List details use the kind label, single items use their own name, and Tracks uses
 * the title it carries, such as 收藏.
 */
private fun Detail.heading(): String = when (this) {
    is Detail.Tracks -> title
    is Detail.Albums -> DetailKind.Albums.label
    is Detail.Artists -> DetailKind.Artists.label
    is Detail.Playlists -> DetailKind.Playlists.label
    is Detail.AlbumDetail -> album.name
    is Detail.ArtistDetail -> artist.name
    is Detail.PlaylistDetail -> playlist.name
}

/**
 * One label per DetailKind, used by entry rows, list headings and search sections alike.
 */
private val DetailKind.label: String
    get() = when (this) {
        DetailKind.Tracks -> "歌曲"
        DetailKind.Albums -> "专辑"
        DetailKind.Artists -> "艺术家"
        DetailKind.Playlists -> "歌单"
    }

/**
 * Counts come straight from the snapshot, so the browse page numbers follow each refresh.
 */
private fun DetailKind.count(library: LibrarySnapshot): Int = when (this) {
    DetailKind.Tracks -> library.tracks.size
    DetailKind.Albums -> library.albums.size
    DetailKind.Artists -> library.artists.size
    DetailKind.Playlists -> library.playlists.size
}

/**
 * The current list is stored in the Detail when tapped, so an open list page keeps showing what
 * the snapshot held then, even after a refresh.
 */
private fun DetailKind.detail(library: LibrarySnapshot): Detail = when (this) {
    DetailKind.Tracks -> Detail.Tracks(label, library.tracks)
    DetailKind.Albums -> Detail.Albums(library.albums)
    DetailKind.Artists -> Detail.Artists(library.artists)
    DetailKind.Playlists -> Detail.Playlists(library.playlists)
}

/**
 * Read again when the current track changes, because starting a track moves it to the front.
 */
@Composable
private fun rememberRecentTracks(tracks: List<Track>): List<Track> {
    val container = LocalAppContainer.current
    val playback by container.player.state.collectAsState()
    // Keyed only on the track list and the current guid, so other changes in player state reuse
    // the cached result.
    return remember(tracks, playback.currentTrack?.guid) { container.appState.recentTracks(tracks) }
}

@Composable
private fun ListenPage(library: LibrarySnapshot) {
    val recent = rememberRecentTracks(library.tracks)
    // The server lists tracks newest first.
    val added = library.tracks.take(20)
    // Both sections share one lazy list, so they scroll together.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
        trackSection("最近播放", recent)
        item { DashedDivider(Modifier.padding(top = 12.dp)) }
        // At most 20 entries; fewer when the library is smaller, and the placeholder when it has
        // none.
        trackSection("最近添加", added)
    }
}

/**
 * Adds a heading, then either a placeholder or one row per track; every row gets the whole section
 * list as its second argument.
 */
private fun LazyListScope.trackSection(heading: String, tracks: List<Track>) {
    item { SectionHeading(heading) }
    // An empty list still shows its heading, so both sections stay visible on an empty library.
    if (tracks.isEmpty()) {
        item { Text("暂无歌曲", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
    items(tracks) { TrackRow(it, tracks) }
}

@Composable
private fun BrowsePage(library: LibrarySnapshot, open: (Detail) -> Unit) {
    val container = LocalAppContainer.current
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // A function reference to a non-suspending call, so the tap does not wait for the
                // refresh.
                IconButton(onClick = container.library::refreshInBackground) {
                    Icon(Icons.Default.Refresh, "刷新")
                }
            }
        }
        // One row per DetailKind in declaration order; the count and the opened list both read the
        // same snapshot.
        items(DetailKind.entries) { kind ->
            EntryRow(kind.label, kind.count(library)) { open(kind.detail(library)) }
        }
    }
}

@Composable
private fun CollectionPage(library: LibrarySnapshot, open: (Detail) -> Unit) {
    // The same remembered recent list as the listen page, so this count matches that section.
    val recent = rememberRecentTracks(library.tracks)
    LazyColumn(Modifier.fillMaxSize()) {
        // Favorites, recent and all tracks all open as plain track lists titled with the row
        // label.
        item { EntryRow("收藏", library.favorites.size) { open(Detail.Tracks("收藏", library.favorites)) } }
        item { EntryRow("最近播放", recent.size) { open(Detail.Tracks("最近播放", recent)) } }
        item { EntryRow("全部歌曲", library.tracks.size) { open(Detail.Tracks("全部歌曲", library.tracks)) } }
    }
}

@Composable
private fun SearchPage(
    library: LibrarySnapshot,
    query: String,
    onQuery: (String) -> Unit,
    open: (Detail) -> Unit,
) {
    // Filtering runs on every recomposition over the full snapshot lists, so results follow both
    // typing and library refreshes.
    val text = query.trim()
    // A blank query matches nothing rather than everything.
    fun String.hit() = text.isNotEmpty() && contains(text, ignoreCase = true)
    // A track matches on its title, its album name (skipped when there is no album) or the name of
    // any of its artists.
    val tracks = library.tracks.filter { track ->
        track.title.hit() || track.album?.name?.hit() == true || track.artists.any { it.name.hit() }
    }
    val albums = library.albums.filter { it.name.hit() }
    val artists = library.artists.filter { it.name.hit() }
    val playlists = library.playlists.filter { it.name.hit() }
    Column(Modifier.fillMaxSize()) {
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            label = { Text("搜索") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Sections with no hits are left out, so a blank query shows only the search field.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
            if (tracks.isNotEmpty()) {
                item { SectionHeading(DetailKind.Tracks.label) }
                // Each row gets the filtered hits rather than the whole library.
                items(tracks) { TrackRow(it, tracks) }
            }
            if (albums.isNotEmpty()) {
                item { SectionHeading(DetailKind.Albums.label) }
                // Albums, artists and playlists each scroll sideways inside a single item of the
                // vertical list.
                item { LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(albums) { AlbumTile(it, open) } } }
            }
            if (artists.isNotEmpty()) {
                item { SectionHeading(DetailKind.Artists.label) }
                item { LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(artists) { ArtistTile(it, open) } } }
            }
            if (playlists.isNotEmpty()) {
                item { SectionHeading(DetailKind.Playlists.label) }
                item { LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(playlists) { PlaylistTile(it, open) } } }
            }
        }
    }
}

@Composable
private fun DetailContent(detail: Detail, open: (Detail) -> Unit) {
    // The store from which the single-item details load their tracks.
    val store = LocalAppContainer.current.library
    when (detail) {
        is Detail.Tracks -> TrackList(detail.tracks)
        is Detail.Albums -> TileGrid(detail.albums) { AlbumTile(it, open) }
        is Detail.Artists -> TileGrid(detail.artists) { ArtistTile(it, open) }
        is Detail.Playlists -> TileGrid(detail.playlists) { PlaylistTile(it, open) }
        is Detail.AlbumDetail -> Column {
            // Artist names joined with " / "; artists A and B give "A / B", and no artists give an
            // empty subtitle.
            DetailHeader(detail.album.coverId, detail.album.artists.joinToString(" / ") { it.name })
            // Keyed by this detail, so opening a different album starts a new load.
            LoadedTracks(detail) { store.tracksIn(detail.album) }
        }
        is Detail.ArtistDetail -> LoadedTracks(detail) { store.tracksBy(detail.artist) }
        is Detail.PlaylistDetail -> Column {
            // A listed count is shown at once; otherwise a one-item page asks the server for it.
            val count by produceState(detail.playlist.trackCount, detail) {
                // Fetched only when the listed count was null; a failed request leaves null and an
                // empty subtitle. With trackCount 12, "12 首" shows at once and no request is made.
                if (value == null) value = runCatching { store.playlistTrackCount(detail.playlist) }.getOrNull()
            }
            DetailHeader(detail.playlist.coverId, count?.let { "$it 首" } ?: "")
            LoadedTracks(detail) { store.tracksIn(detail.playlist) }
        }
    }
}

@Composable
private fun DetailHeader(coverId: String?, subtitle: String) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Artwork(coverId, 88.dp)
        Spacer(Modifier.width(14.dp))
        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Loads the tracks of [detail] once; a spinner shows while loading and the error text if it fails.
 */
@Composable
private fun LoadedTracks(detail: Detail, load: suspend () -> List<Track>) {
    // null means still loading. produceState starts over whenever this call enters composition
    // again, and only the top of the stack is composed, so popping back from a child detail loads
    // the tracks anew.
    val result by produceState<Result<List<Track>>?>(null, detail) { value = runCatching { load() } }
    val loaded = result
    when {
        loaded == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = FeiniuPink)
        }
        // Shows the error's own message, or 加载失败 when it has none.
        loaded.isFailure -> Text(
            loaded.exceptionOrNull()?.message ?: "加载失败",
            Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.error,
        )
        else -> TrackList(loaded.getOrDefault(emptyList()))
    }
}

@Composable
private fun TrackList(tracks: List<Track>) {
    // Every row gets the full list alongside its own track.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp)) {
        items(tracks) { TrackRow(it, tracks) }
    }
}

@Composable
private fun <T> TileGrid(entries: List<T>, tile: @Composable (T) -> Unit) {
    // Adaptive fits as many TileSize columns as the width allows and shares out the rest evenly; a
    // 360dp screen less 32dp padding leaves 328dp, and (328 + 12) / (150 + 12) gives 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(TileSize),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(entries) { tile(it) }
    }
}

@Composable
private fun AlbumTile(album: Album, open: (Detail) -> Unit) {
    // Opens the album detail, which then loads its tracks from the store.
    CollectionTile(album.name, album.artists.joinToString(" / ") { it.name }, album.coverId, TileSize) {
        open(Detail.AlbumDetail(album))
    }
}

@Composable
private fun ArtistTile(artist: Artist, open: (Detail) -> Unit) {
    // Artists pass no cover id; the subtitle is the track count such as "8 首", or 艺术家 when none is
    // listed.
    CollectionTile(artist.name, artist.trackCount?.let { "$it 首" } ?: "艺术家", null, TileSize) {
        open(Detail.ArtistDetail(artist))
    }
}

@Composable
private fun PlaylistTile(playlist: Playlist, open: (Detail) -> Unit) {
    // Falls back to 歌单 when the playlist lists no track count.
    CollectionTile(playlist.name, playlist.trackCount?.let { "$it 首" } ?: "歌单", playlist.coverId, TileSize) {
        open(Detail.PlaylistDetail(playlist))
    }
}

@Composable
private fun SectionHeading(text: String) {
    Text(
        text,
        Modifier.padding(top = 18.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
private fun EntryRow(label: String, count: Int, onClick: () -> Unit) {
    Column {
        // clickable comes before padding, so the touch target and ripple cover the padded area
        // too.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes all spare width, pushing the count and arrow to the end.
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            Text("$count", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Inset by the same 16dp as the row content above it.
        DashedDivider(Modifier.padding(horizontal = 16.dp))
    }
}
