/*
 * Serializable saved form of a server, keeping its address, scheme flag, relay mode and optional
 * source address.
 */
package com.galmetra.app.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredServer(
    val address: String,
    val useHttps: Boolean,
    val relayMode: Boolean = false,
    val sourceAddress: String? = null
)
