/*
 * Route kinds, each carrying the title shown to the user.
 */
package com.galmetra.app.model

/**
 * Declaration order is the default route priority.
 */
enum class ConnectionRoute(val title: String) {
    Lan("局域网"),
    PublicIPv6("公网 IPv6"),
    PublicIPv4("公网 IPv4"),
    Relay("中继"),
}
