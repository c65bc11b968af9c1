/*
 * Gathers albums page by page through collectPages, returning any thrown exception as a failed
 * Result.
 */
package com.galmetra.app.data

import com.galmetra.app.model.Album

internal suspend fun LibraryStore.refreshAlbums(): Result<List<Album>> = runCatching {
    collectPages { page, size -> api.albums(page, size) }
}
