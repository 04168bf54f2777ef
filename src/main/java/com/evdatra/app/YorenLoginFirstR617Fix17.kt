/*
 * Decides whether the login screen can be skipped, and opens the legal pages outside the app.
 * canSkipLogin first checks for a session cookie on the configured origin. Only when no validated
 * internet connection exists does it accept local evidence instead: a stored user id plus either a
 * verified POS snapshot or active orders or trips. Legal links are checked strictly before a
 * browser intent is sent, and failures show a toast.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.CookieManager
import android.widget.Toast

object YorenLoginFirstR617Fix17 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX17_LOGIN_FIRST"
    const val STAGE = "R617-FIX17"
    const val SCHEMA_VERSION = 17

    private const val JWT_COOKIE_NAME = ""
    private val BASE_ORIGIN get() = AppConfig.BASE_URL.trimEnd('/')
    val TERMS_URL get() = "$BASE_ORIGIN/terms.html"
    val PRIVACY_URL get() = "$BASE_ORIGIN/privacy.html"

    fun hasAuthenticatedCookie(currentUrl: String? = null): Boolean {
        val manager = CookieManager.getInstance()
        val candidates = linkedSetOf(BASE_ORIGIN, "$BASE_ORIGIN/")
        // The current URL is added only when it starts with the origin plus "/"
        // (case-insensitive), so a page on another host never contributes cookies.
        currentUrl?.trim().orEmpty().takeIf { it.startsWith("$BASE_ORIGIN/", ignoreCase = true) }?.let(candidates::add)
        return candidates.asSequence()
            .mapNotNull { url -> runCatching { manager.getCookie(url) }.getOrNull() }
            .any { cookie ->
                cookie.split(';').any { item ->
                    val name = item.trim()
                    name.startsWith("$JWT_COOKIE_NAME") && name.substringAfter('=', "").isNotBlank()
                }
            }
    }

    fun hasVerifiedLocalOfflineState(context: Context): Boolean = runCatching {
        val app = context.applicationContext
        val userId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
            .coerceAtLeast(0L)
        // A missing or negative stored id becomes 0 and means there is no local user.
        if (userId <= 0L) return@runCatching false
        val posSnapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        // The snapshot counts only if it belongs to this same user and the store also reports it
        // as verified.
        if (posSnapshot != null &&
            posSnapshot.optLong("user_id", 0L) == userId &&
            PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(app)
        ) return@runCatching true
        val evidence = UserLocalDataCoreR617Fix18.cloudHistoryDeviceEvidence(app, userId)
        evidence.ordersActive > 0L || evidence.tripsActive > 0L
    }.getOrDefault(false)

    /**
     * Both INTERNET and VALIDATED must be present, so a connected but unvalidated network counts
     * as offline. Any exception yields false.
     */
    fun isNetworkAvailable(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return@runCatching false
        val network = manager.activeNetwork ?: return@runCatching false
        val capabilities = manager.getNetworkCapabilities(network) ?: return@runCatching false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    fun canSkipLogin(context: Context, currentUrl: String? = null): Boolean {
        // Without a cookie, a validated network always forces login.
        return hasAuthenticatedCookie(currentUrl) || (!isNetworkAvailable(context) && hasVerifiedLocalOfflineState(context))
    }

    fun openLegalInExternalBrowser(context: Context, raw: String) {
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        // For example, TERMS_URL passes, but the same URL with "?a=1" or ":8443" is rejected.
        val allowed = uri != null &&
            uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(Uri.parse(AppConfig.BASE_URL).host, ignoreCase = true) &&
            uri.port == -1 &&
            uri.userInfo.isNullOrBlank() &&
            uri.query.isNullOrBlank() &&
            uri.fragment.isNullOrBlank() &&
            (uri.path == "/terms.html" || uri.path == "/privacy.html")
        if (uri == null || !allowed) {
            Toast.makeText(context, "Liên kết Yoren không hợp lệ", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply { addCategory(Intent.CATEGORY_BROWSABLE) }
        // If no activity can handle the intent, a toast is shown instead of a crash.
        runCatching { context.startActivity(intent) }.onFailure {
            Toast.makeText(context, "Không mở được trình duyệt", Toast.LENGTH_SHORT).show()
        }
    }
}
