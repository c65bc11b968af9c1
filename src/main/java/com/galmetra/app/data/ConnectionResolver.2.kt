package com.galmetra.app.data

import java.security.MessageDigest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Missing key or non-array value gives an empty list, and JSON nulls are dropped. A nested object
 * or array element makes jsonPrimitive throw.
 */
internal fun JsonObject.strings(name: String): List<String> =
    (get(name) as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()

/**
 * Hashes the UTF-8 bytes into 32 lowercase hex characters, two per byte.
 */
internal fun String.md5(): String =
    MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }
