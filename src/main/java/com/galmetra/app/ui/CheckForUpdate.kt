/*
 * Runs an Android update check while holding the shared progress flag true, then reports the
 * result with long toasts and, if an update with a download URL exists, opens that URL with a VIEW
 * intent.
 */
package com.galmetra.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Checks for a newer Android build and, if one is available,
 * opens its download URL.
 */
internal suspend fun checkForUpdate(context: Context, checkingUpdate: MutableState<Boolean>) {
    checkingUpdate.value = true
    val result = runCatching { checkAndroidUpdate(context) }
    // The flag is cleared before the result is handled, so it returns to false even when the check
    // throws, because runCatching holds the exception.
    checkingUpdate.value = false
    result
        .onSuccess { update ->
            val downloadUrl = update.apkUrl
            // An available update with a null URL falls through to the up-to-date branch.
            if (update.available && downloadUrl != null) {
                Toast.makeText(context, "发现新版本 ${update.versionName}，正在打开下载", Toast.LENGTH_LONG).show()
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                }.onFailure {
                    Toast.makeText(context, "无法打开下载链接，请稍后重试。", Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(context, "当前版本已是最新版本", Toast.LENGTH_LONG).show()
            }
        }
        .onFailure { error ->
            Toast.makeText(context, error.message ?: "检查更新失败，请稍后重试。", Toast.LENGTH_LONG).show()
        }
}
