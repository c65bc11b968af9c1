/*
 * UI tests of the app shell on MainActivity under Robolectric in a 400×1400 dp window, run against
 * a StubNasServer. They cover the login screen and its errors, restoring a saved session, the
 * tabs, each detail page, search, and the player overlay. The helpers match only non-editable
 * text, so a query typed into a field never counts as a result. shown() waits for each text in
 * turn, and click() and icon() settle composition after acting.
 */
package com.galmetra.app.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.galmetra.app.MainActivity
import com.galmetra.app.PASSWORD
import com.galmetra.app.USER
import com.galmetra.app.app
import com.galmetra.app.container
import com.galmetra.app.data.FeiniuException
import com.galmetra.app.logIn
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubNasServer().start()
    private val state get() = container.library.state.value

    @After
    fun stop() = server.close()

    /** Texts on the screen, not the ones typed into a field. */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text) and !hasSetTextAction(), useUnmergedTree = true)
    private fun has(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()
    private fun shown(vararg texts: String) = texts.forEach { waitFor { has(it) } }
    private fun click(text: String) {
        // onFirst is needed because one text can appear in several places, such as a list row and
        // the mini player.
        nodes(text).onFirst().performClick()
        compose.waitForIdle()
    }
    private fun icon(description: String) {
        compose.onNodeWithContentDescription(description, useUnmergedTree = true).performClick()
        compose.waitForIdle()
    }
    private fun back() = icon("返回")

    /**
     * A field is found by its label text among the editable nodes.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Returns null on success, or else the error message once it is visible on screen; the wait
     * ends on whichever comes first.
     */
    private fun submit(address: String, password: String = PASSWORD): String? {
        field("NAS 地址").performTextReplacement(address)
        field("用户名").performTextReplacement(USER)
        field("密码").performTextReplacement(password)
        compose.onNode(hasText("登录") and !hasSetTextAction()).performClick()
        waitFor { state.isAuthenticated || state.errorMessage != null }
        return state.errorMessage?.also { shown(it) }
    }

    private fun loggedIn() {
        logIn(server)
        compose.waitForIdle()
    }

    @Test
    fun loginScreenLogsIntoTheShell() {
        shown("连接你的 NAS 音乐库")
        // A successful login replaces the login screen with the shell, which shows the song count.
        assertEquals(null, submit(server.address))
        shown("浏览", "歌曲", "12")
        assertFalse(has("连接你的 NAS 音乐库"))
    }

    @Test
    fun loginErrorsAreShownAndAnEditClearsThem() {
        assertEquals("用户名或密码错误", submit(server.address, password = "wrong"))
        // Editing any field clears the shown login error.
        field("密码").performTextReplacement(PASSWORD)
        compose.waitForIdle()
        assertFalse(has("用户名或密码错误"))
        // Once the server requires an access code, a correct password still fails with
        // AccessCodeRequired.
        server.accessCode = "2468"
        assertEquals(FeiniuException.AccessCodeRequired.message, submit(server.address))
        assertTrue(submit("") != null) // the message depends on the hidden FN ID values
        assertFalse(state.isAuthenticated)
    }

    @Test
    fun rememberedSessionShowsTheSpinnerThenTheShell() {
        logIn(server)
        // The app starts again over the saved session; holding Main keeps its restore pending.
        val main = StandardTestDispatcher()
        // Only after runCurrent does the pending restore run, so the spinner text can be seen
        // first. The finally block resets Main even if shown() fails.
        Dispatchers.setMain(main)
        try {
            // The application start runs again and the activity is recreated, so the saved session
            // from logIn is restored from scratch.
            app.onCreate()
            compose.activityRule.scenario.recreate()
            shown("正在恢复飞牛会话…")
            main.scheduler.runCurrent()
        } finally {
            Dispatchers.resetMain()
        }
        shown("歌曲", "12")
        assertFalse(has("正在恢复飞牛会话…"))
    }

    @Test
    fun eachTabShowsTheLibrary() {
        loggedIn()
        shown("歌曲", "专辑", "艺术家", "歌单", "12", "4", "3")
        icon("现在就听")
        shown("最近播放", "暂无歌曲", "最近添加", "Fog Bell", "潮声")
        // Clicking the track plays it, and it then also appears under recently played and in the
        // mini player.
        click("Fog Bell")
        // Recently played, recently added and the mini player.
        waitFor { !has("暂无歌曲") && nodes("Fog Bell").fetchSemanticsNodes().size == 3 }
        icon("资料库")
        shown("收藏", "全部歌曲")
        // The library's recently played page lists the track played above.
        click("最近播放")
        shown("Fog Bell")
        back()
        icon("搜索")
        field("搜索").assertExists()
    }

    @Test
    fun everyDetailPageOpensAndPlays() {
        loggedIn()
        click("歌曲")
        shown("潮声", "Two Lanterns")
        back()
        click("专辑")
        shown("Quiet Orbit", "松风集")
        click("海岸线")
        shown("晨雾乐队", "退潮以后")
        click("灯塔")
        waitFor { container.player.state.value.currentTrack?.guid == "t-02" }
        // Two backs go from the album page to the album list and then to the tab.
        back(); back()
        click("艺术家")
        click("Nova Tide")
        shown("Low Gravity", "Two Lanterns")
        back(); back()
        click("歌单")
        shown("3 首", "2 首")
        click("Late Night")
        shown("4 首", "山雨")
        click("山雨")
        waitFor { container.player.state.value.currentTrack?.guid == "t-08" }
        back()
        click("通勤路上")
        shown("3 首", "Satellite Waltz")
        back(); back()
        shown("专辑", "12")
    }

    @Test
    fun searchFindsByTitleAlbumArtistAndPlaylistName() {
        loggedIn()
        icon("搜索")
        fun search(query: String) {
            field("搜索").performTextReplacement(query)
            compose.waitForIdle()
        }
        search("潮声"); shown("潮声")
        // The lowercase query still finds the album, so search ignores case, and the album's
        // tracks come up with it.
        search("quiet orbit"); shown("Quiet Orbit", "Low Gravity", "Dust and Signal")
        search("林间小调"); shown("林间小调", "松下问童子", "山雨")
        search("通勤"); shown("通勤路上")
        search("zzz")
        // An unmatched query shows neither section headers nor items.
        assertFalse(listOf("歌曲", "专辑", "艺术家", "歌单", "潮声", "海岸线").any(::has))
    }

    @Test
    fun playerOverlayOpensFromTheMiniPlayerAndCloses() {
        loggedIn()
        container.player.play(state.tracks.first { it.guid == "t-01" }, state.tracks)
        container.player.pause() // the short stand-in stream would move on to the next track
        shown("潮声")
        click("潮声")
        shown("正在播放")
        // The first clickable node on the overlay closes it, which the following checks confirm.
        compose.onAllNodes(hasClickAction()).onFirst().performClick()
        compose.waitForIdle()
        shown("浏览", "潮声")
        assertFalse(has("正在播放"))
    }
}
