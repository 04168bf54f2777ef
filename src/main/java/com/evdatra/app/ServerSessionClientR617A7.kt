package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager

/**
 * R617 A7 server session: the server base URL, this installation's id and the signed-in
 * session cookie that the WebView holds for that base.
 */
object ServerSessionClientR617A7 {
    val BASE_URL: String get() = AppConfig.BASE_URL

    /** The installation id of the device key, created on first use. */
    fun ensureInstallationId(context: Context): String =
        PosOfflineDeviceKeyStoreR617A2.descriptor(context.applicationContext).installationId

    /** The WebView's cookie header for [BASE_URL]; "" when there is none. */
    fun sessionCookie(context: Context): String {
        context.applicationContext
        return runCatching { CookieManager.getInstance().getCookie(BASE_URL) }.getOrNull().orEmpty().trim()
    }
}
