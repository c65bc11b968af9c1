/*
 * Fetches cover bytes and decodes them into a Compose image bitmap.
 */
package com.galmetra.app.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.galmetra.app.data.FeiniuApiClient

/**
 * 拉取封面并解码为 [ImageBitmap]，按目标边长的 3 倍取图；解码失败时返回 null。
 */
internal suspend fun loadArtworkBitmap(
    api: FeiniuApiClient,
    coverId: String,
    sizeDp: Float,
): ImageBitmap? {
    // The size is truncated after scaling, so 48.5f requests 145.
    val bytes = api.coverData(coverId, (sizeDp * 3).toInt())
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}
