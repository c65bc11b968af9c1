/*
 * Snapshot of one candidate connection address with its route, relay flag, reachability and
 * whether it is in use.
 */
package com.galmetra.app.data

import com.galmetra.app.model.ConnectionRoute
import okhttp3.HttpUrl

data class ConnectionCandidateStatus(
    val url: HttpUrl,
    val route: ConnectionRoute,
    val relayMode: Boolean,
    val isReachable: Boolean,
    val isCurrent: Boolean
)
