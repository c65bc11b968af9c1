package com.galmetra.app.ui

import com.galmetra.app.AppContainer

/** Logs out of the library. */
internal suspend fun logoutLibrary(container: AppContainer) {
    // Exceptions from logout are not caught here and reach the caller.
    container.library.logout()
}
