/*
 * Fetches playlists in a single unpaged call, returning any thrown exception as a failed Result.
 */
package com.galmetra.app.data

import com.galmetra.app.model.Playlist

internal suspend fun LibraryStore.refreshPlaylists(): Result<List<Playlist>> = runCatching {
    api.playlists()
}
