/*
 * Wraps content in MaterialTheme, choosing the dark or light scheme from the system setting each
 * time it composes.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Brand colors
val FeiniuPink = Color(0xFFFF2D76)

/**
 * Light scheme uses the brand pink as primary; unset roles keep Material defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = FeiniuPink,
    secondary = Color(0xFF7057FF),
    background = Color.White,
    surface = Color.White,
)

/**
 * Dark scheme uses a lighter pink and violet than the light one.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFFF4F8D),
    secondary = Color(0xFFA79BFF),
    background = Color(0xFF090909),
    surface = Color(0xFF121212),
)

@Composable
fun FeiniuTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}
