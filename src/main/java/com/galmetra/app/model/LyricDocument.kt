/*
 * Serializable lyric text with a required guid and content; absent isLRC and offset decode as
 * false and 0.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricDocument(
    val guid: String, val content: String,
    val isLRC: Boolean = false, val offset: Long = 0,
)
