/*
 * Runs JavaScript in the given WebView only if the activity is alive and still holds it as main;
 * failures are swallowed.
 */
package com.evdatra.app

import android.webkit.WebView

class EvaluateJsIfCurrent(
    private val activity: MainActivity,
    private val target: WebView,
    private val js: String,
) {
    suspend operator fun invoke() {
        if (!activity.isFinishing && !activity.isDestroyed && activity.mainWebView == target) {
            runCatching { target.evaluateJavascript(js, null) }
        }
    }
}
