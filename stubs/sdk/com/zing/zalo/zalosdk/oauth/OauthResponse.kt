// Stand-in for the Zalo SDK's sign-in result (see ZaloSDK.kt).
package com.zing.zalo.zalosdk.oauth

class OauthResponse(val oauthCode: String?) {
    override fun toString(): String = "OauthResponse(oauthCode=${if (oauthCode.isNullOrEmpty()) "none" else "set"})"
}
