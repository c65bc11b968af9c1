package com.galmetra.app.data

import java.security.MessageDigest

/**
 * Hashes the UTF-8 bytes into 64 lowercase hex characters.
 */
internal fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }
