/*
 * Chooses the root screen from the library state held by the app container: the main shell when
 * authenticated, a centered spinner with a restoring notice while a session restores, and the
 * login screen otherwise. The choice recomputes whenever that state changes.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GalmeTraApp() {
  val container = LocalAppContainer.current
  val library by container.library.state.collectAsState()

  when {
    // Checked first, so the main shell is shown even when both flags are true.
    library.isAuthenticated -> MainShell()
    library.isRestoring     -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
      Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = FeiniuPink); Text("正在恢复飞牛会话…", style = MaterialTheme.typography.bodyLarge)
      }
    }
    else -> LoginScreen()
  }
}
