/*
 * Fetches this installation's offline production status from the server, checks the signed receipt
 * and stores a verified summary in the secure database. refresh checks the contract gate, store
 * id, device descriptor and session cookie, in that order, before any request is made. execute
 * turns every outcome into a JSONObject carrying an "ok" flag, and never throws. Server errors go
 * through failure, while verify checks the receipt against the signing key pinned by the stored
 * lease. verify reports problems by throwing IllegalStateException with a code, which refresh
 * sanitizes into Result.code.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineProductionStatusClientR617A14(context: Context) {
    /**
     * Result.code holds a fixed code, the server's error string, a sanitized verify code, or the
     * verified state on success. response keeps the raw server JSON and verified keeps the rebuilt
     * summary, and both default to empty objects.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject(),
        val verified: JSONObject = JSONObject()
    )

    /**
     * Only the application context is kept, and it is passed to the device key store and the
     * secure database.
     */
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx response reaches execute as it is and fails in refresh
     * unless its body says ok true.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Each precondition returns early with its own code, so the request runs only when all of them
     * pass.
     */
    suspend fun refresh(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (!PosOfflineProductionContractR617A14.safeClientState()) {
            return@withContext Result(false, "A14_CONTRACT_NOT_SAFE", "A14 đang fail-closed.")
        }
        // Only the store id is rejected; a negative salePointId is sent as 0 instead.
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        // Any exception thrown while reading the device descriptor becomes DEVICE_KEY_ERROR.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được định danh thiết bị.")
        }
        // Trailing slashes are trimmed so that joining with "/api/..." yields a single slash.
        val base = AppConfig.BASE_URL.trimEnd('/')
        // The cookie comes from the WebView cookie store for the base URL, and a blank value means
        // there is no login session.
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return@withContext Result(false, "SESSION_MISSING", "Phiên đăng nhập đã hết.")
        val url = "$base/api/pos_offline_production_status.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder().url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        // execute does not throw; network, size and parse problems come back as objects with ok
        // false.
        val response = execute(req)
        // Any response without an explicit ok true goes to failure, including error pages whose
        // JSON lacks the flag.
        if (!response.optBoolean("ok", false)) return@withContext failure(response)
        // A code passed to fail, such as A14_STATUS_HASH_MISMATCH, passes through sanitize
        // unchanged. Other exception messages are uppercased with underscores and cut to 96
        // characters.
        val verified = runCatching { verify(response, descriptor.installationId) }.getOrElse { error ->
            return@withContext Result(
                false,
                sanitize(error.message ?: "A14_STATUS_VERIFY_FAILED"),
                "A14 nhận status nhưng chữ ký/scope không xác minh được.",
                response
            )
        }
        // Only a verified summary is persisted, so a failed verify leaves the previously stored
        // status in place.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a14_last_production_status", verified)
        // An inactive but valid status still returns ok true, only with the inactive message.
        val active = verified.optString("state") == "PRODUCTION_CORE_ACTIVE_MEMBER"
        return@withContext Result(
            true,
            verified.optString("state"),
            if (active) {
                "A14: thiết bị đã enroll production core. Lease offline vẫn tối đa 120 giờ; Payment/Table OFF."
            } else "A14: thiết bị chưa có production enrollment active.",
            response,
            verified
        )
    }

    /** Checks the signed status receipt against the key pinned by the verified A5 lease. */
    private fun verify(response: JSONObject, installationId: String): JSONObject {
        // A missing flag defaults to true and fails, so all five flags must be present and false.
        if (response.optBoolean("status_endpoint_business_write", true)
            || response.optBoolean("payment_offline", true)
            || response.optBoolean("table_order_import", true)
            || response.optBoolean("live_order_import", true)
            || response.optBoolean("production_auto", true)
        ) fail("A14_STATUS_SAFETY_INVALID")
        val receipt = response.optJSONObject("receipt") ?: fail("A14_STATUS_RECEIPT_MISSING")
        // The top-level signing_key is preferred, and the one inside the receipt is used only when
        // the top-level one is absent.
        val signingKey = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key")
            ?: fail("A14_STATUS_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "RS256") fail("A14_STATUS_ALGORITHM_INVALID")
        val der = pemDer(signingKey.optString("public_key_pem"))
        if (der.isEmpty()) fail("A14_STATUS_KEY_INVALID")
        // sha256 yields lowercase hex, so the stored hash is compared case-insensitively, but the
        // key id check below is case-sensitive.
        val keyHash = sha256(der)
        if (!keyHash.equals(signingKey.optString("public_key_sha256"), true)) fail("A14_STATUS_KEY_HASH_MISMATCH")
        val keyId = signingKey.optString("key_id")
        // The key id must be "r617-" followed by the first 24 hex characters of the key's DER
        // hash.
        if (keyId != "r617-${keyHash.take(24)}") fail("A14_STATUS_KEY_ID_INVALID")
        // A key the server sends is not trusted alone; it must equal the signing_key_id of a lease
        // shadow marked cryptographically verified.
        val contractKey = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: fail("A14_VERIFIED_LEASE_MISSING")
        if (contractKey.optBoolean("cryptographically_verified", false).not() || contractKey.optString("signing_key_id") != keyId)
            fail("A14_STATUS_KEY_NOT_PINNED")
        val lp = contractKey.optJSONObject("verified_payload") ?: fail("A14_LEASE_PAYLOAD_MISSING")
        // The pinned lease must be an R617-A5 schema 5 lease bound to this installation id.
        if (lp.optString("stage") != "R617-A5" || lp.optInt("schema_version") != 5 || lp.optString("installation_id") != installationId) {
            fail("A14_A5_LEASE_REQUIRED")
        }
        val payloadJson = receipt.optString("signed_payload_json")
        val hash = receipt.optString("payload_hash").lowercase()
        // The payload hash is checked over the exact UTF-8 bytes of the payload string, and the
        // signature below is verified over those same bytes.
        if (payloadJson.isNullOrBlank() || hash.length != 64 || !sha256(payloadJson.toByteArray(Charsets.UTF_8)).equals(hash, true))
            fail("A14_STATUS_HASH_MISMATCH")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val sig = Signature.getInstance("SHA256withRSA")
        sig.initVerify(publicKey)
        sig.update(payloadJson.toByteArray(Charsets.UTF_8))
        // Invalid Base64 throws inside verify, and refresh reports the sanitized exception message
        // as the code.
        if (!sig.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)))
            fail("A14_STATUS_SIGNATURE_INVALID")
        // The payload is parsed only after the signature passes, so every check below reads signed
        // fields.
        val p = JSONObject(payloadJson)
        if (p.optString("type") != "YOREN_POS_OFFLINE_PRODUCTION_STATUS"
            || p.optString("stage") != "R617-A14"
            || p.optInt("schema_version") != 14
        ) fail("A14_STATUS_TYPE_INVALID")
        // Store and device must match the pinned lease, and the installation id must match the
        // descriptor.
        if (p.optLong("store_id") != lp.optLong("store_id")
            || p.optLong("device_id") != lp.optLong("device_id")
            || p.optString("installation_id") != installationId
        ) fail("A14_STATUS_SCOPE_INVALID")
        // Every policy field must match the fixed values exactly; absent booleans default to their
        // failing value.
        if (p.optInt("max_offline_hours") != 120
            || p.optBoolean("simple_products_only", true)
            || !p.optBoolean("advanced_product_parity", false)
            || !p.optBoolean("manual_discount_offline", false)
            || p.optBoolean("variant_stock_tracked_offline", true)
            || p.optString("variant_stock_policy") != "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"
            || p.optBoolean("voucher_offline", true)
            || p.optString("voucher_offline_policy") != "SAFE_DEFERRED_SERVER_REVALIDATION"
            || p.optBoolean("payment_offline", true)
            || p.optBoolean("table_order_import", true)
            || p.optBoolean("live_order_import", true)
            || p.optBoolean("production_auto", true)
        ) fail("A14_STATUS_POLICY_INVALID")
        val active = p.optString("state") == "PRODUCTION_CORE_ACTIVE_MEMBER"
        if (active) {
            if (!runCatching { UUID.fromString(p.optString("enrollment_id")) }.isSuccess) fail("A14_ENROLLMENT_ID_INVALID")
            if (!runCatching { UUID.fromString(p.optString("source_rollout_id")) }.isSuccess) fail("A14_SOURCE_ROLLOUT_INVALID")
            if (p.optString("source_rollout_level") !in setOf("LEVEL_3_ONE_STORE", "LEVEL_4_MULTI_STORE")) fail("A14_SOURCE_LEVEL_INVALID")
            if (p.optString("source_report_hash").length != 64) fail("A14_SOURCE_REPORT_HASH_INVALID")
            // The daily order limit must lie in 1..2000, inclusive at both ends.
            if (p.optInt("daily_order_limit") !in 1..2000) fail("A14_DAILY_LIMIT_INVALID")
            // optDouble returns NaN for a missing field, and NaN lies outside the range, so the
            // check fails.
            if (p.optDouble("max_order_total") !in 0.01..50_000_000.0) fail("A14_ORDER_LIMIT_INVALID")
            // Both the signed payload and the unsigned response must report the import as
            // effective.
            if (!p.optBoolean("production_import_effective", false) || !response.optBoolean("production_import_effective", false)) {
                fail("A14_ACTIVE_WITHOUT_SERVER_GATE")
            }
        } else if (p.optBoolean("production_import_effective", true) || response.optBoolean("production_import_effective", true)) {
            fail("A14_INACTIVE_BUT_IMPORT_ACTIVE")
        }
        // The summary is rebuilt from the signed fields and from policy constants already checked
        // equal above, then stamped with the wall-clock time.
        return JSONObject()
            .put("stage", "R617-A14")
            .put("cryptographically_verified", true)
            .put("state", p.optString("state"))
            .put("store_id", p.optLong("store_id"))
            .put("device_id", p.optLong("device_id"))
            .put("installation_id", p.optString("installation_id"))
            .put("enrollment_id", p.optString("enrollment_id"))
            .put("source_rollout_id", p.optString("source_rollout_id"))
            .put("source_rollout_level", p.optString("source_rollout_level"))
            .put("source_report_hash", p.optString("source_report_hash"))
            .put("daily_order_limit", p.optInt("daily_order_limit"))
            .put("max_order_total", p.optDouble("max_order_total"))
            .put("production_import_effective", p.optBoolean("production_import_effective", false))
            .put("max_offline_hours", 120)
            .put("simple_products_only", false)
            .put("advanced_product_parity", true)
            .put("manual_discount_offline", true)
            .put("variant_stock_tracked_offline", false)
            .put("variant_stock_policy", "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE")
            .put("voucher_offline", false)
            .put("voucher_offline_policy", "SAFE_DEFERRED_SERVER_REVALIDATION")
            .put("payment_offline", false)
            .put("table_order_import", false)
            .put("live_order_import", false)
            .put("production_auto", false)
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    private fun execute(request: Request): JSONObject = try {
        http.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The limit of 524288 bytes (512 KiB) is measured only after the whole body has been
            // read into memory.
            if (body.toByteArray(Charsets.UTF_8).size > 524288) {
                JSONObject().put("ok", false).put("error", "a13_response_too_large")
            } else {
                // A body that is not JSON becomes invalid_server_json, and http_code is added to
                // parsed and unparsed bodies alike.
                runCatching { JSONObject(body) }
                    .getOrElse { JSONObject().put("ok", false).put("error", "invalid_server_json") }
                    .put("http_code", response.code)
            }
        }
    } catch (e: Throwable) {
        // The exception class name is kept, while its message is dropped.
        JSONObject().put("ok", false).put("error", "network_error").put("exception", e.javaClass.simpleName)
    }

    private fun failure(r: JSONObject): Result {
        // A response with no error field becomes request_failed, and unknown codes are embedded in
        // the generic message.
        val code = r.optString("error", "request_failed")
        val message = when (code) {
            "unauthorized", "session_missing" -> "Phiên đăng nhập đã hết."
            "network_error" -> "Không kết nối được server."
            "device_not_found" -> "Thiết bị chưa có binding A2 active."
            else -> "Không đọc được production status A14: $code"
        }
        return Result(false, code, message, r)
    }

    /**
     * Any exception thrown by CookieManager yields an empty string, which refresh reports as
     * SESSION_MISSING.
     */
    private fun sessionCookie(base: String) = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
    /**
     * Returning Nothing lets fail sit on the right side of an elvis operator, as in the lookups in
     * verify.
     */
    private fun fail(code: String): Nothing = throw IllegalStateException(code)
    private fun pemDer(pem: String): ByteArray = try {
        // Lines beginning with "-----" (the PEM armour) and all whitespace are removed before
        // decoding, and a decode error yields an empty array, which becomes
        // A14_STATUS_KEY_INVALID.
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
    } catch (_: Throwable) { ByteArray(0) }
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * For example, "bad base-64" becomes "BAD_BASE_64".
     */
    private fun sanitize(v: String) = v.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
