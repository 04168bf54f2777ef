package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager

// The web session cookie for native calls to the platform, handed out only for the user the
// app is signed in as.
object PosRemoteCookieBridgeR617Fix1 {
    fun ensureCookieForUser(context: Context, userId: Long): String? {
        val signedIn = context.applicationContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        if (userId <= 0L || signedIn != userId) return null
        return runCatching { CookieManager.getInstance().getCookie(AppConfig.BASE_URL.trimEnd('/')) }.getOrNull()?.trim()?.ifBlank { null }
    }
}
