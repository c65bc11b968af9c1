/*
 * Serializable generic page of items; total falls back to list size when not supplied.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class PageList<T>(val list: List<T> = emptyList(), val total: Int = list.size)
