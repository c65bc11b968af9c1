/*
 * Serializable server identity record; each field defaults to an empty string, so input missing
 * any of these keys still decodes.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerIdentity(
    val serverGUID: String = "",
    val serverName: String = "",
    val serverVersion: String = "",
    val mediasrvVersion: String = "",
)
