/*
 * Tests the app's player (container.player) under Robolectric against a StubNasServer, checking
 * both its state flow and the ExoPlayer beneath it. It covers stepping through the queue, playback
 * modes, queue edits, lyric loading, MIME guessing and error state. Each test logs in first, so
 * track() can find tracks in the loaded library. start() leaves the queue paused, so the test
 * drives every step itself instead of letting a stream end move it on.
 */
package com.galmetra.app.playback

import android.os.Looper
import com.galmetra.app.container
import com.galmetra.app.data.FeiniuException
import com.galmetra.app.logIn
import com.galmetra.app.model.AudioSpec
import com.galmetra.app.model.PlaybackMode
import com.galmetra.app.waitFor
import com.galmetra.stubs.StubNasServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val server = StubNasServer().start()
    /**
     * These getters read through container on each access, so every call sees the latest state
     * value.
     */
    private val player get() = container.player
    private val exo get() = player.exoPlayer
    private val state get() = player.state.value

    /**
     * first() throws if the guid is not in the loaded library.
     */
    private fun track(guid: String) = container.library.state.value.tracks.first { it.guid == guid }
    private fun queueIds() = state.queue.map { it.guid }
    private fun current() = state.currentTrack?.guid

    /** Plays [guids] from the first one, paused, so that the tests step through the queue themselves. */
    private fun start(vararg guids: String) {
        player.play(track(guids[0]), guids.map(::track))
        player.pause()
    }

    @Before
    fun setUp() = logIn(server)

    @After
    fun stop() {
        exo.release()
        server.close()
    }

    @Test
    fun playingARowStreamsWithTheSessionRecordsItAndLoadsLyrics() {
        // The queue keeps the given order, with t-01 in the middle, and playback starts from t-01.
        player.play(track("t-01"), listOf("t-02", "t-01", "t-03").map(::track))
        waitFor { state.isPlaying && state.lyricText.isNotEmpty() }
        val stream = server.requests.first { it.path.endsWith("track/stream") }
        assertEquals("guid=t-01", stream.query)
        // The stream request must carry the logged-in session as a music-token cookie.
        assertTrue(stream.headers["cookie"].orEmpty().startsWith("music-token="))
        assertEquals("t-01", container.appState.recentTracks(state.queue).first().guid)
        assertTrue(state.lyricText.startsWith("[00:00.00]潮水漫过脚印"))
    }

    @Test
    fun nextAndPreviousAtTheEdges() {
        start("t-01", "t-02", "t-03")
        // previous on the first track wraps to the last; the two next calls then go t-03 → t-01 →
        // t-02.
        player.previous()
        assertEquals("t-03", current())
        player.next()
        player.next()
        assertEquals("t-02", current())
        player.seekTo(5_000)
        // At 5 s in, previous restarts the current track at 0 instead of stepping back. The
        // following previous, now at 0, steps to t-01.
        player.previous()
        assertEquals("t-02" to 0L, current() to exo.currentPosition)
        player.previous()
        assertEquals("t-01", current())
    }

    @Test
    fun playbackModesChangeNextAndCycleInOrder() {
        start("t-01", "t-02")
        player.setPlaybackMode(PlaybackMode.RepeatOne)
        player.seekTo(1_000)
        // In RepeatOne, next restarts the current track from 0.
        player.next()
        assertEquals("t-01" to 0L, current() to exo.currentPosition)
        player.setPlaybackMode(PlaybackMode.Sequential)
        player.next()
        // In Sequential, t-01 → t-02, and next on the last track stays there with playWhenReady
        // false.
        player.next()
        assertEquals("t-02" to false, current() to exo.playWhenReady)
        player.setPlaybackMode(PlaybackMode.RepeatAll)
        player.next()
        assertEquals("t-01", current())
        player.setPlaybackMode(PlaybackMode.Shuffle)
        assertTrue(exo.shuffleModeEnabled)
        // Starting from Shuffle, cycling goes RepeatOne, RepeatAll, Sequential and back to
        // Shuffle.
        val order = List(4) { player.cyclePlaybackMode(); state.playbackMode }
        assertEquals(listOf(PlaybackMode.RepeatOne, PlaybackMode.RepeatAll, PlaybackMode.Sequential, PlaybackMode.Shuffle), order)
    }

    @Test
    fun playNextMovesTheTrackAfterTheCurrentAndRemovalKeepsTheCurrent() {
        fun playerIds() = List(exo.mediaItemCount) { exo.getMediaItemAt(it).mediaId.removePrefix("track:") }
        start("t-01", "t-02", "t-03", "t-04")
        player.next()
        // Trace: [1,2,3,4] with current t-02; playNext(t-01) moves it rather than copying it,
        // giving [2,1,3,4], and playNext(t-04) gives [2,4,1,3].
        player.playNext(track("t-01"))
        player.playNext(track("t-04"))
        assertEquals(listOf("t-02", "t-04", "t-01", "t-03"), queueIds())
        assertEquals(queueIds(), playerIds())
        // Indices run in order: 0 is the current track and is kept, 4 and -1 are out of range, and
        // 2 removes t-01, leaving [2,4,3] in both the state and ExoPlayer.
        listOf(0, 4, -1, 2).forEach(player::removeFromQueue)
        assertEquals(listOf("t-02", "t-04", "t-03"), queueIds())
        assertEquals(queueIds(), playerIds())
        player.next()
        assertEquals("t-04", current())
    }

    @Test
    fun aLyricsResultForATrackNoLongerCurrentIsIgnored() {
        start("t-01", "t-05")
        Thread.sleep(500) // the answers for t-01 arrive now and are handled after the switch
        player.next()
        player.pause()
        // The loop pumps the main looper one task at a time, so every lyric state along the way is
        // checked. t-01's timed text, which starts with "[00:", must never show once t-05's plain
        // text is due. The loop gives up after 10 s.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (!state.lyricText.startsWith("Round and round") && System.currentTimeMillis() < end) {
            assertFalse(state.lyricText.startsWith("[00:"))
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        assertTrue(state.lyricText.startsWith("Round and round"))
    }

    @Test
    fun mimeTypeIsGuessedFromContainerThenCodec() {
        fun mime(container: String, codec: String = "") =
            player.mediaItem(track("t-01").copy(audioSpec = AudioSpec(container, codec))).localConfiguration?.mimeType
        // Trace: the container wins when set, case-insensitive and trimmed (" wav " beats codec
        // flac); otherwise the codec decides (ALAC gives audio/mp4, MP3 gives audio/mpeg); both
        // empty give no MIME type.
        assertEquals(
            listOf("audio/flac", "audio/mp4", "audio/aac", "audio/mpeg", "audio/wav", null),
            listOf(mime("FLAC"), mime("", "ALAC"), mime("aac"), mime("", "MP3"), mime(" wav ", "flac"), mime("", "")),
        )
    }

    @Test
    fun aCueTrackGivesTheUnsupportedCueErrorAndPausePauses() {
        start("t-01", "t-02")
        // Playing a cue track sets the error and leaves the current track and queue as they were.
        player.play(track("t-09"))
        assertEquals(FeiniuException.UnsupportedCue.message, state.errorMessage)
        assertEquals("t-01", current())
        // From paused, togglePlayback resumes.
        player.togglePlayback()
        waitFor { state.isPlaying }
        player.pause()
        waitFor { !state.isPlaying }
    }
}
