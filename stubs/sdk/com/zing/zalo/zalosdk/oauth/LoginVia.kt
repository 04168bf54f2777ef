// Stand-in for the Zalo SDK's login route (see ZaloSDK.kt).
package com.zing.zalo.zalosdk.oauth

enum class LoginVia { APP, WEB, APP_OR_WEB }
