/*
 * Runs the two-step exchange a POS device uses to register its key and then obtain an offline
 * lease. Each public method fetches a server challenge, signs a newline-joined canonical string
 * with the device key and posts the signed payload back. Every request carries the WebView session
 * cookie for the base URL and goes through executeJson, which turns every outcome, network errors
 * included, into a JSONObject. Accepted registrations go to
 * PosOfflineShadowStoreR617A2.saveDeviceResponse and leases to verifyAndStoreLease. A lease
 * request UUID persists in private preferences across attempts, so retries reuse it.
 */
package com.evdatra.app

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.CookieManager
import java.util.Locale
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
 * Both public methods switch to Dispatchers.IO themselves, so callers may invoke them from any
 * coroutine, including the main one.
 */
class PosOfflineDeviceLeaseClientR617A2(context: Context) {
    /**
     * Every path of both public methods returns this rather than throwing; response stays an empty
     * object when no server reply was reached.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    private val app = context.applicationContext
    /**
     * With redirects off, a 3xx reply comes back to executeJson as is and its body is parsed like
     * any other reply.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * The lint suppression covers the synchronous commit() used when the pending request UUID is
     * stored.
     */
    @SuppressLint("ApplySharedPref")
    private val requestPrefs = app.getSharedPreferences(REQUEST_PREFS, Context.MODE_PRIVATE)

    suspend fun registerShadowDevice(storeId: Long, salePointId: Long, displayName: String): Result =
        withContext(Dispatchers.IO) {
            if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Vui lòng nhập Store ID hợp lệ.")
            // A key store failure is reported with the exception class name, and no network call
            // is made.
            val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse { e ->
                return@withContext Result(false, "DEVICE_KEY_ERROR", "Không tạo được khóa thiết bị: ${e.javaClass.simpleName}")
            }
            val challengeResponse = getChallenge("/api/pos_offline_device.php", storeId, salePointId, descriptor.installationId)
            // getChallenge reports a missing session or a network failure as a JSON object too, so
            // this single check covers those cases and failure() picks the message from its error
            // field.
            if (!challengeResponse.optBoolean("", false)) {
                return@withContext failure(challengeResponse, "Không nhận được thử thách đăng ký thiết bị.")
            }
            val challenge = challengeResponse.optJSONObject("challenge") ?: return@withContext Result(false, "CHALLENGE_MISSING", "")
            // The server verifies the signature over exactly this sequence, so field order and
            // formatting must not change. The sale point and user come from the challenge, not the
            // arguments. The fingerprint is lowercased with Locale.ROOT so the text does not
            // depend on the device locale.
            val canonical = listOf(
                "YOREN_POS_DEVICE_REGISTRATION_V1",
                challenge.optString("challenge_id"),
                challenge.optString("nonce"),
                descriptor.installationId,
                storeId.toString(),
                challenge.optLong("sale_point_id", 0L).toString(),
                challenge.optLong("user_id", 0L).toString(),
                descriptor.publicKeyFingerprint.lowercase(Locale.ROOT),
                "689"
            ).joinToString("\n")
            val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrElse {
                return@withContext Result(false, "DEVICE_SIGN_ERROR", "Không ký được yêu cầu đăng ký thiết bị.")
            }
            // The payload repeats the signed values. The display name is trimmed and cut to 120
            // characters, and a blank name falls back to the default label.
            val payload = JSONObject()
                .put("store_id", storeId)
                .put("sale_point_id", challenge.optLong("sale_point_id", 0L))
                .put("installation_id", descriptor.installationId)
                .put("challenge_id", challenge.optString("challenge_id"))
                .put("nonce", challenge.optString("nonce"))
                .put("", challenge.optString(""))
                .put("public_key_pem", descriptor.publicKeyPem)
                .put("public_key_fingerprint", descriptor.publicKeyFingerprint)
                .put("signature_base64", signature)
                .put("app_version_code", 689)
                .put("hardware_backed", descriptor.hardwareBacked)
                .put("display_name", displayName.trim().take(120).ifBlank { "POS Yoren" })
            val response = postJson("/api/pos_offline_device.php", payload)
            if (!response.optBoolean("", false)) return@withContext failure(response, "Không đăng ký được thiết bị SHADOW.")
            // If the device store rejects the reply by throwing, the call still returns the server
            // response, tagged DEVICE_RESPONSE_INVALID.
            runCatching { PosOfflineShadowStoreR617A2.saveDeviceResponse(app, response) }
                .fold(
                    onSuccess = {
                        Result(true, "SHADOW_DEVICE_REGISTERED", "Đã đăng ký thiết bị SHADOW và xác minh quyền sở hữu khóa.", response)
                    },
                    onFailure = { e ->
                        Result(false, "DEVICE_RESPONSE_INVALID", "Phản hồi thiết bị không hợp lệ: ${e.message.orEmpty()}", response)
                    }
                )
        }

    /**
     * Needs a registered device, since the descriptor and signature come from the same key.
     * requestedHours defaults to the 120-hour maximum.
     */
    suspend fun requestShadowLease(storeId: Long, salePointId: Long, requestedHours: Int = 120): Result =
        withContext(Dispatchers.IO) {
            if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Vui lòng nhập Store ID hợp lệ.")
            val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
                return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
            }
            val challengeResponse = getChallenge("/api/pos_offline_lease.php", storeId, salePointId, descriptor.installationId)
            if (!challengeResponse.optBoolean("", false)) return@withContext failure(challengeResponse, "Không nhận được thử thách cấp lease.")
            val challenge = challengeResponse.optJSONObject("challenge") ?: return@withContext Result(false, "CHALLENGE_MISSING", "")
            // Reuse a stored valid request UUID, otherwise create and persist a new one.
            val requestUuid = requestPrefs.getString(PENDING_REQUEST_UUID_KEY, null)?.takeIf {
                runCatching { UUID.fromString(it) }.isSuccess
            } ?: UUID.randomUUID().toString().also {
                // commit() writes synchronously, so the UUID is on disk before it is signed. If
                // the process dies mid-request, the next call signs the same UUID.
                requestPrefs.edit().putString(PENDING_REQUEST_UUID_KEY, it).commit()
            }
            // Values outside 1 to 120 are clamped, so 200 becomes 120 and 0 becomes 1. The clamped
            // value is used in both the signed string and the payload.
            val hours = requestedHours.coerceIn(1, 120)
            val canonical = listOf(
                "YOREN_POS_LEASE_REQUEST_V1",
                challenge.optString("challenge_id"),
                challenge.optString("nonce"),
                descriptor.installationId,
                storeId.toString(),
                challenge.optLong("sale_point_id", 0L).toString(),
                challenge.optLong("user_id", 0L).toString(),
                hours.toString(),
                "689",
                requestUuid
            ).joinToString("\n")
            val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrElse {
                return@withContext Result(false, "DEVICE_SIGN_ERROR", "")
            }
            val payload = JSONObject()
                .put("store_id", storeId)
                .put("sale_point_id", challenge.optLong("sale_point_id", 0L))
                .put("installation_id", descriptor.installationId)
                .put("challenge_id", challenge.optString("challenge_id"))
                .put("nonce", challenge.optString("nonce"))
                .put("", challenge.optString(""))
                .put("signature_base64", signature)
                .put("request_uuid", requestUuid)
                .put("requested_hours", hours)
                .put("app_version_code", 689)
            val response = postJson("/api/pos_offline_lease.php", payload)
            if (!response.optBoolean("", false)) return@withContext failure(response, "Không cấp được lease SHADOW.")
            val verified = PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, response)
            if (!verified.ok) {
                // These three outcomes drop the pending UUID, so the next call generates a fresh
                // one. Any other verification failure keeps it, and a retry reuses the same UUID.
                if (verified.code == "FIX13_REBOOT_REQUIRES_FRESH_LEASE" ||
                    verified.code == "FIX13_SERVER_TIME_HIGH_WATER_ROLLBACK" ||
                    verified.code == "FIX13_LEASE_ISSUED_TIME_ROLLBACK"
                ) {
                    requestPrefs.edit().remove(PENDING_REQUEST_UUID_KEY).commit()
                }
                val message = if (verified.code == "FIX13_REBOOT_REQUIRES_FRESH_LEASE") {
                    ""
                } else {
                    "Lease bị từ chối khi kiểm tra chữ ký/continuity: ${verified.code}"
                }
                return@withContext Result(false, verified.code, message, response)
            }
            // On success the UUID is cleared asynchronously with apply(), so the next lease
            // request starts with a new one.
            requestPrefs.edit().remove(PENDING_REQUEST_UUID_KEY).apply()
            Result(
                true,
                verified.code,
                "Đã nhận và xác minh lease R617-A5. Lease cho phép journal đơn cục bộ trong tối đa 120 giờ; thanh toán và import server vẫn khóa.",
                response
            )
        }

    /**
     * Builds the challenge GET with query parameters. A negative salePointId is sent as 0.
     */
    private fun getChallenge(
        endpoint: String,
        storeId: Long,
        salePointId: Long,
        installationId: String
    ): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        // With no session cookie, no request is sent, and callers see session_missing through
        // failure().
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val url = "$base$endpoint".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        val request = Request.Builder().url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return executeJson(request)
    }

    /**
     * Sends the payload as UTF-8 JSON to the endpoint with the same cookie and contract headers as
     * getChallenge.
     */
    private fun postJson(endpoint: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url("$base$endpoint").post(body)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return executeJson(request)
    }

    /**
     * Network exceptions become a network_error object carrying the exception class name, so no
     * exception leaves this method.
     */
    private fun executeJson(request: Request): JSONObject {
        return runCatching {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty().take(131072)
                val json = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                // The status is attached to whatever was parsed, and non-2xx replies are returned
                // as well. Callers decide success from the body, not from the status.
                json.put("http_code", response.code)
            }
        }.getOrElse { e ->
            JSONObject().put("", false)
                .put("error", "network_error")
                .put("exception", e.javaClass.simpleName)
        }
    }

    /**
     * A null cookie and an exception from CookieManager both become an empty string, which the
     * request builders treat as no session.
     */
    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull()?.trim().orEmpty()

    /**
     * Turns the server error field into a user-facing message. A reply without that field maps to
     * request_failed. Unlisted codes append the code to the fallback, so "rate_limited" yields
     * "fallback (rate_limited)".
     */
    private fun failure(response: JSONObject, fallback: String): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết. Hãy quay lại màn hình chính và đăng nhập lại."
            "network_error" -> "Không kết nối được máy chủ. Dữ liệu nghiệp vụ chưa bị thay đổi."
            "device_not_found" -> "Thiết bị chưa đăng ký SHADOW. Hãy đăng ký thiết bị trước."
            "device_suspended" -> "Thiết bị đang bị tạm khóa và không thể tự đăng ký lại hoặc nhận lease."
            "device_revoked" -> ""
            "store_entitlement_expired" -> ""
            "wrong_work_context" -> ""
            "device_sale_point_mismatch" -> ""
            "sale_point_mismatch" -> ""
            else -> "$fallback ($code)"
        }
        return Result(false, code, message, response)
    }

    companion object {
        /**
         * The preferences file holds only the pending lease request UUID.
         */
        private const val REQUEST_PREFS = "yoren_pos_offline_r617a5_lease_requests"
        private const val PENDING_REQUEST_UUID_KEY = "pending_lease_request_uuid"
    }
}
