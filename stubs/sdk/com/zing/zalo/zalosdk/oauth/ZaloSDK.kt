// Stand-in for the Zalo SDK's sign-in entry point (a sign-in service that no registry serves).
// It reports that no Zalo app is installed, so the app takes its web fallback; a test can hand in
// the OAuth code that the next sign-in delivers.
package com.zing.zalo.zalosdk.oauth

import android.app.Activity
import android.content.Intent

class ZaloSDK private constructor() {
    private var pendingOauthCode: String? = null

    /** Test hook: the next sign-in completes with this code instead of failing. */
    fun setPendingOauthCode(code: String?) {
        pendingOauthCode = code
    }

    fun authenticateZaloWithAuthenType(activity: Activity, via: LoginVia, codeChallenge: String, listener: OAuthCompleteListener) {
        val code = pendingOauthCode
        if (code != null) {
            pendingOauthCode = null
            listener.onGetOAuthComplete(OauthResponse(code))
            return
        }
        when (via) {
            LoginVia.WEB -> listener.onAuthenError(ERROR_WEB_LOGIN_UNAVAILABLE, "Zalo web login is not available")
            else -> listener.onAuthenError(ERROR_APP_NOT_INSTALLED, "Zalo app is not installed")
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false

    companion object {
        const val ERROR_APP_NOT_INSTALLED = -1001
        const val ERROR_WEB_LOGIN_UNAVAILABLE = -1002

        @JvmField
        val Instance = ZaloSDK()
    }
}
