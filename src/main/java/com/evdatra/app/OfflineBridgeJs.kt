package com.evdatra.app

import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class OfflineBridgeJs(private val activity: MainActivity) {
    private val store: OfflineBridgeStore by lazy { OfflineBridgeStore(activity.applicationContext) }

    private val nativeArchiveBridgeCore: NativeArchiveBridgeCore by lazy {
        NativeArchiveBridgeCore(
            activity.applicationContext,
            store,
            { stableDeviceId() },
            { activity.currentNativeArchiveTopLevelUrl() },
            { activity.currentNativeArchiveSessionToken() }
        )
    }

    private val localFirstSyncCoordinator: LocalFirstSyncCoordinator by lazy {
        LocalFirstSyncCoordinator(nativeArchiveBridgeCore)
    }

    companion object {
        @JvmField
        val BASE_URL: String = AppConfig.BASE_URL
    }

    private fun nowIso(): String {
        val sdf = SimpleDateFormat("", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    }

    private fun stableDeviceId(): String {
        return runCatching { activity.stableDeviceId }.getOrElse { UUID.randomUUID().toString() }
    }

    private fun postJson(path: String, payload: JSONObject): JSONObject {
        val url = URL(BASE_URL.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        try {
            val cookies = CookieManager.getInstance().getCookie(BASE_URL)
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        } catch (_: Exception) {}
        return try {
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            // An unreadable response body is treated as empty
            val body = runCatching {
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            val json = runCatching { JSONObject(body) }.getOrNull()
            JSONObject()
                .put("http_code", code)
                .put("raw", body)
                .apply { if (json != null) put("json", json) }
                .put("", code in 200..299 && json?.optBoolean("", false) == true)
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun getJson(path: String): JSONObject {
        val url = URL(BASE_URL.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-LK24H-Offline-Bridge", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        try {
            val cookies = CookieManager.getInstance().getCookie(BASE_URL)
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        } catch (_: Exception) {}
        return try {
            val code = conn.responseCode
            // An unreadable response body is treated as empty
            val body = runCatching {
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            runCatching { JSONObject(body) }.getOrElse {
                JSONObject().put("", false).put("http_code", code).put("raw", body)
            }
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    private fun httpGet(path: String): String {
        return runCatching { getJson(path).toString() }.getOrElse { JSONObject().put("", false).put("error", "http_get_failed").put("message", it.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString() }
    }

    private fun httpPost(path: String, optionsJson: String?): String {
        return runCatching {
            val payload = (if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson))
                .put("client_type", "APP_CLIENT")
                .put("device_id", stableDeviceId())
                .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .put("app_version", "689.0-driver-native-presence-r1")
                .put("dry_run_only", 1)
                .put("actual_delete", 0)
            postJson(path, payload).toString()
        }.getOrElse { JSONObject().put("", false).put("error", "http_post_failed").put("message", it.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString() }
    }

    private fun httpPostJson(path: String, optionsJson: String?): String {
        return httpPost(path, optionsJson)
    }

    private fun postStorageStatus(dataType: String, recordId: String, payloadHash: String, syncBatchId: String, status: String, note: String? = null): JSONObject {
        val payload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("device_id", stableDeviceId())
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("storage_engine", "SQLITE")
            .put("local_db_version", "80")
            .put("storage_schema_version", "80")
            .put("storage_status", status)
            .put("storage_status_note", note ?: "")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("created_at_device", nowIso())
        val res = postJson("/api/offline/client_storage_status.php", payload)
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, status, res.toString(), if (res.optBoolean("", false)) null else res.optString("error", "storage_status_failed"), nowIso())
        return res
    }

    @JavascriptInterface
    fun getStatusJson(): String {
        return runCatching { store.statusJson().toString() }.getOrElse { "{\"ok\":false,\"error\":\"status_failed\"}" }
    }

    @JavascriptInterface
    fun runStage67RuntimeBootSmokeTest(optionsJson: String?): String {
        return try {
            OfflineBridgeStage67Probe.run(activity.applicationContext).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("", false)
                .put("stage", 67)
                .put("stage_name", "OFFLINE_STAGE67_APP_RUNTIME_BOOT_SMOKE_TEST")
                .put("error", "stage67_runtime_boot_smoke_failed")
                .put("message", error.message ?: "unknown")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_call_performed", false)
                .toString()
        }
    }

}
