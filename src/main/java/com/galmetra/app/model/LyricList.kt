/*
 * Serializable holder for lyric documents and an optional preferred string; both fields default
 * when missing, so empty input decodes.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LyricList(val list: List<LyricDocument> = emptyList(), val preferred: String? = null)
