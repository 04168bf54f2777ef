/*
 * Fetches the role dashboard with OkHttp and turns every outcome into a Result instead of
 * throwing. load sends the WebView session cookie and, when a cached entry with an ETag is passed,
 * a conditional If-None-Match header, so a 304 can reuse the cached body. Any other response must
 * be successful, report ok and carry the expected dashboard contract, plus the workspace contract
 * when that field is present. An exception becomes a failed Result with status 0. Each call
 * reports its latency, success and not-modified flag to RuntimePerformanceTelemetryR614A4 before
 * returning.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NativeRoleDashboardClient {
    /**
     * error holds the server's error text or a local code such as dashboard_contract_mismatch;
     * authRequired and retryAfterMs are filled only on the not-ok HTTP branch.
     */
    data class Result(
        val ok: Boolean,
        val body: JSONObject,
        val error: String = "",
        val latencyMs: Long = 0L,
        val httpStatus: Int = 0,
        val authRequired: Boolean = false,
        val etag: String = "",
        val notModified: Boolean = false,
        val retryAfterMs: Long = 0L
    )

    /**
     * Built once on first use and shared by every call. Redirects are not followed, so a 3xx reply
     * is not treated as success and reaches the failure branch below.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(8L, TimeUnit.SECONDS)
            .writeTimeout(5L, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(true)
            .build()
    }

    fun load(context: Context, cached: NativeRoleDashboardCache.Cached? = null): Result {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val endpoint = base + "/api/native_role_dashboard.php"
        val started = System.currentTimeMillis()
        val result = runCatching {
            val builder = Request.Builder()
                .url(endpoint)
                .get()
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache")
                .header("X-LK24H-App-Version", "689.0-driver-native-presence-r1")
                .header("X-LK24H-Native-Dashboard", "LK24H_NATIVE_ROLE_DASHBOARD_CONTRACT_V1")
                .header("X-Yoren-Dashboard-Recovery", "R614-A3")
                .header("X-LK24H-Backend-Hot-Path", "LK24H_BACKEND_HOT_PATH_CONTRACT_V1")
            // The header is sent only when a cached ETag exists, because the 304 branch below
            // needs the cached body to answer.
            if (cached?.etag?.isNotBlank() == true) builder.header("If-None-Match", cached.etag)
            // If the cookie lookup fails, the error is swallowed and the request goes out without
            // a Cookie header.
            val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty()
            if (cookie.isNotBlank()) builder.header("Cookie", cookie)
            client.newCall(builder.build()).execute().use { response ->
                val latency = System.currentTimeMillis() - started
                val code = response.code
                val etag = response.header("ETag").orEmpty().take(256)
                val retryAfterMs = parseRetryAfterMs(response.header("Retry-After"))
                // Not modified: reuse the cached body.
                if (code == 304 && cached != null) {
                    return@runCatching Result(true, cached.body, latencyMs = latency, httpStatus = code, etag = etag.ifBlank { cached.etag }, notModified = true)
                }
                val raw = response.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, which has no ok flag and so
                // fails the next check. This also covers a 304 when no cache was passed: 304 is
                // outside 200..299, so it ends as error http_304.
                val body = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                // Besides a 401 or 403 status, the server can also signal an expired session with
                // a code field in the body.
                val authRequired = code == 401 || code == 403 || body.optString("code") == "auth_required"
                // Worked cases: a 500 with an empty body gives error http_500; a 200 with ok false
                // and no error field gives http_200.
                if (!response.isSuccessful || !body.optBoolean("ok", false)) {
                    return@runCatching Result(false, body, body.optString("error", "http_$code"), latency, code, authRequired, etag, retryAfterMs = retryAfterMs)
                }
                // A contract mismatch keeps the status and ETag but never sets authRequired or
                // retryAfterMs.
                if (body.optString("contract_version", "") != "LK24H_NATIVE_ROLE_DASHBOARD_CONTRACT_V1") {
                    return@runCatching Result(false, body, "dashboard_contract_mismatch", latency, code, etag = etag)
                }
                val workspaceContract = body.optString("workspace_contract_version", "")
                // A missing or blank workspace contract is accepted; only a different non-blank
                // value fails.
                if (workspaceContract.isNotBlank() && workspaceContract != "LK24H_NATIVE_PROFESSIONAL_ROLE_WORKSPACE_CONTRACT_V1") {
                    return@runCatching Result(false, body, "workspace_contract_mismatch", latency, code, etag = etag)
                }
                return@runCatching Result(true, body, latencyMs = latency, httpStatus = code, etag = etag)
            }
        }.getOrElse { error ->
            Result(false, JSONObject(), error.message ?: "dashboard_request_failed", System.currentTimeMillis() - started)
        }
        // Recorded on every path, including thrown exceptions, whose latency is measured up to the
        // point the exception was caught.
        RuntimePerformanceTelemetryR614A4.recordDashboardLoad(context, result.latencyMs, result.ok, result.notModified)
        return result
    }

    // Retry-After in seconds, clamped to 0..60 and returned in milliseconds.
    private fun parseRetryAfterMs(raw: String?): Long {
        // Only the whole-seconds form is read; an HTTP-date or any other non-number gives 0. For
        // example, 120 becomes 60000 and -5 becomes 0.
        val seconds = raw?.trim()?.toLongOrNull() ?: return 0L
        return seconds.coerceIn(0L, 60L) * 1000L
    }
}
