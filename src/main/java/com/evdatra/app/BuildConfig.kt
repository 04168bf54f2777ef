package com.evdatra.app

/**
 * Build constants. Maven makes no BuildConfig, so this file stands in for the generated one.
 * BASE_URL, BACKEND_URL, PORTAL_URL, APP_URL and WEB_START_URL can be set for a run or a test with
 * the JVM system properties evdatra.baseUrl, evdatra.backendUrl, evdatra.portalUrl, evdatra.appUrl
 * and evdatra.webStartUrl (for example to the local backend stand-in on 127.0.0.1).
 */
object BuildConfig {
    const val DEBUG: Boolean = false
    const val VERSION_CODE: Int = 670
    const val VERSION_NAME: String = "670.0"

    @JvmField
    val BASE_URL: String = System.getProperty("evdatra.baseUrl") ?: "https://primary-site.example"

    @JvmField
    val LEGACY_BASE_URL: String = System.getProperty("evdatra.legacyBaseUrl") ?: "https://legacy-site.example"

    /** The push-registration host that MainActivity and PushUnregisterRequest name. */
    @JvmField
    val BACKEND_URL: String = System.getProperty("evdatra.backendUrl") ?: "https://backend.example"

    /** The portal host of Google sign-in, the Zalo session cookie and the call pages. */
    @JvmField
    val PORTAL_URL: String = System.getProperty("evdatra.portalUrl") ?: "https://portal.example"

    /** The web app host whose cookies the live room's JSON requests carry (PerformJsonRequest). */
    @JvmField
    val APP_URL: String = System.getProperty("evdatra.appUrl") ?: "https://app.example"

    // Google's API host (Drive backup); read on each use, so a run or test can point it elsewhere.
    val GOOGLE_APIS_BASE_URL: String get() = System.getProperty("evdatra.googleApisBaseUrl") ?: "https://www.googleapis.com"

    @JvmField
    val WEB_START_URL: String = System.getProperty("evdatra.webStartUrl") ?: "https://shop.example/"

    @JvmField
    val GOOGLE_WEB_CLIENT_ID: String = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    @JvmField
    val VERBOSE_LOGS: Boolean = DEBUG

    @JvmField
    val WEBVIEW_DEBUGGING: Boolean = DEBUG

    @JvmField
    val FORCE_NO_CACHE: Boolean = DEBUG

    @JvmField
    val ENABLE_FULL_SCREEN_CALL: Boolean = true
}
