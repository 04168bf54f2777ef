/*
 * Downloads a signed offline POS snapshot for one store, running a fixed chain of checks where the
 * first failure ends the call with a Result instead of an exception. The chain loads the device
 * descriptor and the verified lease from secure storage, checks the lease flags and store, GETs a
 * challenge and policy from the snapshot endpoint, signs a newline-joined canonical string with
 * the device key, and POSTs the signed request to the same endpoint. The response then goes to the
 * snapshot store and to the data-parity check. The only state kept between calls is a pending
 * request UUID in SharedPreferences, reused until the snapshot is accepted or rejected as an
 * idempotency mismatch.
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
 * One OkHttp client and one preferences handle are created per instance and shared by every
 * request made through it.
 */
class PosOfflineSnapshotClientR617A5(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply goes through execute like any other; unless its
     * body is JSON, it becomes invalid_server_json carrying the 3xx code.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * In this class the preferences file holds only the pending request UUID key.
     */
    private val prefs = app.getSharedPreferences("yoren_pos_offline_r617a5_snapshot_requests", Context.MODE_PRIVATE)

    /**
     * Runs entirely on the IO dispatcher. The lease must be read before the challenge because its
     * lease_id is both sent in the query and signed later.
     */
    suspend fun downloadLocalJournalSnapshot(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (storeId <= 0L) {
            return@withContext Result(
                ok = false,
                code = "INVALID_STORE",
                message = "Vui lòng nhập Store ID hợp lệ."
            )
        }
        // runCatching turns any exception from the key store into null, which ends the call with
        // DEVICE_KEY_ERROR.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        // A read that throws or returns null is treated the same as no lease having been received.
        val lease = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
        }.getOrNull() ?: return@withContext Result(
            ok = false,
            code = "VERIFIED_LEASE_MISSING",
            message = "Chưa có lease R617-A5 đã xác minh. Hãy nhận lease trước."
        )
        val payload = lease.optJSONObject("verified_payload")
            ?: return@withContext Result(false, "LEASE_PAYLOAD_MISSING", "Lease cục bộ không hợp lệ.")
        // Flags the lease must grant default to false and flags it must deny default to true, so a
        // missing key always fails. For example, a payload without payment_offline_allowed returns
        // A5_LEASE_REQUIRED.
        if (
            payload.optString("stage") != "" ||
            payload.optInt("schema_version") != 5 ||
            !payload.optBoolean("snapshot_download_allowed", false) ||
            !payload.optBoolean("snapshot_read_only", false) ||
            !payload.optBoolean("offline_order_create_allowed", false) ||
            !payload.optBoolean("local_order_journal_only", false) ||
            payload.optBoolean("payment_offline_allowed", true) ||
            payload.optBoolean("import_accept_allowed", true)
        ) {
            return@withContext Result(false, "A5_LEASE_REQUIRED", "Cần nhận lại lease R617-A5 trước khi tải snapshot.")
        }
        // optLong gives 0 for a missing store_id, and storeId is already above 0, so a lease
        // without a store always mismatches.
        if (payload.optLong("store_id") != storeId) {
            return@withContext Result(false, "LEASE_STORE_MISMATCH", "Store ID không khớp lease đã xác minh.")
        }
        val leaseId = payload.optString("lease_id")
        // salePointId is sent as given, but getChallenge clamps negative values to 0 first.
        val challengeResponse = getChallenge(storeId, salePointId, descriptor.installationId, leaseId)
        // Errors built locally by getChallenge or execute also carry an error field, so failure()
        // can map them to a message.
        if (!challengeResponse.optBoolean("", false)) return@withContext failure(challengeResponse, "Không nhận được thử thách tải snapshot.")
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return@withContext Result(false, "CHALLENGE_MISSING", "Máy chủ không trả về thử thách tải snapshot.")
        // The sale point and user id chosen by the server, not the caller's arguments, are what
        // get signed and posted; a missing field becomes 0.
        val effectiveSalePointId = challenge.optLong("sale_point_id", 0L)
        val effectiveUserId = challenge.optLong("user_id", 0L)
        val challengePolicy = challengeResponse.optJSONObject("snapshot_policy")
            ?: return@withContext Result(false, "FIX9_POLICY_MISSING", "Máy chủ chưa trả policy snapshot FIX9.")
        // The policy uses the same default-to-fail scheme as the lease. Returning here means
        // verifyAndStore is never reached.
        if (
            challengePolicy.optString("dataset_contract") != "YOREN_POS_OFFLINE_DATASET_V2_FIX9" ||
            challengePolicy.optInt("dataset_schema_version") != 2 ||
            !challengePolicy.optBoolean("data_parity_fix9", false) ||
            !challengePolicy.optBoolean("catalog_complete_required", false) ||
            !challengePolicy.optBoolean("customers_complete_required", false) ||
            !challengePolicy.optBoolean("contains_customer_data", false) ||
            challengePolicy.optBoolean("contains_driver_data", true)
        ) {
            return@withContext Result(
                ok = false,
                code = "FIX9_POLICY_NOT_READY",
                message = "Server chưa sẵn sàng dataset V2 FIX9; snapshot cũ không bị thay thế."
            )
        }
        // Reuse a stored, well-formed request UUID until the snapshot has been accepted or the
        // server refuses it as a contract mismatch
        val saved = prefs.getString("pending_snapshot_request_uuid_fix9", null)
        // A saved value that does not parse as a UUID is replaced. commit() writes synchronously,
        // so the new UUID is on disk before it is signed and sent, and a retry after the process
        // dies reuses it.
        val requestUuid = saved?.takeIf { value -> runCatching { UUID.fromString(value) }.isSuccess }
            ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("pending_snapshot_request_uuid_fix9", it).commit()
            }
        // The signature covers exactly these eleven values in this order, so changing the order or
        // any value changes what is signed. For example, storeId 12 contributes the line "12".
        val canonical = listOf(
            "YOREN_POS_SNAPSHOT_REQUEST_FIX9_V2",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            descriptor.installationId,
            storeId.toString(),
            effectiveSalePointId.toString(),
            effectiveUserId.toString(),
            leaseId,
            requestUuid,
            "689",
            "YOREN_POS_OFFLINE_DATASET_V2_FIX9"
        ).joinToString("\n")
        // Any signing exception or null result ends the call here with DEVICE_SIGN_ERROR.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_SIGN_ERROR", "Không ký được yêu cầu tải snapshot.")
        // The body repeats most of the signed values under named keys. effectiveUserId is signed
        // but not sent, and the fixed leading tag of the canonical string is not sent either.
        val requestPayload = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", effectiveSalePointId)
            .put("installation_id", descriptor.installationId)
            .put("lease_id", leaseId)
            .put("challenge_id", challenge.optString("challenge_id"))
            .put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString(""))
            .put("request_uuid", requestUuid)
            .put("signature_base64", signature)
            .put("app_version_code", 689)
            .put("dataset_contract", "YOREN_POS_OFFLINE_DATASET_V2_FIX9")
        // On the idempotency-mismatch error the saved UUID is dropped, so the next call signs a
        // fresh one. Every other failure keeps it for retry.
        val response = postJson(requestPayload)
        if (!response.optBoolean("", false)) {
            if (response.optString("error") == "snapshot_idempotency_contract_mismatch") prefs.edit().remove("pending_snapshot_request_uuid_fix9").apply()
            return@withContext failure(response, "Không tải được snapshot POS A5.")
        }
        // The snapshot must pass both verifyAndStore and the parity evaluation. The pending UUID
        // is cleared only after both succeed.
        val result = PosOfflineSnapshotStoreR617A5.verifyAndStore(app, response)
        // The message here is just the store's result code.
        if (!result.ok) return@withContext Result(false, result.code, "" + result.code, response)
        val fix9Result = PosOfflineSnapshotDataParityR617Fix9.evaluate(app)
        if (!fix9Result.ok) {
            return@withContext Result(
                ok = false,
                code = fix9Result.code,
                message = "Snapshot đã ký nhưng FIX9 data parity chưa đạt: ${fix9Result.code}",
                response = response
            )
        }
        // The pending UUID is cleared only after both checks above pass, so the next download
        // starts with a new request id.
        prefs.edit().remove("pending_snapshot_request_uuid_fix9").apply()
        Result(true, result.code, "" + result.productCount + "" + result.customerCount + " khách hàng POS tối thiểu. Server import/sync vẫn khóa.", response)
    }

    /**
     * Returns a session_missing object without any network call when no cookie exists for the base
     * URL.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String, leaseId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // Each value is added with addQueryParameter, which encodes it, so ids and the contract
        // name need no escaping.
        val url = "$base/api/pos_offline_snapshot.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .addQueryParameter("lease_id", leaseId)
            .addQueryParameter("dataset_contract", "YOREN_POS_OFFLINE_DATASET_V2_FIX9")
            .build()
        val request = Request.Builder().url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Posts the signed payload as UTF-8 JSON to the same endpoint the challenge came from, with
     * the same session cookie and contract headers.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url("$base/api/pos_offline_snapshot.php").post(body)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Always returns a JSONObject. Any exception becomes network_error with the exception's simple
     * class name, and any body that is not JSON becomes invalid_server_json. A parsed body is
     * returned whatever its HTTP status, with http_code added.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val contentLength = response.body?.contentLength() ?: -1L
            // The declared length is checked first. An unknown length (-1) passes, and the decoded
            // text is then measured as UTF-8 bytes against the same limit.
            if (contentLength > 17_301_504L) {
                return@use JSONObject().put("", false).put("error", "snapshot_response_too_large").put("http_code", response.code)
            }
            val raw = response.body?.string().orEmpty()
            if (raw.toByteArray(Charsets.UTF_8).size > 17_301_504) {
                return@use JSONObject().put("", false).put("error", "snapshot_response_too_large").put("http_code", response.code)
            }
            runCatching { JSONObject(raw) }.getOrDefault(JSONObject().put("", false).put("error", "invalid_server_json")).put("http_code", response.code)
        }
    }.getOrElse { throwable ->
        JSONObject().put("", false).put("error", "network_error").put("exception", throwable.javaClass.simpleName)
    }

    /**
     * An exception or null from CookieManager yields an empty string, which both request methods
     * treat as session_missing.
     */
    private fun sessionCookie(base: String): String = runCatching {
        CookieManager.getInstance().getCookie(base)
    }.getOrNull().orEmpty().trim()

    /**
     * A response without an error field uses request_failed. Codes not listed fall to the fallback
     * text with the code in parentheses; for example "timeout" gives "<fallback> (timeout)". The
     * full response is kept on the Result.
     */
    private fun failure(response: JSONObject, fallback: String): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết. Hãy quay lại màn hình chính và đăng nhập lại."
            "network_error" -> ""
            "device_not_found" -> "Thiết bị chưa đăng ký. Hãy hoàn tất bước đăng ký thiết bị trước."
            "sale_point_mismatch", "wrong_work_context", "lease_binding_mismatch", "device_sale_point_mismatch" -> "Điểm bán hoặc ca làm không khớp với lease thiết bị."
            "device_suspended" -> ""
            "device_revoked" -> ""
            "snapshot_table_catalog_too_large", "snapshot_category_catalog_too_large" -> "Dataset POS vượt giới hạn FIX9; snapshot cũ được giữ nguyên."
            "snapshot_catalog_too_large" -> "Catalog sản phẩm vượt giới hạn FIX9 5.000 mục; server dừng fail-closed thay vì gửi snapshot thiếu."
            "snapshot_customer_catalog_too_large" -> "Danh sách khách hàng vượt giới hạn FIX9 2.000 mục; server dừng fail-closed thay vì cắt bớt dữ liệu."
            "snapshot_response_too_large" -> "Snapshot vượt giới hạn an toàn của app."
            "snapshot_table_catalog_incomplete", "snapshot_catalog_incomplete", "snapshot_category_catalog_incomplete", "snapshot_customer_catalog_incomplete" -> "Server phát hiện dataset không đầy đủ và đã từ chối snapshot mới."
            "snapshot_idempotency_contract_mismatch" -> "Yêu cầu snapshot cũ không cùng contract FIX9; hãy thử cập nhật dữ liệu lại."
            "snapshot_fix9_app_version_required", "snapshot_dataset_contract_invalid" -> "App/server chưa cùng contract FIX9."
            "snapshot_read_only_disabled", "lease_expired", "store_entitlement_expired",
            "A5_LEASE_REQUIRED" -> ""
            else -> "$fallback ($code)"
        }
        return Result(false, code, message, response)
    }

    /**
     * response defaults to an empty object for failures found locally before any server reply.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )
}
