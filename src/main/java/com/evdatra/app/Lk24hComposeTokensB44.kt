/*
 * Most of these colours feed the light colour scheme in Lk24hThemeB44, while Success, Warning and
 * the three shapes are not mapped into the theme.
 */
package com.evdatra.app

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Colour and shape tokens shared by the Compose screens.
 */
object Lk24hComposeTokensB44 {
  val Brand = Color(0xFFC62828)
  val BrandStrong = Color(0xFF991B1B)
  val BrandSoft = Color(0xFFFFE8E8)

  val Background = Color(0xFFF6F7F9)
  val Surface = Color(0xFFFFFFFF)
  val SurfaceMuted = Color(0xFFF0F2F5)
  val TextPrimary = Color(0xFF1C2027)
  val TextSecondary = Color(0xFF5F6570)
  val Outline = Color(0xFFE0E3E8)

  val Success = Color(0xFF167945)
  val Warning = Color(0xFFB16800)
  val Danger = Color(0xFFB71C1C)

  val CardShape = RoundedCornerShape(20.dp)
  val ButtonShape = RoundedCornerShape(14.dp)
  /**
   * The radius is far above half of any normal height, and RoundedCornerShape clamps it, so the
   * ends are fully round.
   */
  val PillShape = RoundedCornerShape(999.dp)
}
