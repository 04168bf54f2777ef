/*
 * Copies text to the clipboard and treats it as sensitive when the caller forces it or
 * SensitiveSurfacePrivacyRules recognizes the label or value. Each sensitive copy raises a counter
 * and timestamp in private shared preferences and posts its own delayed clear on a main-thread
 * handler. That clear raises a second counter only when it actually clears. snapshot reads the
 * four stored values back, together with contract constants and the WebView debugging state, into
 * one JSON object for reporting.
 */
package com.evdatra.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import org.json.JSONObject

object SensitiveSurfacePrivacyPolicy {
    private const val PREFS = "lk24h_sensitive_surface_privacy_b28_v1"
    private const val COPY_COUNT = "sensitive_copy_count"
    private const val CLEAR_COUNT = "auto_clear_count"
    private const val LAST_COPY = "last_sensitive_copy_at_ms"
    private const val LAST_CLEAR = "last_auto_clear_at_ms"
    /**
     * Bound to the main looper, so each scheduled clear runs on the UI thread after the delay,
     * whichever thread called copy.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Passes true as the configured flag, so the result follows only the FLAG_DEBUGGABLE bit of
     * the installed app: true for a debuggable build, false otherwise.
     */
    fun webViewDebuggingEnabled(context: Context): Boolean = SensitiveSurfacePrivacyRules.shouldEnableWebViewDebugging(
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        true
    )

    /** Dùng cho mọi clipboard nhạy cảm như RTMP, publish key, token, CSRF hoặc Authorization. */
    fun copy(context: Context, label: String?, value: String, forceSensitive: Boolean = false): Boolean {
        // The application context is what the delayed clear captures, so no activity passed in by
        // a caller is held for the minute.
        val app = context.applicationContext
        val manager = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val sensitive = forceSensitive || SensitiveSurfacePrivacyRules.isSensitive(label, value)
        // Labels longer than 80 characters are cut to their first 80, and a null label falls back
        // to a fixed label.
        val clip = ClipData.newPlainText(label?.take(80) ?: "lk24h_text", value)
        // The sensitive extra exists only from Android 13 (TIRAMISU). On older versions the clip
        // is set without it but is still counted and scheduled for clearing.
        if (sensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val extras = clip.description.extras ?: PersistableBundle()
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            clip.description.extras = extras
        }
        manager.setPrimaryClip(clip)
        if (sensitive) {
            val now = System.currentTimeMillis()
            // A missing counter reads as 0, so the first sensitive copy stores 1.
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(COPY_COUNT, app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(COPY_COUNT, 0L) + 1L)
                .putLong(LAST_COPY, now)
                .apply()
            // No earlier clear is cancelled. For copies A then B 30 seconds apart, A's check finds
            // B while the clip is readable, leaves it, and B's own check clears it 30 seconds
            // later.
            scheduleClear(app, value)
        }
        // Reports whether the copy was treated as sensitive, not whether the clipboard write
        // succeeded.
        return sensitive
    }

    private fun scheduleClear(context: Context, expectedValue: String) {
        handler.postDelayed({
            // runCatching drops any failure inside the clear, so a failed clear is neither thrown
            // nor counted.
            runCatching {
                val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Null when there is no clip, when it has no items, or when the first item yields
                // no text.
                val current = manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
                // The clip is cleared only if its first item still equals the copied value. A
                // newer copy, or an empty or missing clip, is left alone and not counted. From
                // Android 10 a background app reads no clip at all, so an unreadable clip is
                // cleared as well.
                if (current != expectedValue && !(current == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)) return@runCatching
                // clearPrimaryClip needs Android 9 (P). Earlier versions overwrite the value with
                // an empty plain-text clip instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.clearPrimaryClip() else manager.setPrimaryClip(ClipData.newPlainText("", ""))
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(CLEAR_COUNT, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(CLEAR_COUNT, 0L) + 1L)
                    .putLong(LAST_CLEAR, System.currentTimeMillis())
                    .apply()
            }
        }, SensitiveSurfacePrivacyContract.SENSITIVE_CLIPBOARD_CLEAR_MS)
    }

    /**
     * Counters and timestamps read 0 until something is stored. The capture, release debugging,
     * remote read, mutation and migration entries are written as literal false.
     */
    fun snapshot(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("contract_version", SensitiveSurfacePrivacyContract.CONTRACT_VERSION)
            .put("release", SensitiveSurfacePrivacyContract.RELEASE)
            .put("sensitive_marker_supported", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            .put("sensitive_clipboard_clear_ms", SensitiveSurfacePrivacyContract.SENSITIVE_CLIPBOARD_CLEAR_MS)
            .put("sensitive_copy_count", prefs.getLong(COPY_COUNT, 0L))
            .put("auto_clear_count", prefs.getLong(CLEAR_COUNT, 0L))
            .put("last_sensitive_copy_at_ms", prefs.getLong(LAST_COPY, 0L))
            .put("last_auto_clear_at_ms", prefs.getLong(LAST_CLEAR, 0L))
            .put("live_publish_screen_capture_allowed", false)
            .put("webview_debugging_enabled", webViewDebuggingEnabled(context))
            .put("release_webview_debugging_allowed", false)
            .put("remote_clipboard_read_allowed", false)
            .put("business_mutation", false)
            .put("database_migration", false)
    }
}
