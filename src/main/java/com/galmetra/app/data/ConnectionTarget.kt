/*
 * Pairs a server configuration with a relay-mode flag, read by resolveServer.
 */
package com.galmetra.app.data

data class ConnectionTarget(val server: ServerConfiguration, val relayMode: Boolean)
