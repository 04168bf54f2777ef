package com.evdatra.app

/**
 * Style màn cuộc gọi đến / chưa bắt máy.
 */
object LkIncomingStyle {
    /**
     * These are aliases of the shared Compose tokens, so this screen follows the unified palette.
     */
    val Brand = Lk24hComposeTokensB44.brand
    val BrandDark = Lk24hComposeTokensB44.brandStrong
    val Bg = Lk24hComposeTokensB44.background
    val Card = Lk24hComposeTokensB44.surface
    val Text = Lk24hComposeTokensB44.textPrimary
    val Muted = Lk24hComposeTokensB44.textSecondary
    val Radius = Lk24hComposeTokensB44.cardShape
}
