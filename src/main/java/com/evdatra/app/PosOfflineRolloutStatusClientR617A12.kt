/*
 * Fetches this device's rollout status from the server with a session-cookie GET, checks it, and
 * stores a reduced copy in secure storage. refresh first collects the installation ID and the
 * WebView session cookie and builds the request. It then calls execute, which returns a JSONObject
 * for every outcome instead of throwing. A body without ok true goes to failure. Otherwise verify
 * checks the signing key, pins it to the stored lease, checks the receipt hash and RSA signature,
 * then the scope and safety flags. The copy is stored only after every check passes, and a failed
 * check becomes a Result whose code is the sanitized check message.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * R617-A12 Android-side only:
 * - Không tự tạo canary.
 * - Không mở Payment/Table/Live.
 * - Chỉ đọc lease/status, verify RSA và pin signing key trong lease A5.
 */
class PosOfflineRolloutStatusClientR617A12(context: Context) {
    /**
     * On success code is the verified state string; on failure it is a fixed refresh code, the
     * server's error value, or the sanitized verify message, and response holds the raw server
     * JSON where one exists.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is parsed like any other body and ends in failure
     * unless it is JSON with ok true.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * The gate, store ID, device descriptor and cookie are checked in that order, each returning
     * its own code before any network call; a negative salePointId is sent as 0, not rejected.
     */
    suspend fun refresh(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (!PosOfflineRolloutContractR617A12.safeClientState()) {
            return@withContext Result(false, "A12_CONTRACT_NOT_SAFE", "A12 đang fail-closed.")
        }
        if (storeId <= 0) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được định danh thiết bị.")
        }
        val base = AppConfig.BASE_URL.trimEnd('/')
        // Cookies are looked up for the base URL, and a blank result stops before any request is
        // built.
        val session = sessionCookie(base)
        if (session.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Phiên đăng nhập đã hết.")
        val url = ("$base/api/pos_offline_rollout_status.php").toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0).toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder().url(url).get()
            .header("Cookie", session)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        val response = execute(req)
        // An absent ok counts as false, so every error object built by execute is routed to
        // failure.
        if (!response.optBoolean("ok", false)) return@withContext failure(response)
        // Each check in verify throws with its code as the message, which sanitize turns into the
        // Result code.
        runCatching { verify(response, descriptor.installationId) }.fold(
            onSuccess = { verified ->
                PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a12_last_rollout_status", verified)
                val active = verified.optString("state") == "ROLLOUT_ACTIVE_MEMBER"
                Result(true, verified.optString("state"), if (active) "A12: thiết bị nằm trong rollout ${verified.optString("level")} có giới hạn. Payment/Table/Live import OFF." else "A12: thiết bị không nằm trong active rollout.", response)
            },
            onFailure = { e -> Result(false, sanitize(e.message ?: "A12_STATUS_VERIFY_FAILED"), "A12 nhận status nhưng chữ ký/scope không xác minh được.", response) }
        )
    }

    private fun verify(response: JSONObject, installationId: String): JSONObject {
        // Absent flags default to true here, so the response must carry each one as an explicit
        // false.
        check(!response.optBoolean("promotion_auto", true) && !response.optBoolean("production_business_write", true) && !response.optBoolean("payment_offline", true)) { "A12_UNEXPECTED_WRITE_OR_AUTO_PROMOTION" }
        val receipt = response.optJSONObject("receipt") ?: error("A12_RECEIPT_MISSING")
        // The key object is taken from the top level first and from the receipt only when the top
        // level has none.
        val key = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: error("A12_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256") { "A12_SIGNING_ALGORITHM_INVALID" }
        val publicPem = key.optString("public_key_pem")
        val publicDer = pemDer(publicPem)
        check(publicDer.isNotEmpty()) { "A12_SIGNING_KEY_INVALID" }
        val publicHash = sha256(publicDer)
        check(publicHash.equals(key.optString("public_key_sha256"), ignoreCase = true)) { "A12_SIGNING_KEY_HASH_MISMATCH" }
        // The key ID must be "r617-" plus the first 24 characters of the computed lowercase hex
        // hash.
        check(key.optString("key_id") == "r617-" + publicHash.take(24)) { "A12_SIGNING_KEY_ID_INVALID" }

        // A key that matches its own hash is still rejected unless the stored lease is marked
        // verified and records this same key_id.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: error("A12_VERIFIED_LEASE_MISSING")
        check(lease.optBoolean("cryptographically_verified", false) && lease.optString("signing_key_id") == key.optString("key_id")) { "A12_SIGNING_KEY_NOT_PINNED_TO_LEASE" }
        val leasePayload = lease.optJSONObject("verified_payload") ?: error("A12_LEASE_PAYLOAD_MISSING")
        // The lease must be stage R617-A5 with schema 5 and must belong to the installation ID
        // that refresh read.
        check(leasePayload.optString("stage") == "R617-A5" && leasePayload.optInt("schema_version") == 5) { "A12_A5_LEASE_REQUIRED" }
        check(leasePayload.optString("installation_id") == installationId) { "A12_LEASE_INSTALLATION_MISMATCH" }

        val payloadJson = receipt.optString("signed_payload_json")
        val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)
        // 64 is the length of a hex SHA-256 digest; the hash covers the exact UTF-8 bytes that the
        // signature check below also uses.
        check(payloadJson.isNotBlank() && payloadHash.length == 64 && sha256(payloadBytes).equals(payloadHash, true)) { "A12_RECEIPT_HASH_MISMATCH" }
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(payloadBytes)
        }
        // Base64.decode throws IllegalArgumentException on malformed input, and refresh reports
        // that exception like any failed check.
        check(verifier.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT))) { "A12_RECEIPT_SIGNATURE_INVALID" }

        // The payload is parsed only after its hash and signature have both passed.
        val p = JSONObject(payloadJson)
        check(p.optString("type") == "YOREN_POS_OFFLINE_ROLLOUT_STATUS" && p.optString("stage") == "R617-A12") { "A12_RECEIPT_TYPE_INVALID" }
        // Store and device are compared with the lease's values, not with the storeId passed to
        // refresh.
        check(
            p.optLong("store_id") == leasePayload.optLong("store_id") &&
                p.optLong("device_id") == leasePayload.optLong("device_id") &&
                p.optString("installation_id") == installationId
        ) { "A12_RECEIPT_SCOPE_INVALID" }
        // A missing flag defaults to true and fails the check.
        check(
            !p.optBoolean("promotion_auto", true) &&
                !p.optBoolean("payment_offline", true) &&
                !p.optBoolean("table_order_import", true) &&
                !p.optBoolean("live_order_import", true)
        ) { "A12_RECEIPT_SAFETY_INVALID" }
        // An active member needs a listed level, a parseable UUID, both states ACTIVE, a
        // 64-character report hash and limits in range: a daily limit of 4 or a max total of 0.0
        // fails.
        val active = p.optString("state") == "ROLLOUT_ACTIVE_MEMBER"
        if (active) {
            check(p.optString("level") in PosOfflineRolloutContractR617A12.ALLOWED_LEVELS) { "A12_LEVEL_INVALID" }
            check(runCatching { UUID.fromString(p.optString("rollout_id")) }.isSuccess) { "A12_ROLLOUT_ID_INVALID" }
            check(p.optString("member_state") == "ACTIVE" && p.optString("store_state") == "ACTIVE") { "A12_MEMBER_NOT_ACTIVE" }
            check(p.optString("source_report_hash").length == 64) { "A12_SOURCE_REPORT_HASH_INVALID" }
            check(p.optInt("daily_order_limit") in 1..3 && p.optDouble("max_order_total") in 0.01..5_000_000.0) { "A12_LIMITS_INVALID" }
            val health = p.optJSONObject("store_health")!!
            // A store_health object without critical counts as critical.
            check(!health.optBoolean("critical", true)) { "A12_STORE_HEALTH_CRITICAL" }
            check(p.optBoolean("canary_import_effective", false)) { "A12_ACTIVE_WITHOUT_CANARY_GATE" }
        } else {
            // When not active, canary_import_effective must be present and false.
            check(!p.optBoolean("canary_import_effective", true)) { "A12_INACTIVE_BUT_CANARY_ACTIVE" }
        }
        // Only the listed fields are copied, with fallbacks of "", 0, 0.0 and an empty object, and
        // the four safety flags are written as false.
        return JSONObject()
            .put("stage", "R617-A12")
            .put("cryptographically_verified", true)
            .put("state", p.optString("state"))
            .put("rollout_id", p.optString("rollout_id"))
            .put("level", p.optString("level"))
            .put("member_state", p.optString("member_state"))
            .put("store_state", p.optString("store_state"))
            .put("source_report_hash", p.optString("source_report_hash"))
            .put("expires_at_utc", p.optString("expires_at_utc"))
            .put("daily_order_limit", p.optInt("daily_order_limit", 0))
            .put("max_order_total", p.optDouble("max_order_total", 0.0))
            .put("canary_import_effective", p.optBoolean("canary_import_effective", false))
            .put("store_health", p.optJSONObject("store_health") ?: JSONObject())
            .put("promotion_auto", false)
            .put("payment_offline", false)
            .put("table_order_import", false)
            .put("live_order_import", false)
    }

    /**
     * The whole body is read before its size is checked, and the size is measured as the UTF-8
     * length of the decoded text. An oversized body becomes an error object with no http_code.
     * Parsed and invalid-JSON bodies both get http_code. Any thrown exception becomes
     * network_error with the exception's simple class name.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (bytes.size > PosOfflineRolloutContractR617A12.MAX_RESPONSE_BYTES) JSONObject().put("ok", false).put("error", "a12_response_too_large")
            else runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("ok", false).put("error", "invalid_server_json")).put("http_code", response.code)
        }
    }.getOrElse { e -> JSONObject().put("ok", false).put("error", "network_error").put("exception", e.javaClass.simpleName) }

    /**
     * Known error codes get a fixed message, and any other code is echoed inside the generic
     * message.
     */
    private fun failure(r: JSONObject): Result {
        val code = r.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết."
            "device_not_found" -> "Thiết bị chưa có binding A2 hợp lệ."
            "network_error" -> "Không kết nối được server."
            else -> "Không đọc được rollout status A12: $code"
        }
        return Result(false, code, message, r)
    }

    /**
     * A failing CookieManager call or a null cookie string both yield "".
     */
    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()

    /**
     * Armor lines starting with "-----" are dropped and all whitespace is removed. A decode
     * failure gives an empty array, which verify rejects as A12_SIGNING_KEY_INVALID.
     */
    private fun pemDer(pem: String): ByteArray {
        val b64 = pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString(separator = "")
        return runCatching { Base64.decode(b64.replace(Regex("\\s"), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    }

    /**
     * Two lowercase hex digits per byte, so 32 bytes give 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }

    /**
     * Example: "bad key: x" becomes "BAD_KEY__X", capped at 96 characters.
     */
    private fun sanitize(v: String): String = v.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
