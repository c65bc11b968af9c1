/*
 * Playback ordering modes, each paired with a fixed display title string.
 */
package com.galmetra.app.model

enum class PlaybackMode(val title: String) {
    RepeatAll("列表循环"),
    Sequential("顺序播放"),
    Shuffle("随机播放"),
    RepeatOne("单曲循环")
}
