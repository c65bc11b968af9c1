/*
 * Fetches small JSON documents from URLs held in string resources. One describes the newest
 * published build, and the other is the remote config. fetchJson runs each request on the IO
 * dispatcher through the shared standard client, decodes the body leniently and turns every
 * failure into one IOException with a message for the user.
 */
package com.galmetra.app.ui

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.galmetra.app.R
import com.galmetra.app.data.NetworkClients
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Unknown keys are skipped, so the payloads may carry fields the models do not declare.
 */
private val remoteJson = Json { ignoreUnknownKeys = true }

/**
 * Compares the build published at R.string.update_url with the installed one. Any failure is
 * thrown with a message fit for the user.
 */
internal suspend fun checkAndroidUpdate(context: Context): AndroidUpdateResult {
    val update = fetchJson<RemoteUpdate>(context.getString(R.string.update_url))
    val installed = PackageInfoCompat.getLongVersionCode(
        context.packageManager.getPackageInfo(context.packageName, 0),
    )
    // An update counts only when the remote code is strictly greater, and a blank apkUrl becomes
    // null.
    return AndroidUpdateResult(
        available = update.latestVersionCode > installed,
        versionName = update.latestVersionName,
        apkUrl = update.apkUrl.ifBlank { null },
    )
}

/** Loads the remote config (QQ group number) from R.string.remote_config_url. */
internal suspend fun loadRemoteConfig(context: Context): RemoteConfig =
    fetchJson(context.getString(R.string.remote_config_url))

private suspend inline fun <reified T> fetchJson(url: String): T = withContext(Dispatchers.IO) {
    try {
        NetworkClients.standard.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            remoteJson.decodeFromString<T>(response.body.string())
        }
    } catch (error: IOException) {
        // HTTP errors, network failures, bad URLs and bad payloads all end here, with the original
        // exception kept as the cause.
        throw IOException("检查更新失败，请稍后重试。", error)
    } catch (error: IllegalArgumentException) {
        // A malformed URL or payload (SerializationException is an IllegalArgumentException).
        throw IOException("检查更新失败，请稍后重试。", error)
    }
}
