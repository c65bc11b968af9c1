package com.galmetra.app.ui

/**
 * Private top-level enum, so only this file can reference these pages.
 */
private enum class SettingsPage { Root, About, Connect }
