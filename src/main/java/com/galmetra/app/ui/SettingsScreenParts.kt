/*
 * Supplies the fixed pieces of the settings UI (icons, section headers, labels, hints, dialog text
 * and a progress row) as prebuilt composable lambdas that screens hand to Compose slots. The
 * receiver type of each value decides where it can go. A plain () -> Unit fits icon, title and
 * text slots, RowScope fits button content, and LazyItemScope fits a lazy list item. Every section
 * title goes through SettingsSectionTitle, so their styling is set in one place. None of these
 * values hold state; they only read MaterialTheme while composing, so they follow the active
 * theme.
 */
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
internal object SettingsScreenParts {

    @JvmField
    val rootBackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de") }

    /**
     * The LazyItemScope receiver lets this lambda be passed straight to a lazy list item call as
     * its content.
     */
    @JvmField
    val librarySectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u97f3\u4e50\u5e93") }

    @JvmField
    val connectionSectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u8fde\u63a5") }

    @JvmField
    val appSectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5e94\u7528") }

    /**
     * RowScope receiver means this content belongs inside a Row-based slot; the 8.dp spacer keeps
     * the icon and label apart.
     */
    @JvmField
    val logoutButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Logout, contentDescription = null)
        Spacer(Modifier.size(8.dp))
        Text("\u9000\u51fa\u767b\u5f55")
    }

    /**
     * Uses the theme's error color, so the label follows light and dark schemes.
     */
    @JvmField
    val confirmLogoutLabel: @Composable RowScope.() -> Unit = { Text("\u9000\u51fa\u767b\u5f55", color = MaterialTheme.colorScheme.error) }

    /**
     * Uses the default text color, unlike confirmLogoutLabel's error color, so the two dialog
     * actions look different.
     */
    @JvmField
    val cancelLogoutLabel: @Composable RowScope.() -> Unit = { Text("\u53d6\u6d88") }

    /**
     * Plain Text with no style, so the dialog slot's own title style applies.
     */
    @JvmField
    val logoutDialogTitle: @Composable () -> Unit = { Text("\u786e\u5b9a\u9000\u51fa\u98de\u725b\u97f3\u4e50\uff1f") }

    /**
     * Also unstyled, so it picks up the dialog's body text style.
     */
    @JvmField
    val logoutDialogText: @Composable () -> Unit = { Text("\u9000\u51fa\u540e\u9700\u8981\u91cd\u65b0\u8f93\u5165 NAS \u548c\u8d26\u53f7\u4fe1\u606f\u3002") }

    /**
     * A null contentDescription marks the chevron as decorative, so screen readers skip it and
     * rely on the row's text.
     */
    @JvmField
    val chevronIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowForwardIos,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    @JvmField
    val qqGroupLabel: @Composable () -> Unit = { Text("\u52a0\u5165QQ\u7fa4") }

    /**
     * 0xFF is the alpha byte, making the tint fully opaque regardless of theme.
     */
    @JvmField
    val infoIcon: @Composable () -> Unit = { Icon(Icons.Default.Info, contentDescription = null, tint = Color(0xFF2D7FF9)) }

    /**
     * Same icon and description as rootBackIcon, but kept as its own field so either one can
     * change without affecting the other.
     */
    @JvmField
    val pageBackIcon: @Composable () -> Unit = { Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de") }

    /**
     * Has a content description, so it is announced when it is the only content of a control.
     */
    @JvmField
    val retestIcon: @Composable () -> Unit = { Icon(Icons.Default.Refresh, contentDescription = "\u91cd\u65b0\u68c0\u6d4b") }

    /**
     * Decorative (null description) with a fixed opaque tint, so its color does not follow the
     * theme.
     */
    @JvmField
    val candidateIcon: @Composable () -> Unit = { Icon(Icons.Default.Link, contentDescription = null, tint = Color(0xFF2AA85F)) }

    /**
     * Each section title is a separate field, so every lazy item gets the same lambda instance on
     * each recomposition.
     */
    @JvmField
    val routePrioritySectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u8fde\u63a5\u4f18\u5148\u7ea7") }

    /**
     * The handle is a text glyph rather than an Icon, so its size comes from the titleLarge style
     * and its color from FeiniuPink instead of the color scheme.
     */
    @JvmField
    val routeHandle: @Composable () -> Unit = {
        Text(
            "\u2637",
            color = FeiniuPink,
            style = MaterialTheme.typography.titleLarge,
        )
    }

    @JvmField
    val protocolSectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u4f20\u8f93\u534f\u8bae") }

    /**
     * The label and its hint are separate lambdas, so the row that shows them can place and style
     * each one on its own.
     */
    @JvmField
    val preferHttpsLabel: @Composable () -> Unit = { Text("HTTPS \u4f18\u5148") }

    @JvmField
    val preferHttpsHint: @Composable () -> Unit = { Text("\u5f00\u542f\u65f6\u4f18\u5148\u4f7f\u7528 HTTPS \u7aef\u53e3") }

    @JvmField
    val securitySectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5b89\u5168") }

    /**
     * Same label-and-hint split as the HTTPS option above.
     */
    @JvmField
    val ignoreSslLabel: @Composable () -> Unit = { Text("\u5ffd\u7565 SSL \u8bc1\u4e66\u6821\u9a8c") }

    @JvmField
    val ignoreSslHint: @Composable () -> Unit = { Text("\u81ea\u7b7e\u540d\u8bc1\u4e66\u6216 IP \u76f4\u8fde\u65f6\u5f00\u542f") }

    @JvmField
    val candidatesSectionTitle: @Composable LazyItemScope.() -> Unit = { SettingsSectionTitle("\u5019\u9009\u7ebf\u8def") }

    /**
     * LazyItemScope receiver means this is passed as a single item of a lazy list, not called
     * directly.
     */
    @JvmField
    val testingRow: @Composable LazyItemScope.() -> Unit = {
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
