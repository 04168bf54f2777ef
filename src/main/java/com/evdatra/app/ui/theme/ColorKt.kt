/*
 * Defines six fixed ARGB colours: an 80-suffixed and a 40-suffixed set of purple, purple-grey and
 * pink.
 */
@file:JvmName("ColorKt")

package com.evdatra.app.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey80 = Color(0xFFCCC2DC)
val Pink80 = Color(0xFFEFB8C8)

val Purple40 = Color(0xFF6650a4)
val PurpleGrey40 = Color(0xFF625b71)
val Pink40 = Color(0xFF7D5260)
