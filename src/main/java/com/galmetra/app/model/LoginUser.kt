/*
 * Serializable user identity whose missing guid or name decode as empty strings.
 */
package com.galmetra.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginUser(val guid: String = "", val name: String = "")
