/*
 * Builds Material 3 typography on the bundled LkSans family and overrides six text styles, while
 * the styles not passed keep Material defaults.
 */
@file:JvmName("TypeKt")

package com.evdatra.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evdatra.app.R

/**
 * The regular file serves Normal, and the bold file serves both SemiBold and Bold, so those
 * weights render alike. Medium has no declared font, so Compose picks the nearest declared one.
 */
val LkSans = FontFamily(
    Font(R.font.lk_sans_regular, FontWeight.Normal, FontStyle.Normal),
    Font(R.font.lk_sans_bold, FontWeight.SemiBold, FontStyle.Normal),
    Font(R.font.lk_sans_bold, FontWeight.Bold, FontStyle.Normal)
)

/**
 * Body and label styles add 0.2sp letter spacing, and titles use 0sp. Line heights run 4 to 8sp
 * above font size, e.g. bodyLarge is 16sp text on 24sp lines.
 */
val Typography = Typography(
    titleLarge = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp, letterSpacing = 0.sp),
    titleMedium = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp, letterSpacing = 0.sp),
    bodyLarge = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.Normal, fontSize = 16.sp, lineHeight = 24.sp, letterSpacing = 0.2.sp),
    bodyMedium = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.Normal, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.2.sp),
    bodySmall = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp, letterSpacing = 0.2.sp),
    labelLarge = TextStyle(fontFamily = LkSans, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp, letterSpacing = 0.2.sp)
)
