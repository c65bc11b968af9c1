/*
 * Serializable playlist record whose cover id and track count default to null when absent.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val guid: String,
    val name: String,
    val coverId: String? = null,
    val trackCount: Int? = null,
)
