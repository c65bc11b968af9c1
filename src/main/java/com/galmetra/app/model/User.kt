/*
 * Serializable user record in which only name must be supplied, since guid has a default.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val guid: String = "",
    val name: String,
)
