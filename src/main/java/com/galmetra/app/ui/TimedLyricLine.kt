package com.galmetra.app.ui

/**
 * Holds one lyric line with its time in milliseconds; internal, so the player screen's parser can build it.
 */
internal data class TimedLyricLine(
    val timeMs: Long,
    val text: String,
)
