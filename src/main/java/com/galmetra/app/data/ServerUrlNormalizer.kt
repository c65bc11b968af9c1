/*
 * Turns a typed server address into a ServerConfiguration with origin, API base, host as display
 * name, and access code; blank or unparsable input throws InvalidServer.
 */
package com.galmetra.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Turns a typed or stored address into a server: a scheme in the address wins over useHttps, any
 * path is dropped, and the API lives under API_PATH of the origin.
 */
object ServerUrlNormalizer {
    const val API_PATH = "/music/api/"

    @Throws(FeiniuException.InvalidServer::class)
    fun normalize(address: String, useHttps: Boolean, accessCode: String = ""): ServerConfiguration {
        val value = address.trim()
        if (value.isBlank()) throw FeiniuException.InvalidServer
        val full = if (value.contains("://")) value else (if (useHttps) "https://" else "http://") + value
        // OkHttp parses only http and https, so any other scheme also fails here.
        val url = full.toHttpUrlOrNull() ?: throw FeiniuException.InvalidServer
        // Path, query, fragment and credentials are dropped, leaving scheme, host and port.
        val origin = url.newBuilder().encodedPath("/").query(null).fragment(null).username("").password("").build()
        val apiBase = origin.resolve(API_PATH) ?: throw FeiniuException.InvalidServer
        return ServerConfiguration(origin = origin, apiBase = apiBase, displayName = url.host, accessCode = accessCode)
    }
}
