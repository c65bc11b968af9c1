/*
 * Gathers favorite tracks page by page through collectPages, returning any thrown exception as a
 * failed Result.
 */
package com.galmetra.app.data

import com.galmetra.app.model.Track

internal suspend fun LibraryStore.refreshFavorites(): Result<List<Track>> = runCatching {
    collectPages { page, size -> api.favoriteTracks(page, size) }
}
