/*
 * Flips a track's favorite state through the container's library.
 */
package com.galmetra.app.ui

import com.galmetra.app.AppContainer
import com.galmetra.app.model.Track

internal suspend fun toggleTrackFavorite(container: AppContainer, track: Track) {
    container.library.toggleFavorite(track)
}
