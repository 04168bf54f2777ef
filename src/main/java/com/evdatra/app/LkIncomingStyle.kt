package com.evdatra.app

/**
 * Style màn cuộc gọi đến / chưa bắt máy.
 */
object LkIncomingStyle {
    /**
     * These are aliases of the shared Compose tokens, so this screen follows the unified palette.
     */
    val Brand = Lk24hComposeTokensB44.Brand
    val BrandDark = Lk24hComposeTokensB44.BrandStrong
    val Bg = Lk24hComposeTokensB44.Background
    val Card = Lk24hComposeTokensB44.Surface
    val Text = Lk24hComposeTokensB44.TextPrimary
    val Muted = Lk24hComposeTokensB44.TextSecondary
    val Radius = Lk24hComposeTokensB44.CardShape
}
