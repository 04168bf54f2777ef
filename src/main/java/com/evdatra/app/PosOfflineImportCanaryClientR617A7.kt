/*
 * Imports the oldest pending, locally verified offline order as a one-order canary batch and
 * records the server's signed receipt in the local journal. The work runs on the IO dispatcher and
 * goes through gates in a fixed order: contract state, device key, journal selection, order
 * identity, server challenge, device-signed batch upload, receipt verification against the signing
 * key pinned in the stored lease, and finally the journal ACK and a stored summary. Most failures
 * come back as a Result with a code and message rather than as an exception. Every HTTP call goes
 * through execute, which turns transport errors and malformed bodies into JSON error objects that
 * failure maps to messages. A batch UUID kept in shared preferences, keyed by order identity,
 * makes retries of the same order send the same client_batch_uuid.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the application context, so an instance does not hold on to an Activity. The HTTP
 * client and preferences are created per instance.
 */
class PosOfflineImportCanaryClientR617A7(context: Context) {
    /**
     * ok reports success, code is a machine-readable result code and message is user-facing text.
     * response holds the raw server JSON, or an empty object when the flow stopped before any
     * reply.
     */
    data class Result(val ok: Boolean, val code: String, val message: String, val response: JSONObject = JSONObject())

    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is read as the body. That usually ends as
     * invalid_server_json in execute.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Holds batch UUIDs keyed by a hash of each order's identity, so they survive process
     * restarts.
     */
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Handles at most one order per call. The caller must repeat the call to drain the journal in
     * device_sequence order. The journal entry changes only through acknowledgeServerReceipt, and
     * that call runs only after the receipt verifies.
     */
    suspend fun importOldestPendingCanary(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        // The contract gate is checked first, before any key, journal or network access.
        if (!PosOfflineImportCanaryContractR617A7.safeClientState()) return@withContext Result(false, "A7_CONTRACT_NOT_SAFE", "A7 đang fail-closed.")
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        // Any key-store exception becomes DEVICE_KEY_ERROR instead of propagating out of the
        // coroutine.
        val key = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
            .getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.") }
        // The number 500 is passed to the journal's list call, and journal read errors become
        // LOCAL_JOURNAL_READ_FAILED.
        val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }
            .getOrElse { return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Không đọc được journal cục bộ.") }
        // Keeps only PENDING_LOCAL_ONLY records whose cryptographically_verified is true. A
        // missing verified flag excludes the record, while a missing server_ack_trusted flag keeps
        // it. Entries that are not objects are skipped.
        val pending = buildList {
            for (i in 0 until journal.length()) {
                val record = journal.optJSONObject(i) ?: continue
                if (record.optString("status") == "PENDING_LOCAL_ONLY" &&
                    record.optBoolean("cryptographically_verified", false) && !record.optBoolean("server_ack_trusted", false)) {
                    add(record)
                }
            }
        }.sortedBy { it.optLong("device_sequence") }
        // An empty queue is a success, not an error.
        if (pending.isEmpty()) return@withContext Result(true, "NO_PENDING_ORDERS", "Không còn đơn pending cần import canary.")
        val signedRecord = pending.first()
        val payload = signedRecord.optJSONObject("payload") ?: return@withContext Result(false, "A7_ORDER_PAYLOAD_MISSING", "Journal thiếu payload đã xác minh.")
        // A table order is refused without any upload. Because it stays pending with the lowest
        // sequence, later calls select it again, and orders behind it are not reached.
        if (payload.optLong("table_id", 0L) > 0L) {
            return@withContext Result(false, "A7_TABLE_ORDER_DEFERRED", "A7 chưa import đơn gắn bàn. Đơn vẫn được giữ pending an toàn.")
        }
        // The UUID and hash are lowercased here, so the batch key, batch hash and canonical text
        // always use lowercase forms.
        val uuid = signedRecord.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val sequence = signedRecord.optLong("device_sequence")
        val orderHash = signedRecord.optString("payload_hash").lowercase(Locale.ROOT)
        val orderSignature = signedRecord.optString("device_signature_base64")
        // The identity must have a positive sequence, a parseable UUID, a 64-character hash and a
        // non-blank signature. Otherwise the flow stops before any network call.
        if (sequence <= 0L || runCatching { UUID.fromString(uuid) }.isFailure || orderHash.length != 64 || orderSignature.isBlank()) {
            return@withContext Result(false, "A7_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để import.")
        }
        val challenge = getChallenge(storeId, salePointId, key.installationId)
        if (!challenge.optBoolean("", false)) return@withContext failure(challenge)
        val challengeObject = challenge.optJSONObject("challenge") ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server không trả challenge A7.")
        // The server's sale_point_id overrides the caller's value and falls back to it when
        // absent. The cashier user ID defaults to 0.
        val resolvedSalePoint = challengeObject.optLong("sale_point_id", salePointId)
        val cashierUserId = challengeObject.optLong("user_id", 0L)
        // The order identity is hashed over "sequence:uuid:hash". For example, 3, its UUID and its
        // hash always give the same digest, and therefore the same preference key.
        val batchIdentity = sha256("${sequence}:${uuid}:${orderHash}".toByteArray(Charsets.UTF_8))
        // A stored value that does not parse as a UUID is replaced by a fresh one. commit() writes
        // synchronously, so the UUID is on disk before the upload starts.
        val batchKey = "batch_uuid_$batchIdentity"
        // The batch UUID is persisted per order identity so retries reuse it
        val batchUuid = prefs.getString(batchKey, null)?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(batchKey, it).commit() }
        // The wire order carries the journal's signed identity fields and payload as stored,
        // without re-signing them.
        val wireOrder = JSONObject().put("offline_order_uuid", uuid).put("device_sequence", sequence)
            .put("payload_hash", orderHash).put("device_signature_base64", orderSignature).put("payload", payload)
        val orders = JSONArray().put(wireOrder)
        // The batch hash covers four newline-joined lines: tag, lowercased batch UUID, order count
        // "1" and "sequence|uuid|hash". The count and order line must match the single entry in
        // orders.
        val batchHash = sha256((listOf("YOREN_POS_IMPORT_CANARY_BATCH_PAYLOAD_V1", batchUuid.lowercase(Locale.ROOT), "1",
            "$sequence|$uuid|$orderHash").joinToString("\n")).toByteArray(Charsets.UTF_8))
        // Defines the text the device key signs. The field order is fixed. The sequence appears
        // twice because first and last sequence are equal for a one-order batch. The closing
        // literal matches the app_version_code sent in the body, and every value here must equal
        // the matching body field.
        val canonical = listOf("YOREN_POS_IMPORT_CANARY_REQUEST_V1", challengeObject.optString("challenge_id"),
            challengeObject.optString("nonce"), key.installationId, storeId.toString(), resolvedSalePoint.toString(),
            cashierUserId.toString(), batchUuid, sequence.toString(), sequence.toString(), "1", batchHash,
            "689").joinToString("\n")
        // Signing errors become A7_BATCH_SIGN_FAILED, and nothing is uploaded.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }
            .getOrElse { return@withContext Result(false, "A7_BATCH_SIGN_FAILED", "Không ký được batch canary.") }
        // The body repeats the values that went into the canonical text, together with the
        // detached batch signature and the single order.
        val body = JSONObject()
            .put("store_id", storeId).put("sale_point_id", resolvedSalePoint).put("installation_id", key.installationId)
            .put("challenge_id", challengeObject.optString("challenge_id")).put("nonce", challengeObject.optString("nonce"))
            .put("", challengeObject.optString(""))
            .put("client_batch_uuid", batchUuid).put("first_sequence", sequence).put("last_sequence", sequence)
            .put("batch_payload_hash", batchHash).put("batch_signature_base64", signature)
            .put("app_version_code", 689).put("orders", orders)
        // The serialized UTF-8 size is checked before upload. An oversized batch is rejected, not
        // split.
        if (body.toString().toByteArray(Charsets.UTF_8).size > PosOfflineImportCanaryContractR617A7.MAX_BODY_BYTES) return@withContext Result(false, "A7_BATCH_TOO_LARGE", "Batch canary vượt giới hạn 512 KiB.")
        // The attempt is recorded before posting, so interrupted uploads still leave an attempt
        // event.
        PosOfflineSoakEvidenceR617A10.record(app, "import_attempt", JSONObject().put("device_sequence", sequence))
        val result = postJson(body)
        if (!result.optBoolean("", false)) {
            // A network_error is logged as an interruption and any other code as an import
            // failure. The logged code is capped at 64 characters.
            val code = result.optString("error", "request_failed")
            PosOfflineSoakEvidenceR617A10.record(app, if (code == "network_error") "network_interruption" else "import_failure", JSONObject().put("stage", "").put("code", code.take(64)))
            return@withContext failure(result)
        }
        // Any exception from verifyReceipt becomes a Result whose code is the sanitized exception
        // message. The journal is not touched in that case.
        val verification = runCatching { verifyReceipt(result, signedRecord, key.installationId) }
        val verified = verification.getOrElse { err ->
            PosOfflineSoakEvidenceR617A10.record(app, "import_failure", JSONObject().put("stage", "").put("code", "receipt_verify"))
            return@withContext Result(false, sanitize(err.message ?: "A7_RECEIPT_VERIFY_FAILED"),
                "Server đã phản hồi nhưng receipt không xác minh được; đơn vẫn pending.", result)
        }
        // The ACK takes the server order ID, code and receipt ID from the verified signed payload,
        // not from the unsigned top-level response.
        val ack = PosOfflineOrderJournalR617A5.acknowledgeServerReceipt(app, uuid, sequence, orderHash,
            verified.optLong("server_order_id"), verified.optString("server_order_code"),
            verified.optString("receipt_id"), verified)
        // The ACK can fail after a valid receipt. The batch UUID for this order stays in
        // preferences, so a retry sends the same client_batch_uuid.
        if (!ack.ok) {
            PosOfflineSoakEvidenceR617A10.record(app, "local_ack_failure", JSONObject().put("stage", "").put("code", ack.code.take(64)))
            return@withContext Result(false, ack.code,
                "Receipt hợp lệ nhưng chưa ghi được ACK cục bộ. Retry sẽ dùng idempotency để lấy lại receipt; đơn vẫn pending.", result)
        }
        // The summary is saved under one fixed key, so each successful import overwrites the
        // previous summary.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a7_last_canary_result", JSONObject()
            .put("stage", "").put("state", result.optString("state")).put("idempotent_replay", result.optBoolean("idempotent_replay", false))
            .put("offline_order_uuid", uuid).put("device_sequence", sequence).put("server_order_id", ack.serverOrderId)
            .put("receipt_id", ack.receiptId).put("payment_offline", false).put("journal_ack", ack.code))
        // The replay flag comes from the top-level response, not from the signed receipt state.
        val replay = result.optBoolean("idempotent_replay", false)
        PosOfflineSoakEvidenceR617A10.record(app, "import_success", JSONObject().put("device_sequence", sequence).put("idempotent_replay", replay))
        if (replay) PosOfflineSoakEvidenceR617A10.record(app, "retry_duplicate", JSONObject().put("device_sequence", sequence))
        // The success code tells a first import apart from an idempotent replay. The message
        // reports the server order ID from the journal ACK.
        Result(true, if (replay) "A7_IDEMPOTENT_RECEIPT_ACKED" else "A7_CANARY_IMPORTED_AND_ACKED",
            "$sequence đã có order server #${ack.serverOrderId}${if (replay) " (idempotent replay)" else ""}. Thanh toán offline vẫn TẮT.", result)
    }

    /**
     * Runs every check in sequence and throws IllegalStateException at the first failure, with a
     * result code as its message. The order is: response state and payment flag, signing-key
     * integrity, lease pinning of that key, receipt hash and RSA signature, and then binding of
     * the signed payload to the journal record. It returns a bundle holding the receipt, key,
     * parsed payload and server order fields.
     */
    private fun verifyReceipt(root: JSONObject, record: JSONObject, installationId: String): JSONObject {
        if (root.optString("state") != "IMPORT_CANARY_RECEIPT") throw IllegalStateException("A7_RECEIPT_STATE_INVALID")
        // A missing payment_offline flag defaults to true and is therefore rejected. Only an
        // explicit false passes.
        if (root.optBoolean("payment_offline", true)) throw IllegalStateException("A7_PAYMENT_OFFLINE_UNSAFE")
        val receipt = root.optJSONObject("receipt") ?: throw IllegalStateException("A7_RECEIPT_MISSING")
        // A signing_key at the top level wins over one nested in the receipt.
        val signingKey = root.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A7_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") throw IllegalStateException("A7_SIGNING_ALGORITHM_INVALID")
        val publicPem = signingKey.optString("public_key_pem")
        val der = pemDer(publicPem)
        // pemDer returns an empty array on any decode error, so malformed base64 lands here.
        if (der.isEmpty()) throw IllegalStateException("A7_SIGNING_KEY_INVALID")
        val publicFingerprint = sha256(der)
        // The SHA-256 of the DER key bytes must equal the declared fingerprint. Letter case is
        // ignored.
        if (!publicFingerprint.equals(signingKey.optString("public_key_sha256"), true)) throw IllegalStateException("A7_SIGNING_KEY_HASH_MISMATCH")
        val keyId = signingKey.optString("key_id")
        if (keyId != "" + publicFingerprint.take(24)) throw IllegalStateException("A7_SIGNING_KEY_ID_INVALID")
        // The receipt key must be the one recorded in the stored, verified lease. A key that is
        // only self-consistent is not enough.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: throw IllegalStateException("A7_VERIFIED_LEASE_MISSING")
        if (!(lease.optBoolean("cryptographically_verified", false) && lease.optString("signing_key_id") == keyId)) throw IllegalStateException("A7_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        val leasePayload = lease.optJSONObject("verified_payload") ?: throw IllegalStateException("A7_LEASE_PAYLOAD_MISSING")
        if (!(leasePayload.optString("stage") == "" && leasePayload.optInt("schema_version") == 5)) throw IllegalStateException("A7_A5_LEASE_REQUIRED")
        // The lease must belong to this device's installation ID.
        if (leasePayload.optString("installation_id") != installationId) throw IllegalStateException("A7_LEASE_INSTALLATION_MISMATCH")
        val signedJson = receipt.optString("signed_payload_json")
        if (signedJson.isBlank()) throw IllegalStateException("A7_RECEIPT_SIGNED_PAYLOAD_MISSING")
        val receiptHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash and the signature both cover the exact UTF-8 bytes of the signed JSON string.
        // The string is parsed only after both pass.
        if (receiptHash.length != 64 || !sha256(signedJson.toByteArray(Charsets.UTF_8)).equals(receiptHash, true)) throw IllegalStateException("A7_RECEIPT_HASH_MISMATCH")
        val signature = android.util.Base64.decode(receipt.optString("signature_base64"), android.util.Base64.DEFAULT)
        if (signature.isEmpty()) throw IllegalStateException("A7_RECEIPT_SIGNATURE_MISSING")
        // The DER bytes are read as an X.509 SubjectPublicKeyInfo RSA key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("").apply { initVerify(publicKey); update(signedJson.toByteArray(Charsets.UTF_8)) }
        if (!verifier.verify(signature)) throw IllegalStateException("A7_RECEIPT_SIGNATURE_INVALID")
        val payload = JSONObject(signedJson)
        val order = record.optJSONObject("payload") ?: throw IllegalStateException("A7_ORDER_PAYLOAD_MISSING")
        if (payload.optString("type") != "YOREN_POS_OFFLINE_IMPORT_RECEIPT") throw IllegalStateException("A7_RECEIPT_TYPE_INVALID")
        if (payload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") throw IllegalStateException("A7_RECEIPT_CONTRACT_INVALID")
        if (!(payload.optString("stage") == "" &&
                payload.optInt("schema_version") == 7)) throw IllegalStateException("A7_RECEIPT_STAGE_INVALID")
        // Both a fresh acceptance and a server-side duplicate count as valid outcomes.
        if (payload.optString("state") !in setOf("accepted", "duplicate")) throw IllegalStateException("A7_RECEIPT_DECISION_INVALID")
        // The UUID, sequence and order hash in the receipt must match the journal record. UUID and
        // hash comparisons ignore case.
        if (!payload.optString("offline_order_uuid").equals(record.optString("offline_order_uuid"), true)) throw IllegalStateException("A7_RECEIPT_UUID_MISMATCH")
        if (payload.optLong("device_sequence") != record.optLong("device_sequence")) throw IllegalStateException("A7_RECEIPT_SEQUENCE_MISMATCH")
        if (!payload.optString("payload_hash").equals(record.optString("payload_hash"), true)) throw IllegalStateException("A7_RECEIPT_ORDER_HASH_MISMATCH")
        // The store and device IDs are compared with those inside the journal's order payload.
        if (payload.optLong("store_id") != order.optLong("store_id") || payload.optLong("device_id") != order.optLong("device_id")) throw IllegalStateException("A7_RECEIPT_BINDING_MISMATCH")
        if (payload.optLong("server_order_id") <= 0L || payload.optString("server_order_code").isBlank()) throw IllegalStateException("A7_RECEIPT_SERVER_ORDER_INVALID")
        // The receipt_id inside the signed payload must equal the outer receipt's ID and parse as
        // a UUID.
        if (payload.optString("receipt_id") != receipt.optString("receipt_id") || runCatching { UUID.fromString(payload.optString("receipt_id")) }.isFailure) throw IllegalStateException("A7_RECEIPT_ID_MISMATCH")
        // A missing payment_recorded_offline flag defaults to true and is rejected. The order must
        // be unpaid with no offline payment.
        if (!(payload.optString("payment_status") == "unpaid" && !payload.optBoolean("payment_recorded_offline", true))) throw IllegalStateException("A7_RECEIPT_PAYMENT_STATE_INVALID")
        if (!payload.optBoolean("canary", false)) throw IllegalStateException("A7_RECEIPT_CANARY_FLAG_REQUIRED")
        // The top-level order ID and code must agree with the signed values, so what is shown and
        // what is acknowledged cannot differ.
        if (root.optLong("server_order_id") != payload.optLong("server_order_id") || root.optString("server_order_code") != payload.optString("server_order_code")) throw IllegalStateException("A7_RESPONSE_ORDER_MISMATCH")
        // verified_at_wall_ms is the device clock at verification time.
        return JSONObject().put("receipt", receipt).put("signing_key", signingKey).put("verified_payload", payload)
            .put("receipt_payload_hash", receiptHash).put("cryptographically_verified", true)
            .put("server_order_id", payload.optLong("server_order_id")).put("server_order_code", payload.optString("server_order_code"))
            .put("receipt_id", payload.optString("receipt_id")).put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * A GET with store, sale point and installation as query parameters. With no session cookie,
     * no request is sent.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // A negative sale point is sent as 0. For example, -5 becomes "0".
        val url = "$base/api/pos_offline_import_canary.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString()).addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId).build()
        return execute(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build())
    }

    /**
     * POSTs the batch body with the session cookie. When the cookie is missing, it returns
     * session_missing without sending anything.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return execute(Request.Builder().url("$base/api/pos_offline_import_canary.php").post(body)
            .header("Cookie", cookie).header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build())
    }

    /**
     * Any thrown exception becomes network_error with the exception class name. The HTTP status is
     * attached but not checked, so a JSON error body on a 4xx passes through to the caller.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // The whole body is read before the size is measured. Anything over 524288 UTF-8 bytes
            // is replaced by an error object.
            if (text.toByteArray(Charsets.UTF_8).size > 512 * 1024) return JSONObject().put("", false).put("error", "a7_response_too_large").put("http_code", response.code)
            runCatching { JSONObject(text) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
                .put("http_code", response.code)
        }
    }.getOrElse { error -> JSONObject().put("", false).put("error", "network_error").put("exception", error.javaClass.simpleName) }

    /**
     * Maps server and local error codes to user messages. Unknown codes are shown verbatim in a
     * generic rejection message.
     */
    private fun failure(result: JSONObject): Result {
        val code = result.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết; journal không thay đổi."
            "shadow_accept_required", "shadow_payload_mismatch" -> "Đơn chưa có A6 WOULD_ACCEPT tương ứng hoặc payload đã thay đổi."
            "canary_kill_switch_closed", "canary_import_disabled", "canary_expired" -> "A7 canary chưa được server cho phép hoặc đã hết cửa sổ. Journal vẫn pending."
            "canary_store_not_allowed" -> "Thiết bị/Store này không nằm trong allowlist canary."
            "canary_device_not_allowed" -> "Thiết bị/Store này không nằm trong allowlist canary."
            "canary_daily_limit_reached", "canary_order_total_exceeded" -> "Đã chạm giới hạn canary. Journal vẫn pending."
            "core_order_identity_conflict", "core_order_payload_conflict" -> "Server phát hiện xung đột identity/payload; không ACK cục bộ."
            "table_order_canary_deferred" -> "A7 chưa import đơn gắn bàn."
            "network_error" -> ""
            else -> "A7 canary bị từ chối: $code"
        }
        return Result(false, code, message, result)
    }

    /**
     * Any CookieManager exception yields an empty string, which callers treat as session_missing.
     */
    private fun sessionCookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base).orEmpty().trim() }.getOrDefault("")
    /**
     * Drops the dashed header and footer lines and joins the rest before base64 decoding. Any
     * error yields an empty array.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT)
    }.getOrDefault(byteArrayOf())
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Uppercases with the root locale and caps the length at 96 characters for use as a Result
     * code.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)

    /**
     * Names the preferences file that stores the batch UUIDs.
     */
    private companion object { const val PREFS = "yoren_pos_offline_r617a7_import_canary" }
}
