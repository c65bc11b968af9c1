/*
 * Renders the full-screen player, reading the container's player state flow and either showing
 * artwork, title, seek slider and playback controls, or a lyrics view that follows the playback
 * position. Every control forwards to the container's player or a favorite helper, and the screen
 * draws only what the next state emission carries back. Local flags choose the view, open the
 * queue dialog and hold a drag position while seeking. The helpers at the end turn
 * bracket-timestamped lyric text into sorted timed lines, strip tags for untimed lyrics, and
 * format milliseconds as minutes and seconds.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galmetra.app.model.PlaybackMode
import com.galmetra.app.model.Track
import kotlinx.coroutines.launch

@Composable
fun PlayerScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    // Collecting the flow as Compose state makes each player emission recompose the screen, so
    // position, lyrics and the play/pause icon update without extra wiring.
    val state by container.player.state.collectAsState()
    val scope = rememberCoroutineScope()
    var showLyrics by remember { mutableStateOf(false) }
    var showQueue by remember { mutableStateOf(false) }
    // While true, the slider shows dragPosition instead of the player's elapsed time, so position
    // ticks during a drag do not pull the thumb back.
    var isSeeking by remember { mutableStateOf(false) }
    var dragPosition by remember { mutableFloatStateOf(0f) }
    val currentTrack: Track? = state.currentTrack

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF25102D),
                        Color(0xFF0A0A0A)
                    )
                )
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Spacer(Modifier.weight(1f))
            Text(if (showLyrics) "歌词" else "正在播放", color = Color.White, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            // The button is labelled with the view it switches to, the opposite of the title shown
            // in the middle.
            IconButton(onClick = { showLyrics = !showLyrics }) {
                Text(if (showLyrics) "封面" else "歌词", color = Color.White)
            }
        }

        if (showLyrics) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // A blank lyric string shows a fixed message instead of an empty list.
                if (state.lyricText.isBlank()) {
                    Text(
                        "暂无歌词\n飞牛音乐没有返回歌词",
                        color = Color.White.copy(alpha = 0.8f),
                        textAlign = TextAlign.Center
                    )
                } else {
                    // Parsing is keyed on the lyric text, so it runs again only when the lyrics
                    // change, not on every position tick.
                    val timedLyrics = remember(state.lyricText) { parseTimedLyrics(state.lyricText) }
                    val lyricListState = rememberLazyListState()
                    val lyricScrollScope = rememberCoroutineScope()
                    // Minus one means no line is highlighted yet, so the first position check
                    // always counts as a change and scrolls.
                    var activeLyricIndex by remember { mutableStateOf(-1) }
                    // When the lyrics or the track guid change, the highlight is cleared and the
                    // list jumps to the top, so a new song does not start scrolled to the old
                    // song's line.
                    LaunchedEffect(state.lyricText, state.currentTrack?.guid) {
                        activeLyricIndex = -1
                        if (timedLyrics.isNotEmpty()) lyricListState.scrollToItem(0)
                    }
                    // Highlight and scroll to the last line whose timestamp has passed, shifted by the lyric offset.
                    LaunchedEffect(state.elapsedMs, timedLyrics, state.lyricOffsetMs) {
                        if (timedLyrics.isNotEmpty()) {
                            val resolvedIndex = timedLyrics
                                .indexOfLast { it.timeMs <= state.elapsedMs + state.lyricOffsetMs }
                                .coerceAtLeast(0)
                            // The list scrolls only when the active line changes, and in its own
                            // scope, so an elapsedMs tick that restarts this effect does not stop it.
                            if (resolvedIndex != activeLyricIndex) {
                                activeLyricIndex = resolvedIndex
                                lyricScrollScope.launch { lyricListState.animateScrollToItem(resolvedIndex) }
                            }
                        }
                    }
                    // The text has timestamps or lines, but none parsed into timed lines, so the
                    // cleaned lyrics are shown as one block with no highlight or auto-scroll.
                    if (timedLyrics.isEmpty()) {
                        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
                            item {
                                Text(
                                    cleanLyrics(state.lyricText),
                                    modifier = Modifier.padding(vertical = 60.dp),
                                    color = Color.White,
                                    style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = lyricListState,
                            contentPadding = PaddingValues(horizontal = 28.dp, vertical = 140.dp),
                            verticalArrangement = Arrangement.spacedBy(18.dp)
                        ) {
                            itemsIndexed(timedLyrics) { index, line ->
                                Text(
                                    line.text,
                                    color = if (index == activeLyricIndex) Color.White else Color.White.copy(alpha = 0.6f),
                                    style = MaterialTheme.typography.headlineSmall
                                )
                            }
                        }
                    }
                }
            }
        } else {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(24.dp))
                Artwork(currentTrack?.coverId, 300.dp, 12.dp)
                Spacer(Modifier.height(34.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(currentTrack?.title ?: "暂无歌曲", color = Color.White, style = MaterialTheme.typography.titleLarge, maxLines = 1)
                        Text(currentTrack?.artistName ?: "肥妞音乐", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.bodyLarge)
                    }
                    // Nothing happens when no track is loaded. The toggle runs in the screen's
                    // coroutine scope, which is cancelled when the screen leaves composition.
                    IconButton(onClick = { if (currentTrack != null) scope.launch { toggleTrackFavorite(container, currentTrack) } }) {
                        Icon(Icons.Default.Favorite, "收藏", tint = if (currentTrack?.isFavorite == true) Color.Red else Color.White)
                    }
                }
                // A zero or negative duration, for example while a track is still loading, is
                // raised to 1 ms so the slider range never collapses to 0..0.
                val maxDuration = state.durationMs.coerceAtLeast(1)
                // The playback position is clamped into the slider range, so an elapsed time past
                // the reported duration pins the thumb at the end.
                val shownPosition = if (isSeeking) dragPosition else state.elapsedMs.toFloat().coerceIn(0f, maxDuration.toFloat())
                Slider(
                    value = shownPosition,
                    onValueChange = {
                        dragPosition = it
                        isSeeking = true
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                    valueRange = 0f..maxDuration.toFloat(),
                    onValueChangeFinished = {
                        isSeeking = false
                        container.player.seekTo(dragPosition.toLong())
                    }
                )
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(formatDuration(shownPosition.toLong()), color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.labelSmall)
                    // With the 1 ms floor, an unknown duration shows as 0:00.
                    Text(formatDuration(maxDuration), color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.labelSmall)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { container.player.previous() }, modifier = Modifier.size(52.dp)) { Icon(Icons.Default.SkipPrevious, null, modifier = Modifier.size(34.dp)) }
                    IconButton(
                        onClick = { container.player.togglePlayback() },
                        modifier = Modifier.size(70.dp).clip(CircleShape).background(Color.White)
                    ) {
                        Icon(if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, "播放/暂停", modifier = Modifier.size(42.dp), tint = Color.Black)
                    }
                    IconButton(onClick = { container.player.next() }, modifier = Modifier.size(52.dp)) { Icon(Icons.Default.SkipNext, null, modifier = Modifier.size(34.dp)) }
                }
                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 30.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top
                ) {
                    var modeMenu by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        IconButton(onClick = { modeMenu = true }) {
                            // The icon shows Shuffle only for PlaybackMode.Shuffle; every other
                            // mode shows the Repeat icon.
                            Icon(if (state.playbackMode == PlaybackMode.Shuffle) Icons.Default.Shuffle else Icons.Default.Repeat, "播放模式", tint = Color.White)
                        }
                        DropdownMenu(expanded = modeMenu, onDismissRequest = { modeMenu = false }) {
                            // Each PlaybackMode entry gets a menu item. Picking one closes the
                            // menu before the mode is sent to the player.
                            PlaybackMode.entries.forEach { mode ->
                                DropdownMenuItem(text = { Text(mode.title) }, onClick = { modeMenu = false; container.player.setPlaybackMode(mode) })
                            }
                        }
                    }
                    IconButton(onClick = { showQueue = true }) { Icon(Icons.AutoMirrored.Filled.QueueMusic, null) }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    // The queue dialog is drawn outside the main column, over the whole screen. Both a tap outside
    // and the close button hide it.
    if (showQueue) {
        AlertDialog(
            onDismissRequest = { showQueue = false },
            confirmButton = { TextButton(onClick = { showQueue = false }) { Text("关闭") } },
            title = { Text("播放队列") },
            text = {
                LazyColumn {
                    val queue = state.queue
                    itemsIndexed(queue) { _, queuedTrack -> QueueItem(queuedTrack, container) }
                }
            }
        )
    }
}

/**
 * Matches tags such as [01:02.50] or [1:02:5]: one to three minute digits, exactly two second
 * digits, and an optional one-to-three-digit fraction after a dot or colon.
 */
private val LyricTimestampRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?\]""")

private fun formatDuration(milliseconds: Long): String {
    // Negative input is treated as zero, and the division drops sub-second milliseconds. Example:
    // 125_900 ms gives 125 s, formatted as "2:05". Minutes are not wrapped into hours, so
    // 3_600_000 ms gives "60:00".
    val seconds = milliseconds.coerceAtLeast(0) / 1_000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Used only when no timed lines parse. It removes every bracketed tag, including metadata tags,
 * drops lines that become blank, and joins what is left with blank lines between them.
 */
private fun cleanLyrics(value: String): String = value.lines()
    .map { it.replace(Regex("""\[[^]]+\]"""), "") }
    .filter { it.isNotBlank() }
    .joinToString("\n\n")

/**
 * Lines without a timestamp, and timestamped lines whose text is blank once tags are removed,
 * produce no entries. A line with several timestamps yields one entry per timestamp, all with the
 * same text.
 */
private fun parseTimedLyrics(value: String): List<TimedLyricLine> = value
    .lineSequence()
    .flatMap { rawLine ->
        val matches = LyricTimestampRegex.findAll(rawLine).toList()
        // All timestamp tags are stripped from the line, so text keeps no timing markup wherever
        // the tags sat.
        val text = LyricTimestampRegex.replace(rawLine, "").trim()
        if (matches.isEmpty() || text.isBlank()) emptySequence() else matches.asSequence().map { match ->
            val minute = match.groupValues[1].toLongOrNull() ?: 0L
            val second = match.groupValues[2].toLongOrNull() ?: 0L
            val fragment = match.groupValues.getOrNull(3).orEmpty()
            // The fraction is read as the leading digits of milliseconds. Example: "5" pads to
            // "500", so [01:02.5] gives (60 + 2) * 1000 + 500 = 62_500 ms. A missing fraction
            // yields an empty string, which pads to "000" and gives 0.
            val millisecond = fragment.padEnd(3, '0').take(3).toLongOrNull() ?: 0L
            // Entries are sorted after expansion because lines with several timestamps can emit
            // times out of order. The sort is stable, so entries with equal times keep their
            // source order.
            TimedLyricLine(((minute * 60 + second) * 1_000) + millisecond, text)
        }
    }
    .sortedBy { it.timeMs }
    .toList()
