/*
 * Runs a single GET health check against the server's app health endpoint and returns the outcome
 * as a JSON object. probe opens an HttpURLConnection with fixed timeouts, no caching, no redirect
 * following and a set of X-LK24H headers that name client contract identifiers. It then reads the
 * status and body, parses the body as JSON, and builds a result holding the status code, latency,
 * endpoint and fields reported by the server. The outcome is also written to
 * ProductionObservabilityJournal under server_probe, and exceptions from opening the connection or
 * from the exchange go through failure, which journals a RETRY and returns an error object.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

object AppHealthServerProbe {
    /**
     * Blocks on network I/O for up to the 8000 ms connect timeout plus the 8000 ms read timeout,
     * so callers should run it off the main thread.
     */
    fun probe(context: Context): JSONObject {
        // startedAt is wall-clock time and is used only by failure for its latency_ms. startedNs
        // holds SystemClock.elapsedRealtime milliseconds, a monotonic clock, and feeds the journal
        // latency and the success latency.
        val startedAt = System.currentTimeMillis()
        val startedNs = SystemClock.elapsedRealtime()
        // The endpoint is the configured base URL plus the fixed health path, and it is echoed
        // back in the success result.
        val endpoint = AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/app_health.php"

        // Declared outside the try so the second block can use and disconnect it; the early return
        // in the catch ensures it is assigned before use.
        val con: HttpURLConnection
        try {
            con = URL(endpoint).openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.connectTimeout = 8000
            con.readTimeout = 8000
            con.useCaches = false
            // Redirects are not followed, so a 3xx answer shows up as its own status code and is
            // journaled as FAILED.
            con.instanceFollowRedirects = false
            con.setRequestProperty("Accept", "application/json")
            // Each header pairs a name with a contract identifier string. Only the auth handoff
            // value comes from AuthSessionHandoffB34.CONTRACT_VERSION; the others are literals
            // here.
            con.setRequestProperty("X-LK24H-App-Health", "LK24H_APP_HEALTH_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-App-Version", "689.0-driver-native-presence-r1")
            con.setRequestProperty("X-LK24H-Backend-Hot-Path", "LK24H_BACKEND_HOT_PATH_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Production-Observability", "LK24H_PRODUCTION_OBSERVABILITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Offline-Action-Queue", "LK24H_OFFLINE_ACTION_QUEUE_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-UI-Motion-Performance", "LK24H_UI_MOTION_PERFORMANCE_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Media-Map-Image-Performance", "LK24H_MEDIA_MAP_IMAGE_PERFORMANCE_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Multi-Device-State", "LK24H_MULTI_DEVICE_STATE_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Release-Train", "LK24H_AUTOMATED_RELEASE_TRAIN_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Release-Rollout", "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Runtime-Continuity", "LK24H_RUNTIME_CONTINUITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Device-Storage-Quota", "LK24H_DEVICE_STORAGE_QUOTA_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Adaptive-Background-Network", "LK24H_ADAPTIVE_BACKGROUND_NETWORK_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-WebView-Renderer-Recovery", "LK24H_WEBVIEW_RENDERER_RECOVERY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Specialized-WebView-Trust", "LK24H_SPECIALIZED_WEBVIEW_TRUST_BOUNDARY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Secure-Transport", "LK24H_SECURE_TRANSPORT_EXTERNAL_NAVIGATION_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Secure-File-Transfer", "LK24H_SECURE_FILE_TRANSFER_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Notification-Privacy", "LK24H_LOCKSCREEN_NOTIFICATION_PRIVACY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Sensitive-Surface-Privacy", "LK24H_SENSITIVE_SURFACE_PRIVACY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Exported-Entry-Intent-Integrity", "LK24H_EXPORTED_ENTRY_INTENT_INTEGRITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Pending-Intent-Integrity", "LK24H_PENDING_INTENT_ACTION_INTEGRITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-FileProvider-Uri-Grant", "LK24H_FILEPROVIDER_URI_GRANT_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Backup-Device-Transfer", "LK24H_BACKUP_DEVICE_TRANSFER_ISOLATION_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Sensitive-Local-Secrets", "LK24H_SENSITIVE_LOCAL_SECRETS_AT_REST_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Auth-Session-Handoff", AuthSessionHandoffB34.CONTRACT_VERSION)
            con.setRequestProperty("X-LK24H-One-Time-Login-Integrity", "LK24H_ONE_TIME_LOGIN_TOKEN_INTEGRITY_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-App-Logout-Contract", "LK24H_AUTHENTICATED_LOGOUT_SESSION_TEARDOWN_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Post-Body-Login", "LK24H_POST_BODY_LOGIN_HANDOFF_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-WebView-Popup-Navigation", "LK24H_WEBVIEW_POPUP_NAVIGATION_ISOLATION_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-WebView-Permission-Origin", "LK24H_WEBVIEW_PERMISSION_ORIGIN_BINDING_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Runtime-Acceptance", "LK24H_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Notification-Reliability-V2", "LK24H_NOTIFICATION_RELIABILITY_V2_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Native-Driver-Order-Detail", "LK24H_NATIVE_DRIVER_ORDER_DETAIL_COMPLETION_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Active-Session-Foreground", "LK24H_ACTIVE_SESSION_FOREGROUND_RUNTIME_CONTRACT_V1")
            con.setRequestProperty("X-LK24H-Native-Design-System", "LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1")
        } catch (e: Exception) {
            return failure(context, "connection_open_failed", e.message, startedAt, startedNs)
        }

        return try {
            // Reading responseCode performs the connect and the request, so network errors here
            // land in the catch below as server_probe_failed.
            val code = con.responseCode
            // A non-2xx body comes from errorStream, falling back to inputStream when that is
            // null. For error statuses inputStream may itself throw, which routes to the catch.
            val stream = if (code in 200..299) con.inputStream else (con.errorStream ?: con.inputStream)
            val raw = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not JSON is wrapped as raw holding its first 1000 chars, so the
            // result always carries a body object; for example, an HTML 502 page becomes raw text.
            val body = runCatching { JSONObject(raw) }.getOrDefault(JSONObject().put("raw", raw.take(1000)))
            val latency = (SystemClock.elapsedRealtime() - startedNs).coerceAtLeast(0L)
            // Success needs both a 2xx status and a true boolean flag in the parsed body. A 200
            // whose body lacks that flag counts as not ok.
            val ok = code in 200..299 && body.optBoolean("", false)
            val response = JSONObject()
                .put("", ok)
                .put("http_code", code)
                .put("latency_ms", latency)
                .put("endpoint", endpoint)
                .put("request_id", body.optString("request_id"))
                .put("server_elapsed_ms", body.optLong("server_elapsed_ms", -1L))
                .put("body", body)
            // The journal status is SUCCEEDED when ok, RETRY for 5xx and FAILED otherwise: 503
            // gives RETRY, 404 gives FAILED, and 200 without the flag gives FAILED. The error is
            // the body's error or HTTP_<code>, and the extras record only the last 12 chars of
            // request_id.
            ProductionObservabilityJournal.record(context, "server_probe", if (ok) "SUCCEEDED" else if (code >= 500) "RETRY" else "FAILED", body.optString("error", if (ok) "" else "HTTP_$code"), latency, code, JSONObject().put("contract_ok", body.optString("contract_version") == "LK24H_APP_HEALTH_CONTRACT_V1").put("server_elapsed_ms", body.optLong("server_elapsed_ms", -1L)).put("request_suffix", body.optString("request_id").takeLast(12)))
            response
        } catch (e: Exception) {
            failure(context, "server_probe_failed", e.message, startedAt, startedNs)
        } finally {
            // Runs after either branch. runCatching stops a disconnect error from replacing the
            // returned result.
            runCatching { con.disconnect() }
        }
    }

    /**
     * Journals RETRY with the given code and the monotonic latency, then returns an error object
     * whose message defaults to unknown. Its latency_ms is measured from wall-clock startedAt
     * rather than the monotonic clock.
     */
    private fun failure(context: Context, code: String, message: String?, startedAt: Long, startedNs: Long): JSONObject {
        val latency = (SystemClock.elapsedRealtime() - startedNs).coerceAtLeast(0L)
        ProductionObservabilityJournal.record(context, "server_probe", "RETRY", code, latency)
        return JSONObject()
            .put("", false)
            .put("error", code)
            .put("message", message ?: "unknown")
            .put("latency_ms", System.currentTimeMillis() - startedAt)
    }
}
