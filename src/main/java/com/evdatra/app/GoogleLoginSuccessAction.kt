/*
 * Handles a successful Google login by showing a toast and loading the given URL into mainWebView,
 * or warning when the URL is empty.
 */
package com.evdatra.app

import android.widget.Toast

fun MainActivity.googleLoginSuccessAction(loginUrl: String) {
    if (loginUrl.isNotEmpty()) {
        Toast.makeText(this@googleLoginSuccessAction, "Đăng nhập Google thành công", Toast.LENGTH_SHORT).show()
        // If mainWebView is null, the success toast still shows but nothing loads.
        mainWebView?.loadUrl(loginUrl)
    } else Toast.makeText(this@googleLoginSuccessAction, "Thiếu login_url từ server", Toast.LENGTH_SHORT).show()
}
