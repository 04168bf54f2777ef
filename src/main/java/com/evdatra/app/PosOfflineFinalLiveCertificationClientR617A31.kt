/*
 * Sends locally stored certification evidence to the server one entry per call, authenticated by
 * the session cookie the WebView holds from an online login. uploadNextEvidence reads the evidence
 * snapshot, wraps its first entry with the device installation id and posts it. Only after the
 * server answers ok does it mark that entry uploaded, so the next call moves to the following
 * entry. execute turns every outcome into a JSONObject with an ok flag, so callers get a Result
 * instead of an exception.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * A31 authenticated client.
 *
 * Upload uses the existing browser-login session cookie from CookieManager.
 */
class PosOfflineFinalLiveCertificationClientR617A31(context: Context) {
    private val app = context.applicationContext
    /**
     * With redirects off, a 3xx answer is read as is, and unless its body is JSON with ok true the
     * upload counts as failed.
     */
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    data class Result(val ok: Boolean, val code: String, val message: String, val response: JSONObject = JSONObject())

    suspend fun refreshGrant(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        Result(false, "A31_APP_VERSION_MISMATCH", "Sai App version cho A31.")
    }

    /** Uploads one pending evidence and marks it uploaded once the server answers ok. */
    suspend fun uploadNextEvidence(): Result = withContext(Dispatchers.IO) {
        val context = app
        val snapshot = PosOfflineFinalLiveCertificationR617A31.evidenceSnapshot(context)
        val entries: JSONArray = snapshot.optJSONArray("entries") ?: JSONArray()
        // An empty queue returns ok with its own code, so a caller can repeat uploads until it
        // sees this code.
        if (entries.length() == 0) return@withContext Result(true, "A31_NO_PENDING_EVIDENCE", "Không có evidence đang chờ.")
        // Only index 0 is sent, so a malformed first entry blocks all later entries until the
        // snapshot changes.
        val env = entries.optJSONObject(0) ?: return@withContext Result(false, "A31_EVIDENCE_INVALID", "Evidence local không hợp lệ.")
        val payload = env.optJSONObject("payload") ?: return@withContext Result(false, "A31_EVIDENCE_PAYLOAD_MISSING", "Evidence local thiếu payload.")
        // Any failure reading the device key stops the upload before the cookie is checked or any
        // request is sent.
        val signed = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(context) }
            .getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.") }
        val body = JSONObject()
            .put("action", "evidence")
            .put("installation_id", signed.installationId)
            .put("evidence", env)
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Hãy đăng nhập online trước.")
        val req = Request.Builder()
            .url("$base/api/pos_offline_live_certification_a31.php")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .build()
        val raw = execute(req)
        // The server's error string becomes the Result code, and the raw answer is kept for
        // diagnosis.
        if (!raw.optBoolean("ok", false)) return@withContext Result(false, raw.optString("error", "REQUEST_FAILED"), "Upload evidence thất bại: ${raw.optString("error")}", raw)
        // Marking follows the server ack, so a crash between the two resends the same evidence
        // next time.
        PosOfflineFinalLiveCertificationR617A31.markEvidenceUploaded(context, payload.optString("evidence_id"))
        Result(true, "A31_EVIDENCE_UPLOADED", "Đã gửi ${payload.optString("evidence_type")}.", raw)
    }

    private fun execute(req: Request): JSONObject = runCatching {
        http.newCall(req).execute().use { res ->
            val text = res.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }
                .getOrElse { JSONObject().put("ok", false).put("error", "invalid_server_json") }
            // http_code is added to parsed and invalid-JSON answers alike, but not to network
            // errors.
            json.put("http_code", res.code)
        }
    }.getOrElse { JSONObject().put("ok", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * Any exception from CookieManager becomes an empty string, which the upload treats as no
     * session.
     */
    private fun sessionCookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
}
