/*
 * Reconciles one locally journaled offline POS order with the server, and acknowledges it in the
 * local journal only after the server's signed receipt passes every check. reconcileOldest runs
 * the whole flow on the IO dispatcher. It picks one verified journal entry, gets a challenge
 * through getChallenge, signs a canonical request with the device key, posts the envelope through
 * postJson and hands the reply to verifyReceipt. Both network helpers go through execute, which
 * turns every outcome, including network errors and bad JSON, into a JSONObject, so callers branch
 * on fields rather than on exceptions. Failed posts and successful runs both write to the same
 * secure-storage key, so each such run replaces the previous record.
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
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Reconciliation client for offline POS orders.
 *
 * The local journal is only acknowledged after a signed server receipt has been
 * verified with a key pinned by the verified lease.
 */
class PosOfflineReconciliationClientR617A8(context: Context) {
    /**
     * Outcome returned to callers. code is a machine-readable reason, message is user-facing text,
     * and response carries the server reply when there is one or an empty object otherwise.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    /**
     * Holds the application context rather than the caller's context, because this instance keeps
     * it for the journal, key store and database helpers across suspend calls.
     */
    private val app = context.applicationContext
    /**
     * Shared client for both endpoints, with a 15 s connect, 45 s read and 30 s write timeout.
     * Redirects are not followed, so a 3xx reply's body goes through the same parsing in execute
     * instead of being re-sent elsewhere with the session cookie.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Reconciles at most one journal entry per call and returns a Result instead of throwing. Each
     * early return leaves the journal untouched; only a fully verified receipt reaches the
     * acknowledge step.
     */
    suspend fun reconcileOldest(storeId: Long, salePointId: Long): Result {
        return withContext(Dispatchers.IO) {
            // If the contract check reports an unsafe state, nothing is read from the device or
            // sent to the server.
            if (!PosOfflineReconciliationContractR617A8.safeClientState()) {
                return@withContext Result(false, "A8_CONTRACT_NOT_SAFE", "A8 đang fail-closed.")
            }
            // Only the store ID is range-checked here. salePointId is later clamped to zero or
            // above in getChallenge and may be replaced by the challenge's value.
            if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
            // Any exception while reading the device key descriptor is collapsed into
            // DEVICE_KEY_ERROR. The descriptor's installationId is bound into the challenge, the
            // signed request and the lease check.
            val device = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
                ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.")
            // A failure to read the journal is reported separately from an empty journal, which
            // returns ok=true with NO_LOCAL_ORDERS below.
            val journal = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrNull()
                ?: return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Không đọc được journal cục bộ.")
            val pending = mutableListOf<JSONObject>()
            for (index in 0 until journal.length()) {
                val entry = journal.optJSONObject(index) ?: continue
                // Entries that are not flagged cryptographically_verified, or that are not JSON
                // objects, are skipped silently and never sent.
                if (entry.optBoolean("cryptographically_verified", false)) pending.add(entry)
            }
            if (pending.isEmpty()) return@withContext Result(true, "NO_LOCAL_ORDERS", "")
            // Entries without a trusted server ACK first, then by device sequence.
            pending.sortWith(compareBy<JSONObject> {
                // Worked example: entries (seq 3, acked), (seq 7, not acked) and (seq 5, acked)
                // sort to 7, 3, 5. Seq 7 is reconciled first even though it is newer, and acked
                // entries only come up once no unacked ones remain.
                if (it.optBoolean("server_ack_trusted", false)) 1 else 0
            }.thenBy { it.optLong("device_sequence") })
            // Only the head of the sorted list is processed; later entries wait for further calls.
            val entry = pending.first()
            val payload = entry.optJSONObject("payload")
                ?: return@withContext Result(false, "A8_ORDER_PAYLOAD_MISSING", "Journal thiếu payload đã xác minh.")
            // The UUID is lowercased before it is signed and sent. The receipt check compares it
            // ignoring case, so the stored casing does not matter there.
            val uuid = entry.optString("offline_order_uuid").lowercase()
            // optLong yields 0 when device_sequence is missing or not numeric, and takeIf turns
            // any value of zero or below into an identity failure.
            val sequence = entry.optLong("device_sequence").takeIf { it > 0L }
                ?: return@withContext Result(false, "A8_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để reconciliation.")
            val payloadHash = entry.optString("payload_hash").lowercase()
            val orderSignature = entry.optString("device_signature_base64")
            // 64 characters is the hex length of a SHA-256 digest. The UUID must parse, so an
            // empty or malformed UUID rejects the entry before any network call.
            if (payloadHash.length != 64 || orderSignature.isBlank() || runCatching { UUID.fromString(uuid) }.isFailure) {
                return@withContext Result(false, "A8_ORDER_IDENTITY_INVALID", "Journal không đủ identity/chữ ký để reconciliation.")
            }
            // A failed challenge is mapped through failure(), so a missing session or a network
            // error produces the same codes as a failed post.
            val challengeResponse = getChallenge(storeId, salePointId, device.installationId)
            if (!challengeResponse.optBoolean("")) return@withContext failure(challengeResponse)
            val challenge = challengeResponse.optJSONObject("challenge")
                ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server không trả challenge A8.")
            // The server's sale point wins over the caller's argument, and the caller's value is
            // kept only when the challenge omits it. The same effective value is both signed and
            // sent.
            val effectiveSale = challenge.optLong("sale_point_id", salePointId)
            // The user ID goes into the signed canonical string but is not sent in the envelope,
            // so it is bound only through the signature. It defaults to 0 when the challenge omits
            // it.
            val authenticatedUser = challenge.optLong("user_id", 0L)
            // The fields are joined with newlines in a fixed order. Reordering them or changing
            // any value changes the bytes the device key signs, so the challenge ID and nonce tie
            // this signature to a single challenge.
            val canonical = listOf(
                "YOREN_POS_RECONCILIATION_REQUEST_V1",
                challenge.optString("challenge_id"),
                challenge.optString("nonce"),
                device.installationId,
                storeId.toString(),
                effectiveSale.toString(),
                authenticatedUser.toString(),
                uuid,
                sequence.toString(),
                payloadHash,
                "689"
            ).joinToString("\n")
            // Signing runs through the device key store. A null result or a thrown exception stops
            // the run before anything is posted.
            val requestSignature = runCatching {
                PosOfflineDeviceKeyStoreR617A2.sign(app, canonical)
            }.getOrNull() ?: return@withContext Result(false, "A8_REQUEST_SIGN_FAILED", "Không ký được request reconciliation.")
            // Copies the journal's identity, hash, original device signature and payload as
            // stored. Only the UUID and hash are lowercased.
            val orderWire = JSONObject()
                .put("offline_order_uuid", uuid)
                .put("device_sequence", sequence)
                .put("payload_hash", payloadHash)
                .put("device_signature_base64", orderSignature)
                .put("payload", payload)
            // local_receipt_id sends whatever server receipt the journal already holds, or an
            // empty string when there is none.
            val envelope = JSONObject()
                .put("store_id", storeId)
                .put("sale_point_id", effectiveSale)
                .put("installation_id", device.installationId)
                .put("challenge_id", challenge.optString("challenge_id"))
                .put("nonce", challenge.optString("nonce"))
                .put("", challenge.optString(""))
                .put("app_version_code", 689)
                .put("request_signature_base64", requestSignature)
                .put("local_receipt_id", entry.optString("server_receipt_id"))
                .put("order", orderWire)
            val rawEnvelope = envelope.toString()
            // The limit is measured in UTF-8 bytes rather than characters, so multi-byte text
            // counts more than once. 524288 bytes is the 512 KiB named in the message.
            if (rawEnvelope.toByteArray(Charsets.UTF_8).size > 524288) {
                return@withContext Result(false, "A8_REQUEST_TOO_LARGE", "Request reconciliation vượt giới hạn 512 KiB.")
            }
            // postJson checks the session cookie again, because it may have expired since the
            // challenge was fetched.
            val response = postJson(envelope)
            if (!response.optBoolean("")) {
                // Records why the post failed, including whether the server auto-aborted the
                // canary, under the same key a successful run overwrites. The journal itself is
                // not changed.
                val failureEvidence = JSONObject()
                    .put("stage", "")
                    .put("state", response.optString("state", "FAILED"))
                    .put("error", response.optString("error", "request_failed"))
                    .put("offline_order_uuid", uuid)
                    .put("device_sequence", sequence)
                    .put("canary_auto_aborted", response.optBoolean("canary_auto_aborted", false))
                PosOfflineSecureDatabaseR617A3.putSecureJson(
                    app,
                    "r617a8_last_reconciliation_result",
                    failureEvidence
                )
                return@withContext failure(response)
            }
            // verifyReceipt signals failure by throwing. The exception message, such as
            // A8_RECEIPT_HASH_MISMATCH, is sanitized into the Result code, and parse or crypto
            // exceptions without a message fall back to A8_RECEIPT_VERIFY_FAILED.
            val verified = runCatching {
                verifyReceipt(response, entry, device.installationId)
            }.getOrElse { failure ->
                return@withContext Result(
                    false,
                    sanitize(failure.message ?: "A8_RECEIPT_VERIFY_FAILED"),
                    "A8 nhận kết quả nhưng recovery receipt không xác minh được; journal không thay đổi.",
                    response
                )
            }
            // For an entry already acked, the receipt is still verified fresh, but the journal is
            // not written again. The stored server IDs are reported instead.
            val alreadyTrusted = entry.optBoolean("server_ack_trusted", false)
            val ack = if (alreadyTrusted) {
                PosOfflineOrderJournalR617A5.AckResult(
                    true,
                    "ALREADY_TRUSTED_SERVER_ACK",
                    entry.optLong("server_order_id"),
                    entry.optString("server_receipt_id")
                )
            } else PosOfflineOrderJournalR617A5.acknowledgeReconciliationReceipt(
                app,
                uuid,
                sequence,
                payloadHash,
                verified.optLong("server_order_id"),
                verified.optString("server_order_code"),
                verified.optString("receipt_id"),
                verified
            )
            // A verified receipt that cannot be acked locally is reported as a failure. The
            // message tells the user a rerun will not create a duplicate order.
            if (!ack.ok) {
                PosOfflineSoakEvidenceR617A10.record(
                    app,
                    "local_ack_failure",
                    JSONObject().put("stage", "").put("code", ack.code.take(64))
                )
                return@withContext Result(
                    false,
                    ack.code,
                    "A8 receipt hợp lệ nhưng chưa ghi được ACK cục bộ. Có thể chạy lại reconciliation; durable order identity không tạo trùng đơn.",
                    response
                )
            }
            // recovered_local_ack is true only when this run wrote the journal ack, not when it
            // reused an existing one.
            PosOfflineSoakEvidenceR617A10.record(
                app,
                "recovery_receipt_verified",
                JSONObject()
                    .put("device_sequence", sequence)
                    .put("recovered_local_ack", !alreadyTrusted)
            )
            // The report is optional. When it is missing, its string fields become empty and
            // source_receipt_state becomes "unknown".
            val report = response.optJSONObject("report") ?: JSONObject()
            val result = JSONObject()
                .put("stage", "")
                .put("state", response.optString("state"))
                .put("reconciliation_id", response.optString("reconciliation_id"))
                .put("offline_order_uuid", uuid)
                .put("device_sequence", sequence)
                .put("server_order_id", verified.optLong("server_order_id"))
                .put("server_order_code", verified.optString("server_order_code"))
                .put("receipt_id", verified.optString("receipt_id"))
                .put("journal_ack", ack.code)
                .put("inventory_state", report.optString("inventory_state"))
                .put("core_order_hash", report.optString("core_order_hash"))
                .put("order_items_hash", report.optString("order_items_hash"))
                .put(
                    "source_receipt_state",
                    report.optJSONObject("source_receipt")?.optString("state") ?: "unknown"
                )
                .put("production_business_write", false)
                .put("payment_offline", false)
            // Overwrites any failure evidence stored by an earlier run, so the key always reflects
            // the latest post outcome.
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a8_last_reconciliation_result", result)
            // The code distinguishes a fresh ack from re-confirming an existing one, and the
            // message embeds the sequence, the server order ID and the inventory state.
            Result(
                true,
                if (alreadyTrusted) "A8_RECONCILED_EXISTING_ACK" else "A8_RECOVERED_AND_ACKED",
                "${sequence} khớp durable order #${verified.optLong("server_order_id")}${report.optString("inventory_state")}. ${if (alreadyTrusted) "" else ""}",
                response
            )
        }
    }

    /**
     * Validates the server reply and its signed receipt in order: top-level state and write flags,
     * then the signing key, its pin to the verified lease and the installation, then hash and
     * signature over the raw signed JSON, and finally that the signed fields match this journal
     * entry. Returns the evidence object passed to the journal ack, and throws
     * IllegalStateException with a code message on the first mismatch.
     */
    private fun verifyReceipt(response: JSONObject, entry: JSONObject, installationId: String): JSONObject {
        if (response.optString("state") != "RECONCILIATION_RECEIPT") {
            throw IllegalStateException("A8_RECEIPT_STATE_INVALID")
        }
        // The default passed to optBoolean is true, so a reply that omits payment_offline is
        // rejected. The same applies to both write flags below.
        if (response.optBoolean("payment_offline", true)) {
            throw IllegalStateException("A8_PAYMENT_OFFLINE_UNSAFE")
        }
        if (response.optBoolean("production_order_write", true) || response.optBoolean("inventory_write", true)) {
            throw IllegalStateException("A8_UNEXPECTED_BUSINESS_WRITE")
        }
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A8_RECEIPT_MISSING")
        val responseKey = response.optJSONObject("signing_key")
        val receiptKey = receipt.optJSONObject("signing_key")
        // A key at the response level takes priority over one embedded in the receipt. Either way
        // it is only accepted if it is pinned by the lease further down.
        val key = responseKey ?: receiptKey ?: throw IllegalStateException("A8_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "") {
            throw IllegalStateException("A8_SIGNING_ALGORITHM_INVALID")
        }
        // pemDer returns an empty array for undecodable PEM, which the next line rejects.
        val publicDer = pemDer(key.optString("public_key_pem"))
        if (publicDer.isEmpty()) throw IllegalStateException("A8_SIGNING_KEY_INVALID")
        val publicHash = sha256(publicDer)
        if (!publicHash.equals(key.optString("public_key_sha256"), ignoreCase = true)) {
            throw IllegalStateException("A8_SIGNING_KEY_HASH_MISMATCH")
        }
        // The key ID must equal the first 24 hex characters of the DER key's SHA-256. For example,
        // a digest beginning "3fa9c0…" needs a key_id made of exactly its first 24 characters.
        if (key.optString("key_id") != publicHash.take(24)) {
            throw IllegalStateException("A8_SIGNING_KEY_ID_INVALID")
        }
        // Receipt signing is not trusted blindly from the same response: the
        // public key must already be pinned by the cryptographically verified
        // lease shadow.
        val shadow = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: throw IllegalStateException("A8_VERIFIED_LEASE_MISSING")
        // A missing flag or a different key ID both fail, so a key the lease never pinned cannot
        // sign receipts even if it is self-consistent.
        if (!shadow.optBoolean("cryptographically_verified", false)
            || shadow.optString("signing_key_id") != key.optString("key_id")) {
            throw IllegalStateException("A8_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        }
        val leasePayload = shadow.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A8_LEASE_PAYLOAD_MISSING")
        // Prevents a receipt being accepted under a lease that was issued to a different
        // installation.
        if (leasePayload.optString("installation_id") != installationId) {
            throw IllegalStateException("A8_LEASE_INSTALLATION_MISMATCH")
        }
        val signedJson = receipt.optString("signed_payload_json")
        if (signedJson.isBlank()) throw IllegalStateException("A8_RECEIPT_SIGNED_PAYLOAD_MISSING")
        val receiptHash = receipt.optString("payload_hash").lowercase()
        // The hash is computed over the exact signed_payload_json bytes before parsing, so
        // reformatting the JSON would break both this check and the signature check.
        if (receiptHash.length != 64 || !sha256(signedJson.toByteArray(Charsets.UTF_8)).equals(receiptHash, ignoreCase = true)) {
            throw IllegalStateException("A8_RECEIPT_HASH_MISMATCH")
        }
        // Base64.decode throws on malformed input. That exception propagates to reconcileOldest
        // and becomes the Result code.
        val signature = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        if (signature.isEmpty()) throw IllegalStateException("A8_RECEIPT_SIGNATURE_MISSING")
        // The key is built from the same DER bytes whose hash was just checked against the
        // lease-pinned key ID.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val verifier = Signature.getInstance("")
        verifier.initVerify(publicKey)
        verifier.update(signedJson.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(signature)) throw IllegalStateException("A8_RECEIPT_SIGNATURE_INVALID")

        // Parsed only after the signature has passed, so the field checks below run on
        // authenticated content.
        val signed = JSONObject(signedJson)
        val payload = entry.optJSONObject("payload") ?: throw IllegalStateException("A8_ORDER_PAYLOAD_MISSING")
        if (signed.optString("type") != "YOREN_POS_OFFLINE_RECONCILIATION_RECEIPT") throw IllegalStateException("A8_RECEIPT_TYPE_INVALID")
        if (signed.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") throw IllegalStateException("A8_RECEIPT_CONTRACT_INVALID")
        if (signed.optString("stage") != "" || signed.optInt("schema_version") != 8) {
            throw IllegalStateException("A8_RECEIPT_STAGE_INVALID")
        }
        // Only the two consistent outcomes are accepted; any other decision, or a missing one,
        // fails.
        if (signed.optString("state") !in setOf("consistent", "consistent_recovered")) {
            throw IllegalStateException("A8_RECEIPT_DECISION_INVALID")
        }
        // These three checks bind the receipt to this exact entry: UUID ignoring case, the
        // sequence number and the order payload hash.
        if (!signed.optString("offline_order_uuid").equals(entry.optString("offline_order_uuid"), ignoreCase = true)) {
            throw IllegalStateException("A8_RECEIPT_UUID_MISMATCH")
        }
        if (signed.optLong("device_sequence") != entry.optLong("device_sequence")) {
            throw IllegalStateException("A8_RECEIPT_SEQUENCE_MISMATCH")
        }
        if (!signed.optString("payload_hash").equals(entry.optString("payload_hash"), ignoreCase = true)) {
            throw IllegalStateException("A8_RECEIPT_ORDER_HASH_MISMATCH")
        }
        // Store and device IDs are compared with the entry's stored payload, not with the caller's
        // arguments. Fields missing on both sides both read as 0 and match.
        if (signed.optLong("store_id") != payload.optLong("store_id")
            || signed.optLong("device_id") != payload.optLong("device_id")) {
            throw IllegalStateException("A8_RECEIPT_BINDING_MISMATCH")
        }
        val serverOrderId = signed.optLong("server_order_id")
        if (serverOrderId <= 0L || signed.optString("server_order_code").isBlank()) {
            throw IllegalStateException("A8_RECEIPT_SERVER_ORDER_INVALID")
        }
        val receiptId = signed.optString("receipt_id")
        // The signed receipt ID must equal the unsigned copy in the receipt and must parse as a
        // UUID.
        if (receiptId != receipt.optString("receipt_id") || runCatching { UUID.fromString(receiptId) }.isFailure) {
            throw IllegalStateException("A8_RECEIPT_ID_MISMATCH")
        }
        if (signed.optString("import_release") !in setOf("", "", "", "")
            || signed.optString("import_payment_status") != "unpaid"
            || signed.optBoolean("payment_recorded_offline", true)) {
            throw IllegalStateException("A8_RECEIPT_IMPORT_SAFETY_INVALID")
        }
        // The receipt must declare itself a recovery, and it must carry an explicit false
        // production write flag.
        if (!signed.optBoolean("recovery", false) || signed.optBoolean("production_business_write", true)) {
            throw IllegalStateException("A8_RECEIPT_RECOVERY_FLAG_INVALID")
        }
        if (signed.optString("core_order_hash").length != 64
            || signed.optString("order_items_hash").length != 64) {
            throw IllegalStateException("A8_RECEIPT_RECONCILIATION_HASH_INVALID")
        }
        // Unsigned order fields in the reply must agree with the signed ones, so the caller can
        // rely on either.
        if (response.optLong("server_order_id") != serverOrderId
            || response.optString("server_order_code") != signed.optString("server_order_code")) {
            throw IllegalStateException("A8_RESPONSE_ORDER_MISMATCH")
        }
        // Bundles the receipt, key and signed payload with the checked values. verified_at_wall_ms
        // uses device wall-clock time.
        return JSONObject()
            .put("receipt", receipt)
            .put("signing_key", key)
            .put("verified_payload", signed)
            .put("receipt_payload_hash", receiptHash)
            .put("cryptographically_verified", true)
            .put("server_order_id", serverOrderId)
            .put("server_order_code", signed.optString("server_order_code"))
            .put("receipt_id", receiptId)
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * Fetches a fresh challenge for this store, sale point and installation. With no session
     * cookie it returns an error object without making a network call.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        // The trim call is given an empty character set.
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // Example: salePointId -3 is sent as sale_point_id=0. storeId is sent as is, because the
        // caller already rejects values of zero or below.
        val url = (base + "/api/pos_offline_reconcile.php").toHttpUrl()
            .newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        return execute(Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build())
    }

    /**
     * Posts the signed envelope to the same endpoint that served the challenge, with the same
     * cookie check and contract and version headers.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // The body is serialized again from the JSONObject rather than reusing rawEnvelope, so the
        // size check above was made on an equivalent serialization.
        val body = payload.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        return execute(Request.Builder()
            .url(base + "/api/pos_offline_reconcile.php")
            .post(body)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build())
    }

    /**
     * Never throws. Transport exceptions become network_error with the exception class name, and
     * every reply gets http_code. The HTTP status is not checked here, so callers decide success
     * from the body's fields alone.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // The whole body is read into memory before this 512 KiB limit is checked, so the
            // limit bounds only parsing and further handling, not the download.
            if (raw.toByteArray(Charsets.UTF_8).size > 524288) {
                return@use JSONObject()
                    .put("", false)
                    .put("error", "a8_response_too_large")
                    .put("http_code", response.code)
            }
            (runCatching { JSONObject(raw) }.getOrElse {
                // A non-JSON body, such as an HTML error page, becomes invalid_server_json while
                // keeping the status code.
                JSONObject().put("", false).put("error", "invalid_server_json")
            }).put("http_code", response.code)
        }
    }.getOrElse { error ->
        JSONObject()
            .put("", false)
            .put("error", "network_error")
            .put("exception", error.javaClass.simpleName)
    }

    /**
     * Maps a server or local error code to a user message; unknown codes fall through to a generic
     * rejection that includes the code. The original response is kept in the Result for callers to
     * inspect.
     */
    private fun failure(response: JSONObject): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "reconciliation_invariant_violation" -> {
                // The same invariant code gets a different message depending on whether the server
                // also closed the canary.
                if (response.optBoolean("canary_auto_aborted", false)) {
                    "A8 phát hiện invariant violation và đã tự đóng canary. Journal không được ACK."
                } else {
                    "A8 phát hiện invariant violation; journal không được ACK."
                }
            }
            "core_order_not_found" -> "Server chưa có durable order tương ứng; A8 không tự tạo order mới."
            "core_order_identity_conflict" ->
                "Server phát hiện xung đột durable identity/payload; không ACK cục bộ."
            "core_order_payload_conflict" ->
                "Server phát hiện xung đột durable identity/payload; không ACK cục bộ."
            "network_error" -> "Mất kết nối khi reconciliation. Không đổi journal; có thể thử lại."
            "unauthorized", "session_missing" -> "Phiên đăng nhập đã hết; journal không thay đổi."
            "reconciliation_disabled" -> "A8 reconciliation đang bị server khóa."
            else -> "A8 reconciliation bị từ chối: $code"
        }
        return Result(false, code, message, response)
    }

    /**
     * Reads the session cookie from the WebView cookie store for the base URL. A null value or an
     * exception becomes an empty string, which the callers treat as a missing session.
     */
    private fun sessionCookie(base: String): String =
        runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()

    /**
     * Drops PEM armor lines that start with "-----", joins the rest and Base64-decodes it. Any
     * failure yields an empty array instead of an exception.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
            .replace(Regex(""), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Hex-encodes the SHA-256 digest one byte at a time. Callers compare it ignoring case, except
     * for the key_id prefix check.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "".format(it) }

    /**
     * Turns an exception message into a Result code: uppercased, with pattern matches replaced by
     * underscores, and capped at 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase()
        .replace(Regex(""), "_")
        .take(96)
}
