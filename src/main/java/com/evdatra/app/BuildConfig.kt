package com.evdatra.app

/**
 * Build constants. Maven makes no BuildConfig, so this file stands in for the generated one.
 * BASE_URL and WEB_START_URL can be set for a run or a test with the JVM system properties
 * evdatra.baseUrl and evdatra.webStartUrl (for example to a local server on 127.0.0.1).
 */
object BuildConfig {
    const val DEBUG: Boolean = false
    const val APPLICATION_ID: String = "com.evdatra.app"
    const val BUILD_TYPE: String = "release"
    const val VERSION_CODE: Int = 670
    const val VERSION_NAME: String = "670.0"

    @JvmField
    val BASE_URL: String = System.getProperty("evdatra.baseUrl") ?: "https://primary-site.example"

    @JvmField
    val LEGACY_BASE_URL: String = System.getProperty("evdatra.legacyBaseUrl") ?: "https://legacy-site.example"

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
