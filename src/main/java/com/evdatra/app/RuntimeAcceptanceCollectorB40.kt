/*
 * Builds a device acceptance report. It takes a local health snapshot and a server probe, turns
 * selected fields into PASS/WARN/FAIL check entries, counts the states, and returns the summary
 * together with the raw local and server data. The report's ok flag depends only on failed checks
 * marked blocking, so warnings and non-blocking failures never clear it.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject

internal object RuntimeAcceptanceCollectorB40 {
    fun collect(context: Context): JSONObject {
        val app = context.applicationContext
        val local = AppHealthCollector.collectLocal(app)
        val server = AppHealthServerProbe.probe(app)
        val checks = JSONArray()
        // Appends one entry to the shared checks array, in call order. A check is blocking unless
        // the caller passes false.
        fun check(id: String, title: String, state: String, detail: String, blocking: Boolean = true) {
            checks.put(JSONObject().put("id", id).put("title", title).put("state", state).put("detail", detail).put("blocking", blocking))
        }
        // A missing section becomes an empty object, so every opt lookup falls back to its
        // default. Absent data therefore shows up as FAIL or WARN instead of throwing.
        val appJson = local.optJSONObject("app") ?: JSONObject()
        check("app_version", "Phiên bản ứng dụng", "PASS", "689.0-driver-native-presence-r1 (689) · yêu cầu 582")
        check("android_api", "Android API", "PASS", "API ${Build.VERSION.SDK_INT} · minSdk 23")
        // The detail shows only the first 20 characters of the hash. "-" appears only when the key
        // is absent.
        check("signing_identity", "Danh tính chữ ký", if (appJson.optString("signing_sha256").isNotBlank()) "PASS" else "FAIL", "SHA-256 ${appJson.optString("signing_sha256", "-").take(20)}…")
        check("install_source", "Nguồn cài đặt", if (appJson.optBoolean("play_managed", false)) "PASS" else "WARN", appJson.optString("installer_package", "unknown"), blocking = false)
        val network = local.optJSONObject("network") ?: JSONObject()
        check("network", "Mạng đã xác thực", if (network.optBoolean("validated", false)) "PASS" else "FAIL", network.optString("transport", "UNKNOWN"))
        // On success the detail shows HTTP code and latency; on failure it shows the probe's error
        // text.
        check("server_health", "Kết nối App Health", if (server.optBoolean("ok", false)) "PASS" else "FAIL", if (server.optBoolean("ok", false)) "HTTP ${server.optInt("http_code")} · ${server.optLong("latency_ms")} ms" else server.optString("error", "unavailable"))
        val serverBody = server.optJSONObject("body") ?: JSONObject()
        val serverContracts = serverBody.optJSONObject("contracts") ?: JSONObject()
        // Passes only when the server reports exactly this contract string; a missing value shows
        // "missing" in the detail.
        check("server_b40_contract", "Contract hệ thống B40", if (serverContracts.optString("runtime_acceptance_device_integration") == "LK24H_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_CONTRACT_V1") "PASS" else "FAIL", serverContracts.optString("runtime_acceptance_device_integration", "missing"))
        val minVersion = serverBody.optInt("min_supported_version_code", 0)
        val recommended = serverBody.optInt("recommended_version_code", 0)
        // The version gate is 689. For example, min=600 and recommended=689 gives PASS, and
        // min=600 and recommended=700 gives WARN. A min of 700 gives FAIL, and the last argument
        // makes only that case blocking.
        check("server_version_gate", "Cổng phiên bản máy chủ", if (minVersion <= 689 && recommended == 689) "PASS" else if (minVersion <= 689) "WARN" else "FAIL", "min=$minVersion · recommended=$recommended · current=689", minVersion > 689)
        val notifications = local.optJSONObject("notifications") ?: JSONObject()
        check("notification_permission", "Quyền thông báo", if (notifications.optBoolean("enabled", false)) "PASS" else "FAIL", "ringer=${notifications.optString("ringer_mode", "UNKNOWN")}")
        val push = local.optJSONObject("push") ?: JSONObject()
        check("fcm_token", "FCM token", if (push.optBoolean("token_present", false)) "PASS" else "FAIL", "fingerprint=${push.optString("token_fingerprint", "-")}")
        check("fcm_registration", "FCM đăng ký máy chủ", if (push.optBoolean("registered_with_server", false)) "PASS" else "FAIL", if (push.optBoolean("registered_with_server", false)) "Đã đồng bộ" else "Chưa đồng bộ")
        val channels = (notifications.optJSONArray("channels") ?: JSONArray())
        var disabledChannels = 0
        for (index in 0 until channels.length()) {
            val channel = channels.optJSONObject(index)
            // Only channels that exist but are disabled are counted. Null entries and channels
            // that don't exist are ignored.
            if (channel != null && channel.optBoolean("exists", false) && !channel.optBoolean("enabled", false)) disabledChannels++
        }
        check("notification_channels", "Kênh thông báo", if (disabledChannels == 0) "PASS" else "WARN", "$disabledChannels kênh bị tắt", blocking = false)
        val archive = local.optJSONObject("native_archive") ?: JSONObject()
        check("archive_open", "Kho dữ liệu thiết bị", if (archive.optBoolean("db_open", false)) "PASS" else "FAIL", "records=${archive.optInt("record_count", 0)}")
        // Both the corrupt count and the recovery count must be zero to pass.
        check("archive_integrity", "Toàn vẹn kho dữ liệu", if (archive.optInt("corrupt_count", 0) == 0 && archive.optInt("open_recovery_count", 0) == 0) "PASS" else "FAIL", "corrupt=${archive.optInt("corrupt_count", 0)} · recovery=${archive.optInt("open_recovery_count", 0)}")
        val storage = local.optJSONObject("storage") ?: JSONObject()
        // OK gives PASS and LOW gives WARN; any other state, including a missing one, gives FAIL.
        // That failure is blocking only when the state is CRITICAL.
        check("storage", "Dung lượng thiết bị", if (storage.optString("state") == "OK") "PASS" else if (storage.optString("state") == "LOW") "WARN" else "FAIL", "free=${storage.optLong("free_bytes", 0L)} bytes", blocking = storage.optString("state") == "CRITICAL")
        val tasks = local.optJSONObject("background_tasks") ?: JSONObject()
        check("background_tasks", "Tác vụ nền", if (tasks.optBoolean("ok", false) && tasks.optInt("failed", 0) == 0) "PASS" else "FAIL", "failed=${tasks.optInt("failed", 0)} · retry=${tasks.optInt("retry", 0)}")
        val offline = local.optJSONObject("offline_action_queue") ?: JSONObject()
        check("offline_queue", "Hàng đợi offline", if (offline.optInt("failed", 0) == 0) "PASS" else "FAIL", "pending=${offline.optInt("pending", 0)} · failed=${offline.optInt("failed", 0)}")
        val production = local.optJSONObject("production_observability") ?: JSONObject()
        check("runtime_stability", "Ổn định 24 giờ", if (production.optInt("abnormal_exits_24h", 0) == 0 && production.optInt("webview_renderer_gone_24h", 0) == 0) "PASS" else "WARN", "abnormal=${production.optInt("abnormal_exits_24h", 0)} · renderer=${production.optInt("webview_renderer_gone_24h", 0)}", blocking = false)
        val permissions = local.optJSONObject("permissions") ?: JSONObject()
        // Any value other than "GRANTED", including a missing key, counts as missing.
        val missingPermissionCount = listOf("camera", "microphone", "fine_location").count { permissions.optString(it) != "GRANTED" }
        check("runtime_permissions", "Quyền camera/mic/vị trí", if (missingPermissionCount == 0) "PASS" else "WARN", "$missingPermissionCount quyền chưa cấp; kiểm tra theo nhu cầu", blocking = false)
        val webViewPackage = currentWebViewPackage(app)
        check("webview_provider", "WebView provider", if (webViewPackage.isNotBlank()) "PASS" else "WARN", webViewPackage.ifBlank { "Không đọc được trên API này" }, blocking = false)
        var pass = 0
        var warn = 0
        var fail = 0
        var blockingFail = 0
        for (index in 0 until checks.length()) {
            val item = checks.optJSONObject(index) ?: continue
            // Any state other than PASS or WARN counts as a failure. A missing blocking flag is
            // treated as blocking.
            when (item.optString("state")) { "PASS" -> pass++; "WARN" -> warn++; else -> { fail++; if (item.optBoolean("blocking", true)) blockingFail++ } }
        }
        // For example, a single storage FAIL with state "LOW"-unrelated text like "UNKNOWN" raises
        // fail to 1 but leaves blockingFail at 0, so ok stays true.
        return JSONObject()
            .put("ok", blockingFail == 0)
            .put("contract_version", "LK24H_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_CONTRACT_V1")
            .put("release", "LK24H_APP_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_B40_R1_FIXED_R1")
            .put("version", "v20260721_app_runtime_acceptance_device_integration_b40_r1_fixed_r1_locked")
            .put("captured_at_ms", System.currentTimeMillis())
            .put("summary", JSONObject().put("pass", pass).put("warn", warn).put("fail", fail).put("blocking_fail", blockingFail))
            .put("checks", checks)
            .put("local", local)
            .put("server", server)
    }

    // Below API 26 the provider cannot be queried, so known WebView packages are probed in order.
    private fun currentWebViewPackage(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When the call returns null or throws, the result is an empty string, and the caller
            // then reports WARN.
            runCatching { WebView.getCurrentWebViewPackage()?.let { "${it.packageName} ${it.versionName}" }.orEmpty() }.getOrDefault("")
        } else {
            val candidates = listOf("com.google.android.webview", "com.android.webview", "com.android.chrome")
            // The first candidate that getPackageInfo resolves wins. Lookup exceptions become
            // null, so the result is empty when no candidate is installed.
            candidates.firstNotNullOfOrNull { name -> runCatching { context.packageManager.getPackageInfo(name, 0).let { "$name ${it.versionName}" } }.getOrNull() }.orEmpty()
        }
    }
}
