/*
 * Remembers the last web route the user visited and reopens it after the activity is recreated or
 * the app is updated, storing only a sanitized path on one fixed host. onAppLaunch and
 * onPackageReplaced set a pending-restore flag when an update is detected. saveWebViewState and
 * recordTrustedRoute store sanitized routes in the saved-state bundle and in shared preferences.
 * restoreWebViewState prefers the bundle route; otherwise it consumes the flag once and reloads
 * the stored route if it is younger than the TTL. snapshot reports this state as JSON.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import org.json.JSONObject
import java.net.URI
import java.util.Locale

internal object RuntimeContinuityGuard {

    private const val PREFS = "lk24h_runtime_continuity_b20"

    private const val PREF_LAST_ROUTE = "last_safe_route"

    private const val PREF_LAST_ROUTE_AT = "last_safe_route_at_ms"

    private const val PREF_LAST_VERSION = "last_version_code"

    private const val PREF_PREVIOUS_VERSION = "previous_version_code"

    private const val PREF_PENDING_UPGRADE_RESTORE = "pending_upgrade_restore"

    private const val PREF_LAST_PACKAGE_REPLACED_AT = "last_package_replaced_at_ms"

    private const val PREF_LAST_RESTORE_MODE = "last_restore_mode"

    private const val PREF_LAST_RESTORE_AT = "last_restore_at_ms"

    fun onAppLaunch(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rolloutPrevious = app.getSharedPreferences(
            "lk24h_release_rollout_guard_v1",
            Context.MODE_PRIVATE
        ).getInt("decision_current", 0)
        // If no version is stored yet, the rollout guard's value is used instead. For example,
        // stored 0 and rollout 688 give previous 688, which differs from 689, so the launch counts
        // as an upgrade. If both are 0, it is not an upgrade.
        val previous = prefs.getInt(PREF_LAST_VERSION, 0).takeIf { it > 0 } ?: rolloutPrevious
        // Current version code of this build
        val current = 689
        val upgraded = previous > 0 && previous != current

        // The flag is only ever set here; restoreWebViewState is what clears it.
        prefs.edit().apply {
            putInt(PREF_PREVIOUS_VERSION, previous)
            putInt(PREF_LAST_VERSION, current)
            if (upgraded) {
                putBoolean(PREF_PENDING_UPGRADE_RESTORE, true)
            }
        }.apply()
    }

    /**
     * Marks a pending restore unconditionally, whatever the version codes say.
     */
    fun onPackageReplaced(context: Context) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(PREF_PENDING_UPGRADE_RESTORE, true)
            .putLong(PREF_LAST_PACKAGE_REPLACED_AT, System.currentTimeMillis())
            .apply()
        // Scheduling failures are ignored.
        runCatching { BackgroundTaskScheduler.ensureScheduled(app, false) }
    }

    /**
     * If the current URL does not pass sanitizeRoute, nothing is stored in either the bundle or
     * the preferences.
     */
    fun saveWebViewState(context: Context, outState: Bundle, webView: WebView?) {
        val route = sanitizeRoute(webView?.url) ?: return
        recordTrustedRoute(context, route)
        outState.putString(RuntimeContinuityContract.SAVED_STATE_KEY, route)
    }

    fun restoreWebViewState(
        context: Context,
        webView: WebView,
        savedInstanceState: Bundle?,
        explicitNavigation: Boolean
    ): Boolean {
        // Explicit navigation wins, and the pending flag is left untouched.
        if (explicitNavigation) return false

        // The bundle value is passed through sanitizeRoute again before loading. This path returns
        // without clearing the pending-upgrade flag.
        val transientRoute = sanitizeRoute(savedInstanceState?.getString(RuntimeContinuityContract.SAVED_STATE_KEY))
        if (!transientRoute.isNullOrBlank()) {
            return runCatching {
                webView.loadUrl(transientRoute)
                markRestore(context, "SAVED_INSTANCE_SAFE_ROUTE")
                true
            }.getOrDefault(false)
        }

        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(PREF_PENDING_UPGRADE_RESTORE, false)) return false
        // The flag is cleared before the age and route checks, so each flag triggers at most one
        // restore attempt, even when the route is stale or missing.
        prefs.edit().putBoolean(PREF_PENDING_UPGRADE_RESTORE, false).apply()

        val savedAt = prefs.getLong(PREF_LAST_ROUTE_AT, 0L)
        // For example, a route saved 25 hours ago is 90,000,000 ms old, which exceeds 86,400,000,
        // so nothing is restored.
        if (savedAt <= 0L || System.currentTimeMillis() - savedAt > RuntimeContinuityContract.ROUTE_TTL_MS) {
            return false
        }

        val route = prefs.getString(PREF_LAST_ROUTE, "").orEmpty()
        if (route.isBlank()) return false
        // If loadUrl throws, the method returns false and no restore mode is recorded.
        return runCatching {
            webView.loadUrl(route)
            markRestore(context, "POST_UPDATE_SAFE_ROUTE")
            true
        }.getOrDefault(false)
    }

    fun recordTrustedRoute(context: Context, rawUrl: String?) {
        val route = sanitizeRoute(rawUrl) ?: return
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PREF_LAST_ROUTE, route)
            .putLong(PREF_LAST_ROUTE_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Age fields are -1 when the matching timestamp was never written.
     */
    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("contract_version", RuntimeContinuityContract.CONTRACT_VERSION)
            .put("release", RuntimeContinuityContract.RELEASE)
            .put("current_version_code", 689)
            .put("previous_version_code", prefs.getInt(PREF_PREVIOUS_VERSION, 0))
            .put("last_route_present", !prefs.getString(PREF_LAST_ROUTE, "").isNullOrBlank())
            .put("last_route_age_ms", age(now, prefs.getLong(PREF_LAST_ROUTE_AT, 0L)))
            .put("pending_upgrade_restore", prefs.getBoolean(PREF_PENDING_UPGRADE_RESTORE, false))
            .put("last_restore_mode", prefs.getString(PREF_LAST_RESTORE_MODE, "NONE"))
            .put("last_restore_age_ms", age(now, prefs.getLong(PREF_LAST_RESTORE_AT, 0L)))
            .put("package_replaced_seen", prefs.getLong(PREF_LAST_PACKAGE_REPLACED_AT, 0L) > 0L)
            .put("webview_safe_route_saved_state", true)
            .put("webview_full_history_saved", false)
            .put("safe_route_query_persisted", false)
            .put("business_action_replay", RuntimeContinuityContract.BUSINESS_ACTION_REPLAY)
            .put("payment_replay", RuntimeContinuityContract.PAYMENT_REPLAY)
            .put("server_delete_allowed", RuntimeContinuityContract.SERVER_DELETE_ALLOWED)
            .put("database_migration", RuntimeContinuityContract.DATABASE_MIGRATION)
    }

    // Reduces a trusted URL to its path on the canonical host, dropping query, fragment and sensitive endpoints
    internal fun sanitizeRoute(rawUrl: String?): String? {
        val raw = rawUrl?.trim().orEmpty()
        // Empty input and input over 2048 characters are rejected before parsing.
        if (raw.isBlank() || raw.length > RuntimeContinuityContract.MAX_ROUTE_LENGTH) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // URLs that carry user info are rejected.
        if (uri.userInfo != null) return null
        // The scheme, host and port check is delegated to TrustedWebOrigin.
        if (!TrustedWebOrigin.isTrustedHttpsOrigin(uri.scheme, uri.host, uri.port)) return null

        // An empty or relative path becomes "/", and rawPath keeps percent-encoding as given.
        val path = uri.rawPath?.takeIf { it.startsWith("/") } ?: "/"
        val lowerPath = path.lowercase(Locale.ROOT)
        // The match ignores case. "/api/" must be a prefix, while the other markers match
        // anywhere, so "/Account/OAuth/start" is rejected.
        if (lowerPath.startsWith("/api/") ||
            lowerPath.contains("/oauth") ||
            lowerPath.contains("/logout") ||
            lowerPath.contains("/login/callback") ||
            lowerPath.contains("/payment/callback")
        ) {
            return null
        }
        return "https://webapp.example$path"
    }

    private fun markRestore(context: Context, mode: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PREF_LAST_RESTORE_MODE, mode)
            .putLong(PREF_LAST_RESTORE_AT, System.currentTimeMillis())
            .apply()
    }

    private fun age(now: Long, then: Long): Long {
        // Unset timestamps give -1, and a clock moved backwards gives 0 instead of a negative age.
        if (then <= 0L) return -1L
        return (now - then).coerceAtLeast(0L)
    }
}
