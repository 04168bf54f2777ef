/*
 * Defines the app's Material 3 theme: a light and a dark colour scheme, a typography scale and a
 * shape set. Lk24hThemeB44 combines them into a MaterialTheme for the content it wraps. The light
 * scheme takes its colours from Lk24hComposeTokensB44, while the dark scheme uses its own literal
 * colours, so changing a token affects only light mode.
 */
package com.evdatra.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Slots not listed here, such as tertiary, keep the Material 3 light defaults. The error colour
 * reuses the Danger token.
 */
private val Lk24hLightColors: ColorScheme = lightColorScheme(
  primary = Lk24hComposeTokensB44.Brand,
  onPrimary = Color.White,
  primaryContainer = Lk24hComposeTokensB44.BrandSoft,
  onPrimaryContainer = Lk24hComposeTokensB44.BrandStrong,
  secondary = Color(0xFF5D626B),
  onSecondary = Color.White,
  background = Lk24hComposeTokensB44.Background,
  onBackground = Lk24hComposeTokensB44.TextPrimary,
  surface = Lk24hComposeTokensB44.Surface,
  onSurface = Lk24hComposeTokensB44.TextPrimary,
  surfaceVariant = Lk24hComposeTokensB44.SurfaceMuted,
  onSurfaceVariant = Lk24hComposeTokensB44.TextSecondary,
  error = Lk24hComposeTokensB44.Danger,
  onError = Color.White,
  outline = Lk24hComposeTokensB44.Outline,
)

/**
 * No token feeds this scheme, so token edits do not reach dark mode. Unlisted slots keep the
 * Material 3 dark defaults.
 */
private val Lk24hDarkColors: ColorScheme = darkColorScheme(
  primary = Color(0xFFFFB4AB),
  onPrimary = Color(0xFF680008),
  primaryContainer = Color(0xFF930012),
  onPrimaryContainer = Color(0xFFFFDAD6),
  secondary = Color(0xFFC8C6CA),
  onSecondary = Color(0xFF303034),
  background = Color(0xFF121316),
  onBackground = Color(0xFFE5E2E6),
  surface = Color(0xFF1A1B1F),
  onSurface = Color(0xFFE5E2E6),
  surfaceVariant = Color(0xFF292A2E),
  onSurfaceVariant = Color(0xFFC9C5CA),
  error = Color(0xFFFFB4AB),
  onError = Color(0xFF690005),
  outline = Color(0xFF938F94),
)

/**
 * Only these seven styles are overridden, all in the platform sans-serif. Other Material styles,
 * such as displayLarge and bodySmall, keep their defaults.
 */
private val Lk24hTypography = Typography(
  headlineLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.ExtraBold,
    fontSize = 26.sp,
    lineHeight = 32.sp,
  ),
  headlineMedium = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
    fontSize = 22.sp,
    lineHeight = 28.sp,
  ),
  titleLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
    fontSize = 19.sp,
    lineHeight = 25.sp,
  ),
  titleMedium = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
    fontSize = 16.sp,
    lineHeight = 22.sp,
  ),
  bodyLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Normal,
    fontSize = 15.sp,
    lineHeight = 22.sp,
  ),
  bodyMedium = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Normal,
    fontSize = 14.sp,
    lineHeight = 20.sp,
  ),
  labelLarge = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = FontWeight.Bold,
    fontSize = 14.sp,
    lineHeight = 18.sp,
  ),
)

/**
 * extraSmall and extraLarge are not set and keep the Material defaults. The medium and large radii
 * match ButtonShape and CardShape in the tokens.
 */
private val Lk24hShapes = Shapes(
  small = RoundedCornerShape(10.dp),
  medium = RoundedCornerShape(14.dp),
  large = RoundedCornerShape(20.dp),
)

/**
 * darkTheme defaults to the system setting, so the scheme follows system changes unless a caller
 * passes a fixed value.
 */
@Composable
fun Lk24hThemeB44(
  darkTheme: Boolean = isSystemInDarkTheme(),
  content: @Composable () -> Unit,
) {
  val colors = if (darkTheme) Lk24hDarkColors else Lk24hLightColors
  // Provides the colours, type and shapes to content through MaterialTheme, so composables inside
  // read them from MaterialTheme rather than from these private values.
  MaterialTheme(
    colorScheme = colors,
    typography = Lk24hTypography,
    shapes = Lk24hShapes,
    content = content,
  )
}
