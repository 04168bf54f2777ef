package com.evdatra.app

import android.webkit.CookieManager
import android.widget.Toast

private fun MainActivity.onZaloLoginSucceeded(jwt: String, redirect: String?) {
    val cm = CookieManager.getInstance()
    cm.setAcceptCookie(true)
    // Path=/ makes the WebView send lk_jwt on every portal page.
    cm.setCookie(BuildConfig.PORTAL_URL, "lk_jwt=$jwt; Path=/")
    cm.flush()
    Toast.makeText(this, "Đăng nhập Zalo thành công", Toast.LENGTH_SHORT).show()
    registerPushTokenIfPossible()
    // A null redirect opens the root. A path starting with "/" is appended to the portal origin, and
    // anything else opens the root.
    val target = if (redirect?.startsWith("/") == true) "${BuildConfig.PORTAL_URL}$redirect" else "${BuildConfig.PORTAL_URL}/"
    mainWebView?.loadUrl(target)
}
