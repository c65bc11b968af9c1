package com.galmetra.app.ui

import kotlinx.serialization.Serializable

/**
 * 远程配置 —— 目前只有 QQ 群号，缺省为空。
 */
@Serializable
data class RemoteConfig(
    val qqGroupNumber: String = "",
)
