/*
 * Serializable album; decoding needs only guid and name, others have defaults.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Album(
    val guid: String,
    val name: String,
    val coverId: String? = null,
    val artists: List<Artist> = emptyList(),
    val trackCount: Int? = null,
)
