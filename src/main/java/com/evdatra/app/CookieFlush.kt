/*
 * Persists WebView cookies via flush, swallowing any thrown exception.
 */
package com.evdatra.app

import android.webkit.CookieManager

private class CookieFlush(private val cookieManager: CookieManager) {
    fun run() {
        runCatching { cookieManager.flush() }
    }

}
