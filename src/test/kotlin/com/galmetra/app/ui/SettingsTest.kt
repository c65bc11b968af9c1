/*
 * UI tests of the settings pages on MainActivity, run against a StubNasServer and, for the about
 * page, a second server on the default port. Before each test, logIn runs and the settings icon is
 * opened. The compose rule uses a StandardTestDispatcher, so `until` advances one frame on each
 * poll to move queued effects forward. The tests cover top-bar and system back, the root's user,
 * server and library refresh, logout confirmation, and connection switches and route order saved
 * by ConnectionPreferenceStore. They also cover the update check and its toasts.
 */
package com.galmetra.app.ui

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galmetra.app.MainActivity
import com.galmetra.app.USER
import com.galmetra.app.app
import com.galmetra.app.container
import com.galmetra.app.data.ConnectionPreferenceStore
import com.galmetra.app.data.ConnectionPreferences
import com.galmetra.app.data.FeiniuApiClient
import com.galmetra.app.data.LibraryStore
import com.galmetra.app.data.NetworkClients
import com.galmetra.app.logIn
import com.galmetra.app.model.ConnectionRoute.Lan
import com.galmetra.app.model.ConnectionRoute.PublicIPv4
import com.galmetra.app.model.ConnectionRoute.PublicIPv6
import com.galmetra.app.model.ConnectionRoute.Relay
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsTest {
    // A queued test dispatcher brings effects back to the main thread after withContext(IO), as on a
    // device; the default unconfined one resumes them on the IO thread, where a toast cannot be shown.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    private val server = StubNasServer().start()
    /**
     * This stays null until openAbout starts it, so stop() closes it only for tests that used it.
     */
    private var site: StubNasServer? = null // the update / remote-config source at the URLs in res
    private val state get() = container.library.state.value

    @Before
    fun openSettings() {
        logIn(server)
        until { compose.onAllNodesWithContentDescription("设置").fetchSemanticsNodes().isNotEmpty() }
        click("设置", description = true)
    }

    @After
    fun stop() {
        server.close()
        site?.close()
    }

    /** Runs the main looper and the composition's dispatcher until [condition] holds. */
    private fun until(condition: () -> Boolean) = waitFor { compose.mainClock.advanceTimeByFrame(); condition() }

    /**
     * With description set, the node is matched by its content description rather than its text.
     */
    private fun click(text: String, description: Boolean = false) {
        (if (description) compose.onNodeWithContentDescription(text) else compose.onNodeWithText(text)).performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) {
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText also requires the text to appear exactly once.
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    private fun systemBack() {
        // Back goes through the activity's OnBackPressedDispatcher, as a device back press does,
        // on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun toast(): String {
        // ShadowToast gives null until a toast has been shown.
        until { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun pagesOpenAndReturnWithTopBarAndSystemBack() {
        // Each row is opened twice and left once by top-bar back and once by system back. Its
        // marker text proves the page opened, and 刷新资料库 proves the settings root is back.
        for ((row, marker) in listOf(state.currentConnectionUrl.toString() to "HTTPS 优先", "关于" to "检查更新")) {
            click(row); shown(marker)
            click("返回", description = true); shown("刷新资料库")
            click(row); shown(marker)
            systemBack(); shown("刷新资料库")
        }
        // System back at the settings root returns to the shell, and so does top-bar back.
        systemBack()
        compose.onNodeWithContentDescription("设置").assertIsDisplayed()
        click("设置", description = true)
        click("返回", description = true)
        compose.onNodeWithContentDescription("设置").assertIsDisplayed()
    }

    @Test
    fun rootShowsUserAndServerAndRefreshesTheLibrary() {
        // The server name is shown only after serverIdentity has loaded.
        until { state.serverIdentity != null }
        shown(USER)
        shown("Home Music Box")
        shown("版本 1.2.0")
        // Refresh must issue at least one more track/list request than before and finish loading.
        val calls = server.requests.count { it.path.endsWith("track/list") }
        click("刷新资料库")
        until { server.requests.count { it.path.endsWith("track/list") } > calls && !state.isLoading }
    }

    @Test
    fun logoutAsksFirstAndAfterConfirmingShowsLoginWithNoSessionLeft() {
        click("退出登录")
        shown("确定退出飞牛音乐？")
        click("取消")
        // Cancelling the dialog keeps the session.
        assertTrue(state.isAuthenticated)
        shown("刷新资料库")

        click("退出登录")
        // The dialog's confirm button has the same text as the row; it is the last match in tree
        // order.
        compose.onAllNodesWithText("退出登录").onLast().performClick()
        until { !state.isAuthenticated }
        shown("连接你的 NAS 音乐库")
        // A new store restoring from the same app context finds no session, so logout cleared the
        // saved session as well as the state.
        val restored = LibraryStore(app, FeiniuApiClient(app))
        runBlocking { restored.restoreSession() }
        assertFalse(restored.state.value.isAuthenticated)
    }

    @Test
    fun connectSwitchesAndRouteOrderPersist() {
        click(state.currentConnectionUrl.toString())
        shown("当前连接没有 FN ID，无法检测候选线路")
        assertFalse(NetworkClients.ignoreSslErrors)
        // The switches are collected once, in tree order, and the same handles are used again
        // after recomposition.
        val switches = compose.onAllNodes(isToggleable())
        switches[0].performClick() // HTTPS 优先
        switches[1].performClick() // 忽略 SSL 证书校验
        compose.waitForIdle()
        // The switch sets the global NetworkClients flag at once, not only the stored preference.
        assertTrue(NetworkClients.ignoreSslErrors)
        compose.onAllNodesWithContentDescription("下移")[0].performClick()
        compose.onAllNodesWithContentDescription("上移")[3].performClick()
        compose.waitForIdle()
        // The load shows the first switch now off, SSL errors ignored, the reordered routes, and
        // isCustomized set.
        assertEquals(
            ConnectionPreferences(false, true, listOf(PublicIPv6, Lan, Relay, PublicIPv4), isCustomized = true),
            ConnectionPreferenceStore(app).load(),
        )
        switches[1].performClick()
        compose.waitForIdle()
        assertFalse(NetworkClients.ignoreSslErrors)
        // Switching off again clears both the global flag and the stored value.
        assertFalse(ConnectionPreferenceStore(app).load().ignoreSslErrors)
    }

    private fun openAbout(): StubNasServer {
        // DEFAULT_PORT is used because the about page reaches its source at fixed addresses.
        val started = StubNasServer(StubNasServer.DEFAULT_PORT).start().also { site = it }
        click("关于")
        return started
    }

    @Test
    fun aboutShowsVersionAndQqGroupAndReportsNoNewerBuild() {
        openAbout()
        shown("版本 1.0.0")
        shown("123456789")
        click("检查更新")
        // With the site's default latestVersionCode, the check reports that the build is current.
        assertEquals("当前版本已是最新版本", toast())
    }

    @Test
    fun aboutOpensTheDownloadOfANewerBuild() {
        // A version code of 2 makes the site report a newer build.
        openAbout().latestVersionCode = 2
        click("检查更新")
        assertTrue(toast().startsWith("发现新版本 1.0.0"))
        // nextStartedActivity is taken until an ACTION_VIEW shows up; a null ends the sequence,
        // and first() then throws.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("http://127.0.0.1:18666/app/galmetra.apk", opened.dataString)
    }

    @Test
    fun aboutReportsAFailedCheckWhenTheSourceIsDown() {
        // Closing the site before the check makes the request fail, which gives the failure toast.
        openAbout().close()
        click("检查更新")
        assertEquals("检查更新失败，请稍后重试。", toast())
    }
}
