/*
 * Describes what a detail view shows: a titled track list, lists of albums, artists or playlists,
 * or a single album, artist or playlist.
 */
package com.galmetra.app.ui

import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.Track

internal sealed interface Detail {
    /**
     * Only this variant carries its own title.
     */
    data class Tracks(val title: String, val tracks: List<Track>) : Detail

    data class Albums(val albums: List<Album>) : Detail

    data class Artists(val artists: List<Artist>) : Detail

    data class Playlists(val playlists: List<Playlist>) : Detail

    data class AlbumDetail(val album: Album) : Detail

    data class ArtistDetail(val artist: Artist) : Detail

    data class PlaylistDetail(val playlist: Playlist) : Detail
}
