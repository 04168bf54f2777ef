/*
 * Downloads a read-only snapshot for one store: it checks the locally stored verified lease,
 * fetches a challenge by GET, signs a newline-joined canonical string with the device key, POSTs
 * the signed request and passes the reply to PosOfflineSnapshotStoreR617A4.verifyAndStore.
 * getChallenge and postJson both attach the WebView session cookie and go through execute, which
 * turns every outcome, including network errors, into a JSONObject. failure maps error codes from
 * those objects to a Result. The only state shared across calls is the pending request UUID in
 * SharedPreferences, which survives failed attempts until a verified store succeeds.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Verified read-only snapshot downloader.
 *
 * The local request UUID is generated once and reused for retries of an
 * interrupted request. It is cleared only after the payload has been verified
 * and stored.
 */
class PosOfflineSnapshotClientR617A4(context: Context) {

    /**
     * Outcome handed to callers; response stays an empty object for failures detected locally
     * before any network reply exists.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    private val app = context.applicationContext
    /**
     * With redirects off, a 3xx reply reaches execute as a normal response, so a non-JSON redirect
     * body ends up as invalid_server_json.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * In the code shown, these preferences hold only the pending_snapshot_request_uuid entry.
     */
    private val prefs = app.getSharedPreferences("yoren_pos_offline_r617a4_requests", Context.MODE_PRIVATE)

    /**
     * Runs on the IO dispatcher and reports every failure as a Result with ok false instead of
     * throwing. salePointId is not checked here; getChallenge clamps negative values to 0.
     */
    suspend fun downloadReadOnlySnapshot(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (storeId <= 0L) {
            return@withContext Result(false, "INVALID_STORE", "Vui lòng nhập Store ID hợp lệ.")
        }

        // Any exception from reading the device key becomes DEVICE_KEY_ERROR instead of escaping
        // the coroutine.
        val device = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        // An exception and a null read both produce VERIFIED_LEASE_MISSING.
        val storedA4 = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
        }.getOrNull() ?: return@withContext Result(
            false,
            "VERIFIED_LEASE_MISSING",
            "Chưa có lease R617-A4 đã xác minh. Hãy nhận lease trước."
        )

        val payloadA4 = storedA4.optJSONObject("verified_payload")
            ?: return@withContext Result(false, "LEASE_PAYLOAD_MISSING", "Lease cục bộ không hợp lệ.")
        // The lease must be schema 4 with both snapshot flags true; missing flags default to
        // false, so a lease without them is rejected.
        if (payloadA4.optString("stage") != "" ||
            payloadA4.optInt("schema_version") != 4 ||
            !payloadA4.optBoolean("snapshot_download_allowed", false) ||
            !payloadA4.optBoolean("snapshot_read_only", false)
        ) {
            return@withContext Result(
                false,
                "A4_LEASE_REQUIRED",
                "Cần nhận lại lease R617-A4 trước khi tải snapshot."
            )
        }
        // A missing store_id reads as 0, which can never match because storeId was already
        // required to be positive.
        if (payloadA4.optLong("store_id") != storeId) {
            return@withContext Result(false, "LEASE_STORE_MISMATCH", "Store ID không khớp lease đã xác minh.")
        }

        val leaseId = payloadA4.optString("lease_id")
        // The challenge is requested with the caller's salePointId, but every later step uses the
        // sale point returned in the challenge.
        val challengeResponse = getChallenge(storeId, salePointId, device.installationId, leaseId)
        if (!challengeResponse.optBoolean("", false)) {
            return@withContext failure(challengeResponse, "Không nhận được thử thách tải snapshot.")
        }
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return@withContext Result(false, "CHALLENGE_MISSING", "Máy chủ không trả về thử thách tải snapshot.")

        // Server-issued ids default to 0 when absent, and that 0 is then both signed and sent.
        val serverSalePointId = challenge.optLong("sale_point_id", 0L)
        val serverUserId = challenge.optLong("user_id", 0L)
        // A stored value is reused only if it parses as a UUID; otherwise a new one is written
        // with commit, synchronously, before use, so a retry after a crash or failed POST sends
        // the same request id.
        val requestUuid = prefs.getString("pending_snapshot_request_uuid", null)
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("pending_snapshot_request_uuid", it).commit()
            }

        // Ten fields in fixed order joined by newlines; the payload below carries the same values,
        // including 689 as app_version_code, so reordering or changing a field here desynchronises
        // the signature from the sent data.
        val canonical = listOf(
            "YOREN_POS_SNAPSHOT_REQUEST_V1",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            device.installationId,
            storeId.toString(),
            serverSalePointId.toString(),
            serverUserId.toString(),
            leaseId,
            requestUuid,
            "689"
        ).joinToString("\n")
        // A signing failure returns early, and the pending UUID stays stored for the next attempt.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_SIGN_ERROR", "Không ký được yêu cầu tải snapshot.")
        val requestPayload = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", serverSalePointId)
            .put("installation_id", device.installationId)
            .put("lease_id", leaseId)
            .put("challenge_id", challenge.optString("challenge_id"))
            .put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString(""))
            .put("request_uuid", requestUuid)
            .put("signature_base64", signature)
            .put("app_version_code", 689)
        // On a failed POST the UUID is likewise kept, so the retry reuses it.
        val response = postJson(requestPayload)
        if (!response.optBoolean("", false)) {
            return@withContext failure(response, "Không tải được snapshot đọc-only.")
        }
        // Only a reply that passes verification and is stored counts as success; otherwise the
        // pending UUID is kept.
        val verified = PosOfflineSnapshotStoreR617A4.verifyAndStore(app, response)
        if (!verified.ok) {
            return@withContext Result(false, verified.code, "" + verified.code + "", response)
        }
        // Cleared only here, after a successful store; apply is enough because nothing reads the
        // value later in this call.
        prefs.edit().remove("pending_snapshot_request_uuid").apply()
        Result(true, verified.code, "" + verified.productCount + "", response)
    }

    /**
     * The query parameters are encoded by HttpUrl; for example, a salePointId of -5 is sent as
     * "0".
     */
    private fun getChallenge(
        storeId: Long,
        salePointId: Long,
        installationId: String,
        leaseId: String
    ): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        // Without a session cookie no request is sent, and failure maps the synthesized
        // session_missing code to the login message.
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val url = (base + "/api/pos_offline_snapshot.php").toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .addQueryParameter("lease_id", leaseId)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Same endpoint as the challenge, but a POST with the signed JSON payload as a UTF-8 body.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(base + "/api/pos_offline_snapshot.php")
            .post(body)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    private fun execute(request: Request): JSONObject {
        // Never throws: any exception, such as a timeout or I/O error, becomes network_error with
        // the exception's class name.
        return runCatching {
            http.newCall(request).execute().use { response ->
                val declaredLength = response.body?.contentLength() ?: -1L
                // The declared Content-Length is checked first, so an oversized body is rejected
                // without reading it; an unknown length (-1) passes this check.
                if (declaredLength > 8912896L) {
                    return JSONObject().put("", false)
                        .put("error", "snapshot_response_too_large")
                        .put("http_code", response.code)
                }
                val text = response.body?.string().orEmpty()
                // A second check on the decoded text's UTF-8 size catches bodies that declared no
                // length or a misleading one.
                if (text.toByteArray(Charsets.UTF_8).size > 8912896) {
                    return JSONObject().put("", false)
                        .put("error", "snapshot_response_too_large")
                        .put("http_code", response.code)
                }
                // A non-JSON body still gets http_code attached, so callers can see the HTTP
                // status alongside invalid_server_json.
                val parsed = runCatching { JSONObject(text) }
                    .getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
                parsed.put("http_code", response.code)
            }
        }.getOrElse { error ->
            JSONObject().put("", false).put("error", "network_error")
                .put("exception", error.javaClass.simpleName)
        }
    }

    private fun sessionCookie(base: String): String {
        // CookieManager errors and a null cookie both become an empty string, which callers treat
        // as a missing session.
        return runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
    }

    /**
     * The code comes from "error", defaulting to request_failed; unlisted codes fall through to
     * the fallback with the code appended, e.g. invalid_server_json gives fallback + "
     * (invalid_server_json)".
     */
    private fun failure(response: JSONObject, fallback: String): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "unauthorized" -> "Phiên đăng nhập đã hết. Hãy quay lại màn hình chính và đăng nhập lại."
            "session_missing" -> "Phiên đăng nhập đã hết. Hãy quay lại màn hình chính và đăng nhập lại."
            "sale_point_mismatch" -> "Điểm bán hoặc ca làm không khớp với lease thiết bị."
            "device_not_found" -> "Thiết bị chưa đăng ký. Hãy hoàn tất bước đăng ký thiết bị trước."
            "lease_binding_mismatch" -> "Điểm bán hoặc ca làm không khớp với lease thiết bị."
            "wrong_work_context" -> "Điểm bán hoặc ca làm không khớp với lease thiết bị."
            "device_sale_point_mismatch" -> "Điểm bán hoặc ca làm không khớp với lease thiết bị."
            "lease_expired" -> ""
            "device_revoked" -> ""
            "device_suspended" -> ""
            "store_entitlement_expired" -> ""
            "snapshot_read_only_disabled" -> ""
            "A4_LEASE_REQUIRED" -> ""
            "snapshot_response_too_large" -> "Snapshot vượt giới hạn an toàn của app."
            "network_error" -> ""
            else -> fallback + " (" + code + ")"
        }
        return Result(false, code, message, response)
    }
}
