/*
 * Holds four string lists and the HTTP and HTTPS port numbers.
 */
package com.galmetra.app.data

internal data class FnConnectionData(
    val ipv4: List<String>,
    val publicIpv4: List<String>,
    val publicIpv6: List<String>,
    val relay: List<String>,
    val httpPort: Int,
    val httpsPort: Int
)
