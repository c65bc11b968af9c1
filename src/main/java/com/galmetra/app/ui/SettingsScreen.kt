/*
 * Renders the settings overlay as three pages switched by local state: a root list, connection
 * preferences and an about page. The root page reads the library snapshot for the user, server and
 * connection lines. It can refresh the library, or log out after a confirm dialog. The connection
 * page loads ConnectionPreferences from ConnectionPreferenceStore and saves every edit straight
 * back. It also runs ConnectionResolver.diagnose for the fnConnectId when entered and on each
 * re-test. The about page shows the app version, checks for updates and loads the group number
 * from the remote config.
 */
package com.galmetra.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.galmetra.app.R
import com.galmetra.app.data.ConnectionCandidateStatus
import com.galmetra.app.data.ConnectionPreferenceStore
import com.galmetra.app.data.ConnectionPreferences
import com.galmetra.app.data.ConnectionResolver
import com.galmetra.app.data.LibrarySnapshot
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val container = LocalAppContainer.current
    val library by container.library.state.collectAsState()
    // Always starts at the root page; the choice lives only as long as this composition.
    var page by remember { mutableStateOf(SettingsPage.Root) }
    // Sub-pages go back to the root page; the root page closes the settings overlay.
    val back: () -> Unit = { if (page == SettingsPage.Root) onBack() else { page = SettingsPage.Root } }
    // Always enabled, so while settings is shown the system back either moves up to the root or
    // calls onBack.
    BackHandler(onBack = back)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (page) {
                            SettingsPage.Root -> "设置"
                            SettingsPage.Connect -> "连接"
                            SettingsPage.About -> "关于"
                        },
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = back,
                        content = if (page == SettingsPage.Root) SettingsScreenParts.rootBackIcon else SettingsScreenParts.pageBackIcon,
                    )
                },
            )
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when (page) {
            SettingsPage.Root -> RootSettings(modifier, library) { page = it }
            SettingsPage.Connect -> ConnectSettings(modifier, library)
            SettingsPage.About -> AboutSettings(modifier)
        }
    }
}

@Composable
fun SettingsSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 6.dp),
        color = FeiniuPink,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun RootSettings(modifier: Modifier, library: LibrarySnapshot, open: (SettingsPage) -> Unit) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    // Only controls the dialog; logout itself starts from the dialog's confirm button.
    var confirmLogout by remember { mutableStateOf(false) }
    val identity = library.serverIdentity

    LazyColumn(modifier) {
        item(content = SettingsScreenParts.librarySectionTitle)
        item {
            ListItem(
                headlineContent = { Text(library.user?.name.orEmpty()) },
                supportingContent = { Text("当前用户") },
            )
        }
        item {
            // The connection input stands in until the server identity has loaded.
            ListItem(
                headlineContent = { Text(identity?.serverName ?: library.connectionInput.orEmpty()) },
                supportingContent = identity?.let { { Text("版本 ${it.serverVersion}") } },
            )
        }
        item {
            ListItem(
                headlineContent = { Text("刷新资料库") },
                modifier = Modifier.clickable { container.library.refreshInBackground() },
            )
        }
        item(content = SettingsScreenParts.connectionSectionTitle)
        item {
            ListItem(
                headlineContent = { Text(library.currentConnectionUrl?.toString().orEmpty()) },
                supportingContent = if (library.relayMode) ({ Text("中继模式") }) else null,
                trailingContent = SettingsScreenParts.chevronIcon,
                modifier = Modifier.clickable { open(SettingsPage.Connect) },
            )
        }
        item(content = SettingsScreenParts.appSectionTitle)
        item {
            ListItem(
                headlineContent = { Text("关于") },
                leadingContent = SettingsScreenParts.infoIcon,
                trailingContent = SettingsScreenParts.chevronIcon,
                modifier = Modifier.clickable { open(SettingsPage.About) },
            )
        }
        item {
            Button(
                onClick = { confirmLogout = true },
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                content = SettingsScreenParts.logoutButtonContent,
            )
        }
    }

    // Shown over the root list while confirmLogout is set; confirming clears the flag before
    // launching logoutLibrary, so the dialog closes at once.
    if (confirmLogout) {
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                // Once the session is cleared the app shows the login screen by itself.
                TextButton(
                    onClick = {
                        confirmLogout = false
                        scope.launch { logoutLibrary(container) }
                    },
                    content = SettingsScreenParts.confirmLogoutLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmLogout = false }, content = SettingsScreenParts.cancelLogoutLabel) },
            title = SettingsScreenParts.logoutDialogTitle,
            text = SettingsScreenParts.logoutDialogText,
        )
    }
}

@Composable
private fun ConnectSettings(modifier: Modifier, library: LibrarySnapshot) {
    val context = LocalContext.current
    val container = LocalAppContainer.current
    // Remembered so the store is created once per visit to this page, not on each recomposition.
    val store = remember { ConnectionPreferenceStore(context) }
    // Loaded once when the page opens; after that the local copy is the source, and each edit
    // writes it back.
    var prefs by remember { mutableStateOf(store.load()) }
    // Every edit marks the preferences customised and saves at once; there is no separate apply
    // step.
    val save = { value: ConnectionPreferences ->
        prefs = value.copy(isCustomized = true)
        store.save(prefs)
    }
    // Bumping this restarts the diagnosis effect below.
    var runs by remember { mutableIntStateOf(0) }
    var testing by remember { mutableStateOf(false) }
    var candidates by remember { mutableStateOf(emptyList<ConnectionCandidateStatus>()) }
    var message by remember { mutableStateOf<String?>(null) }

    // Runs on entering the page and again on every re-test, which restarts it.
    LaunchedEffect(runs) {
        // Old results are cleared first, so a re-test never shows stale rows.
        candidates = emptyList()
        val fnId = container.library.fnConnectId()
        // Without an id the run stops with a message, and testing never turns on.
        if (fnId == null) {
            message = "当前连接没有 FN ID，无法检测候选线路"
            return@LaunchedEffect
        }
        message = null
        testing = true
        try {
            // A failure lands in message and leaves the candidate list empty.
            candidates = ConnectionResolver(context).diagnose(fnId, library.currentConnectionUrl)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            message = error.message ?: error.toString()
        }
        // Reached after success or a caught error; re-test is disabled while testing, so a run is
        // only cancelled when the page goes away, and its state goes with it.
        testing = false
    }

    LazyColumn(modifier) {
        item(content = SettingsScreenParts.routePrioritySectionTitle)
        // Rows follow the saved route order. move removes the entry at index and reinserts it at
        // to; moving index 2 up in [Lan, PublicIPv6, PublicIPv4, Relay] gives [Lan, PublicIPv4,
        // PublicIPv6, Relay].
        itemsIndexed(prefs.routeOrder) { index, route ->
            val move = { to: Int ->
                save(prefs.copy(routeOrder = prefs.routeOrder.toMutableList().apply { add(to, removeAt(index)) }))
            }
            ListItem(
                headlineContent = { Text(route.title) },
                leadingContent = SettingsScreenParts.routeHandle,
                trailingContent = {
                    Row {
                        // Up is disabled on the first row and down on the last, so move never gets
                        // an index outside the list.
                        IconButton(onClick = { move(index - 1) }, enabled = index > 0) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "上移")
                        }
                        IconButton(onClick = { move(index + 1) }, enabled = index < prefs.routeOrder.lastIndex) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "下移")
                        }
                    }
                },
            )
        }
        item(content = SettingsScreenParts.protocolSectionTitle)
        item {
            // Saved on each toggle, like the route order.
            ListItem(
                headlineContent = SettingsScreenParts.preferHttpsLabel,
                supportingContent = SettingsScreenParts.preferHttpsHint,
                trailingContent = {
                    Switch(checked = prefs.preferHttps, onCheckedChange = { save(prefs.copy(preferHttps = it)) })
                },
            )
        }
        item(content = SettingsScreenParts.securitySectionTitle)
        item {
            // Stored with the rest of the preferences on each toggle.
            ListItem(
                headlineContent = SettingsScreenParts.ignoreSslLabel,
                supportingContent = SettingsScreenParts.ignoreSslHint,
                trailingContent = {
                    Switch(checked = prefs.ignoreSslErrors, onCheckedChange = { save(prefs.copy(ignoreSslErrors = it)) })
                },
            )
        }
        item(content = SettingsScreenParts.candidatesSectionTitle)
        item {
            // Re-test is disabled while a run is going; each tap bumps runs to start a fresh one.
            ListItem(
                headlineContent = { Text(library.currentConnectionUrl?.toString().orEmpty()) },
                supportingContent = { Text("当前连接") },
                trailingContent = { IconButton(onClick = { runs++ }, enabled = !testing, content = SettingsScreenParts.retestIcon) },
            )
        }
        if (testing) item(content = SettingsScreenParts.testingRow)
        message?.let { text ->
            item {
                Text(
                    text,
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // One row per candidate in the order diagnose returned them; the status joins 可用 or 不可用
        // with 当前 when current, such as "可用 · 当前", and its colour follows reachability only.
        items(candidates) { candidate ->
            ListItem(
                headlineContent = { Text(candidate.route.title) },
                supportingContent = { Text(candidate.url.toString()) },
                leadingContent = SettingsScreenParts.candidateIcon,
                trailingContent = {
                    Text(
                        listOfNotNull(
                            if (candidate.isReachable) "可用" else "不可用",
                            "当前".takeIf { candidate.isCurrent },
                        ).joinToString(" · "),
                        color = if (candidate.isReachable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                    )
                },
            )
        }
    }
}

@Composable
private fun AboutSettings(modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as the MutableState itself because checkForUpdate receives the holder, not its value.
    val checkingUpdate = remember { mutableStateOf(false) }
    // versionName may be null, which the row shows as an empty version.
    val version = remember { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
    // "加载中…" until the remote config answers; nothing when it fails or has no number.
    var qqGroup by remember { mutableStateOf<String?>("加载中…") }
    LaunchedEffect(Unit) {
        // Any failure or a blank number becomes null and hides the supporting line.
        qqGroup = runCatching { loadRemoteConfig(context).qqGroupNumber }.getOrNull()?.ifBlank { null }
    }

    LazyColumn(modifier) {
        item {
            ListItem(
                headlineContent = { Text(stringResource(R.string.app_name)) },
                supportingContent = { Text("版本 ${version.orEmpty()}") },
                leadingContent = SettingsScreenParts.infoIcon,
            )
        }
        item {
            // A spinner fills the trailing slot and the row ignores taps while checkingUpdate is
            // true.
            ListItem(
                headlineContent = { Text("检查更新") },
                trailingContent = if (checkingUpdate.value) {
                    { CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) }
                } else {
                    null
                },
                modifier = Modifier.clickable(enabled = !checkingUpdate.value) {
                    // Runs in this page's scope, so leaving the about page cancels the check.
                    scope.launch { checkForUpdate(context, checkingUpdate) }
                },
            )
        }
        item {
            ListItem(
                headlineContent = SettingsScreenParts.qqGroupLabel,
                supportingContent = qqGroup?.let { { Text(it) } },
            )
        }
    }
}
