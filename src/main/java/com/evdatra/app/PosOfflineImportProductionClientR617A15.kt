/*
 * Imports one pending table order from the local offline journal into the server's production core
 * and records the result only after the server's signed receipt has been checked. A call checks
 * the client contract and production enrollment, then picks the verified journal row with the
 * lowest device sequence and validates its table context and identity. It fetches a fresh
 * challenge with a GET, builds a batch hash, signs it with the device key and POSTs the batch to
 * the same endpoint. The reply must pass verifyReceipt before the journal is acknowledged. Batch
 * UUIDs kept in shared preferences let a retry of the same order resend the same batch identity.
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
 * A15 table-order production import client.
 *
 * Imports the oldest pending, verified table journal row into production core and
 * verifies the signed server receipt before acknowledging it in the local journal.
 */
class PosOfflineImportProductionClientR617A15(context: Context) {
    /**
     * The application context is used for every preferences, key-store, journal and
     * secure-database call in this class.
     */
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply reaches execute unchanged and its body is parsed
     * like any other response.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()
    /**
     * Stores one batch UUID per order identity under keys of the form batch_uuid_<sha256>. This
     * class writes entries here but never removes them.
     */
    private val prefs = app.getSharedPreferences("yoren_pos_offline_r617a15_import_table", Context.MODE_PRIVATE)

    /**
     * Each refusal returns ok false with a short code. The response field carries the server JSON
     * when one exists and is an empty object otherwise.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject(),
    )

    /**
     * Runs on the IO dispatcher and handles at most one journal row per call, so a caller drains
     * the backlog by calling again. The journal changes only through acknowledgeProductionReceipt,
     * after the receipt has been verified. Every earlier exit leaves the row pending.
     */
    suspend fun importOldestPendingProduction(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        // The contract gate runs before any storage or network access.
        if (!PosOfflineTableOrderContractR617A15.safeClientState()) {
            return@withContext Result(false, "A14_CONTRACT_NOT_SAFE", "A15 table-order contract \u0111ang fail-closed.")
        }
        // Only the store ID is validated here. A negative sale point is clamped to zero later, in
        // the challenge query.
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID kh\u00f4ng h\u1ee3p l\u1ec7.")
        // Enrollment is refreshed on every call, and both the active-member state and the
        // production_import_effective flag must be present. A missing flag counts as false.
        val enrollment = PosOfflineProductionStatusClientR617A14(app).refresh(storeId, salePointId)
        val enrollmentVerified = enrollment.ok &&
            enrollment.verified.optString("state") == "PRODUCTION_CORE_ACTIVE_MEMBER" &&
            enrollment.verified.optBoolean("production_import_effective", false)
        if (!enrollmentVerified) {
            return@withContext Result(
                false,
                "A15_PRODUCTION_ENROLLMENT_REQUIRED",
                "Thi\u1ebft b\u1ecb ch\u01b0a c\u00f3 production enrollment ACTIVE \u0111\u00e3 x\u00e1c minh; journal b\u00e0n gi\u1eef nguy\u00ean.",
                enrollment.response,
            )
        }
        // The descriptor provides the installation ID used in the challenge query, the signed
        // request and the body.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
            .getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c kh\u00f3a thi\u1ebft b\u1ecb.") }
        // A failed journal read aborts the call before any network traffic.
        val listed = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }
            .getOrElse { return@withContext Result(false, "LOCAL_JOURNAL_READ_FAILED", "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c journal c\u1ee5c b\u1ed9.") }
        val rows = ArrayList<JSONObject>()
        for (index in 0 until listed.length()) {
            val row = listed.optJSONObject(index) ?: continue
            val payload = row.optJSONObject("payload")
            // A row qualifies only if it is still local-only pending, was verified on the device,
            // has no trusted server acknowledgement and belongs to a table with a positive ID.
            // Rows without a payload or table ID are skipped, not treated as errors.
            if (row.optString("status") == "PENDING_LOCAL_ONLY" &&
                row.optBoolean("cryptographically_verified", false) &&
                !row.optBoolean("server_ack_trusted", false) &&
                (payload?.optLong("table_id", 0L) ?: 0L) > 0L
            ) {
                rows.add(row)
            }
        }
        // Having nothing to import counts as success, so callers can poll without treating an
        // empty queue as a failure.
        if (rows.isEmpty()) return@withContext Result(true, "NO_PENDING_ORDERS", "")
        // Sorting ascending imports the oldest sequence first. For example, qualifying sequences
        // 7, 3 and 5 result in sequence 3 being sent.
        rows.sortBy { it.optLong("device_sequence") }
        val record = rows.first()
        val payload = record.optJSONObject("payload") ?: return@withContext Result(
            false,
            "A15_ORDER_PAYLOAD_MISSING",
            "Journal thi\u1ebfu payload \u0111\u00e3 x\u00e1c minh.",
        )
        val tableId = payload.optLong("table_id", 0L)
        // Defaulting to -1 separates a missing version from a real version 0. Version 0 passes the
        // check below, while a missing key fails it.
        val baseVersion = payload.optInt("table_base_version", -1)
        val baseHash = payload.optString("table_base_cart_hash", "").lowercase(Locale.ROOT)
        // Table context must be complete before anything is sent: a positive table ID, a
        // non-negative base version, a 64-character base cart hash and the fixed
        // server-version-and-cart-hash conflict policy.
        if (tableId <= 0L || baseVersion < 0 || baseHash.length != 64 ||
            payload.optString("table_conflict_policy") != "SERVER_VERSION_AND_CART_HASH"
        ) {
            return@withContext Result(
                false,
                "A15_TABLE_CONTEXT_INVALID",
                "Journal b\u00e0n thi\u1ebfu version/hash authority; kh\u00f4ng import.",
            )
        }
        // The UUID and payload hash are lowercased here, so the batch identity, batch hash, signed
        // request and wire order all use the same form.
        val orderUuid = record.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val sequence = record.optLong("device_sequence")
        val payloadHash = record.optString("payload_hash").lowercase(Locale.ROOT)
        val signature = record.optString("device_signature_base64")
        val validUuid = runCatching { UUID.fromString(orderUuid) }.isSuccess
        // A sequence of zero or less, a UUID that does not parse, a payload hash that is not 64
        // characters or a blank device signature rejects the row before any challenge is
        // requested.
        if (sequence <= 0L || !validUuid || payloadHash.length != 64 || signature.isBlank()) {
            return@withContext Result(
                false,
                "A15_ORDER_IDENTITY_INVALID",
                "Journal kh\u00f4ng \u0111\u1ee7 identity/ch\u1eef k\u00fd \u0111\u1ec3 import.",
            )
        }
        // A fresh challenge is fetched on every attempt. Its challenge_id and nonce go into both
        // the signed request string and the POST body.
        val challengeEnvelope = getChallenge(storeId, salePointId, descriptor.installationId)
        if (!challengeEnvelope.optBoolean("", false)) return@withContext failure(challengeEnvelope)
        val challenge = challengeEnvelope.optJSONObject("challenge")
            ?: return@withContext Result(false, "CHALLENGE_MISSING", "Server kh\u00f4ng tr\u1ea3 challenge A15.")
        // The server's sale point takes precedence and the caller's value is only the fallback.
        // The user ID comes from the challenge alone and defaults to 0.
        val effectiveSalePoint = challenge.optLong("sale_point_id", salePointId)
        val userId = challenge.optLong("user_id", 0L)
        // The identity hashes "sequence:uuid:payloadHash", for example "3:<uuid>:<hash>". The same
        // order therefore always maps to the same preference key, and so to the same batch UUID
        // across retries and process restarts.
        val batchIdentity = "$sequence:$orderUuid:$payloadHash".toByteArray(Charsets.UTF_8).sha256()
        val prefKey = "batch_uuid_$batchIdentity"
        // Reuse the stored batch UUID for the same order so retries stay idempotent.
        val batchUuid = prefs.getString(prefKey, null)?.takeIf {
            runCatching { UUID.fromString(it) }.isSuccess
        } ?: UUID.randomUUID().toString().also { prefs.edit().putString(prefKey, it).commit() }
        val wireOrder = JSONObject()
            .put("offline_order_uuid", orderUuid)
            .put("device_sequence", sequence)
            .put("payload_hash", payloadHash)
            .put("device_signature_base64", signature)
            .put("payload", payload)
        val orders = JSONArray().put(wireOrder)
        // Each batch holds exactly one order, so the payload part is a single "sequence|uuid|hash"
        // line, and the count field below is "1".
        val payloadPart = listOf("$sequence|$orderUuid|$payloadHash").joinToString("\n")
        // The batch hash covers a fixed tag, the lowercased batch UUID, the order count and the
        // order line, joined with newlines. Changing any of them, or their order, changes the hash
        // that is sent.
        val batchHash = listOf(
            "YOREN_POS_IMPORT_PRODUCTION_BATCH_PAYLOAD_V1",
            batchUuid.lowercase(Locale.ROOT),
            "1",
            payloadPart,
        ).joinToString("\n").toByteArray(Charsets.UTF_8).sha256()
        // This newline-joined string is what the device key signs. The first and last sequence are
        // the same value because the batch holds one order. Most fields here are repeated verbatim
        // in the body, so the field order must stay fixed.
        val request = listOf(
            "YOREN_POS_IMPORT_PRODUCTION_REQUEST_V1",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            descriptor.installationId,
            storeId.toString(),
            effectiveSalePoint.toString(),
            userId.toString(),
            batchUuid,
            sequence.toString(),
            sequence.toString(),
            "1",
            batchHash,
            "689",
        ).joinToString("\n")
        // Signing errors are caught and reported as a code, and the journal is left unchanged.
        val signatureResult = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, request) }
        if (signatureResult.isFailure) {
            return@withContext Result(false, "A15_BATCH_SIGN_FAILED", "Kh\u00f4ng k\u00fd \u0111\u01b0\u1ee3c batch production core.")
        }
        val body = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", effectiveSalePoint)
            .put("installation_id", descriptor.installationId)
            .put("challenge_id", challenge.optString("challenge_id"))
            .put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString(""))
            .put("client_batch_uuid", batchUuid)
            .put("first_sequence", sequence)
            .put("last_sequence", sequence)
            .put("batch_payload_hash", batchHash)
            .put("batch_signature_base64", signatureResult.getOrThrow())
            .put("app_version_code", 689)
            .put("orders", orders)
        // The size limit is checked on the exact UTF-8 serialization before sending, using the
        // contract constant rather than a local number.
        if (body.toString().toByteArray(Charsets.UTF_8).size > PosOfflineTableOrderContractR617A15.MAX_BODY_BYTES) {
            return@withContext Result(
                false,
                "A15_BATCH_TOO_LARGE",
                "Batch production core v\u01b0\u1ee3t gi\u1edbi h\u1ea1n 512 KiB.",
            )
        }
        val post = postJson(body)
        // A failed POST goes through failure(), which maps the server's error code to a message
        // and leaves the journal pending.
        if (!post.optBoolean("", false)) return@withContext failure(post)
        // verifyReceipt reports problems by throwing with a code as the message. That message,
        // sanitized, becomes the result code. Any other exception from parsing is handled the same
        // way.
        val verified = runCatching { verifyReceipt(post, record, descriptor.installationId) }.getOrElse {
            return@withContext Result(
                false,
                (it.message ?: "A15_RECEIPT_VERIFY_FAILED").sanitize(),
                "Server \u0111\u00e3 ph\u1ea3n h\u1ed3i nh\u01b0ng receipt kh\u00f4ng x\u00e1c minh \u0111\u01b0\u1ee3c; \u0111\u01a1n v\u1eabn pending.",
                post,
            )
        }
        // The full verified envelope is passed to the journal along with the order identity, so
        // the acknowledgement is tied to this exact sequence, UUID and payload hash.
        val ack = PosOfflineOrderJournalR617A5.acknowledgeProductionReceipt(
            context = app,
            offlineOrderUuid = orderUuid,
            deviceSequence = sequence,
            orderPayloadHash = payloadHash,
            serverOrderId = verified.optLong("server_order_id"),
            serverOrderCode = verified.optString("server_order_code"),
            receiptId = verified.optString("receipt_id"),
            verifiedReceiptEnvelope = verified,
        )
        // If the local acknowledgement fails, a later call finds the same row, derives the same
        // batch identity and resends the stored batch UUID.
        if (!ack.ok) {
            return@withContext Result(
                false,
                ack.code,
                "Receipt h\u1ee3p l\u1ec7 nh\u01b0ng ch\u01b0a ghi \u0111\u01b0\u1ee3c ACK c\u1ee5c b\u1ed9. Retry s\u1ebd d\u00f9ng idempotency \u0111\u1ec3 l\u1ea5y l\u1ea1i receipt; \u0111\u01a1n v\u1eabn pending.",
                post,
            )
        }
        // This summary is written to the secure database under one fixed key, so each successful
        // import overwrites the previous one.
        val result = JSONObject()
            .put("stage", "")
            .put("state", post.optString("state"))
            .put("idempotent_replay", post.optBoolean("idempotent_replay", false))
            .put("offline_order_uuid", orderUuid)
            .put("device_sequence", sequence)
            .put("server_order_id", ack.serverOrderId)
            .put("receipt_id", ack.receiptId)
            .put("payment_offline", false)
            .put("journal_ack", ack.code)
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a15_last_table_import_result", result)
        // The replay flag only selects the result code and message suffix. Both outcomes have
        // already been acknowledged in the journal.
        val replay = post.optBoolean("idempotent_replay", false)
        return@withContext Result(
            true,
            if (replay) "A15_IDEMPOTENT_RECEIPT_ACKED" else "A15_TABLE_IMPORTED_AND_ACKED",
            "" + sequence + " \u0111\u00e3 checkout production core th\u00e0nh order server #" + ack.serverOrderId + "" +
                (if (replay) " (idempotent replay)" else "") + ". Thanh to\u00e1n offline v\u1eabn T\u1eaeT.",
            post,
        )
    }

    /**
     * Accepts a POST reply only if every check passes, and throws on the first one that fails.
     * First it checks the response state and offline-payment flag. The signing key must hash to
     * its declared SHA-256, have a matching key ID and be the key named by the stored verified
     * lease. The receipt hash and RSA signature are checked over the exact signed JSON bytes. Only
     * then is that JSON parsed and every business field compared with the journal record.
     */
    private fun verifyReceipt(post: JSONObject, record: JSONObject, installationId: String): JSONObject {
        if (post.optString("state") != "IMPORT_PRODUCTION_CORE_RECEIPT") {
            throw IllegalStateException("A14_RECEIPT_STATE_INVALID")
        }
        // The default of true means a missing flag fails, so the server must explicitly send
        // false.
        if (post.optBoolean("payment_offline", true)) {
            throw IllegalStateException("A14_PAYMENT_OFFLINE_UNSAFE")
        }
        val receipt = post.optJSONObject("receipt") ?: throw IllegalStateException("A14_RECEIPT_MISSING")
        // A top-level signing_key takes precedence, and one inside the receipt is the fallback.
        val signingKey = post.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key")
            ?: throw IllegalStateException("A14_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") {
            throw IllegalStateException("A14_SIGNING_ALGORITHM_INVALID")
        }
        val publicPem = signingKey.optString("public_key_pem")
        val der = pemDer(publicPem)
        if (der.isEmpty()) throw IllegalStateException("A14_SIGNING_KEY_INVALID")
        // The DER bytes are hashed and compared case-insensitively with the declared
        // public_key_sha256, so a key whose bytes do not match its advertised hash is rejected.
        val computedKeyHash = der.sha256()
        if (!computedKeyHash.equals(signingKey.optString("public_key_sha256"), ignoreCase = true)) {
            throw IllegalStateException("A14_SIGNING_KEY_HASH_MISMATCH")
        }
        val keyId = signingKey.optString("key_id")
        if (keyId != "" + computedKeyHash.take(24)) {
            throw IllegalStateException("A14_SIGNING_KEY_ID_INVALID")
        }
        // Pinning to the lease means a key that produces a valid signature is still refused unless
        // the locally verified lease names the same key ID.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(
            app,
            "verified_lease_shadow",
        ) ?: throw IllegalStateException("A14_VERIFIED_LEASE_MISSING")
        if (!lease.optBoolean("cryptographically_verified", false) ||
            lease.optString("signing_key_id") != keyId
        ) {
            throw IllegalStateException("A14_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        }
        val leasePayload = lease.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A14_LEASE_PAYLOAD_MISSING")
        // The lease must be schema version 5 and must have been issued for this installation.
        if (leasePayload.optString("stage") != "" ||
            leasePayload.optInt("schema_version") != 5
        ) {
            throw IllegalStateException("A14_A5_LEASE_REQUIRED")
        }
        if (leasePayload.optString("installation_id") != installationId) {
            throw IllegalStateException("A14_LEASE_INSTALLATION_MISMATCH")
        }
        val signedPayloadJson = receipt.optString("signed_payload_json")
        if (signedPayloadJson.isBlank()) throw IllegalStateException("A14_RECEIPT_SIGNED_PAYLOAD_MISSING")
        val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash is recomputed over the UTF-8 bytes of the exact signed string, and a declared
        // hash that is not 64 characters fails immediately.
        if (payloadHash.length != 64 ||
            !signedPayloadJson.toByteArray(Charsets.UTF_8).sha256().equals(payloadHash, ignoreCase = true)
        ) {
            throw IllegalStateException("A14_RECEIPT_HASH_MISMATCH")
        }
        val signatureBytes = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        if (signatureBytes.isEmpty()) throw IllegalStateException("A14_RECEIPT_SIGNATURE_MISSING")
        // The public key is read as an X.509 SubjectPublicKeyInfo RSA key from the DER bytes
        // derived from the PEM.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val signer = Signature.getInstance("")
        signer.initVerify(publicKey)
        signer.update(signedPayloadJson.toByteArray(Charsets.UTF_8))
        if (!signer.verify(signatureBytes)) throw IllegalStateException("A14_RECEIPT_SIGNATURE_INVALID")
        // The JSON is parsed only after the signature has checked out. A parse error propagates to
        // the runCatching in the caller.
        val verifiedPayload = JSONObject(signedPayloadJson)
        val orderPayload = record.optJSONObject("payload")
            ?: throw IllegalStateException("A15_ORDER_PAYLOAD_MISSING")
        if (verifiedPayload.optString("type") != "YOREN_POS_OFFLINE_IMPORT_RECEIPT") {
            throw IllegalStateException("A14_RECEIPT_TYPE_INVALID")
        }
        if (verifiedPayload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") {
            throw IllegalStateException("A14_RECEIPT_CONTRACT_INVALID")
        }
        // The receipt must be schema version 15, separate from the lease's version 5 checked
        // above.
        if (verifiedPayload.optString("stage") != "" ||
            verifiedPayload.optInt("schema_version") != 15
        ) {
            throw IllegalStateException("A15_RECEIPT_STAGE_INVALID")
        }
        // Both accepted and duplicate are valid decisions, so a receipt for an order the server
        // already holds can still be acknowledged.
        if (verifiedPayload.optString("state") !in setOf("accepted", "duplicate")) {
            throw IllegalStateException("A14_RECEIPT_DECISION_INVALID")
        }
        // The UUID and payload hash are compared case-insensitively with the raw journal values,
        // not with the lowercased copies used for sending.
        if (!verifiedPayload.optString("offline_order_uuid").equals(
                record.optString("offline_order_uuid"),
                ignoreCase = true,
            )
        ) {
            throw IllegalStateException("A14_RECEIPT_UUID_MISMATCH")
        }
        if (verifiedPayload.optLong("device_sequence") != record.optLong("device_sequence")) {
            throw IllegalStateException("A14_RECEIPT_SEQUENCE_MISMATCH")
        }
        if (!verifiedPayload.optString("payload_hash").equals(record.optString("payload_hash"), ignoreCase = true)) {
            throw IllegalStateException("A14_RECEIPT_ORDER_HASH_MISMATCH")
        }
        // Store and device IDs are compared with the journal payload, not with the caller's
        // arguments.
        if (verifiedPayload.optLong("store_id") != orderPayload.optLong("store_id") ||
            verifiedPayload.optLong("device_id") != orderPayload.optLong("device_id")
        ) {
            throw IllegalStateException("A14_RECEIPT_BINDING_MISMATCH")
        }
        if (verifiedPayload.optLong("server_order_id") <= 0L ||
            verifiedPayload.optString("server_order_code").isBlank()
        ) {
            throw IllegalStateException("A14_RECEIPT_SERVER_ORDER_INVALID")
        }
        // The signed receipt_id must equal the outer receipt's value and also parse as a UUID.
        if (verifiedPayload.optString("receipt_id") != receipt.optString("receipt_id") ||
            runCatching { UUID.fromString(verifiedPayload.optString("receipt_id")) }.isFailure
        ) {
            throw IllegalStateException("A14_RECEIPT_ID_MISMATCH")
        }
        // The order must come back unpaid. payment_recorded_offline defaults to true, so it must
        // be present and false.
        if (verifiedPayload.optString("payment_status") != "unpaid" ||
            verifiedPayload.optBoolean("payment_recorded_offline", true)
        ) {
            throw IllegalStateException("A14_RECEIPT_PAYMENT_STATE_INVALID")
        }
        if (!verifiedPayload.optBoolean("production_core", false)) {
            throw IllegalStateException("A14_RECEIPT_PRODUCTION_CORE_FLAG_REQUIRED")
        }
        // Every advanced-policy field must match its fixed value exactly, and a missing boolean
        // counts as the unsafe value.
        if (!verifiedPayload.optBoolean("advanced_product_parity", false) ||
            verifiedPayload.optBoolean("variant_stock_tracked_offline", true) ||
            verifiedPayload.optString("variant_stock_policy") !=
            "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE" ||
            verifiedPayload.optString("voucher_offline") != "SAFE_DEFERRED_SERVER_REVALIDATION"
        ) {
            throw IllegalStateException("A14_RECEIPT_ADVANCED_POLICY_INVALID")
        }
        if (!verifiedPayload.optBoolean("table_order_imported", false) ||
            !verifiedPayload.optBoolean("table_checkout_atomic", false)
        ) {
            throw IllegalStateException("A15_RECEIPT_TABLE_ATOMIC_REQUIRED")
        }
        // The signed table context must echo the journal's table ID, base version, base cart hash
        // (compared case-insensitively) and conflict policy.
        if (verifiedPayload.optLong("table_id") != orderPayload.optLong("table_id") ||
            verifiedPayload.optInt("table_base_version") != orderPayload.optInt("table_base_version") ||
            !verifiedPayload.optString("table_base_cart_hash").equals(
                orderPayload.optString("table_base_cart_hash"),
                ignoreCase = true,
            ) ||
            verifiedPayload.optString("table_conflict_policy") != "SERVER_VERSION_AND_CART_HASH"
        ) {
            throw IllegalStateException("A15_RECEIPT_TABLE_CONTEXT_MISMATCH")
        }
        // Totals are compared as strings, so "10.00" against "10" is a mismatch even though the
        // numbers are equal.
        if (verifiedPayload.optString("subtotal") != orderPayload.optString("subtotal") ||
            verifiedPayload.optString("discount_total") != orderPayload.optString("discount_total") ||
            verifiedPayload.optString("total_price") != orderPayload.optString("total_price")
        ) {
            throw IllegalStateException("A14_RECEIPT_TOTALS_MISMATCH")
        }
        // The unsigned server_order_id and server_order_code in the response must agree with the
        // signed values.
        if (post.optLong("server_order_id") != verifiedPayload.optLong("server_order_id") ||
            post.optString("server_order_code") != verifiedPayload.optString("server_order_code")
        ) {
            throw IllegalStateException("A14_RESPONSE_ORDER_MISMATCH")
        }
        // The returned envelope is what the journal stores. verified_at_wall_ms uses the device
        // wall clock.
        return JSONObject()
            .put("receipt", receipt)
            .put("signing_key", signingKey)
            .put("verified_payload", verifiedPayload)
            .put("receipt_payload_hash", payloadHash)
            .put("cryptographically_verified", true)
            .put("server_order_id", verifiedPayload.optLong("server_order_id"))
            .put("server_order_code", verifiedPayload.optString("server_order_code"))
            .put("receipt_id", verifiedPayload.optString("receipt_id"))
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * Builds the challenge GET. A blank session cookie returns a session_missing error object
     * without any network call. A negative sale point is sent as 0, so -1 becomes "0".
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val endpoint = "$base/api/pos_offline_import_production.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        val request = Request.Builder()
            .url(endpoint)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Sends the signed batch with the same session cookie and contract headers as the challenge
     * request. A missing cookie gives the same local error.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val request = Request.Builder()
            .url("$base/api/pos_offline_import_production.php")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("", payload.optString(""))
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        return execute(request)
    }

    /**
     * Never throws. Transport exceptions become a network_error object that names the exception
     * class. Bodies over 512 KiB are refused, and non-JSON bodies become invalid_server_json.
     * http_code is added to every parsed reply, so error statuses are handled through their JSON
     * content like any other reply.
     */
    private fun execute(request: Request): JSONObject {
        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
                    return JSONObject().put("", false).put("error", "a13_response_too_large")
                        .put("http_code", response.code)
                }
                (runCatching { JSONObject(text) }.getOrElse {
                    JSONObject().put("", false).put("error", "invalid_server_json")
                }).put("http_code", response.code)
            }
        } catch (error: Throwable) {
            JSONObject().put("", false).put("error", "network_error")
                .put("exception", error.javaClass.simpleName)
        }
    }

    /**
     * Maps a server or local error code to a user message. A missing code becomes request_failed,
     * and unknown codes are passed through with the code appended to a generic rejection.
     */
    private fun failure(response: JSONObject): Result {
        val code = response.optString("error", "request_failed")
        val message = when (code) {
            "production_member_required", "production_member_scope_mismatch" ->
                "Thi\u1ebft b\u1ecb/Store n\u00e0y ch\u01b0a c\u00f3 production enrollment active."
            "session_missing", "unauthorized" ->
                "Phi\u00ean \u0111\u0103ng nh\u1eadp \u0111\u00e3 h\u1ebft; journal kh\u00f4ng thay \u0111\u1ed5i."
            "production_core_kill_switch_closed", "production_core_import_disabled" ->
                "A15 table-order production ch\u01b0a \u0111\u01b0\u1ee3c server cho ph\u00e9p. Journal v\u1eabn pending."
            "network_error" -> ""
            "core_order_payload_conflict", "core_order_identity_conflict" ->
                "Server ph\u00e1t hi\u1ec7n xung \u0111\u1ed9t identity/payload; kh\u00f4ng ACK c\u1ee5c b\u1ed9."
            "production_core_daily_limit_reached", "production_core_order_total_exceeded" ->
                "\u0110\u00e3 ch\u1ea1m gi\u1edbi h\u1ea1n production core. Journal v\u1eabn pending."
            "table_conflict_version", "table_draft_complexity_deferred_a15", "table_conflict_cleared",
            "table_draft_payload_mismatch", "table_conflict_pending_order", "table_conflict_hash" ->
                "A15 ph\u00e1t hi\u1ec7n b\u00e0n tr\u00ean server \u0111\u00e3 thay \u0111\u1ed5i ho\u1eb7c draft kh\u00f4ng c\u00f2n t\u01b0\u01a1ng th\u00edch. Kh\u00f4ng ACK; d\u00f9ng \u0111\u1ed1i chi\u1ebfu b\u00e0n \u0111\u1ec3 x\u1eed l\u00fd."
            else -> "A15 table-order b\u1ecb t\u1eeb ch\u1ed1i: $code"
        }
        return Result(false, code, message, response)
    }

    /**
     * Reads the cookie that the WebView CookieManager holds for the base URL. Any exception or
     * null becomes blank, which the callers treat as session_missing.
     */
    private fun sessionCookie(base: String): String =
        (runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull() ?: "").trim()

    /**
     * Drops armour lines that start with "-----", joins the remaining lines and decodes them. Any
     * failure returns an empty array, which verifyReceipt rejects as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray {
        return runCatching {
            val body = pem.lineSequence()
                .filterNot { it.startsWith("-----") }
                .joinToString("")
                .replace(Regex(""), "")
            Base64.decode(body, Base64.DEFAULT)
        }.getOrDefault(ByteArray(0))
    }

    /**
     * Computes SHA-256 over the receiver's bytes and joins one formatted piece per digest byte, 32
     * in all. Callers compare the result with 64-character hashes.
     */
    private fun ByteArray.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(this)
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * Turns an exception message into a result code by uppercasing it and capping it at 96
     * characters, so a long message cannot produce an oversized code.
     */
    private fun String.sanitize(): String =
        uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
