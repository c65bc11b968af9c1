/*
 * Defines two overlay values, Settings and Player, as enum constants.
 */
package com.galmetra.app.ui

enum class Overlay { Settings, Player }
