/*
 * Compose UI tests of the player on MainActivity under Robolectric in a 360×720 dp window, logged
 * into a StubNasServer before each test. Nodes are found by text, by content description with an
 * index among equal icons, or by position among clickable nodes. `until` polls a condition and
 * then lets composition settle. The tests cover search rows, row menus, the full player screen,
 * the queue dialog, lyrics and error dialogs, and check results on container.player's state as
 * well as on screen.
 */
package com.galmetra.app.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.galmetra.app.MainActivity
import com.galmetra.app.container
import com.galmetra.app.logIn
import com.galmetra.app.model.PlaybackMode
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp")
class PlayerScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StubNasServer().start()
    private val player get() = container.player
    private val state get() = player.state.value

    @Before
    fun setUp() {
        logIn(server)
        compose.waitForIdle()
    }

    @After
    fun stop() {
        player.exoPlayer.release()
        server.close()
    }

    /**
     * The substring and unmerged-tree match finds text inside merged rows. performClick fails
     * unless exactly one node matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true, useUnmergedTree = true).performClick()
    /**
     * The index picks among icons with the same description, in semantics tree order.
     */
    private fun clickIcon(description: String, index: Int = 0) = compose.onAllNodesWithContentDescription(description)[index].performClick()
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * The wait for the state comes first; waitForIdle then lets the screen catch up before the
     * next query.
     */
    private fun until(condition: () -> Boolean) {
        waitFor(condition = condition)
        compose.waitForIdle()
    }

    private fun search(query: String) {
        // Opening search leaves a single editable node, which receives the query.
        compose.onNodeWithText("搜索").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(query)
        compose.waitForIdle()
    }

    /** Clicks the clickable node [offset] places after the one described as [description]. */
    private fun clickBeside(description: String, offset: Int) {
        val nodes = compose.onAllNodes(hasClickAction())
        // Trace: if play/pause is clickable node k, offset -1 clicks node k-1 and offset 1 clicks
        // node k+1.
        nodes[offset + nodes.fetchSemanticsNodes().indexOfFirst {
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true
        }].performClick()
        compose.waitForIdle()
    }

    /** Plays [guids] from the first one, paused, and opens the player screen from the mini player. */
    private fun openPlayer(vararg guids: String) {
        val queue = guids.map { g -> container.library.state.value.tracks.first { it.guid == g } }
        player.play(queue[0], queue)
        player.pause()
        compose.waitForIdle()
        // The first track's title is clicked in the mini player, which opens the full player.
        click(queue[0].title)
        until { shows("正在播放") }
    }

    @Test
    fun tappingATrackRowPlaysItAndTheMiniPlayerShowsIt() {
        search("海岸线")
        click("灯塔")
        until { state.isPlaying && state.currentTrack?.guid == "t-02" }
        // The queue is the list the row was in, in its shown order (t-03, t-02, t-01), and
        // playback starts from the clicked row.
        assertEquals(listOf("t-03", "t-02", "t-01"), state.queue.map { it.guid })
        compose.onNodeWithContentDescription("下一首").assertExists()
    }

    @Test
    fun rowMenuPlaysNextAndPlaysFromThisTrack() {
        search("海岸线")
        click("退潮以后")
        // Pausing keeps the current track fixed while the menus are used.
        player.pause()
        // The rows are t-03, t-02, t-01, so menu 2 is t-01's; play next moves it after the current
        // t-03.
        clickIcon("更多", 2)
        compose.onNodeWithText("下一首").performClick()
        until { state.queue.map { it.guid } == listOf("t-03", "t-01", "t-02") }
        // Menu 1 is t-02's; playing from it makes t-02 current and restores the list order.
        clickIcon("更多", 1)
        compose.onNodeWithText("从这首播放").performClick()
        until { state.currentTrack?.guid == "t-02" && state.queue.map { it.guid } == listOf("t-03", "t-02", "t-01") }
    }

    @Test
    fun playerScreenStepsPlaysPausesSeeksSwitchesModeAndFavourites() {
        fun mode(title: String) {
            clickIcon("播放模式")
            compose.onNodeWithText(title).performClick()
        }
        openPlayer("t-01", "t-02", "t-03")
        // From t-01, the button before play/pause wraps to the last track, t-03. The button after
        // it then leaves t-03 in place, because Sequential does not wrap.
        clickBeside("播放/暂停", -1)
        until { shows("退潮以后") }
        mode("顺序播放")
        clickBeside("播放/暂停", 1)
        assertEquals("t-03" to PlaybackMode.Sequential, state.currentTrack?.guid to state.playbackMode)
        mode("单曲循环")
        clickIcon("播放/暂停")
        until { state.isPlaying }
        // In RepeatOne, play followed by pause stays on t-03.
        clickIcon("播放/暂停")
        until { !state.isPlaying && state.currentTrack?.guid == "t-03" }

        // The slider takes milliseconds: a progress of 1000 seeks ExoPlayer to 1 000 ms.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1_000f) }
        until { player.exoPlayer.currentPosition == 1_000L }
        clickIcon("收藏")
        until { container.library.state.value.favorites.any { it.guid == "t-03" } }
    }

    @Test
    fun queueDialogPlaysAndRemovesRows() {
        openPlayer("t-01", "t-02", "t-03")
        // The clickable after the mode button opens the queue. Its third remove icon drops t-03,
        // and the dialog stays open.
        clickBeside("播放模式", 1)
        clickIcon("移出队列", 2)
        until { state.queue.map { it.guid } == listOf("t-01", "t-02") && shows("播放队列") }
        click("灯塔")
        until { state.currentTrack?.guid == "t-02" }
    }

    @Test
    fun lyricsShowTimedLinesPlainTextOrNone() {
        openPlayer("t-01", "t-05", "t-02")
        click("歌词")
        until { shows("灯塔还亮着") }
        // Timed lyrics show their lines without the timestamps; t-05 shows plain text, and t-02
        // shows the no-lyrics text.
        assertFalse(shows("[00:"))
        player.next()
        player.pause()
        until { shows("We count the stars in threes") }
        player.next()
        player.pause()
        until { shows("暂无歌词") }
    }

    @Test
    fun theLyricListKeepsScrollingToTheActiveLineThroughPositionTicks() {
        openPlayer("t-01")
        click("歌词")
        until { shows("灯塔还亮着") }
        // With autoAdvance off, frames run only when advanced by hand, so the second seek lands
        // while the scroll is running. The last line must still end up displayed, so a tick inside
        // the same line must not cancel the scroll.
        compose.mainClock.autoAdvance = false
        player.seekTo(2_300) // the last line
        waitFor { state.elapsedMs == 2_300L }
        compose.mainClock.advanceTimeByFrame() // the scroll starts
        player.seekTo(2_350) // a tick within the same line
        waitFor { state.elapsedMs == 2_350L }
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("回到岸边").assertIsDisplayed()
    }

    @Test
    fun aCueTrackShowsTheUnsupportedDialogUntilDismissed() {
        search("整轨")
        click("松风集（整轨）")
        // The dialog both reports the failure and names CUE; dismissing it also clears
        // errorMessage.
        until { shows("播放失败") && shows("CUE") }
        compose.onNodeWithText("知道了").performClick()
        until { !shows("播放失败") && state.errorMessage == null }
    }

    @Test
    fun aStreamErrorShowsThePlayerErrorDialog() {
        search("海岸线")
        // With the server closed before the click, the stream request fails and the player error
        // dialog shows.
        server.close()
        click("潮声")
        until { shows("播放失败") }
    }
}
