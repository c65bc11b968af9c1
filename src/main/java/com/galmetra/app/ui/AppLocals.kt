/*
 * Shares the AppContainer with composables; reading it with no provider throws.
 */
package com.galmetra.app.ui

import androidx.compose.runtime.staticCompositionLocalOf

import com.galmetra.app.AppContainer

val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("AppContainer is not available")
}
