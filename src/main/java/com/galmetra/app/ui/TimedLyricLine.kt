package com.galmetra.app.ui

/**
 * Holds one lyric line with its time in milliseconds; visible only within this file.
 */
private data class TimedLyricLine(
    val timeMs: Long,
    val text: String,
)
