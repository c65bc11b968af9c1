/*
 * Builds the shared app objects once; the API client and app state are declared first because the
 * library store and the player controller are constructed from them.
 */
package com.galmetra.app

import android.app.Application
import com.galmetra.app.data.AppStateStore
import com.galmetra.app.data.FeiniuApiClient
import com.galmetra.app.data.LibraryStore
import com.galmetra.app.playback.PlayerController

class AppContainer(context: Application) {
    val api = FeiniuApiClient(context)
    val appState = AppStateStore(context)
    val library = LibraryStore(context, api)
    val player = PlayerController(context, api, appState)
}
