package com.galmetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds each composable lambda in one static field, so every composition reuses the same instance
 * instead of allocating a new lambda.
 */
internal object ComposableSingletonsSettingsScreenKt {

    @JvmField
    val lambda1: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de") }

    @JvmField
    val lambda2: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u97f3\u4e50\u5e93") }

    @JvmField
    val lambda3: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u8fde\u63a5") }

    @JvmField
    val lambda4: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5e94\u7528") }

    /**
     * RowScope receiver means this content belongs inside a Row-based slot; the 8.dp spacer keeps
     * the icon and label apart.
     */
    @JvmField
    val lambda5: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Logout, contentDescription = null)
        Spacer(Modifier.size(8.dp))
        Text("\u9000\u51fa\u767b\u5f55")
    }

    /**
     * Uses the theme's error color, so the label follows light and dark schemes.
     */
    @JvmField
    val lambda6: @Composable RowScope.() -> Unit = { Text("\u9000\u51fa\u767b\u5f55", color = MaterialTheme.colorScheme.error) }

    @JvmField
    val lambda7: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88") }

    @JvmField
    val lambda8: @Composable () -> Unit = { Text("\u786e\u5b9a\u9000\u51fa\u98de\u725b\u97f3\u4e50\uff1f") }

    @JvmField
    val lambda9: @Composable () -> Unit = { Text("\u9000\u51fa\u540e\u9700\u8981\u91cd\u65b0\u8f93\u5165 NAS \u548c\u8d26\u53f7\u4fe1\u606f\u3002") }

    /**
     * A null contentDescription marks the chevron as decorative, so screen readers skip it and
     * rely on the row's text.
     */
    @JvmField
    val lambda10: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @JvmField
    val lambda11: @Composable () -> Unit = { Text("\u52a0\u5165QQ\u7fa4") }

    /**
     * 0xFF is the alpha byte, making the tint fully opaque regardless of theme.
     */
    @JvmField
    val lambda12: @Composable () -> Unit = { Icon(Icons.Default.Info, contentDescription = null, tint = Color(0xFF2D7FF9)) }

    @JvmField
    val lambda13: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de") }

    @JvmField
    val lambda14: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "\u91cd\u65b0\u68c0\u6d4b") }

    @JvmField
    val lambda15: @Composable () -> Unit = { Icon(Icons.Default.Link, contentDescription = null, tint = Color(0xFF2AA85F)) }

    @JvmField
    val lambda16: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u8fde\u63a5\u4f18\u5148\u7ea7") }

    @JvmField
    val lambda17: @Composable () -> Unit = {
        Text(
            "\u2637",
            color = FeiniuPink,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    @JvmField
    val lambda18: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u4f20\u8f93\u534f\u8bae") }

    @JvmField
    val lambda19: @Composable () -> Unit = { Text("HTTPS \u4f18\u5148") }

    @JvmField
    val lambda20: @Composable () -> Unit = { Text("\u5f00\u542f\u65f6\u4f18\u5148\u4f7f\u7528 HTTPS \u7aef\u53e3") }

    @JvmField
    val lambda21: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5b89\u5168") }

    @JvmField
    val lambda22: @Composable () -> Unit = { Text("\u5ffd\u7565 SSL \u8bc1\u4e66\u6821\u9a8c") }

    @JvmField
    val lambda23: @Composable () -> Unit = { Text("\u81ea\u7b7e\u540d\u8bc1\u4e66\u6216 IP \u76f4\u8fde\u65f6\u5f00\u542f") }

    @JvmField
    val lambda24: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5019\u9009\u7ebf\u8def") }

    /**
     * LazyItemScope receiver means this is passed as a single item of a lazy list, not called
     * directly.
     */
    @JvmField
    val lambda25: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 20.dp indicator matches the row's 20.dp padding; the 12.dp spacer separates it
            // from the text.
            CircularProgressIndicator(modifier = Modifier.size(20.dp))
            Spacer(Modifier.size(12.dp))
            Text("\u6b63\u5728\u68c0\u6d4b\u6240\u6709\u8fde\u63a5\u2026")
        }
    }
}
