package com.evdatra.app

/**
 * UI v2 cho màn cuộc gọi đến.
 */
object LkIncomingV2 {
    /**
     * These are aliases of the shared Compose tokens. Bg2 and CardBg both resolve to the same
     * surface colour.
     */
    val Brand = Lk24hComposeTokensB44.brand
    val BrandDark = Lk24hComposeTokensB44.brandStrong
    val BrandSoft = Lk24hComposeTokensB44.brandSoft
    val Bg = Lk24hComposeTokensB44.background
    val Bg2 = Lk24hComposeTokensB44.surface
    val Text = Lk24hComposeTokensB44.textPrimary
    val Muted = Lk24hComposeTokensB44.textSecondary
    val CardBg = Lk24hComposeTokensB44.surface
    val ShapeCard = Lk24hComposeTokensB44.cardShape
    val ShapePill = Lk24hComposeTokensB44.pillShape
    val ShapeBtn = Lk24hComposeTokensB44.buttonShape
}
