/*
 * Keeps a single route in private shared preferences and hands it back as JSON, so a screen can be
 * resumed later. recordTrustedUrl runs the input through normalizeRoute and overwrites the stored
 * route, label, source and time. snapshot reads that entry back and reports it only while it is
 * under 24 hours old and still passes normalizeRoute. clear wipes the entry. normalizeRoute
 * reduces a URL to an allow-listed path with a sorted, filtered query string, or returns null.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import org.json.JSONException
import org.json.JSONObject

internal object DeepLinkContinuityR614A2 {
    const val RELEASE = "YOREN_614_ROLE_DASHBOARD_STATES_R614_A2"

    private const val PREFS = "yoren_deep_link_continuity_r614_a2"
    private const val KEY_ROUTE = "route"
    private const val KEY_LABEL = "label"
    private const val KEY_SOURCE = "source"
    private const val KEY_AT = "at"
    /**
     * 24 hours, which is 86,400,000 ms.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1_000L

    private val allowedExact = setOf(
        "/",
        "/index.php",
        "/work.php",
        "/order_history.php",
        "/mess.php",
        "/notifications.php",
        "/device_settings.php",
        "/search.php",
        "/calls.php",
        "/notification_inbox.php",
        "/native_dashboard.php",
        "/stores.php",
        "/store_register.php"
    )

    /**
     * Each prefix matches by startsWith, so "/driver/" also admits "/driver/jobs.php".
     */
    private val allowedPrefixes = listOf(
        "/store.php",
        "/store_orders.php",
        "/store_manage.php",
        "/store_stats.php",
        "/driver/",
        "/drivercu/"
    )

    /**
     * Keys outside this set are dropped without rejecting the route.
     */
    private val allowedQueryKeys = setOf(
        "id",
        "store_id",
        "order_id",
        "job_id",
        "thread_id",
        "tab",
        "role"
    )

    /**
     * Returns false and writes nothing if the input is rejected. On success it replaces the
     * previous entry and stamps it with the current time, and apply() writes it asynchronously.
     */
    fun recordTrustedUrl(
        context: Context,
        raw: String?,
        label: String = "",
        source: String = "native"
    ): Boolean {
        val route = normalizeRoute(raw) ?: return false
        // The label has its whitespace collapsed and is cut to 80 chars. If it ends up blank, a
        // fixed default label is used.
        val cleanLabel = sanitizeText(label).ifBlank { "Tiếp tục công việc" }
        val cleanSource = sanitizeText(source).ifBlank { "native" }
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ROUTE, route)
            .putString(KEY_LABEL, cleanLabel)
            .putString(KEY_SOURCE, cleanSource)
            .putLong(KEY_AT, System.currentTimeMillis())
            .apply()
        return true
    }

    fun clear(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val route = prefs.getString(KEY_ROUTE, "").orEmpty()
        val at = prefs.getLong(KEY_AT, 0L)
        // A missing timestamp reads as 0 and gives Long.MAX_VALUE, so the entry is never fresh. A
        // stored time in the future clamps the age to 0.
        val age = if (at > 0L) (System.currentTimeMillis() - at).coerceAtLeast(0L) else Long.MAX_VALUE
        // The route is checked again so that a stored route failing the current rules is hidden.
        val fresh = route.isNotBlank() && age <= MAX_AGE_MS && normalizeRoute(route) != null
        val safeRoute = if (fresh) route else ""
        return JSONObject()
            .put("release", RELEASE)
            .put("continuation_route", safeRoute)
            .put("continuation_label", if (fresh) prefs.getString(KEY_LABEL, "").orEmpty() else "")
            .put("continuation_source", if (fresh) prefs.getString(KEY_SOURCE, "").orEmpty() else "")
            .put("continuation_at", if (fresh) at else 0L)
            .put("continuation_age_ms", if (fresh) age else 0L)
            .put("continuation_fresh", fresh)
            .put("max_age_ms", MAX_AGE_MS)
    }

    /**
     * Trace: a URL with path "/work.php" and query "tab=x&utm=1&id=7" gives
     * "/work.php?id=7&tab=x". The result is a path without scheme or host. It is null whenever
     * normalizeTrustedInAppUrl returns null.
     */
    fun normalizeRoute(raw: String?): String? {
        val absolute = NotificationPayloadPolicy.normalizeTrustedInAppUrl(AppConfig.BASE_URL, raw) ?: return null
        val uri = runCatching { Uri.parse(absolute) }.getOrNull() ?: return null
        val path = uri.path.orEmpty().ifBlank { "/" }
        if (path.contains('\u0000') || path.contains("..")) return null
        // Rejects paths such as "/Login.php" or "/oauth/start", matching case-insensitively.
        if (Regex("^/(?:login|logout|oauth|callback)(?:\\.php)?(?:/|$)", RegexOption.IGNORE_CASE).containsMatchIn(path)) {
            return null
        }
        val allowedPath = path in allowedExact || allowedPrefixes.any { path == it || path.startsWith(it) }
        if (!allowedPath) return null
        val safeQuery = uri.queryParameterNames
            .filter { it in allowedQueryKeys }
            .sorted()
            .mapNotNull { key ->
                val value = uri.getQueryParameter(key)?.trim().orEmpty()
                // A value must be 1 to 64 chars from the listed set. An invalid value drops only
                // that key.
                if (value.isBlank() || value.length > 64 || !value.matches(Regex("[A-Za-z0-9_.:-]+"))) {
                    null
                } else {
                    "${Uri.encode(key)}=${Uri.encode(value)}"
                }
            }
        return path + if (safeQuery.isEmpty()) "" else "?" + safeQuery.joinToString("&")
    }

    /**
     * Collapses runs of whitespace, trims, and keeps at most 80 chars. Null becomes "".
     */
    private fun sanitizeText(raw: String?): String {
        return raw.orEmpty()
            .replace(Regex("""\s+"""), " ")
            .trim()
            .take(80)
    }
}
