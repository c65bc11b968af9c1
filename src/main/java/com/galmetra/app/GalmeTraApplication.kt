/*
 * Creates the container when the process starts, then restores the library session in a coroutine.
 */
package com.galmetra.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GalmeTraApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        // SupervisorJob keeps a failing child from cancelling the scope; Main.immediate starts
        // restoreSession at once on the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            container.library.restoreSession()
        }
    }
}
