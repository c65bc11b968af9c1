/*
 * Shared Compose pieces for track lists and playback. Artwork loads a cover bitmap off the main
 * thread and falls back to a gradient with a note icon. TrackRow, CollectionTile and MiniPlayer
 * each draw their covers through it. TrackRow and MiniPlayer read the player's state flow from
 * LocalAppContainer.current, recompose on each emitted state, and send taps back as calls on that
 * same player. PlayingBars animates only inside a TrackRow whose track is current and playing, and
 * DashedDivider is a standalone one-pixel separator.
 */
package com.galmetra.app.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.galmetra.app.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Draws a rounded tile of size by size. The gradient background stays visible while the bitmap is
 * null, which covers a null coverId, a load still in progress and a failed load.
 */
@Composable
fun Artwork(
    coverId: String?,
    size: Dp,
    radius: Dp = 8.dp,
    modifier: Modifier = Modifier,
) {
    val api = LocalAppContainer.current.api
    // produceState remembers one state and restarts the producer when coverId or size changes, so
    // the previous bitmap stays shown until the new load assigns its result.
    val bitmap by produceState<ImageBitmap?>(
        initialValue = null,
        key1 = coverId,
        key2 = size,
    ) {
        value = if (coverId == null) {
            null
        } else {
            // runCatching turns any exception from the load into null, so the placeholder icon
            // shows instead of the error reaching the composition.
            runCatching {
                withContext(Dispatchers.IO) {
                    // size.value is the plain dp number, not pixels; for example, 46.dp passes
                    // 46f.
                    loadArtworkBitmap(api, coverId, size.value)
                }
            }.getOrNull()
        }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(radius))
            .background(
                Brush.linearGradient(
                    listOf(Color(0xFF5B55F7), Color(0xFF3BC4DC))
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the delegated state into a local lets the null check smart-cast it for Image.
        val loaded = bitmap
        if (loaded != null) {
            Image(
                bitmap = loaded,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The fallback icon scales with the tile; at 46.dp it is 16.56.dp.
            Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(size * 0.36f),
                tint = Color.White,
            )
        }
    }
}

/**
 * One list row. Tapping the left area plays track within queue, and the overflow menu offers three
 * further actions on the same player and on favourite state.
 */
@Composable
fun TrackRow(track: Track, queue: List<Track>, modifier: Modifier = Modifier) {
    val container = LocalAppContainer.current
    // collectAsState recomposes the row on every player state change, so the highlight and overlay
    // follow the current track without extra parameters.
    val playback by container.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Menu visibility is local to each row and survives recomposition. Every menu action sets it
    // to false before acting.
    var menu by remember { mutableStateOf(false) }
    Row(
        modifier
            .fillMaxWidth()
            .height(58.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the clickable area all the width left after the trailing icon button,
        // so the button stays outside the play click target.
        Row(
            Modifier
                .weight(1f)
                .clickable { container.player.play(track, queue) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Artwork(track.coverId, 46.dp, 6.dp)
                // The current track is matched by guid, so a different Track instance with the
                // same guid still counts as current.
                if (playback.currentTrack?.guid == track.guid) {
                    // The dark overlay repeats Artwork's 46.dp size and 6.dp radius so that it
                    // covers the cover exactly.
                    Box(
                        Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = .3f))
                    )
                    // When the track is current and playing, animated bars show. When it is
                    // current but paused, a static pause icon shows.
                    if (playback.isPlaying) {
                        PlayingBars()
                    } else {
                        Icon(Icons.Default.Pause, null, tint = Color.White)
                    }
                }
            }
            Spacer(Modifier.width(11.dp))
            // The text column gets all the width left after the artwork and spacer, so long titles
            // ellipsize instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    track.title,
                    color = if (playback.currentTrack?.guid == track.guid) {
                        FeiniuPink
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // No overflow is set here, so a long artist name is clipped rather than
                // ellipsized.
                Text(
                    track.artistName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
        }
        // The box anchors the DropdownMenu to the position of the icon button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menu = true }) {
                Icon(Icons.Default.MoreVert, "更多")
            }
            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                // Passes only this track to playNext. Unlike the row tap, it does not pass queue.
                DropdownMenuItem(
                    text = { Text("下一首") },
                    onClick = {
                        menu = false
                        container.player.playNext(track)
                    },
                )
                // Makes the same call as tapping the row.
                DropdownMenuItem(
                    text = { Text("从这首播放") },
                    onClick = {
                        menu = false
                        container.player.play(track, queue)
                    },
                )
                // The label reads isFavorite from the track passed in, so it changes only when the
                // caller supplies an updated Track. The toggle runs in the row's coroutine scope,
                // which is cancelled if the row leaves composition.
                DropdownMenuItem(
                    text = { Text(if (track.isFavorite) "取消收藏" else "收藏") },
                    onClick = {
                        menu = false
                        scope.launch { toggleTrackFavorite(container, track) }
                    },
                )
            }
        }
    }
}

/**
 * Four white bars whose heights pulse in opposite phases: even-index bars rise while odd-index
 * bars fall.
 */
@Composable
private fun PlayingBars() {
    val transition = rememberInfiniteTransition(label = "playing")
    // phase runs from 0 to 1 over 650 ms and then reverses, so a full up-and-down cycle takes 1300
    // ms.
    val phase by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(650), RepeatMode.Reverse),
        label = "phase",
    )
    Row(
        Modifier.size(24.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The height is (8 + 14 * active) * scale dp. At scale 0.55 it swings between 4.4 and 12.1
        // dp; at scale 1 it swings between 8 and 22 dp, which fits the 24.dp row.
        listOf(0.55f, 0.95f, 0.7f, 1f).forEachIndexed { index, scale ->
            val active = if (index % 2 == 0) phase else 1f - phase
            Box(
                Modifier
                    .width(3.dp)
                    .height(((8 + 14 * active) * scale).dp)
                    .clip(CircleShape)
                    .background(Color.White),
            )
        }
    }
}

/**
 * A full-width dashed line drawn in onSurfaceVariant at 25% alpha.
 */
@Composable
fun DashedDivider(modifier: Modifier = Modifier) {
    // The colour is read outside Canvas because the draw lambda is not a composable scope and
    // cannot read MaterialTheme.
    val color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .25f)
    Canvas(modifier.fillMaxWidth().height(1.dp)) {
        // The dash intervals are 8 px on and 8 px off in pixels, not dp, so the dash length on
        // screen varies with density.
        drawLine(
            color = color,
            start = Offset.Zero,
            end = Offset(size.width, 0f),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f),
        )
    }
}

/**
 * A column exactly size wide, holding a shadowed cover, then a title and a subtitle on one line
 * each. The whole column is one click target.
 */
@Composable
fun CollectionTile(
    title: String,
    subtitle: String,
    coverId: String?,
    size: Dp,
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .width(size)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The shadow modifier is passed as Artwork's modifier, so it is applied before Artwork's
        // own size and clip. Its shape is the same 8.dp radius, so the shadow follows the rounded
        // corners.
        Artwork(coverId, size, 8.dp, Modifier.shadow(5.dp, RoundedCornerShape(8.dp)))
        Text(
            title,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
        )
    }
}

/**
 * A bottom bar for the current track. It opens the full view through onOpen and controls playback
 * through the player's togglePlayback and next.
 */
@Composable
fun MiniPlayer(onOpen: () -> Unit) {
    val container = LocalAppContainer.current
    val state by container.player.state.collectAsState()
    // Returns before emitting anything when no track is current, so the bar takes no space at all.
    val track = state.currentTrack ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = .97f))
    ) {
        // Checking durationMs > 0 avoids dividing by zero before a duration is known. For example,
        // 30000 elapsed of 120000 ms gives 0.25.
        val progress = if (state.durationMs > 0) {
            state.elapsedMs.toFloat() / state.durationMs
        } else {
            0f
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .15f))
        ) {
            // coerceIn keeps the fraction within 0..1, so an elapsed time past the duration cannot
            // draw beyond the background line.
            Box(
                Modifier
                    .fillMaxWidth(progress.coerceIn(0f, 1f))
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = .5f))
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the artwork and text open the full view; the two buttons keep their own clicks.
            Row(
                Modifier
                    .weight(1f)
                    .clickable(onClick = onOpen),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(track.coverId, 44.dp, 5.dp)
                Spacer(Modifier.width(11.dp))
                Column {
                    Text(
                        track.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        track.artistName,
                        maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The icon shows Pause while playing and PlayArrow otherwise. The tap calls
            // togglePlayback directly on the player.
            IconButton(onClick = container.player::togglePlayback) {
                Icon(
                    if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    "播放/暂停",
                    Modifier.size(28.dp),
                )
            }
            IconButton(onClick = container.player::next) {
                Icon(Icons.Default.SkipNext, "下一首")
            }
        }
    }
}
