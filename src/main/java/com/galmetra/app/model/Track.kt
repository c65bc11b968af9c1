/*
 * Holds one track's serializable metadata and derives a display artist string and a millisecond
 * duration from it.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit every field except guid and title.
 */
@Serializable
data class Track(
    val guid: String,
    val title: String,
    val coverId: String? = null,
    val duration: Long = 0,
    val isCue: Boolean = false,
    val album: Album? = null,
    val artists: List<Artist> = emptyList(),
    val audioSpec: AudioSpec = AudioSpec(),
    val accessStatus: Int? = null,
    val isFavorite: Boolean = false
) {
    /**
     * Names are joined with " / ", so [A, B] gives "A / B"; an empty list or a single blank name
     * yields the placeholder.
     */
    val artistName: String
        get() = artists.joinToString(" / ") { it.name }.ifBlank { "未知艺术家" }

    // Values above 10000 are taken as milliseconds, smaller ones as seconds.
    val durationMs: Long
        get() = if (duration > 10000) duration else duration * 1000
}
