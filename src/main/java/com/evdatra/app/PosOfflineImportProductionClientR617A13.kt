/*
 * Imports one pending offline order from the local journal into the server's production order
 * system, and marks it acknowledged only after a signed server receipt checks out.
 * importOldestPendingProduction first checks the contract and the refreshed enrollment status,
 * then picks the pending journal entry with the lowest sequence. It fetches a challenge with a
 * GET, builds and device-signs a canonical batch description, and POSTs a batch holding that
 * single order. verifyReceipt then checks the response, pins its signing key to the locally stored
 * verified lease, verifies the RSA signature and matches the receipt's bindings to the order
 * before the journal ACK is written. Batch UUIDs persist per order identity in SharedPreferences,
 * so retries reuse the same batch.
 */
package com.evdatra.app

import android.content.Context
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
 * A13 production-core importer for the oldest pending journal order. A local journal entry is only ACKed after the
 * server receipt is cryptographically verified against the signing key pinned in the verified A5 lease.
 */
class PosOfflineImportProductionClientR617A13(context: Context) {
    /**
     * The application context is kept so the client does not hold on to an Activity or other
     * short-lived Context passed in.
     */
    private val app = context.applicationContext

    /**
     * Redirects are not followed, so a redirect reaches execute as an ordinary response with its
     * own status code; the three timeouts bound each call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Holds only the per-order batch UUIDs written in importOldestPendingProduction; mode 0 keeps
     * the file private to the app.
     */
    private val prefs = app.getSharedPreferences("yoren_pos_offline_r617a13_import_production", 0)

    /**
     * ok is true only for NO_PENDING_ORDERS and the two success codes; code is a machine-readable
     * reason, message is user-facing text, and response carries the raw server JSON when a request
     * was made.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    /**
     * Handles at most one order per call. Every return before acknowledgeProductionReceipt leaves
     * the journal untouched, so the same order is picked again on the next call.
     */
    suspend fun importOldestPendingProduction(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (!PosOfflineProductionContractR617A13.safeClientState()) {
            return@withContext Result(false, "A13_CONTRACT_NOT_SAFE", "A13 production core đang fail-closed.")
        }
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        // Enrollment is re-read from the server on each call; both the active-member state and the
        // effective import flag must be present in the verified status.
        val status = PosOfflineProductionStatusClientR617A13(app).refresh(storeId, salePointId)
        if (!status.ok || status.verified.optString("state") != "PRODUCTION_CORE_ACTIVE_MEMBER" || !status.verified.optBoolean("production_import_effective", false)) {
            return@withContext Result(
                false,
                "A13_PRODUCTION_ENROLLMENT_REQUIRED",
                "Thiết bị chưa có production enrollment A13 ACTIVE đã xác minh; journal giữ nguyên.",
                status.response
            )
        }

        // The descriptor supplies installationId, which is used in the challenge query, the signed
        // canonical text and the lease check in verifyReceipt.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrNull()
            ?: return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Không đọc được journal cục bộ.")
        // Keeps entries that are pending, locally verified and not yet server-acknowledged, then
        // takes the smallest device_sequence. For example, pending sequences 7, 3 and 9 select 3.
        // A missing sequence reads as 0, sorts first and is then rejected by the identity check
        // below.
        val candidate = (0 until journal.length()).mapNotNull { journal.optJSONObject(it) }
            .filter {
                it.optString("status") == "PENDING_LOCAL_ONLY" &&
                    it.optBoolean("cryptographically_verified", false) &&
                    !it.optBoolean("server_ack_trusted", false)
            }
            .sortedBy { it.optLong("device_sequence") }
            .firstOrNull()
            ?: return@withContext Result(true, "NO_PENDING_ORDERS", "Không còn đơn pending cần đồng bộ production core.")

        val payload = candidate.optJSONObject("payload")
            ?: return@withContext Result(false, "A13_ORDER_PAYLOAD_MISSING", "Journal thiếu payload đã xác minh.")
        // Table orders are not sent here; the entry stays pending and this refusal is returned.
        if (payload.optLong("table_id", 0L) > 0L) {
            return@withContext Result(false, "A13_TABLE_ORDER_DEFERRED", "A13 production core chưa import đơn gắn bàn. Đơn vẫn được giữ pending an toàn.")
        }
        // Lowercasing keeps the batch key stable for the same identity regardless of the case
        // stored in the journal.
        val uuid = candidate.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val sequence = candidate.optLong("device_sequence")
        val payloadHash = candidate.optString("payload_hash").lowercase(Locale.ROOT)
        val orderSignature = candidate.optString("device_signature_base64")
        val parsedUuid = runCatching { UUID.fromString(uuid) }
        // A valid identity needs a positive sequence, a parseable UUID, a 64-character hash (the
        // hex length of SHA-256) and a non-blank device signature.
        if (sequence <= 0L || parsedUuid.isFailure || payloadHash.length != 64 || orderSignature.isBlank()) {
            return@withContext Result(false, "A13_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để import.")
        }

        // The challenge is fetched before signing because its id and nonce go into the canonical
        // text, which binds the signature to this one challenge.
        val challengeResponse = getChallenge(storeId, salePointId, descriptor.installationId)
        if (!challengeResponse.optBoolean("", false)) return@withContext failure(challengeResponse)
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server không trả challenge A13.")
        // The sale point returned with the challenge takes precedence over the argument; the
        // cashier id falls back to 0 when the challenge has none.
        val saleId = challenge.optLong("sale_point_id", salePointId)
        val cashierId = challenge.optLong("user_id", 0L)
        // The batch UUID is stored per order identity so a retry of the same order reuses it.
        val batchKey = sha256("$sequence:$uuid:$payloadHash".toByteArray(Charsets.UTF_8))
        val batchUuidKey = "batch_uuid_$batchKey"
        // A stored value is reused only if it still parses as a UUID. Otherwise a random one is
        // written with commit, which is synchronous, so it is on disk before the POST and a retry
        // after a crash sends the same batch UUID.
        val batchUuid = prefs.getString(batchUuidKey, null)?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(batchUuidKey, it).commit() }
        val entry = JSONObject()
            .put("offline_order_uuid", uuid)
            .put("device_sequence", sequence)
            .put("payload_hash", payloadHash)
            .put("device_signature_base64", orderSignature)
            .put("payload", payload)
        val orders = JSONArray().put(entry)
        // The batch material has four lines: a label, the lowercased batch UUID, the order count
        // "1" and one "sequence|uuid|hash" line. Joined with newlines and hashed, it gives
        // batchPayloadHash.
        val materialFields = listOf(
            "YOREN_POS_IMPORT_PRODUCTION_BATCH_PAYLOAD_V1",
            batchUuid.lowercase(Locale.ROOT),
            "1",
            "$sequence|$uuid|$payloadHash"
        )
        val materialText = materialFields.joinToString(separator = "\n")
        val batchPayloadHash = sha256(materialText.toByteArray(Charsets.UTF_8))
        // The order of these lines defines the signed text, so reordering them changes the
        // signature. The sequence appears twice because it is both the first and last sequence of
        // a one-order batch, and "689" matches the app_version_code sent in the body.
        val canonicalFields = listOf(
            "YOREN_POS_IMPORT_PRODUCTION_REQUEST_V1",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            descriptor.installationId,
            storeId.toString(),
            saleId.toString(),
            cashierId.toString(),
            batchUuid,
            sequence.toString(),
            sequence.toString(),
            "1",
            batchPayloadHash,
            "689"
        )
        val canonical = canonicalFields.joinToString(separator = "\n")
        // Signed with the device key from the same key store that supplied the descriptor; a
        // thrown error becomes a refusal instead of an exception.
        val batchSignature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrNull()
            ?: return@withContext Result(false, "A13_BATCH_SIGN_FAILED", "Không ký được batch production core.")
        // The body repeats the canonical values as named fields so the server can rebuild the same
        // text and check batch_signature_base64.
        val request = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", saleId)
            .put("installation_id", descriptor.installationId)
            .put("challenge_id", challenge.optString("challenge_id"))
            .put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString(""))
            .put("client_batch_uuid", batchUuid)
            .put("first_sequence", sequence)
            .put("last_sequence", sequence)
            .put("batch_payload_hash", batchPayloadHash)
            .put("batch_signature_base64", batchSignature)
            .put("app_version_code", 689)
            .put("orders", orders)
        val encoded = request.toString().toByteArray(Charsets.UTF_8)
        // 524288 bytes is 512 KiB, measured on the UTF-8 encoding of the whole body before
        // anything is sent.
        if (encoded.size > 524288) {
            return@withContext Result(false, "A13_BATCH_TOO_LARGE", "Batch production core vượt giới hạn 512 KiB.")
        }
        val response = postJson(request)
        if (!response.optBoolean("", false)) {
            return@withContext failure(response)
        }
        // Each check in verifyReceipt throws via error() with a code as its message; sanitize
        // turns that message into the returned code, and the order stays pending.
        val receipt = runCatching { verifyReceipt(response, candidate, descriptor.installationId) }.getOrElse {
            return@withContext Result(false, sanitize(it.message ?: "A13_RECEIPT_VERIFY_FAILED"), "Server đã phản hồi nhưng receipt không xác minh được; đơn vẫn pending.", response)
        }
        // The ACK passes the order's identity triple together with the server ids and the full
        // verified receipt object built by verifyReceipt.
        val ack = PosOfflineOrderJournalR617A5.acknowledgeProductionReceipt(
            app,
            uuid,
            sequence,
            payloadHash,
            receipt.optLong("server_order_id"),
            receipt.optString("server_order_code"),
            receipt.optString("receipt_id"),
            receipt
        )
        if (!ack.ok) {
            // The stored batch UUID is kept, so a retry sends the same batch and the server can
            // replay the receipt.
            return@withContext Result(false, ack.code, "Receipt hợp lệ nhưng chưa ghi được ACK cục bộ. Retry sẽ dùng idempotency để lấy lại receipt; đơn vẫn pending.", response)
        }
        // A summary is saved to the secure store only after a successful ACK; payment_offline is
        // always recorded as false.
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            app,
            "r617a13_last_production_import_result",
            JSONObject()
                .put("stage", "")
                .put("state", response.optString("state"))
                .put("idempotent_replay", response.optBoolean("idempotent_replay", false))
                .put("offline_order_uuid", uuid)
                .put("device_sequence", sequence)
                .put("server_order_id", ack.serverOrderId)
                .put("receipt_id", ack.receiptId)
                .put("payment_offline", false)
                .put("journal_ack", ack.code)
        )
        // A server-side replay of an already imported order still counts as success, but gets its
        // own result code.
        val replay = response.optBoolean("idempotent_replay", false)
        Result(
            true,
            if (replay) "A13_IDEMPOTENT_RECEIPT_ACKED" else "A13_PRODUCTION_IMPORTED_AND_ACKED",
            "$sequence đã đồng bộ production core thành order server #${ack.serverOrderId}${if (replay) " (idempotent replay)" else ""}. Thanh toán offline vẫn TẮT.",
            response
        )
    }

    /**
     * Checks run in this order: response state and payment flag, signing key format and hash,
     * pinning to the verified lease, hash of the signed text, RSA signature, then the signed
     * fields against the candidate order. The first failure throws an IllegalStateException, and
     * the returned object holds only values taken from the signed payload.
     */
    private fun verifyReceipt(response: JSONObject, candidate: JSONObject, installationId: String): JSONObject {
        if (response.optString("state") != "IMPORT_PRODUCTION_CORE_RECEIPT") error("A13_RECEIPT_STATE_INVALID")
        if (response.optBoolean("payment_offline", true)) error("A13_PAYMENT_OFFLINE_UNSAFE")
        val receipt = response.optJSONObject("receipt") ?: error("A13_RECEIPT_MISSING")
        // The key is read from the top level of the response first and from the receipt second.
        val key = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: error("A13_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "") error("A13_SIGNING_ALGORITHM_INVALID")
        val der = pemDer(key.optString("public_key_pem"))
        if (der.isEmpty()) error("A13_SIGNING_KEY_INVALID")
        // The SHA-256 of the decoded key must equal the declared public_key_sha256, ignoring case,
        // and key_id must be the first 24 hex characters of that hash.
        val keySha = sha256(der)
        if (!keySha.equals(key.optString("public_key_sha256"), ignoreCase = true)) error("A13_SIGNING_KEY_HASH_MISMATCH")
        if (key.optString("key_id") != "${keySha.take(24)}") error("A13_SIGNING_KEY_ID_INVALID")
        // Trust comes from the locally stored verified lease, not from the response: the lease
        // must be marked verified and must name this same key id.
        val verified = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: error("A13_VERIFIED_LEASE_MISSING")
        if (!verified.optBoolean("cryptographically_verified", false) || verified.optString("signing_key_id") != key.optString("key_id")) error("A13_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        val lease = verified.optJSONObject("verified_payload") ?: error("A13_LEASE_PAYLOAD_MISSING")
        if (lease.optString("stage") != "" || lease.optInt("schema_version") != 5) error("A13_A5_LEASE_REQUIRED")
        // The lease must belong to this installation, so a lease from another device cannot vouch
        // for the key.
        if (lease.optString("installation_id") != installationId) error("A13_LEASE_INSTALLATION_MISMATCH")
        val signedPayloadText = receipt.optString("signed_payload_json")
        if (signedPayloadText.isBlank()) error("A13_RECEIPT_SIGNED_PAYLOAD_MISSING")
        val expectedHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash and the signature cover the exact signed_payload_json bytes. The text is parsed
        // only after verification, so every field checked below is a signed field.
        val actualHash = sha256(signedPayloadText.toByteArray(Charsets.UTF_8))
        if (expectedHash.length != 64 || !actualHash.equals(expectedHash, ignoreCase = true)) error("A13_RECEIPT_HASH_MISMATCH")
        val signature = android.util.Base64.decode(receipt.optString("signature_base64"), android.util.Base64.DEFAULT)
        if (signature.isEmpty()) error("A13_RECEIPT_SIGNATURE_MISSING")
        // The PEM body is read as X.509 SubjectPublicKeyInfo DER for an RSA key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("")
        verifier.initVerify(publicKey)
        verifier.update(signedPayloadText.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(signature)) error("A13_RECEIPT_SIGNATURE_INVALID")
        val payload = JSONObject(signedPayloadText)
        val request = candidate.optJSONObject("payload") ?: error("A13_ORDER_PAYLOAD_MISSING")
        if (payload.optString("type") != "YOREN_POS_OFFLINE_IMPORT_RECEIPT") error("A13_RECEIPT_TYPE_INVALID")
        if (payload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") error("A13_RECEIPT_CONTRACT_INVALID")
        if (payload.optString("stage") != "" || payload.optInt("schema_version") != 13) error("A13_RECEIPT_STAGE_INVALID")
        // Both a fresh acceptance and a duplicate count as a valid decision; any other state is
        // rejected.
        if (payload.optString("state") !in setOf("accepted", "duplicate")) error("A13_RECEIPT_DECISION_INVALID")
        if (!payload.optString("offline_order_uuid").equals(candidate.optString("offline_order_uuid"), ignoreCase = true)) error("A13_RECEIPT_UUID_MISMATCH")
        if (payload.optLong("device_sequence") != candidate.optLong("device_sequence")) error("A13_RECEIPT_SEQUENCE_MISMATCH")
        if (!payload.optString("payload_hash").equals(candidate.optString("payload_hash"), ignoreCase = true)) error("A13_RECEIPT_ORDER_HASH_MISMATCH")
        // store_id and device_id are compared with the order payload itself. A field missing on
        // both sides reads as 0 on each and therefore matches.
        if (payload.optLong("store_id") != request.optLong("store_id") || payload.optLong("device_id") != request.optLong("device_id")) error("A13_RECEIPT_BINDING_MISMATCH")
        val serverOrderId = payload.optLong("server_order_id")
        val serverOrderCode = payload.optString("server_order_code")
        val receiptId = payload.optString("receipt_id")
        if (serverOrderId <= 0L || serverOrderCode.isBlank()) error("A13_RECEIPT_SERVER_ORDER_INVALID")
        // The receipt_id inside the signed payload must equal the outer receipt's id and must
        // parse as a UUID.
        if (receiptId != receipt.optString("receipt_id") || runCatching { UUID.fromString(receiptId) }.isFailure) error("A13_RECEIPT_ID_MISMATCH")
        if (payload.optString("payment_status") != "unpaid" || payload.optBoolean("payment_recorded_offline", true)) error("A13_RECEIPT_PAYMENT_STATE_INVALID")
        if (!payload.optBoolean("production_core", false)) error("A13_RECEIPT_PRODUCTION_CORE_FLAG_REQUIRED")
        // The unsigned top-level order id and code must agree with the signed ones.
        if (response.optLong("server_order_id") != serverOrderId || response.optString("server_order_code") != serverOrderCode) error("A13_RESPONSE_ORDER_MISMATCH")
        return JSONObject()
            .put("receipt", receipt)
            .put("signing_key", key)
            .put("verified_payload", payload)
            .put("receipt_payload_hash", expectedHash)
            .put("cryptographically_verified", true)
            .put("server_order_id", serverOrderId)
            .put("server_order_code", serverOrderCode)
            .put("receipt_id", receiptId)
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * A missing session cookie returns a session_missing error without any network call.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // A negative sale point id is sent as 0.
        val url = "$base/api/pos_offline_import_production.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        return execute(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build())
    }

    /**
     * Posts the signed batch to the same endpoint as the challenge, with the same cookie and
     * contract headers.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url("$base/api/pos_offline_import_production.php")
            .post(body)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * The body is read in full before the 512 KiB limit is checked. Text that is not JSON becomes
     * invalid_server_json, http_code is added to every parsed or size-error result, and any thrown
     * exception becomes network_error carrying the exception's class name.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (text.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
                JSONObject().put("", false).put("error", "a13_response_too_large").put("http_code", response.code)
            } else {
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
                json.put("http_code", response.code)
            }
        }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * Pairs of server codes share one message, and unknown codes are echoed in a generic refusal.
     * The code always comes back unchanged in Result.code.
     */
    private fun failure(response: JSONObject): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết; journal không thay đổi."
            "production_member_required", "production_member_scope_mismatch" -> "Thiết bị/Store này chưa có production enrollment active."
            "production_core_import_disabled", "production_core_kill_switch_closed" -> "A13 production core chưa được server cho phép. Journal vẫn pending."
            "core_order_identity_conflict", "core_order_payload_conflict" -> "Server phát hiện xung đột identity/payload; không ACK cục bộ."
            "production_core_daily_limit_reached", "production_core_order_total_exceeded" -> "Đã chạm giới hạn production core. Journal vẫn pending."
            "table_order_production_core_deferred" -> "A13 production core chưa import đơn gắn bàn."
            "network_error" -> ""
            else -> "A13 production core bị từ chối: $code"
        }
        return Result(false, code, message, response)
    }

    /**
     * The cookie comes from the WebView cookie store for the base URL; any failure, or a null
     * value, yields an empty string, which callers treat as no session.
     */
    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()

    /**
     * Lines starting with "-----" are the PEM armor and are dropped before Base64 decoding. Any
     * decode failure gives an empty array, which verifyReceipt rejects.
     */
    private fun pemDer(value: String): ByteArray = runCatching {
        val base64 = value.lineSequence().filter { !it.startsWith("-----") }.joinToString("").replace(Regex(""), "")
        android.util.Base64.decode(base64, android.util.Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    private fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "".format(it) }
    /**
     * The result is uppercased and capped at 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
