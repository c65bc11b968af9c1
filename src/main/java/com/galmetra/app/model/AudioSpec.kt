/*
 * Serializable container and codec strings, each empty when absent.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class AudioSpec(val container: String = "", val codec: String = "")
