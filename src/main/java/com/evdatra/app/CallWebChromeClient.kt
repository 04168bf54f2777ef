package com.evdatra.app

import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * Chrome client of the in-call WebView. The call page gets the camera and microphone only for its
 * own trusted origin and only what the app already holds (the call screen asks for the Android
 * permissions before it opens the page).
 */
class CallWebChromeClient(
    private val owner: ComponentActivity,
    private val activity: IncomingCallActivity,
) : WebChromeClient() {

    /** The top-level URL the view last reported, which a permission request must match. */
    private var topLevelUrl: String? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        topLevelUrl = view?.url ?: topLevelUrl
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        if (request == null) return
        owner.runOnUiThread {
            val resources = WebViewPermissionOriginBindingB39.grantableMediaResources(
                request.origin?.toString(),
                topLevelUrl,
                request.resources,
                activity.isCameraGranted(),
                activity.isMicGranted()
            )
            // Nothing grantable is denied at once, so the page is never left waiting.
            if (resources.isEmpty() || owner.isFinishing) {
                runCatching { request.deny() }
            } else {
                runCatching { request.grant(resources) }.onFailure { runCatching { request.deny() } }
            }
        }
    }
}
