/*
 * Sends a signed security-state report for a POS store and returns a Result instead of throwing.
 * reportShadowReadiness checks the local secure database, reads the clock-guard evaluation and the
 * device key descriptor, and fetches a challenge with a GET. It then signs a newline-joined
 * canonical string with the device key and POSTs a JSON payload to the same endpoint. Both
 * requests use the WebView session cookie for the base URL and share one OkHttp client. A request
 * UUID stays in private preferences until the server accepts a report, so a retry after a failure
 * reuses it.
 */
package com.evdatra.app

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
 * Reports the local secure-store and clock-guard state to the server, signed with the device key.
 */
class PosOfflineSecurityClientR617A3(context: Context) {
    /**
     * Outcome for the caller: a success flag, a machine-readable code, a Vietnamese user message
     * and the raw server JSON, which is empty when the failure happened before any request.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject(),
    )

    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Redirects are off, so a redirect response reaches execute as it is and is not followed with
     * the session cookie attached.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun reportShadowReadiness(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        // A non-positive store ID is rejected before any disk or network work.
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Vui lòng nhập Store ID hợp lệ.")
        // The secure store must initialize successfully, and its own status code becomes the
        // failure code.
        val dbStatus = PosOfflineSecureDatabaseR617A3.initialize(app)
        if (!dbStatus.ok) return@withContext Result(false, dbStatus.code, "Kho POS cục bộ chưa đạt trạng thái an toàn: ${dbStatus.code}")
        // The clock result is not checked here; its state and boot count are only reported.
        val clock = PosOfflineClockGuardR617A3.evaluate(app)
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
            .getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.") }
        val challengeResponse = getChallenge(storeId, salePointId, descriptor.installationId)
        if (!challengeResponse.optBoolean("", false)) return@withContext challengeResponse.failure("Không nhận được thử thách báo cáo bảo mật.")
        val challenge = challengeResponse.optJSONObject("challenge") ?: return@withContext Result(false, "CHALLENGE_MISSING", "")
        // Sale point and user are taken from the challenge, not from the caller's argument, and
        // missing fields become 0.
        val effectiveSalePoint = challenge.optLong("sale_point_id", 0L)
        val userId = challenge.optLong("user_id", 0L)
        // A stored value that does not parse as a UUID is replaced. commit() writes synchronously,
        // so the UUID is on disk before the signed request goes out.
        val requestUuid = prefs.getString(KEY_REQUEST_UUID, null)?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_REQUEST_UUID, it).commit() }
        val localState = dbStatus.code.uppercase(Locale.ROOT).replace(Regex(""), "_").take(48)
        val clockState = clock.state.uppercase(Locale.ROOT).replace(Regex(""), "_").take(64)
        // Thirteen fields are joined with newlines in this fixed order. The binding hash is
        // lowercased here but sent unchanged in the payload.
        val canonical = listOf(
            "YOREN_POS_SECURITY_REPORT_V1", challenge.optString("challenge_id"), challenge.optString("nonce"), descriptor.installationId,
            storeId.toString(), effectiveSalePoint.toString(), userId.toString(), requestUuid, "689",
            localState, clockState, clock.bootCount.toString(), dbStatus.bindingHash.lowercase(Locale.ROOT),
        ).joinToString("\n")
        // If signing fails, the result is DEVICE_SIGN_ERROR with no server call made.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }
            .getOrElse { return@withContext Result(false, "DEVICE_SIGN_ERROR", "") }
        // The payload repeats the signed values, and the version 689 also matches the canonical
        // string and the headers.
        val payload = JSONObject()
            .put("store_id", storeId).put("sale_point_id", effectiveSalePoint).put("installation_id", descriptor.installationId)
            .put("challenge_id", challenge.optString("challenge_id")).put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString("")).put("request_uuid", requestUuid).put("signature_base64", signature)
            .put("app_version_code", 689).put("local_db_state", localState).put("clock_guard_state", clockState)
            .put("boot_count", clock.bootCount).put("binding_hash", dbStatus.bindingHash)
            .put("database_key_id_hash", dbStatus.keyIdHash).put("keystore_hardware_backed", dbStatus.hardwareBacked)
        val response = postJson(payload)
        if (!response.optBoolean("", false)) return@withContext response.failure("Máy chủ không ghi nhận được trạng thái bảo mật SHADOW.")
        // The UUID is cleared only after acceptance, so a failed or interrupted attempt keeps it
        // for the next try.
        prefs.edit().remove(KEY_REQUEST_UUID).apply()
        // Logs the acknowledgement locally, with report_id defaulting to 0 and idempotent_replay
        // to false when absent.
        PosOfflineSecureDatabaseR617A3.recordEvent(app, "SECURITY_REPORT_ACK", JSONObject().put("report_id", response.optLong("report_id", 0L)).put("idempotent_replay", response.optBoolean("idempotent_replay", false)))
        Result(true, "SHADOW_SECURITY_RECORDED", "Máy chủ đã ghi nhận trạng thái DB và clock guard SHADOW. Bán hàng offline vẫn bị khóa.", response)
    }

    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // A negative sale point is sent as 0, for example -3 becomes "0".
        val url = "$base/api/pos_offline_security.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        val request = Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Returns a session_missing error without any network call when no cookie is available.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val request = Request.Builder()
            .url("$base/api/pos_offline_security.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie).header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Any exception during the call becomes an error object with network_error and the exception's
     * simple class name.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty().take(128 * 1024)
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // The HTTP status is added to every completed response, including error statuses.
            json.put("http_code", response.code)
        }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * A null cookie or an exception from CookieManager yields an empty string, which callers treat
     * as session_missing.
     */
    private fun sessionCookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
    /**
     * Known error codes map to fixed messages. Any other code is appended to the fallback, so
     * "forbidden" gives "fallback (forbidden)", and a missing error gives request_failed.
     */
    private fun JSONObject.failure(fallback: String): Result {
        val code = optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết. Hãy đăng nhập lại trong app."
            "device_not_found" -> "Thiết bị chưa đăng ký SHADOW. Hãy hoàn tất R617-A2 trước."
            "device_suspended", "device_revoked" -> ""
            "store_entitlement_expired" -> ""
            "network_error" -> ""
            else -> "$fallback ($code)"
        }
        return Result(false, code, message, this)
    }
    companion object {
        /**
         * This is a separate preferences file that holds only the pending request UUID.
         */
        private const val PREFS_NAME = "yoren_pos_offline_r617a3_requests"
        private const val KEY_REQUEST_UUID = "pending_security_request_uuid"
    }
}
