/*
 * Holds a server address string and an HTTPS on/off choice.
 */
package com.galmetra.app.data

data class EditableServerInput(val address: String, val useHttps: Boolean)
