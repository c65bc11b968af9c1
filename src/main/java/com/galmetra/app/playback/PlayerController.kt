/*
 * Wraps a Media3 ExoPlayer and mirrors its playlist as a list of Track objects inside a StateFlow
 * snapshot, so player indices can be mapped back to tracks. play() replaces both lists together,
 * and playNext and removeFromQueue edit them in step, which keeps the state queue's indices equal
 * to the player's media item indices. A coroutine polls the player every 500 ms to publish
 * position and report listening progress to the app state store. Lyrics are fetched asynchronously
 * for each new track and discarded if the track changed in the meantime, and PlaybackMode is
 * translated into ExoPlayer's shuffle and repeat settings.
 */
package com.galmetra.app.playback

import android.content.Context
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.galmetra.app.data.AppStateStore
import com.galmetra.app.data.FeiniuApiClient
import com.galmetra.app.data.FeiniuException
import com.galmetra.app.model.PlaybackMode
import com.galmetra.app.model.Track
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerController(
    context: Context,
    private val api: FeiniuApiClient,
    private val appState: AppStateStore,
) : Player.Listener {
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling its siblings, such as
     * the progress loop, and Main.immediate runs player calls and state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Headers are read per data source so that credential changes apply to new streams.
    private val dynamicHttpFactory = DataSource.Factory {
        // A new HTTP source is built on each createDataSource call, and redirects that switch
        // between http and https are not followed.
        DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(false)
            .setDefaultRequestProperties(api.currentHeaders())
            .createDataSource()
    }
    /**
     * DefaultDataSource sends http(s) URIs to the dynamic HTTP factory and other schemes to its
     * local sources.
     */
    private val mediaSourceFactory = DefaultMediaSourceFactory(context)
        .setDataSourceFactory(DefaultDataSource.Factory(context, dynamicHttpFactory))

    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context)
        .setMediaSourceFactory(mediaSourceFactory)
        .build()

    private val _state = MutableStateFlow(PlayerSnapshot())
    val state: StateFlow<PlayerSnapshot> = _state.asStateFlow()
    private var progressJob: Job? = null

    init {
        // Passing true lets the player manage audio focus itself.
        exoPlayer.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
            true,
        )
        // Playback pauses when audio output becomes noisy, for example when headphones are
        // unplugged.
        exoPlayer.setHandleAudioBecomingNoisy(true)
        exoPlayer.addListener(this)
        applyPlaybackMode(PlaybackMode.RepeatAll)
        // Polls the player every 500 ms to publish position and duration.
        progressJob = scope.launch {
            while (isActive) {
                val current = _state.value
                _state.value = current.copy(
                    isPlaying = exoPlayer.isPlaying,
                    elapsedMs = exoPlayer.currentPosition.coerceAtLeast(0),
                    durationMs = exoPlayer.duration.takeIf { it > 0 } ?: current.currentTrack?.durationMs ?: 0L,
                )
                // The track comes from the snapshot read before this update, and the 0.5 passed
                // here matches the 500 ms delay below.
                if (exoPlayer.isPlaying && current.currentTrack != null) {
                    appState.recordProgress(current.currentTrack, 0.5)
                }
                delay(500)
            }
        }
    }

    fun play(track: Track, tracks: List<Track>? = null) {
        // Cue tracks only set an error message, and the player is left as it was.
        if (track.isCue) {
            _state.value = _state.value.copy(errorMessage = FeiniuException.UnsupportedCue.message)
            return
        }
        // A null or empty list falls back to a queue holding just this track.
        val queue = tracks?.takeIf { it.isNotEmpty() } ?: listOf(track)
        // If the track's guid is absent from the list, -1 is coerced to 0, so playback starts at
        // the list's first item and that item becomes currentTrack.
        val startIndex = queue.indexOfFirst { it.guid == track.guid }.coerceAtLeast(0)
        // The queue is published before setMediaItems so that onMediaItemTransition reads the new
        // queue.
        _state.value = _state.value.copy(queue = queue, currentTrack = queue[startIndex], lyricText = "", lyricOffsetMs = 0, errorMessage = null)
        exoPlayer.setMediaItems(queue.map { mediaItem(it) }, startIndex, 0L)
        exoPlayer.prepare()
        exoPlayer.play()
        // Start and lyrics are handled here because the transition listener skips
        // PLAYLIST_CHANGED.
        appState.recordStarted(queue[startIndex])
        loadLyrics(queue[startIndex])
    }

    fun togglePlayback() {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
    }

    fun pause() { exoPlayer.pause() }

    /**
     * With RepeatOne the current track restarts instead of advancing. In Sequential mode at the
     * last item, the track pauses and rewinds to its start.
     */
    fun next() {
        val mode = _state.value.playbackMode
        if (mode == PlaybackMode.RepeatOne) {
            exoPlayer.seekTo(0)
            exoPlayer.play()
        } else if (exoPlayer.hasNextMediaItem()) {
            exoPlayer.seekToNextMediaItem()
            exoPlayer.play()
        } else if (mode == PlaybackMode.RepeatAll && exoPlayer.mediaItemCount > 0) {
            exoPlayer.seekTo(0, 0)
            exoPlayer.play()
        } else {
            exoPlayer.pause()
            exoPlayer.seekTo(0)
        }
    }

    fun previous() {
        // More than 4 s into a track, this restarts it. Otherwise it moves to the previous item,
        // or from the first item it wraps to the last.
        if (exoPlayer.currentPosition > 4_000) {
            exoPlayer.seekTo(0)
        } else if (exoPlayer.hasPreviousMediaItem()) {
            exoPlayer.seekToPreviousMediaItem()
        } else if (exoPlayer.mediaItemCount > 0) {
            exoPlayer.seekTo(exoPlayer.mediaItemCount - 1, 0)
        }
    }

    /**
     * Negative positions are clamped to 0, and the upper bound is left to the player.
     */
    fun seekTo(valueMs: Long) = exoPlayer.seekTo(valueMs.coerceAtLeast(0))

    fun playNext(track: Track) {
        val current = _state.value
        if (current.queue.isEmpty()) {
            play(track)
            return
        }
        // Any existing entry with the same guid, except the playing one, is dropped from the state
        // queue and the player before the track is reinserted after the current one.
        val playing = exoPlayer.currentMediaItemIndex
        // Example: queue [C, A, B] playing index 2, playNext(C) keeps [A, B], removes player item
        // 0, and inserts C at the new current index 1 + 1, giving [A, B, C].
        val updated = current.queue.filterIndexed { i, it -> i == playing || it.guid != track.guid }.toMutableList()
        // Indices are removed from highest to lowest so that each removal leaves the lower pending
        // indices valid.
        current.queue.indices.reversed().filter { it != playing && current.queue[it].guid == track.guid }.forEach(exoPlayer::removeMediaItem)
        // The index is clamped to the queue's bounds.
        val insertionIndex = (exoPlayer.currentMediaItemIndex + 1).coerceIn(0, updated.size)
        updated.add(insertionIndex, track)
        _state.value = current.copy(queue = updated)
        exoPlayer.addMediaItem(insertionIndex, mediaItem(track))
    }

    fun removeFromQueue(index: Int) {
        // The playing item cannot be removed, and the same index is dropped from the state and the
        // player to keep them aligned.
        if (index !in _state.value.queue.indices || index == exoPlayer.currentMediaItemIndex) return
        val updated = _state.value.queue.toMutableList().also { it.removeAt(index) }
        _state.value = _state.value.copy(queue = updated)
        exoPlayer.removeMediaItem(index)
    }

    fun setPlaybackMode(mode: PlaybackMode) {
        // The state changes first, then the player settings.
        _state.value = _state.value.copy(playbackMode = mode)
        applyPlaybackMode(mode)
    }

    fun cyclePlaybackMode() {
        val values = PlaybackMode.entries
        val index = values.indexOf(_state.value.playbackMode)
        // Modes cycle in enum declaration order, wrapping from the last back to the first.
        setPlaybackMode(values[(index + 1) % values.size])
    }

    fun clearError() { _state.value = _state.value.copy(errorMessage = null) }

    /**
     * Each item streams from the API by guid, and the album title falls back to a fixed string
     * when the track has no album.
     */
    fun mediaItem(track: Track): MediaItem = MediaItem.Builder()
        .setMediaId("track:${track.guid}")
        .setUri(api.streamUrl(track.guid).toString())
        .setMimeType(trackMimeType(track))
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artistName)
                .setAlbumTitle(track.album?.name ?: "肥妞音乐")
                .setArtworkUri(track.coverId?.let { coverUri(it, 800) })
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .build(),
        )
        .build()

    // Guesses the MIME type from the container, falling back to the codec name.
    private fun trackMimeType(track: Track): String? {
        // The container wins unless blank. Locale.ROOT keeps lowercasing independent of the device
        // locale, so a codec of " FLAC" becomes "flac" and then "audio/flac". The first matching
        // substring decides, and null leaves the type unset.
        val value = track.audioSpec.container.ifBlank { track.audioSpec.codec }.trim().lowercase(Locale.ROOT)
        return when {
            value.contains("flac") -> "audio/flac"
            value.contains("alac") -> "audio/mp4"
            value.contains("mp3") || value.contains("mpeg") -> "audio/mpeg"
            value.contains("aac") -> "audio/aac"
            value.contains("m4a") || value.contains("mp4") -> "audio/mp4"
            value.contains("ogg") || value.contains("vorbis") -> "audio/ogg"
            value.contains("opus") -> "audio/opus"
            value.contains("wav") || value.contains("wave") -> "audio/wav"
            value.contains("aiff") || value.contains("aif") -> "audio/aiff"
            value.contains("ape") -> "audio/ape"
            else -> null
        }
    }

    /**
     * Returns null when there is no current configuration or when building or parsing the URL
     * throws.
     */
    fun coverUri(coverId: String, size: Int): Uri? = runCatching {
        api.currentConfiguration()?.apiUrl("static/cover", mapOf("coverId" to coverId, "size" to size.toString()))?.let { Uri.parse(it.toString()) }
    }.getOrNull()

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The player index is looked up in the state queue, and getOrNull yields a null track if
        // the two have fallen out of step.
        val index = exoPlayer.currentMediaItemIndex
        val track = _state.value.queue.getOrNull(index)
        _state.value = _state.value.copy(currentTrack = track, elapsedMs = 0, lyricText = "", lyricOffsetMs = 0)
        // A new queue from play() is recorded and its lyrics loaded there, not twice.
        if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) track?.let { appState.recordStarted(it); loadLyrics(it) }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Pushed at once rather than waiting for the next poll.
        _state.value = _state.value.copy(isPlaying = isPlaying)
    }

    override fun onPlayerError(error: PlaybackException) {
        // A fixed fallback message is used when the exception has no localized message.
        _state.value = _state.value.copy(errorMessage = error.localizedMessage ?: "播放失败")
    }

    private fun applyPlaybackMode(mode: PlaybackMode) {
        exoPlayer.shuffleModeEnabled = mode == PlaybackMode.Shuffle
        exoPlayer.repeatMode = when (mode) {
            PlaybackMode.RepeatOne -> Player.REPEAT_MODE_ONE
            // Shuffle also repeats all, so the shuffled order wraps instead of stopping.
            PlaybackMode.RepeatAll, PlaybackMode.Shuffle -> Player.REPEAT_MODE_ALL
            PlaybackMode.Sequential -> Player.REPEAT_MODE_OFF
        }
    }

    private fun loadLyrics(track: Track) {
        scope.launch {
            // A failed request becomes null, which ends up as empty lyric text with offset 0.
            val response = runCatching { api.lyrics(track.guid) }.getOrNull()
            // Ignore results for a track that is no longer current.
            if (_state.value.currentTrack?.guid != track.guid) return@launch
            // The preferred document is matched by guid, then the first document is used, then
            // none.
            val document = response?.preferred?.let { preferred -> response.list.firstOrNull { it.guid == preferred } }
                ?: response?.list?.firstOrNull()
            _state.value = _state.value.copy(lyricText = document?.content.orEmpty(), lyricOffsetMs = document?.offset ?: 0L)
        }
    }
}
