/*
 * Builds the app's top-level screen: a four-page horizontal pager framed by a top bar, a mini
 * player and a bottom navigation bar. A nullable overlay state can replace the whole shell with
 * the settings or player screen, and each screen's close callback resets it to null. The bottom
 * tabs and the pager share one pager state, so swiping and tapping stay in step. Player state is
 * collected from the app container and drives an error dialog over the shell.
 */
package com.galmetra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Window
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch

@Composable
fun MainShell() {
    val container = LocalAppContainer.current
    val playerState by container.player.state.collectAsState()
    // Four pages, opening on index 1, the second tab; the count must match the titles list and the
    // tab list below.
    val pager = rememberPagerState(initialPage = 1) { 4 }
    val scope = rememberCoroutineScope()
    // Kept with remember, so it survives recomposition but not a configuration change.
    var overlay by remember { mutableStateOf<Overlay?>(null) }
    // Indexed by pager.currentPage, so it needs one entry per page, in tab order.
    val titles = listOf("现在就听", "浏览", "资料库", "搜索")

    // The early returns skip the scaffold and the error dialog, so player errors are not shown
    // while an overlay is open.
    if (overlay == Overlay.Settings) {
        SettingsScreen { overlay = null }
        return
    }
    if (overlay == Overlay.Player) {
        PlayerScreen { overlay = null }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(titles[pager.currentPage]) },
                actions = {
                    IconButton(onClick = { overlay = Overlay.Settings }) {
                        settingsIcon()
                    }
                },
            )
        },
        bottomBar = {
            Column {
                MiniPlayer { overlay = Overlay.Player }
                BottomAppBar(containerColor = MaterialTheme.colorScheme.surface) {
                    // Each third value is the page index that the tab selects and scrolls to;
                    // labels repeat the titles list.
                    listOf(
                        Triple("现在就听", Icons.Default.PlayCircle, 0),
                        Triple("浏览", Icons.Default.Window, 1),
                        Triple("资料库", Icons.Default.LibraryMusic, 2),
                        Triple("搜索", Icons.Default.Search, 3),
                    ).forEach { (label, icon, index) ->
                        NavigationBarItem(
                            selected = pager.currentPage == index,
                            onClick = { scope.launch { pager.animateScrollToPage(index) } },
                            icon = { Icon(icon, contentDescription = label) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        },
    ) { padding ->
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize(),
            contentPadding = padding,
        ) { page ->
            pageContent(page)
        }
    }

    // The dialog stays up until clearError resets errorMessage; both dismissing and confirming
    // call it.
    if (playerState.errorMessage != null) {
        AlertDialog(
            onDismissRequest = container.player::clearError,
            confirmButton = { TextButton(onClick = container.player::clearError) { errorDismissLabel() } },
            title = { errorDialogTitle() },
            text = { Text(playerState.errorMessage ?: "") },
        )
    }
}
