/*
 * Pairs a server URL to probe with its relayMode flag.
 */
package com.galmetra.app.data

import okhttp3.HttpUrl

internal data class ProbeCandidate(val url: HttpUrl, val relayMode: Boolean)
