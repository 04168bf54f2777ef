/*
 * Certifies one offline order with the server. It picks the newest journal order that is marked
 * both verified and trusted, fetches a challenge over GET, signs a newline-joined summary with the
 * device key, and POSTs the order. It then checks the server's signed receipt against the signing
 * key pinned in the stored lease and against the local order, before saving a compact result. The
 * challenge must be fetched before the request is built, because its id and nonce are part of the
 * signed text. Both calls share one OkHttpClient and take the session cookie from the WebView
 * CookieManager.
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client ký request certification gồm order trong journal, challenge/nonce từ server,
 * installation, store/sale point và app version, rồi xác minh receipt do server ký.
 */
class PosOfflineCertificationClientR617A9(context: Context) {
    /**
     * Holds the application context rather than the caller's, so the client can outlive the screen
     * that created it.
     */
    private val app = context.applicationContext
    /**
     * With redirects off, a 3xx response is parsed as the final answer. The Cookie header is never
     * resent to a redirect target.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Result of a whole certification run. code holds either a fixed A9 code, the server's error
     * string, or the signed receipt state. response keeps the raw server JSON for diagnosis and is
     * an empty object when no call was made.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject(),
    )

    /**
     * Runs on the IO dispatcher and never throws for expected failures. Each gate returns a Result
     * with its own code, so the first failing gate decides the outcome.
     */
    suspend fun certifyLatestTrusted(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        // The contract gate is checked first, so nothing is read from storage or sent to the
        // server when it fails.
        if (!PosOfflineCertificationContractR617A9.safeClientState()) {
            return@withContext Result(false, "A9_CONTRACT_NOT_SAFE", "A9 đang fail-closed.")
        }
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        val key = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        }
        // Passes 500 as the limit. Only the entries this call returns can be chosen as the target.
        val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrElse {
            return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Không đọc được journal cục bộ.")
        }
        // Entries missing either flag count as false. Sorting by device_sequence, highest first,
        // makes the newest trusted order the target: trusted sequences 3, 7 and 5 give 7.
        val candidates = (0 until journal.length()).mapNotNull { journal.optJSONObject(it) }.filter {
            it.optBoolean("cryptographically_verified", false) && it.optBoolean("server_ack_trusted", false)
        }.sortedByDescending { it.optLong("device_sequence") }
        val target = candidates.firstOrNull()
            ?: return@withContext Result(false, "A9_REAL_CANARY_ORDER_REQUIRED", "")
        val payload = target.optJSONObject("payload")
            ?: return@withContext Result(false, "A9_ORDER_PAYLOAD_MISSING", "Journal thiếu payload đã xác minh.")
        // The UUID and hash are lowercased here, and the lowercased forms are sent and signed.
        val uuid = target.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val sequence = target.optLong("device_sequence")
        val orderHash = target.optString("payload_hash").lowercase(Locale.ROOT)
        val orderSignature = target.optString("device_signature_base64")
        // Rejects a zero or missing sequence, a UUID that does not parse, a hash that is not 64
        // characters long, or a blank signature. For example, an absent payload_hash becomes ""
        // with length 0 and fails.
        if (sequence <= 0L || runCatching { UUID.fromString(uuid) }.isFailure || orderHash.length != 64 || orderSignature.isBlank()) {
            return@withContext Result(false, "A9_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để certification.")
        }
        // The challenge is requested with the caller's sale point. The value that gets signed is
        // taken from the challenge at the next steps.
        val challengeResponse = getChallenge(storeId, salePointId, key.installationId)
        if (!challengeResponse.optBoolean("", false)) return@withContext failure(challengeResponse)
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server không trả challenge A9.")
        val callerSale = salePointId
        // A sale_point_id in the challenge overrides the caller's value. user_id falls back to 0
        // when the challenge omits it.
        val resolvedSale = challenge.optLong("sale_point_id", callerSale)
        val userId = challenge.optLong("user_id", 0L)
        // Eleven values joined with "\n". Changing their order, spelling or separator changes the
        // bytes that get signed. Because the challenge id and nonce are included, each signature
        // is bound to the challenge just fetched.
        val signingMaterial = listOf(
            "YOREN_POS_CERTIFICATION_REQUEST_V1",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            key.installationId,
            storeId.toString(),
            resolvedSale.toString(),
            userId.toString(),
            uuid,
            sequence.toString(),
            orderHash,
            "689",
        ).joinToString("\n")
        val requestSignature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, signingMaterial) }.getOrElse {
            return@withContext Result(false, "A9_REQUEST_SIGN_FAILED", "Không ký được request certification.")
        }
        // Echoes the journal entry's identity and original payload. Only the UUID and hash are
        // lowercased copies.
        val orderWire = JSONObject().apply {
            put("offline_order_uuid", uuid)
            put("device_sequence", sequence)
            put("payload_hash", orderHash)
            put("device_signature_base64", orderSignature)
            put("payload", payload)
        }
        // Uses the same resolvedSale, challenge id and nonce that went into the signing material,
        // so the sent fields match the signed text.
        val request = JSONObject().apply {
            put("store_id", storeId)
            put("sale_point_id", resolvedSale)
            put("installation_id", key.installationId)
            put("challenge_id", challenge.optString("challenge_id"))
            put("nonce", challenge.optString("nonce"))
            put("", challenge.optString(""))
            put("app_version_code", 689)
            put("request_signature_base64", requestSignature)
            put("order", orderWire)
        }
        // Size is measured in UTF-8 bytes of toString(), the same serialization that postJson
        // sends.
        val requestBytes = request.toString().toByteArray(Charsets.UTF_8).size
        if (requestBytes > PosOfflineCertificationContractR617A9.MAX_BODY_BYTES) {
            return@withContext Result(false, "A9_REQUEST_TOO_LARGE", "Request certification vượt giới hạn 512 KiB.")
        }
        val response = postJson(request)
        if (!response.optBoolean("", false)) return@withContext failure(response)
        // verifyReceipt signals each failed check with an IllegalStateException whose message is
        // an A9 code. That message is sanitized into Result.code, and the response is still
        // returned for diagnosis.
        val verified = runCatching { verifyReceipt(response, target, key.installationId) }.getOrElse {
            return@withContext Result(false, (it.message ?: "A9_RECEIPT_VERIFY_FAILED").sanitize(), "A9 nhận kết quả nhưng certification receipt không xác minh được.", response)
        }
        // A missing report becomes an empty object, so every count falls back to its default. The
        // duplicate counts default to -1, which keeps an absent count apart from a reported zero.
        val report = response.optJSONObject("report") ?: JSONObject()
        // State, eligibility and server order fields come from the verified signed payload, not
        // the unsigned response. promotion_auto, production_business_write and payment_offline are
        // always stored as false.
        val compact = JSONObject()
            .put("stage", "")
            .put("state", verified.optString("state"))
            .put("certification_id", response.optString("certification_id"))
            .put("promotion_eligible", verified.optBoolean("promotion_eligible", false))
            .put("promotion_auto", false)
            .put("offline_order_uuid", uuid)
            .put("device_sequence", sequence)
            .put("server_order_id", verified.optLong("server_order_id"))
            .put("server_order_code", verified.optString("server_order_code"))
            .put("receipt_id", verified.optString("receipt_id"))
            .put("report_hash", verified.optString("report_hash"))
            .put("inventory_state", report.optString("inventory_state"))
            .put("real_canary_order_count", report.optInt("real_canary_order_count", 0))
            .put("duplicate_uuid_count", report.optInt("duplicate_uuid_count", -1))
            .put("duplicate_sequence_count", report.optInt("duplicate_sequence_count", -1))
            .put("idempotent_replay_probe_count", report.optInt("idempotent_replay_probe_count", 0))
            .put("canary_auto_aborted", report.optBoolean("canary_auto_aborted", false))
            .put("production_business_write", false)
            .put("payment_offline", false)
        // Each successful run overwrites the previous summary under this single key.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a9_last_certification_result", compact)
        // Soak evidence is recorded only when the signed payload marks the order eligible.
        if (verified.optBoolean("promotion_eligible", false)) {
            PosOfflineSoakEvidenceR617A10.record(app, "certification_pass", JSONObject().put("device_sequence", sequence))
        }
        val message = if (verified.optBoolean("promotion_eligible", false)) {
            "" + sequence + " đủ điều kiện để xem xét promotion. A9 không tự mở rộng canary."
        } else {
            "A9 đã chứng nhận nhưng promotion gate chưa đạt; xem App Health để biết trạng thái."
        }
        // ok is true even when the signed state is CERTIFICATION_BLOCKED. The state itself is
        // carried in code.
        Result(true, verified.optString("state"), message, response)
    }

    /**
     * Checks run in this order: unsafe response flags, key extraction, key pinning to the stored
     * lease, payload hash, RSA signature, then binding to the local order. Boolean safety flags
     * default to true, so an absent flag fails. Returns the signed values that
     * certifyLatestTrusted stores.
     */
    private fun verifyReceipt(response: JSONObject, local: JSONObject, installationId: String): JSONObject {
        if (response.optBoolean("promotion_auto", true)) throw IllegalStateException("A9_AUTO_PROMOTION_UNSAFE")
        if (response.optBoolean("production_business_write", true) || response.optBoolean("payment_offline", true)) {
            throw IllegalStateException("A9_UNEXPECTED_BUSINESS_WRITE")
        }
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A9_RECEIPT_MISSING")
        // A top-level signing_key takes precedence over one nested in the receipt.
        val key = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A9_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "") throw IllegalStateException("A9_SIGNING_ALGORITHM_INVALID")
        val publicPem = key.optString("public_key_pem")
        val publicDer = pemDer(publicPem)
        if (publicDer.isEmpty()) throw IllegalStateException("A9_SIGNING_KEY_INVALID")
        // The key is accepted only if the SHA-256 of its DER bytes matches the advertised hash,
        // ignoring case. key_id must also equal a value built from the first 24 characters of that
        // hash.
        val publicHash = sha256(publicDer)
        if (!publicHash.equals(key.optString("public_key_sha256"), true)) throw IllegalStateException("A9_SIGNING_KEY_HASH_MISMATCH")
        val keyId = key.optString("key_id")
        if (keyId != "" + publicHash.take(24)) throw IllegalStateException("A9_SIGNING_KEY_ID_INVALID")
        // The key must match signing_key_id in a lease already marked cryptographically verified.
        // That lease must also belong to this installation.
        val verifiedLease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A9_VERIFIED_LEASE_MISSING")
        if (!verifiedLease.optBoolean("cryptographically_verified", false) || verifiedLease.optString("signing_key_id") != keyId) {
            throw IllegalStateException("A9_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        }
        val leasePayload = verifiedLease.optJSONObject("verified_payload") ?: throw IllegalStateException("A9_LEASE_PAYLOAD_MISSING")
        if (leasePayload.optString("installation_id") != installationId) throw IllegalStateException("A9_LEASE_INSTALLATION_MISMATCH")
        val signedPayloadText = receipt.optString("signed_payload_json")
        if (signedPayloadText.isBlank()) throw IllegalStateException("A9_RECEIPT_SIGNED_PAYLOAD_MISSING")
        // The hash covers the exact UTF-8 bytes of signed_payload_json, not a re-serialized
        // object, so whitespace or key order in the text matters.
        val expectedHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        if (expectedHash.length != 64 || !sha256(signedPayloadText.toByteArray(Charsets.UTF_8)).equals(expectedHash, true)) {
            throw IllegalStateException("A9_RECEIPT_HASH_MISMATCH")
        }
        // An absent signature_base64 decodes to an empty array and is reported as missing.
        val signature = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        if (signature.isEmpty()) throw IllegalStateException("A9_RECEIPT_SIGNATURE_MISSING")
        // The DER bytes are read as an X.509 SubjectPublicKeyInfo RSA public key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val verifier = Signature.getInstance("")
        verifier.initVerify(publicKey)
        verifier.update(signedPayloadText.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(signature)) throw IllegalStateException("A9_RECEIPT_SIGNATURE_INVALID")
        // The text is parsed only after its hash and signature have both passed.
        val signed = JSONObject(signedPayloadText)
        val localPayload = local.optJSONObject("payload") ?: throw IllegalStateException("A9_ORDER_PAYLOAD_MISSING")
        if (signed.optString("type") != "YOREN_POS_OFFLINE_CERTIFICATION_RECEIPT") throw IllegalStateException("A9_RECEIPT_TYPE_INVALID")
        if (signed.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") throw IllegalStateException("A9_RECEIPT_CONTRACT_INVALID")
        // schema_version must be exactly 9. An absent value reads as 0 and fails.
        if (signed.optString("stage") != "" || signed.optInt("schema_version") != 9) {
            throw IllegalStateException("A9_RECEIPT_STAGE_INVALID")
        }
        // Only these two states are accepted. Any other value, including an empty one, is
        // rejected.
        if (signed.optString("state") !in setOf("ELIGIBLE_FOR_PROMOTION_REVIEW", "CERTIFICATION_BLOCKED")) {
            throw IllegalStateException("A9_RECEIPT_STATE_INVALID")
        }
        if (signed.optBoolean("promotion_auto", true)) throw IllegalStateException("A9_RECEIPT_AUTO_PROMOTION_INVALID")
        // The UUID and hash are compared ignoring case against the raw journal entry. The sequence
        // must match exactly.
        if (!signed.optString("offline_order_uuid").equals(local.optString("offline_order_uuid"), true)) throw IllegalStateException("A9_RECEIPT_UUID_MISMATCH")
        if (signed.optLong("device_sequence") != local.optLong("device_sequence")) throw IllegalStateException("A9_RECEIPT_SEQUENCE_MISMATCH")
        if (!signed.optString("payload_hash").equals(local.optString("payload_hash"), true)) throw IllegalStateException("A9_RECEIPT_ORDER_HASH_MISMATCH")
        // Store and device ids are checked against the local order payload, not against the
        // storeId argument.
        if (signed.optLong("store_id") != localPayload.optLong("store_id") || signed.optLong("device_id") != localPayload.optLong("device_id")) {
            throw IllegalStateException("A9_RECEIPT_BINDING_MISMATCH")
        }
        if (signed.optLong("server_order_id") <= 0L || signed.optString("server_order_code").isBlank()) {
            throw IllegalStateException("A9_RECEIPT_SERVER_ORDER_INVALID")
        }
        // The receipt_id inside the signed payload must equal the unsigned outer receipt_id and
        // must parse as a UUID.
        if (signed.optString("receipt_id") != receipt.optString("receipt_id") || runCatching { UUID.fromString(signed.optString("receipt_id")) }.isFailure) {
            throw IllegalStateException("A9_RECEIPT_ID_MISMATCH")
        }
        // Only the length of these hash fields is checked, not their characters.
        if (signed.optString("core_order_hash").length != 64 || signed.optString("order_items_hash").length != 64 || signed.optString("report_hash").length != 64) {
            throw IllegalStateException("A9_RECEIPT_HASH_FIELDS_INVALID")
        }
        if (signed.optBoolean("payment_offline", true) || signed.optBoolean("table_order_import", true) ||
            signed.optBoolean("live_order_import", true) || signed.optBoolean("production_business_write", true)
        ) throw IllegalStateException("A9_RECEIPT_SAFETY_INVALID")
        // The unsigned eligibility flag must agree with the signed one, so the Result message and
        // the stored summary cannot disagree.
        if (response.optBoolean("promotion_eligible", false) != signed.optBoolean("promotion_eligible", false)) {
            throw IllegalStateException("A9_RESPONSE_PROMOTION_MISMATCH")
        }
        return JSONObject()
            .put("receipt", receipt)
            .put("signing_key", key)
            .put("verified_payload", signed)
            .put("cryptographically_verified", true)
            .put("state", signed.optString("state"))
            .put("promotion_eligible", signed.optBoolean("promotion_eligible", false))
            .put("server_order_id", signed.optLong("server_order_id"))
            .put("server_order_code", signed.optString("server_order_code"))
            .put("receipt_id", signed.optString("receipt_id"))
            .put("report_hash", signed.optString("report_hash"))
    }

    /**
     * Without a session cookie, this returns an error object with error "session_missing" and
     * makes no network call. failure() maps that error to the login message. A negative sale point
     * is clamped to 0 in the query.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base); if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val url = "$base/api/pos_offline_certification.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        val request = Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build()
        return execute(request)
    }

    /**
     * Applies the same cookie gate as getChallenge and sends the request JSON as a UTF-8 body. One
     * header copies a field from the payload.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base); if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val request = Request.Builder().url("$base/api/pos_offline_certification.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie).header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build()
        return execute(request)
    }

    /**
     * Any thrown exception becomes a "network_error" object holding the exception's class name.
     * The HTTP status is not checked here, so a 4xx or 5xx JSON body reaches the caller's success
     * test with http_code added.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The body is read fully before the check. 512 * 1024 = 524288 bytes, so a 524289-byte
            // body is rejected and a 524288-byte one is kept.
            if (text.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
                return JSONObject().put("", false).put("error", "a9_response_too_large").put("http_code", response.code)
            }
            (runCatching { JSONObject(text) }.getOrNull() ?: JSONObject().put("", false).put("error", "invalid_server_json"))
                .put("http_code", response.code)
        }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * Falls back to "request_failed" when the server sends no error. Unknown codes are shown
     * verbatim: "rate_limited" gives "A9 certification bị từ chối: rate_limited".
     */
    private fun failure(response: JSONObject): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết; certification không chạy."
            "certification_disabled" -> "A9 certification đang bị server khóa."
            "network_error" -> ""
            "core_order_not_found" -> "Chưa có durable order A7 để chứng nhận."
            "core_order_payload_conflict", "core_order_identity_conflict" -> "A9 phát hiện xung đột durable identity/payload."
            else -> "A9 certification bị từ chối: $code"
        }
        return Result(false, code, message, response)
    }

    /**
     * An exception from CookieManager, or a null cookie, yields "". Callers treat a blank result
     * as having no session.
     */
    private fun sessionCookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base) }.getOrDefault("").orEmpty().trim()
    /**
     * Drops the armor lines that start with "-----" and decodes the rest. A decode failure yields
     * an empty array, which verifyReceipt rejects as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace("".toRegex(), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    /**
     * Formats each digest byte and joins the pieces without separators. verifyReceipt compares the
     * result ignoring case.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Uppercases the text, applies the regex replacement, and cuts it to 96 characters, so an
     * exception message becomes a bounded Result code.
     */
    private fun String.sanitize(): String = uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
