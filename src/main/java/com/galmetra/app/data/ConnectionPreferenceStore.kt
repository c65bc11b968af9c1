/*
 * Saves and loads connection settings in private shared preferences, with the route order held as
 * comma-joined enum names.
 */
package com.galmetra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.galmetra.app.model.ConnectionRoute

class ConnectionPreferenceStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("feiniu_fn_connect", Context.MODE_PRIVATE)

    fun load(): ConnectionPreferences {
        // Names that match no current route are dropped by mapNotNull.
        val storedOrder = prefs.getString("route_order", null)
            ?.split(',')
            ?.mapNotNull { raw -> ConnectionRoute.entries.firstOrNull { it.name == raw } }
            .orEmpty()
        // Routes absent from storage are appended so every route appears once, e.g. stored "B,A"
        // with entries A, B, C gives B, A, C.
        val missing = ConnectionRoute.entries - storedOrder.toSet()
        return ConnectionPreferences(
            preferHttps = prefs.getBoolean("prefer_https", true),
            ignoreSslErrors = prefs.getBoolean("ignore_ssl_errors", false),
            routeOrder = (storedOrder + missing).distinct(),
            isCustomized = prefs.getBoolean("customized", false)
        )
    }

    fun save(value: ConnectionPreferences) {
        prefs.edit()
            .putBoolean("prefer_https", value.preferHttps)
            .putBoolean("ignore_ssl_errors", value.ignoreSslErrors)
            .putString("route_order", value.routeOrder.joinToString(",") { it.name })
            .putBoolean("customized", value.isCustomized)
            .apply()
        // Saving also sets the shared NetworkClients flag, so the new SSL setting applies without
        // calling load.
        NetworkClients.ignoreSslErrors = value.ignoreSslErrors
    }
}
