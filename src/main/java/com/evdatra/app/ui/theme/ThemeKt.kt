@file:JvmName("ThemeKt")

package com.evdatra.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.evdatra.app.Lk24hThemeB44

/**
 * Only darkTheme and content are passed on to Lk24hThemeB44.
 */
@Composable
fun EvdatraTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    // Accepted for compatibility; not used by the theme
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) { Lk24hThemeB44(darkTheme, content) }
