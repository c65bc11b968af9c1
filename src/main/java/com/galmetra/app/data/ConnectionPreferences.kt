/*
 * Connection settings whose defaults match what load returns when nothing has been stored.
 */
package com.galmetra.app.data

import com.galmetra.app.model.ConnectionRoute

data class ConnectionPreferences(
    val preferHttps: Boolean = true,
    val ignoreSslErrors: Boolean = false,
    val routeOrder: List<ConnectionRoute> = ConnectionRoute.entries,
    val isCustomized: Boolean = false
)
