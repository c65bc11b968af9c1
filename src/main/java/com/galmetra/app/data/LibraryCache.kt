/*
 * Serializable copy of the library lists, tagged with cacheKey; every list has a default, so
 * stored data missing a list still decodes as empty.
 */
package com.galmetra.app.data

import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.Track
import kotlinx.serialization.Serializable

@Serializable
internal data class LibraryCache(
    val cacheKey: String,
    val playlists: List<Playlist> = emptyList(),
    val artists: List<Artist> = emptyList(),
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val favorites: List<Track> = emptyList(),
)
