/*
 * Holds an update check outcome; apkUrl may be null.
 */
package com.galmetra.app.ui

internal data class AndroidUpdateResult(
    val available: Boolean,
    val versionName: String,
    val apkUrl: String?,
)
