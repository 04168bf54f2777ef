/*
 * Gives the incoming-call screens their own names for Lk24hComposeTokensB44 colors and shapes, so
 * they follow the shared tokens. Bg2 and CardBg both resolve to Surface.
 */
package com.evdatra.app

/**
 * UI v2 cho màn cuộc gọi đến.
 */
object LkIncomingV2 {
    val brand = Lk24hComposeTokensB44.Brand
    val BrandDark = Lk24hComposeTokensB44.BrandStrong
    val brandSoft = Lk24hComposeTokensB44.BrandSoft
    val bg = Lk24hComposeTokensB44.Background
    val Bg2 = Lk24hComposeTokensB44.Surface
    val text = Lk24hComposeTokensB44.TextPrimary
    val muted = Lk24hComposeTokensB44.TextSecondary
    val CardBg = Lk24hComposeTokensB44.Surface
    val ShapeCard = Lk24hComposeTokensB44.CardShape
    val ShapePill = Lk24hComposeTokensB44.PillShape
    val ShapeBtn = Lk24hComposeTokensB44.ButtonShape
}
