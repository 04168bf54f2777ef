/*
 * Fetches an offline live-certification grant for a store and sale point, and uploads locally
 * queued evidence one entry at a time, both against a single server endpoint. Each public call
 * runs on the IO dispatcher, needs the device key descriptor and a WebView session cookie for the
 * configured base URL, and returns a Result instead of throwing. A grant fetch also needs a
 * verified snapshot, whose lease and snapshot ids go into the query, and the reply is handed to
 * PosOfflineLiveCertificationR617A24 for verification and storage. Transport and JSON failures are
 * turned into an error object by execute, so callers branch only on Result.ok and code.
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
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineLiveCertificationClientR617A24(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is read as the final response, and a non-JSON
     * body there ends up as invalid_server_json.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    private val endpoint = "/api/pos_offline_live_certification.php"

    /**
     * Code is a machine-readable status and message is user-facing text; response holds the raw
     * server JSON, or an empty object when the call failed before any request.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    /**
     * Device key, snapshot and cookie are checked before any network call, and each missing piece
     * returns early with its own code.
     */
    suspend fun refreshGrant(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        }
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: return@withContext Result(false, "A5_SNAPSHOT_REQUIRED", "Cần signed snapshot A5 trước.")
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Hãy đăng nhập online trước.")

        val url = (base + endpoint).toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .addQueryParameter("lease_id", snapshot.optString("lease_id"))
            .addQueryParameter("snapshot_id", snapshot.optString("snapshot_id"))
            .build()
        val response = execute(Request.Builder().url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .build())
        /**
         * Failures from execute set this same flag false, so network and parse errors also land
         * here, carrying network_error or invalid_server_json as the code.
         */
        if (!response.optBoolean("", false)) {
            return@withContext Result(false, response.optString("error", "REQUEST_FAILED"), "Không tải được A24 certification grant: ${response.optString("error")}", response)
        }
        /**
         * Server success alone is not enough: the result depends on verifyAndStore, whose code and
         * sessionId are passed through to the caller.
         */
        val verified = PosOfflineLiveCertificationR617A24.verifyAndStore(app, response)
        if (!verified.ok) {
            return@withContext Result(false, verified.code, "A24 grant không xác minh được.", response)
        }
        Result(true, verified.code, "A24 live certification đã bind session ${verified.sessionId}.", response)
    }

    /**
     * Only entry 0 of the evidence snapshot is sent per call; an empty or absent entries array
     * counts as success with A24_NO_PENDING_EVIDENCE.
     */
    suspend fun uploadNextEvidence(): Result = withContext(Dispatchers.IO) {
        val evidenceArray = PosOfflineLiveCertificationR617A24.evidenceSnapshot(app).optJSONArray("entries") ?: JSONArray()
        if (evidenceArray.length() == 0) return@withContext Result(true, "A24_NO_PENDING_EVIDENCE", "Không có evidence đang chờ.")
        val envelope = evidenceArray.optJSONObject(0) ?: return@withContext Result(false, "A24_EVIDENCE_INVALID", "Evidence local không hợp lệ.")
        val payload = envelope.optJSONObject("payload") ?: return@withContext Result(false, "A24_EVIDENCE_PAYLOAD_MISSING", "Evidence local thiếu payload.")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        }
        // The whole envelope is sent, while its payload is read only locally for evidence_id and
        // evidence_type.
        val body = JSONObject()
            .put("action", "evidence")
            .put("installation_id", descriptor.installationId)
            .put("evidence", envelope)
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Hãy đăng nhập online trước.")
        val response = execute(Request.Builder().url(base + endpoint)
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .build())
        if (!response.optBoolean("", false)) {
            return@withContext Result(false, response.optString("error", "REQUEST_FAILED"), "Upload evidence thất bại: ${response.optString("error")}", response)
        }
        // The entry is marked uploaded only after the server reports success, so a failed upload
        // leaves it in place for the next call.
        PosOfflineLiveCertificationR617A24.markEvidenceUploaded(app, payload.optString("evidence_id"))
        Result(true, "A24_EVIDENCE_UPLOADED", "${payload.optString("evidence_type")}.", response)
    }

    // Unparseable bodies become an "invalid_server_json" error; transport failures a "network_error".
    private fun execute(request: Request): JSONObject = runCatching {
        // The use block closes the response, and http_code is added both to a parsed body and to
        // the invalid_server_json fallback.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            runCatching { JSONObject(text) }
                .getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
                .put("http_code", response.code)
        }
    }.getOrElse { error ->
        JSONObject().put("", false).put("error", "network_error").put("exception", error.javaClass.simpleName)
    }

    /**
     * A failing getCookie or a null cookie becomes an empty string, which both callers report as
     * SESSION_MISSING.
     */
    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
}
