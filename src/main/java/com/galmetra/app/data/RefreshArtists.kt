/*
 * Gathers artists page by page through collectPages, returning any thrown exception as a failed
 * Result.
 */
package com.galmetra.app.data

import com.galmetra.app.model.Artist

internal suspend fun LibraryStore.refreshArtists(): Result<List<Artist>> = runCatching {
    collectPages { page, size -> api.artists(page, size) }
}
