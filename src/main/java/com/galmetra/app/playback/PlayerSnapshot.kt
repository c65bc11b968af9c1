/*
 * Immutable value holding the player's state at one moment, including queue, position, lyrics and
 * any error.
 */
package com.galmetra.app.playback

import com.galmetra.app.model.PlaybackMode
import com.galmetra.app.model.Track

/**
 * Every field has a default, so PlayerSnapshot() is a stopped, empty player in RepeatAll mode.
 */
data class PlayerSnapshot(
    val queue: List<Track> = emptyList(),
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val elapsedMs: Long = 0L,
    val durationMs: Long = 0L,
    val lyricText: String = "",
    val lyricOffsetMs: Long = 0L,
    val playbackMode: PlaybackMode = PlaybackMode.RepeatAll,
    val errorMessage: String? = null,
)
