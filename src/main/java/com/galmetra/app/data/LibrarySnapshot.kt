package com.galmetra.app.data

import com.galmetra.app.model.Album
import com.galmetra.app.model.Artist
import com.galmetra.app.model.Playlist
import com.galmetra.app.model.ServerIdentity
import com.galmetra.app.model.Track
import com.galmetra.app.model.User
import okhttp3.HttpUrl

/**
 * isRestoring starts true and stays so until restoreSession has finished.
 */
data class LibrarySnapshot(
    val isAuthenticated: Boolean = false,
    val isRestoring: Boolean = true,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val user: User? = null,
    val serverIdentity: ServerIdentity? = null,
    val connectionInput: String? = null,
    val currentConnectionUrl: HttpUrl? = null,
    val relayMode: Boolean = false,
    val playlists: List<Playlist> = emptyList(),
    val artists: List<Artist> = emptyList(),
    val albums: List<Album> = emptyList(),
    val tracks: List<Track> = emptyList(),
    val favorites: List<Track> = emptyList(),
)
