package com.evdatra.app

/**
 * Central config.
 *
 * - Values come from BuildConfig when available; otherwise fallback defaults.
 * - This avoids hard build failures when BuildConfig fields aren't defined (SAFE).
 */
object AppConfig {

    @JvmField
    val BASE_URL: String = getStringField("BASE_URL", "https://primary-site.example")
    // Legacy domain; falls back to the default when BuildConfig lacks it.
    @JvmField
    val LEGACY_BASE_URL: String = getStringField("LEGACY_BASE_URL", "https://legacy-site.example")
    @JvmField
    val GOOGLE_WEB_CLIENT_ID: String = getStringField("GOOGLE_WEB_CLIENT_ID", "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")

    /**
     * These default to BuildConfig.DEBUG, so debug builds get them on unless BuildConfig overrides
     * them.
     */
    @JvmField
    val VERBOSE_LOGS: Boolean = getBoolField("VERBOSE_LOGS", BuildConfig.DEBUG)
    @JvmField
    val WEBVIEW_DEBUGGING: Boolean = getBoolField("WEBVIEW_DEBUGGING", BuildConfig.DEBUG)
    @JvmField
    val FORCE_NO_CACHE: Boolean = getBoolField("FORCE_NO_CACHE", BuildConfig.DEBUG)
    @JvmField
    val ENABLE_FULL_SCREEN_CALL: Boolean = getBoolField("ENABLE_FULL_SCREEN_CALL", true)

    /**
     * The field is looked up by reflection so that the build still compiles when BuildConfig lacks
     * it. A missing field, a non-String value or any Throwable yields the default.
     */
    private fun getStringField(name: String, def: String): String {
        return try {
            val f = BuildConfig::class.java.getField(name)
            (f.get(null) as? String) ?: def
        } catch (_: Throwable) {
            def
        }
    }

    /**
     * Accepts both a primitive and a boxed Boolean. Any other type, or a missing field, gives the
     * default.
     */
    private fun getBoolField(name: String, def: Boolean): Boolean {
        return try {
            val f = BuildConfig::class.java.getField(name)
            when (val v = f.get(null)) {
                is Boolean -> v
                is java.lang.Boolean -> v.booleanValue()
                else -> def
            }
        } catch (_: Throwable) {
            def
        }
    }
}
