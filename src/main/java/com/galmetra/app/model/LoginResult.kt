/*
 * Serializable login response holding a user token and an optional user; absent fields decode as
 * empty string and null.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResult(val userToken: String = "", val user: LoginUser? = null)
