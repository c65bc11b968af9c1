/*
 * Fetches one requested page of tracks directly; exceptions propagate to the caller instead of
 * being wrapped in a Result.
 */
package com.galmetra.app.data

import com.galmetra.app.model.PageList
import com.galmetra.app.model.Track

internal suspend fun LibraryStore.refreshTrackPage(page: Int, size: Int): PageList<Track> = api.allTracks(page, size)
