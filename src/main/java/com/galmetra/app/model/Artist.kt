/*
 * Serializable artist; every field defaults, so any may be missing.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class Artist(
    val guid: String = "",
    val name: String = "",
    val trackCount: Int? = null,
)
