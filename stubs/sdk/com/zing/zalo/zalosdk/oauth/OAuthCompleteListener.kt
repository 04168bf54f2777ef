// Stand-in for the Zalo SDK's sign-in callback (see ZaloSDK.kt).
package com.zing.zalo.zalosdk.oauth

open class OAuthCompleteListener {
    open fun onGetOAuthComplete(response: OauthResponse?) {}

    open fun onAuthenError(errorCode: Int, message: String?) {}
}
