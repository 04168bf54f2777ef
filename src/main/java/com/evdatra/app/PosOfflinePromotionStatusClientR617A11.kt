/*
 * Fetches this device's offline promotion status from the server and checks its RSA-signed receipt
 * against the signing key pinned by an earlier verified lease. refresh is the only entry point. It
 * checks local preconditions, builds an authenticated GET from the WebView session cookie, sends
 * it through execute, and passes a successful envelope to verify. Each check in verify throws on
 * failure, and refresh turns the exception message into the result code. Only a fully verified
 * status is written to the secure database, and every outcome is returned as a Result instead of
 * being thrown.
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

class PosOfflinePromotionStatusClientR617A11(
    context: Context
) {
    private val app = context.applicationContext

    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * code holds either a machine-readable error or, on success, the verified state. response
     * holds the raw server envelope, not the reduced summary that gets stored.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    suspend fun refresh(
        storeId: Long,
        salePointId: Long
    ): Result = withContext(Dispatchers.IO) {
        // Both guards run before any key lookup or network call, so a refused or invalid request
        // never reaches the server.
        if (!PosOfflinePromotionContractR617A11.safeClientState()) {
            return@withContext Result(false, "A11_CONTRACT_NOT_SAFE", "A11 đang fail-closed.")
        }
        if (storeId <= 0L) {
            return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        }

        // Any exception while reading the device descriptor is turned into DEVICE_KEY_ERROR
        // instead of being thrown.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được định danh thiết bị.")

        val base = AppConfig.BASE_URL.trimEnd('/')
        // The session comes from the WebView cookie jar for the base URL. A blank result,
        // including one caused by an exception in sessionCookie, means the user is not logged in.
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) {
            return@withContext Result(false, "SESSION_MISSING", "Phiên đăng nhập đã hết.")
        }

        val url = "$base/api/pos_offline_promotion_status.php"
            .toHttpUrl()
            .newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()

        val rawRequest = Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()

        val response = execute(rawRequest)
        // A missing ok field counts as false, so the error text is taken from the envelope's error
        // field by failure.
        if (!response.optBoolean("ok", false)) return@withContext failure(response)

        val verified = runCatching { verify(response, descriptor.installationId) }
            .getOrElse {
                // The thrown message becomes the code after sanitize. A message such as
                // "A11_RECEIPT_HASH_MISMATCH" passes through unchanged, while a message from a
                // JSON parse error has its spaces and punctuation turned into underscores.
                return@withContext Result(
                    false,
                    sanitize(it.message ?: "A11_STATUS_VERIFY_FAILED"),
                    "A11 nhận status nhưng chữ ký/scope không xác minh được.",
                    response
                )
            }

        // Storage happens only after verify returns. A rejected status therefore never overwrites
        // the last verified one.
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            app,
            "r617a11_last_promotion_status",
            verified
        )
        Result(
            ok = true,
            code = verified.optString("state"),
            message = if (verified.optString("state") == "PROMOTION_ACTIVE_BOUNDED") {
                "A11: thiết bị này đang có grant promotion giới hạn. A7 vẫn chịu server gate; Payment/Table/Live import OFF."
            } else {
                "A11: không có grant promotion active cho thiết bị này."
            },
            response = response
        )
    }

    private fun verify(
        envelope: JSONObject,
        installationId: String
    ): JSONObject {
        // Each flag defaults to true, so a flag that is missing counts as enabled and is rejected
        // the same way as an explicit true.
        if (envelope.optBoolean("promotion_auto", true) ||
            envelope.optBoolean("production_business_write", true) ||
            envelope.optBoolean("payment_offline", true)
        ) {
            throw IllegalStateException("A11_UNEXPECTED_WRITE_OR_AUTO_PROMOTION")
        }

        val receipt = envelope.optJSONObject("receipt") ?: throw IllegalStateException("A11_RECEIPT_MISSING")
        // The key in the envelope takes priority. The key inside the receipt is used only when the
        // envelope has none.
        val signingKey = envelope.optJSONObject("signing_key")
            ?: receipt.optJSONObject("signing_key")
            ?: throw IllegalStateException("A11_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "RS256") {
            throw IllegalStateException("A11_SIGNING_ALGORITHM_INVALID")
        }

        val publicDer = pemDer(signingKey.optString("public_key_pem"))
        if (publicDer.isEmpty()) throw IllegalStateException("A11_SIGNING_KEY_INVALID")
        val keyHash = sha256(publicDer)
        if (!keyHash.equals(signingKey.optString("public_key_sha256"), ignoreCase = true)) {
            throw IllegalStateException("A11_SIGNING_KEY_HASH_MISMATCH")
        }
        val keyId = signingKey.optString("key_id")
        // The key id must be derived from the key itself: "r617-" followed by the first 24
        // lowercase hex characters of its SHA-256.
        if (keyId != "r617-${keyHash.take(24)}") throw IllegalStateException("A11_SIGNING_KEY_ID_INVALID")

        // The receipt key must be the one pinned by the verified A5 lease.
        val verifiedLease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: throw IllegalStateException("A11_VERIFIED_LEASE_MISSING")
        // The lease must be one that was stored as cryptographically verified and that names this
        // exact key id. This ties the receipt key to the earlier lease.
        if (!verifiedLease.optBoolean("cryptographically_verified") ||
            verifiedLease.optString("signing_key_id") != keyId
        ) {
            throw IllegalStateException("A11_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        }
        val verifiedPayload = verifiedLease.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A11_LEASE_PAYLOAD_MISSING")
        if (verifiedPayload.optString("stage") != "R617-A5" ||
            verifiedPayload.optInt("schema_version") != 5
        ) {
            throw IllegalStateException("A11_A5_LEASE_REQUIRED")
        }
        if (verifiedPayload.optString("installation_id") != installationId) {
            throw IllegalStateException("A11_LEASE_INSTALLATION_MISMATCH")
        }

        val signedJson = receipt.optString("signed_payload_json")
        if (signedJson.isBlank()) throw IllegalStateException("A11_SIGNED_PAYLOAD_MISSING")
        val expectedHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The length check requires a full 64-character hex SHA-256. The hash is computed over the
        // exact UTF-8 bytes of the signed string.
        if (expectedHash.length != 64 ||
            !sha256(signedJson.toByteArray(Charsets.UTF_8)).equals(expectedHash, ignoreCase = true)
        ) {
            throw IllegalStateException("A11_RECEIPT_HASH_MISMATCH")
        }

        // The signature is checked over the raw signed string before that string is parsed.
        // Parsing it first and re-serializing could change the bytes that were signed.
        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(X509EncodedKeySpec(publicDer))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(signedJson.toByteArray(Charsets.UTF_8))
        }
        if (!verifier.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT))) {
            throw IllegalStateException("A11_RECEIPT_SIGNATURE_INVALID")
        }

        // Only now is the payload trusted enough to be parsed and have its fields checked.
        val signed = JSONObject(signedJson)
        if (signed.optString("type") != "YOREN_POS_OFFLINE_PROMOTION_STATUS" ||
            signed.optString("stage") != "R617-A11"
        ) {
            throw IllegalStateException("A11_RECEIPT_TYPE_INVALID")
        }
        // Store and device must match the verified lease, and the installation must match this
        // device's descriptor.
        if (signed.optLong("store_id") != verifiedPayload.optLong("store_id") ||
            signed.optLong("device_id") != verifiedPayload.optLong("device_id") ||
            signed.optString("installation_id") != installationId
        ) {
            throw IllegalStateException("A11_RECEIPT_SCOPE_INVALID")
        }
        if (signed.optBoolean("promotion_auto", true) ||
            signed.optBoolean("payment_offline", true) ||
            signed.optBoolean("table_order_import", true) ||
            signed.optBoolean("live_order_import", true)
        ) {
            throw IllegalStateException("A11_RECEIPT_SAFETY_INVALID")
        }

        val state = signed.optString("state")
        // An active grant needs single-device scope, a UUID grant id, a 64-character report hash,
        // limits within range and an effective canary gate.
        if (state == "PROMOTION_ACTIVE_BOUNDED") {
            if (signed.optString("scope") != "SINGLE_DEVICE") {
                throw IllegalStateException("A11_SCOPE_NOT_SINGLE_DEVICE")
            }
            val grantValid = runCatching { UUID.fromString(signed.optString("grant_id")) }.isSuccess
            if (!grantValid) throw IllegalStateException("A11_GRANT_ID_INVALID")
            val reportHashValid = signed.optString("source_report_hash").length == 64
            if (!reportHashValid) throw IllegalStateException("A11_SOURCE_REPORT_HASH_INVALID")
            val dailyLimit = signed.optInt("daily_order_limit")
            val maxTotal = signed.optDouble("max_order_total")
            // The daily limit must be 1 to 3, because until excludes 4. The maximum total must be
            // from 0.01 to 5,000,000.
            val limitsValid = dailyLimit in 1 until 4 &&
                maxTotal in 0.01..5_000_000.0
            if (!limitsValid) {
                throw IllegalStateException("A11_LIMITS_INVALID")
            }
            if (!signed.optBoolean("canary_import_effective", false)) {
                throw IllegalStateException("A11_ACTIVE_WITHOUT_CANARY_GATE")
            }
        } else if (signed.optBoolean("canary_import_effective", true)) {
            throw IllegalStateException("A11_INACTIVE_BUT_CANARY_ACTIVE")
        }

        // The summary copies only the checked fields and always writes the four safety flags as
        // false.
        return JSONObject()
            .put("stage", "R617-A11")
            .put("cryptographically_verified", true)
            .put("state", signed.optString("state"))
            .put("grant_id", signed.optString("grant_id"))
            .put("scope", signed.optString("scope"))
            .put("source_report_hash", signed.optString("source_report_hash"))
            .put("expires_at_utc", signed.optString("expires_at_utc"))
            .put("daily_order_limit", signed.optInt("daily_order_limit", 0))
            .put("max_order_total", signed.optDouble("max_order_total", 0.0))
            .put("canary_import_effective", signed.optBoolean("canary_import_effective", false))
            .put("promotion_auto", false)
            .put("payment_offline", false)
            .put("table_order_import", false)
            .put("live_order_import", false)
    }

    private fun execute(request: Request): JSONObject =
        runCatching {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // Bodies larger than 131072 UTF-8 bytes (128 KiB) are refused. They get no
                // http_code field.
                if (raw.toByteArray(Charsets.UTF_8).size > 131072) {
                    return@use JSONObject()
                        .put("ok", false)
                        .put("error", "a11_response_too_large")
                }
                val json = runCatching { JSONObject(raw) }.getOrElse {
                    JSONObject().put("ok", false).put("error", "invalid_server_json")
                }
                // http_code is added to whatever JSON was parsed, including a body whose own ok
                // field is false.
                json.put("http_code", response.code)
            }
        }.getOrElse {
            JSONObject()
                .put("ok", false)
                .put("error", "network_error")
                .put("exception", it.javaClass.simpleName)
        }

    private fun failure(response: JSONObject): Result {
        val raw = response.optString("error", "request_failed")
        // Known error codes map to fixed user-facing messages. Any other code is shown verbatim
        // inside a generic message.
        val message = when (raw) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết."
            "device_not_found" -> "Thiết bị chưa có binding A2 hợp lệ."
            "network_error" -> "Không kết nối được server."
            else -> "Không đọc được promotion status A11: $raw"
        }
        return Result(false, raw, message, response)
    }

    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base).orEmpty().trim() }
            .getOrDefault("")

    private fun pemDer(pem: String): ByteArray =
        runCatching {
            // The armor lines starting with "-----" and all whitespace are removed before base64
            // decoding. A decode failure yields an empty array, which verify rejects.
            Base64.decode(
                pem.lineSequence()
                    .filterNot { it.startsWith("-----") }
                    .joinToString("")
                    .replace(Regex("""\s"""), ""),
                Base64.DEFAULT
            )
        }.getOrDefault(ByteArray(0))

    /**
     * Each byte is written as two lowercase hex digits, giving 64 characters for SHA-256.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }

    /**
     * The result is limited to uppercase letters, digits and underscores, at most 96 characters.
     * For example, "bad key!" becomes "BAD_KEY_".
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT)
            .replace(Regex("""[^A-Z0-9_]"""), "_")
            .take(96)
}
