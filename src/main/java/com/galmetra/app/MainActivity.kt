/*
 * Starts the playback service, then gives the application's shared container to the Compose tree
 * through a composition local so screens can read it.
 */
package com.galmetra.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import com.galmetra.app.playback.FeiniuPlaybackService
import com.galmetra.app.ui.FeiniuTheme
import com.galmetra.app.ui.GalmeTraApp
import com.galmetra.app.ui.LocalAppContainer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, FeiniuPlaybackService::class.java))
        // Application.onCreate runs before any activity, so the container is already set here; the
        // cast throws if the application is not GalmeTraApplication.
        val container = (application as GalmeTraApplication).container
        setContent {
            CompositionLocalProvider(LocalAppContainer provides container) {
                FeiniuTheme { GalmeTraApp() }
            }
        }
    }
}
