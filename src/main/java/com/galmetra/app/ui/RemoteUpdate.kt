/*
 * Serializable update description whose defaults let decoding succeed when fields are absent.
 */
package com.galmetra.app.ui

import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteUpdate(
    val latestVersionCode: Int = 0,
    val latestVersionName: String = "",
    val apkUrl: String = "",
    val releaseNotes: String = "",
)
