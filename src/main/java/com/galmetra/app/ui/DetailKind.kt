/*
 * Four list kinds, named like Detail's list variants.
 */
package com.galmetra.app.ui

internal enum class DetailKind { Tracks, Albums, Artists, Playlists }
