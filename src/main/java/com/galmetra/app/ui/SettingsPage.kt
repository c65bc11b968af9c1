package com.galmetra.app.ui

/**
 * Internal, so the settings screen can switch between these pages.
 */
internal enum class SettingsPage { Root, About, Connect }
