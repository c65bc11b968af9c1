/*
 * Small composables for the main shell: the settings icon with its description, and the playback
 * error dialog's title and dismiss label.
 */
package com.galmetra.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun settingsIcon() {
    Icon(Icons.Default.Settings, contentDescription = "设置")
}

@Composable
internal fun errorDialogTitle() {
    Text("播放失败")
}

@Composable
internal fun errorDismissLabel() {
    Text("知道了")
}
