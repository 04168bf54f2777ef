/*
 * Imports the oldest pending offline order into the server, one order per call. It first checks
 * the client contract state and a freshly refreshed production enrollment. It then picks the
 * verified, unacknowledged journal record with the lowest device_sequence that also has a stored
 * operational tender, fetches a server challenge, signs a canonical request with the device key
 * and posts a single-order batch. The signed receipt in the reply is checked against the server
 * key pinned in the stored lease, the journal record and the tender before the journal is
 * acknowledged. Batch UUIDs persist in SharedPreferences per order identity, so a retry of the
 * same order reuses its batch UUID.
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
 * Only the application context is kept, so holding this client does not retain an Activity or
 * other short-lived context passed in.
 */
class PosOfflineImportProductionClientR617A17(context: Context) {
    /**
     * ok is true for both a completed import and the case with nothing to import, so callers must
     * also read code; response stays an empty object when no server reply is involved.
     */
    data class Result(val ok: Boolean, val code: String, val message: String, val response: JSONObject = JSONObject())

    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is handed to execute as-is and its body is parsed
     * like any other reply.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Holds only the batch_uuid_ entries written below, keyed by a hash of each order's sequence,
     * UUID and payload hash.
     */
    private val prefs = app.getSharedPreferences("yoren_pos_offline_r617a17_import_production", Context.MODE_PRIVATE)

    /**
     * The gates run in a fixed order: contract state, store ID, enrollment, device key, journal,
     * candidate selection, identity, challenge, signing, size limit, post, receipt verification,
     * local ACK. A failed gate returns early with its own code, before any later step runs.
     */
    suspend fun importOldestPendingProduction(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (!PosOfflineProductionContractR617A14.safeClientState()) {
            return@withContext Result(false, "A17_CONTRACT_NOT_SAFE", "A17 operational parity đang fail-closed.")
        }
        // salePointId is not validated here; getChallenge clamps a negative value to 0 in the
        // query, and the challenge may supply its own sale point.
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")

        // Enrollment is refreshed on every call rather than cached, and both the state string and
        // production_import_effective must agree before any journal record is touched.
        val status = PosOfflineProductionStatusClientR617A14(app).refresh(storeId, salePointId)
        if (!status.ok || status.verified.optString("state") != "PRODUCTION_CORE_ACTIVE_MEMBER" ||
            !status.verified.optBoolean("production_import_effective")) {
            return@withContext Result(false, "A17_PRODUCTION_ENROLLMENT_REQUIRED", "Thiết bị chưa có production enrollment ACTIVE đã xác minh; journal giữ nguyên.", status.response)
        }

        // runCatching turns any exception from the key store or the journal into a null, which
        // becomes a Result with a dedicated code instead of propagating.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
        // The journal is listed with a limit argument of 500.
        val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrNull()
            ?: return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Không đọc được journal cục bộ.")
        val candidates = mutableListOf<JSONObject>()
        // A record qualifies only if it is PENDING_LOCAL_ONLY, cryptographically verified, not yet
        // server-acknowledged, has a payload, and that payload sets operational_required_a17;
        // records that are not JSON objects are skipped.
        for (index in 0 until journal.length()) {
            val record = journal.optJSONObject(index) ?: continue
            val payload = record.optJSONObject("payload")
            if (record.optString("status") == "PENDING_LOCAL_ONLY" &&
                record.optBoolean("cryptographically_verified") &&
                !record.optBoolean("server_ack_trusted") &&
                payload != null &&
                payload.optBoolean("operational_required_a17")) {
                // A record with no stored operational tender stays in the journal but is never
                // selected, so it cannot block orders behind it.
                if (PosOfflineOperationalTenderR617A17.read(app, record.optString("offline_order_uuid")) != null) {
                    candidates.add(record)
                }
            }
        }
        // No candidates is reported as success, so a caller looping until a failure stops cleanly
        // here.
        if (candidates.isEmpty()) return@withContext Result(true, "NO_PENDING_A17_ORDERS", "Không còn đơn A17 pending cần đồng bộ.")
        // Candidates are sorted ascending by device_sequence and only one is kept; for sequences
        // 7, 3 and 5 the order with sequence 3 is imported first.
        val batch = candidates.sortedBy { it.optLong("device_sequence") }.take(1)
        val first = batch.first()
        if (first.optJSONObject("payload") == null) return@withContext Result(false, "A14_ORDER_PAYLOAD_MISSING", "Journal thiếu payload đã xác minh.")
        // The UUID and hash are lowercased so the batch UUID key and the signed strings are the
        // same regardless of how the journal stored their case.
        val firstUuid = first.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val firstSequence = first.optLong("device_sequence")
        val firstHash = first.optString("payload_hash").lowercase(Locale.ROOT)
        val firstSignature = first.optString("device_signature_base64")
        // The hash is checked only for length 64, the hex length of a SHA-256 digest, and the UUID
        // only for parseability; the signature only has to be non-blank.
        if (firstSequence <= 0L ||
            runCatching { UUID.fromString(firstUuid) }.isFailure || firstHash.length != 64 || firstSignature.isBlank()) {
            return@withContext Result(false, "A14_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để import.")
        }

        val challenge = getChallenge(storeId, salePointId, descriptor.installationId)
        if (!challenge.optBoolean("")) return@withContext failure(challenge)
        val challengeJson = challenge.optJSONObject("challenge") ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server không trả challenge A14.")
        // The sale point from the challenge overrides the caller's value and falls back to it when
        // absent; a missing user_id becomes 0, and both go into the signed canonical string.
        val challengeSalePoint = challengeJson.optLong("sale_point_id", salePointId)
        val userId = challengeJson.optLong("user_id", 0L)
        // The batch UUID is kept per order identity so retries reuse the same idempotent batch
        val batchUuid = prefs.getString("batch_uuid_" + sha256("$firstSequence:$firstUuid:$firstHash".toByteArray(Charsets.UTF_8)), null)
            ?.takeIf { runCatching { UUID.fromString(it) }.isSuccess }
            ?: UUID.randomUUID().toString().also {
                // commit() writes synchronously, so the UUID is on disk before the request is
                // sent, and a crash after the post still lets the next call reuse it.
                prefs.edit().putString("batch_uuid_" + sha256("$firstSequence:$firstUuid:$firstHash".toByteArray(Charsets.UTF_8)), it).commit()
            }
        // The wire form of the order comes from the tender store, not directly from the journal
        // record, and a missing tender stops the import.
        val wireOrder = PosOfflineOperationalTenderR617A17.wireForImport(app, first)
            ?: return@withContext Result(false, "A17_TENDER_MISSING", "Đơn A17 thiếu operational tender đã ký; journal giữ nguyên.")
        // The batch hash covers, joined by newlines, the label, the lowercased batch UUID, the
        // literal 1 and "sequence|uuid|hash"; for sequence 3 the last line reads
        // "3|<uuid>|<hash>".
        val batchHash = sha256(listOf("YOREN_POS_IMPORT_PRODUCTION_BATCH_PAYLOAD_V1", batchUuid.lowercase(Locale.ROOT), "1", "$firstSequence|$firstUuid|$firstHash").joinToString("\n").toByteArray(Charsets.UTF_8))
        // This newline-joined list is what the device key signs, so its field order, the repeated
        // sequence used as both first and last, and each value must match the fields sent in the
        // request body exactly.
        val requestCanonical = listOf(
            "YOREN_POS_IMPORT_PRODUCTION_REQUEST_V1",
            challengeJson.optString("challenge_id"),
            challengeJson.optString("nonce"),
            descriptor.installationId,
            storeId.toString(),
            challengeSalePoint.toString(),
            userId.toString(),
            batchUuid,
            firstSequence.toString(),
            firstSequence.toString(),
            "1",
            batchHash,
            "689"
        ).joinToString("\n")
        val batchSignature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, requestCanonical) }.getOrNull()
            ?: return@withContext Result(false, "A14_BATCH_SIGN_FAILED", "Không ký được batch production core.")
        // Every signed field is repeated in the body with the same values, and last_sequence
        // equals first_sequence because the batch holds exactly one order.
        val request = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", challengeSalePoint)
            .put("installation_id", descriptor.installationId)
            .put("challenge_id", challengeJson.optString("challenge_id"))
            .put("nonce", challengeJson.optString("nonce"))
            .put("", challengeJson.optString(""))
            .put("client_batch_uuid", batchUuid)
            .put("first_sequence", firstSequence)
            .put("last_sequence", firstSequence)
            .put("batch_payload_hash", batchHash)
            .put("batch_signature_base64", batchSignature)
            .put("app_version_code", 689)
            .put("orders", JSONArray().put(wireOrder))
        // The serialized body is measured in UTF-8 bytes against 524288 bytes, which is 512 KiB,
        // before any network call, so an oversized order never leaves the device.
        if (request.toString().toByteArray(Charsets.UTF_8).size > 524288) {
            return@withContext Result(false, "A14_BATCH_TOO_LARGE", "Batch production core vượt giới hạn 512 KiB.")
        }
        val response = postJson(request)
        if (!response.optBoolean("")) return@withContext failure(response)
        // verifyReceipt signals failures by throwing with a code as the message; that message,
        // sanitized, becomes the Result code, and the journal is left pending.
        val verifiedReceipt = runCatching { verifyReceipt(response, first, descriptor.installationId) }.getOrElse {
            return@withContext Result(false, sanitize(it.message ?: "A14_RECEIPT_VERIFY_FAILED"), "Server đã phản hồi nhưng receipt không xác minh được; đơn vẫn pending.", response)
        }
        // The server order ID, code and receipt ID passed to the journal come from the verified
        // signed payload, not from the unsigned top level of the response.
        val ack = PosOfflineOrderJournalR617A5.acknowledgeProductionReceipt(app, firstUuid, firstSequence, firstHash, verifiedReceipt.optLong("server_order_id"), verifiedReceipt.optString("server_order_code"), verifiedReceipt.optString("receipt_id"), verifiedReceipt)
        // When the local ACK fails, the stored batch UUID is kept, so the next call re-sends the
        // same batch for the same order.
        if (!ack.ok) return@withContext Result(false, ack.code, "Receipt hợp lệ nhưng chưa ghi được ACK cục bộ. Retry sẽ dùng idempotency để lấy lại receipt; đơn vẫn pending.", response)
        // The summary is written to secure storage only after a successful ACK, so it always
        // describes an acknowledged order.
        val summary = JSONObject().put("stage", "")
            .put("state", response.optString("state"))
            .put("idempotent_replay", response.optBoolean("idempotent_replay"))
            .put("offline_order_uuid", firstUuid)
            .put("device_sequence", firstSequence)
            .put("server_order_id", ack.serverOrderId)
            .put("receipt_id", ack.receiptId)
            .put("payment_offline", true)
            .put("journal_ack", ack.code)
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a17_last_operational_import_result", summary)
        // The code distinguishes a fresh import from a replay of an earlier import, as reported by
        // the server's idempotent_replay flag.
        val code = if (response.optBoolean("idempotent_replay")) "A17_IDEMPOTENT_RECEIPT_ACKED" else "A17_OPERATIONAL_IMPORTED_AND_ACKED"
        Result(true, code, "A17: đơn offline #$firstSequence đã đồng bộ thành order server #${ack.serverOrderId}, retention được revalidate và receipt RS256 đã ACK${if (response.optBoolean("idempotent_replay")) " (idempotent replay)" else ""}.", response)
    }

    /**
     * Verification throws IllegalStateException with a code at the first failed check. The checks
     * run in order: reply state and flags, the signing key chained to the pinned lease, the
     * receipt hash and RSA signature, then the signed content against the journal record, the
     * tender, the payment, policy flags, totals and the reply's own order fields.
     */
    private fun verifyReceipt(response: JSONObject, record: JSONObject, installationId: String): JSONObject {
        if (response.optString("state") != "IMPORT_PRODUCTION_CORE_RECEIPT") throw IllegalStateException("A17_RECEIPT_STATE_INVALID")
        if (!response.optBoolean("payment_offline") || !response.optBoolean("operational_parity")) throw IllegalStateException("A17_OPERATIONAL_RECEIPT_REQUIRED")
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A14_RECEIPT_MISSING")
        // The signing key is taken from the top level of the response first and from inside the
        // receipt only if the top level has none.
        val signingKey = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A14_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") throw IllegalStateException("A14_SIGNING_ALGORITHM_INVALID")
        // pemDer returns an empty array on any decode failure, which is rejected here rather than
        // reaching KeyFactory.
        val publicDer = pemDer(signingKey.optString("public_key_pem")).takeIf { it.isNotEmpty() } ?: throw IllegalStateException("A14_SIGNING_KEY_INVALID")
        val publicHash = sha256(publicDer)
        // The advertised key hash must equal the hash of the decoded DER, compared without regard
        // to case, so a key that differs from its declared fingerprint is refused.
        if (!publicHash.equals(signingKey.optString("public_key_sha256"), ignoreCase = true)) throw IllegalStateException("A14_SIGNING_KEY_HASH_MISMATCH")
        val keyId = signingKey.optString("key_id")
        if (keyId != "" + publicHash.take(24)) throw IllegalStateException("A14_SIGNING_KEY_ID_INVALID")
        // The key ID must equal the one recorded in the locally verified lease, which pins
        // receipts to the key the device already trusts.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A14_VERIFIED_LEASE_MISSING")
        if (!lease.optBoolean("cryptographically_verified") || lease.optString("signing_key_id") != keyId) throw IllegalStateException("A14_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        val leasePayload = lease.optJSONObject("verified_payload") ?: throw IllegalStateException("A14_LEASE_PAYLOAD_MISSING")
        if (leasePayload.optString("stage") != "" || leasePayload.optInt("schema_version") != 5) throw IllegalStateException("A14_A5_LEASE_REQUIRED")
        // The lease must belong to this installation, so a lease copied from another installation
        // cannot vouch for this receipt.
        if (leasePayload.optString("installation_id") != installationId) throw IllegalStateException("A14_LEASE_INSTALLATION_MISMATCH")
        val signedText = receipt.optString("signed_payload_json")
        if (signedText.isBlank()) throw IllegalStateException("A14_RECEIPT_SIGNED_PAYLOAD_MISSING")
        val receiptHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash is computed over the exact UTF-8 bytes of signed_payload_json before parsing,
        // so re-serializing the JSON cannot change what was verified.
        if (receiptHash.length != 64 || !sha256(signedText.toByteArray(Charsets.UTF_8)).equals(receiptHash, ignoreCase = true)) throw IllegalStateException("A14_RECEIPT_HASH_MISMATCH")
        // Malformed Base64 makes decode throw IllegalArgumentException, which the caller's
        // runCatching also turns into a failed Result.
        val signature = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        if (signature.isEmpty()) throw IllegalStateException("A14_RECEIPT_SIGNATURE_MISSING")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        if (!Signature.getInstance("").run {
                initVerify(publicKey)
                update(signedText.toByteArray(Charsets.UTF_8))
                verify(signature)
            }) throw IllegalStateException("A14_RECEIPT_SIGNATURE_INVALID")
        // The payload text is parsed only after its signature has been verified.
        val payload = JSONObject(signedText)
        val orderPayload = record.optJSONObject("payload") ?: throw IllegalStateException("A14_ORDER_PAYLOAD_MISSING")
        if (payload.optString("type") != "YOREN_POS_OFFLINE_IMPORT_RECEIPT") throw IllegalStateException("A14_RECEIPT_TYPE_INVALID")
        if (payload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") throw IllegalStateException("A14_RECEIPT_CONTRACT_INVALID")
        if (payload.optString("stage") != "" || payload.optInt("schema_version") != 17) throw IllegalStateException("A17_RECEIPT_STAGE_INVALID")
        // Both a new acceptance and a duplicate count as valid decisions, which lets an idempotent
        // replay be acknowledged.
        if (payload.optString("state") !in setOf("accepted", "duplicate")) throw IllegalStateException("A14_RECEIPT_DECISION_INVALID")
        // UUID and order hash are compared without regard to case, while device_sequence must
        // match exactly.
        if (!payload.optString("offline_order_uuid").equals(record.optString("offline_order_uuid"), ignoreCase = true)) throw IllegalStateException("A14_RECEIPT_UUID_MISMATCH")
        if (payload.optLong("device_sequence") != record.optLong("device_sequence")) throw IllegalStateException("A14_RECEIPT_SEQUENCE_MISMATCH")
        if (!payload.optString("payload_hash").equals(record.optString("payload_hash"), ignoreCase = true)) throw IllegalStateException("A14_RECEIPT_ORDER_HASH_MISMATCH")
        // Store and device IDs are checked against the order payload stored in the journal, not
        // against request parameters.
        if (payload.optLong("store_id") != orderPayload.optLong("store_id") || payload.optLong("device_id") != orderPayload.optLong("device_id")) throw IllegalStateException("A14_RECEIPT_BINDING_MISMATCH")
        if (payload.optLong("server_order_id") <= 0L || payload.optString("server_order_code").isBlank()) throw IllegalStateException("A14_RECEIPT_SERVER_ORDER_INVALID")
        // The receipt ID inside the signed payload must equal the unsigned outer receipt_id and
        // parse as a UUID.
        if (payload.optString("receipt_id") != receipt.optString("receipt_id") || runCatching { UUID.fromString(payload.optString("receipt_id")) }.isFailure) throw IllegalStateException("A14_RECEIPT_ID_MISMATCH")
        // The tender is read again so the receipt is bound to the hash of the tender envelope
        // currently stored on the device.
        val tenderEnvelope = PosOfflineOperationalTenderR617A17.read(app, record.optString("offline_order_uuid")) ?: throw IllegalStateException("A17_TENDER_MISSING")
        val tender = tenderEnvelope.optJSONObject("payload") ?: throw IllegalStateException("A17_TENDER_PAYLOAD_MISSING")
        if (!payload.optBoolean("payment_recorded_offline") || !payload.optBoolean("operational_parity") ||
            !payload.optString("operational_tender_hash").equals(tenderEnvelope.optString("payload_hash"), ignoreCase = true)) {
            throw IllegalStateException("A17_RECEIPT_TENDER_BINDING_INVALID")
        }
        // Cash amounts are compared as strings, so "10000" and "10000.00" count as a mismatch;
        // cash must come back paid and transfer unpaid, and any other tender method fails.
        if (tender.optString("payment_method") == "cash") {
            if (payload.optString("payment_method") != "cash" || payload.optString("payment_status") != "paid" ||
                payload.optString("amount_paid") != tender.optString("amount_paid") ||
                payload.optString("cash_received_amount") != tender.optString("cash_received_amount") ||
                payload.optString("cash_change_amount") != tender.optString("cash_change_amount")) {
                throw IllegalStateException("A17_RECEIPT_CASH_STATE_INVALID")
            }
        } else if (!(tender.optString("payment_method") == "transfer" && payload.optString("payment_method") == "transfer" && payload.optString("payment_status") == "unpaid")) {
            throw IllegalStateException("A17_RECEIPT_TRANSFER_STATE_INVALID")
        }
        if (!payload.optBoolean("retention_revalidated") || payload.optString("retention_policy_hash").isBlank()) throw IllegalStateException("A17_RECEIPT_RETENTION_INVALID")
        if (!payload.optBoolean("production_core")) throw IllegalStateException("A17_RECEIPT_PRODUCTION_CORE_FLAG_REQUIRED")
        // variant_stock_tracked_offline defaults to true here, so a receipt that omits the flag is
        // rejected.
        if (!payload.optBoolean("advanced_product_parity") || payload.optBoolean("variant_stock_tracked_offline", true) ||
            payload.optString("variant_stock_policy") != "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE" ||
            payload.optString("voucher_offline") != "SAFE_DEFERRED_SERVER_REVALIDATION") {
            throw IllegalStateException("A17_RECEIPT_ADVANCED_POLICY_INVALID")
        }
        // Subtotal, discount and total are compared as strings against the journal's order
        // payload.
        if (payload.optString("subtotal") != orderPayload.optString("subtotal") || payload.optString("discount_total") != orderPayload.optString("discount_total") || payload.optString("total_price") != orderPayload.optString("total_price")) throw IllegalStateException("A14_RECEIPT_TOTALS_MISMATCH")
        // The unsigned top-level order ID and code must agree with the signed ones before either
        // is used.
        if (response.optLong("server_order_id") != payload.optLong("server_order_id") || response.optString("server_order_code") != payload.optString("server_order_code")) throw IllegalStateException("A14_RESPONSE_ORDER_MISMATCH")
        // The returned bundle carries the receipt, key, parsed payload and extracted IDs, stamped
        // with the device wall-clock time of verification.
        return JSONObject().put("receipt", receipt).put("signing_key", signingKey).put("verified_payload", payload)
            .put("receipt_payload_hash", receiptHash).put("cryptographically_verified", true)
            .put("server_order_id", payload.optLong("server_order_id"))
            .put("server_order_code", payload.optString("server_order_code"))
            .put("receipt_id", payload.optString("receipt_id"))
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * Without a session cookie no request is made; a local object with error session_missing is
     * returned, which failure maps to the expired-session message.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // The sale point is clamped to at least 0 in the query.
        val url = (base + "/api/pos_offline_import_production.php").toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        return execute(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build())
    }

    /**
     * Posts to the same endpoint as the challenge with the same cookie and contract headers; a
     * missing cookie yields the same local session_missing object.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        return execute(Request.Builder().url(base + "/api/pos_offline_import_production.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie).header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build())
    }

    /**
     * A thrown exception becomes network_error with the exception class name. A body over 512 KiB
     * or one that is not JSON becomes an error object, and every reply that is read carries
     * http_code.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (text.toByteArray(Charsets.UTF_8).size > 524288) return@use JSONObject().put("", false).put("error", "a13_response_too_large").put("http_code", response.code)
            val parsed = runCatching { JSONObject(text) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
            parsed.put("http_code", response.code)
        }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * The returned code is the raw server error string, or request_failed when there is none;
     * unrecognised codes are repeated in the message.
     */
    private fun failure(response: JSONObject): Result {
        val error = response.optString("error", "request_failed")
        val message = when (error) {
            "production_core_import_disabled", "operational_import_disabled", "production_core_kill_switch_closed", "operational_kill_switch_closed" -> "A17 import chưa được server cho phép. Journal vẫn pending."
            "production_core_daily_limit_reached", "production_core_order_total_exceeded" -> "Đã chạm giới hạn production core. Journal vẫn pending."
            "offline_order_retention_expired" -> "Đơn đã hết retention theo authority hiện hành; server không tạo order. Bản local được giữ để đối soát, không xóa âm thầm."
            "operational_parity_not_installed" -> "A17 import chưa được server cho phép. Journal vẫn pending."
            "core_order_payload_conflict", "core_order_identity_conflict" -> "Server phát hiện xung đột identity/payload; không ACK cục bộ."
            "production_member_required", "production_member_scope_mismatch" -> "Thiết bị/Store này chưa có production enrollment active."
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết; journal không thay đổi."
            "network_error" -> ""
            else -> "A17 operational import bị từ chối: $error"
        }
        return Result(false, error, message, response)
    }

    /**
     * The cookie comes from the shared WebView CookieManager; any exception or null becomes an
     * empty string.
     */
    private fun sessionCookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
    /**
     * PEM header and footer lines starting with "-----" are dropped and the rest is joined and
     * decoded; any failure yields an empty array.
     */
    private fun pemDer(pem: String): ByteArray = runCatching { Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace("".toRegex(), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * The code is uppercased and capped at 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
