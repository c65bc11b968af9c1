/*
 * Serializable playlist name with track guids, empty when absent.
 */
package com.galmetra.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LocalPlaylist(val name: String, val trackGuids: List<String> = emptyList())
