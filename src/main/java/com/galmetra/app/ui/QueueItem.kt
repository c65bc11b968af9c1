/*
 * Draws one queue entry from the track and the player state collected from the container,
 * highlighting the entry whose guid matches the current track. A tap hands the track and the whole
 * current queue to play. The close button finds the track in the queue by guid and passes that
 * index to removeFromQueue.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galmetra.app.AppContainer
import com.galmetra.app.model.Track

/**
 * One row of the queue dialog: a tap plays the queue from this track, the close button removes it
 * (the controller keeps the playing one).
 */
@Composable
fun QueueItem(track: Track, container: AppContainer) {
    val state by container.player.state.collectAsState()
    // Matched by guid, so every copy of the same track in the queue is highlighted.
    val isCurrent = state.currentTrack?.guid == track.guid
    // The queue is read when tapped, so play gets it as it stands then.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { container.player.play(track, state.queue) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(track.coverId, 40.dp, 5.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                track.title,
                color = if (isCurrent) FeiniuPink else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                track.artistName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        // indexOfFirst picks the earliest entry with this guid when there are duplicates, and
        // gives -1 when none matches, which is passed on as it is.
        IconButton(onClick = { container.player.removeFromQueue(state.queue.indexOfFirst { it.guid == track.guid }) }) {
            Icon(Icons.Default.Close, "移出队列")
        }
    }
}
