/*
 * Checks a signed offline snapshot response against the stored verified lease and this device's
 * identity, keeps it in the secure database, and reports it back for an offline page.
 * verifyAndStore runs its checks in a fixed order and writes the verified record only after all of
 * them pass. Any thrown check becomes a failed Verification whose code is a sanitized form of the
 * message. verifiedRecord, verifiedPayload, hasVerifiedSnapshot and snapshot read that stored
 * record back. snapshot also consults the clock guard and the current lease to decide whether the
 * data is stale, and offlineFallbackHtml renders that summary as a page.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale

/**
 * Holds no state of its own: it reads the lease under "verified_lease_shadow" and writes and reads
 * the snapshot under "verified_snapshot_local_journal_r617a5" in the secure database.
 */
object PosOfflineSnapshotStoreR617A5 {
    /**
     * On failure only ok=false and code are filled; snapshotId stays empty, the counts stay 0 and
     * validUntilEpoch stays 0L.
     */
    data class Verification(
        val ok: Boolean,
        val code: String,
        val snapshotId: String = "",
        val productCount: Int = 0,
        val customerCount: Int = 0,
        val validUntilEpoch: Long = 0L,
    )

    /**
     * Every check and error throws with its message as the failure code, and the catch turns it
     * into Verification(false, ...), so the database is written only when every step before the
     * write passes.
     */
    fun verifyAndStore(context: Context, response: JSONObject): Verification = try {
        /**
         * The contract gate runs first, so nothing in the response is examined while the local
         * journal state is not safe.
         */
        check(PosOfflineSnapshotContractR617A5.safeLocalJournalState()) { "R617_A5_CONTRACT_NOT_SAFE" }
        val signingKey = response.optJSONObject("signing_key") ?: error("SNAPSHOT_SIGNING_KEY_MISSING")
        val envelope = response.optJSONObject("snapshot") ?: error("SNAPSHOT_ENVELOPE_MISSING")
        check(signingKey.optString("algorithm") == "RS256") { "SNAPSHOT_SIGNING_ALGORITHM_INVALID" }
        val key = pemDer(signingKey.optString("public_key_pem"))
        check(key.isNotEmpty()) { "SNAPSHOT_SIGNING_KEY_INVALID" }
        /**
         * The trust chain on the key: the DER bytes must hash to the declared public_key_sha256,
         * and key_id must be "r617-" followed by the first 24 hex characters of that hash, tying
         * the id to the exact key bytes.
         */
        val keyHash = sha256(key)
        /**
         * sha256 returns lowercase hex, and the comparison ignores case, so an uppercase declared
         * hash is still accepted.
         */
        check(keyHash.equals(signingKey.optString("public_key_sha256"), true)) { "SNAPSHOT_SIGNING_KEY_HASH_MISMATCH" }
        val keyId = signingKey.optString("key_id")
        check(keyId == "r617-${keyHash.take(24)}") { "SNAPSHOT_SIGNING_KEY_ID_MISMATCH" }
        /**
         * A snapshot can only be accepted after a lease has been verified and stored; the lease's
         * signing_key_id must equal the id derived above, so snapshot and lease share one signer.
         */
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("SNAPSHOT_REQUIRES_VERIFIED_LEASE")
        /**
         * Flag defaults are chosen so that a missing key fails: flags that must be true default to
         * false, and flags that must be false default to true.
         */
        check(lease.optBoolean("cryptographically_verified", false)) { "SNAPSHOT_LEASE_NOT_VERIFIED" }
        check(lease.optString("signing_key_id") == keyId) { "SNAPSHOT_KEY_DOES_NOT_MATCH_LEASE" }
        val leasePayload = lease.optJSONObject("verified_payload") ?: error("SNAPSHOT_LEASE_PAYLOAD_MISSING")
        check(leasePayload.optString("stage") == "R617-A5" && leasePayload.optInt("schema_version") == 5) {
            "SNAPSHOT_REQUIRES_A5_LEASE"
        }
        check(leasePayload.optBoolean("snapshot_download_allowed", false)) { "SNAPSHOT_LEASE_CAPABILITY_MISSING" }
        check(leasePayload.optBoolean("snapshot_read_only", false)) { "SNAPSHOT_LEASE_READ_ONLY_MISSING" }
        check(!leasePayload.optBoolean("business_write_allowed", true)) { "SNAPSHOT_LEASE_BUSINESS_WRITE_ON" }
        check(leasePayload.optBoolean("offline_order_create_allowed", false)) {
            "SNAPSHOT_LEASE_LOCAL_ORDER_CAPABILITY_MISSING"
        }
        check(leasePayload.optBoolean("local_order_journal_only", false)) {
            "SNAPSHOT_LEASE_LOCAL_JOURNAL_SCOPE_MISSING"
        }
        check(!leasePayload.optBoolean("payment_offline_allowed", true)) { "SNAPSHOT_LEASE_PAYMENT_MUST_BE_OFF" }
        check(!leasePayload.optBoolean("import_accept_allowed", true)) { "SNAPSHOT_LEASE_IMPORT_MUST_BE_OFF" }
        check(!leasePayload.optBoolean("live_order_import_allowed", true)) {
            "SNAPSHOT_LEASE_LIVE_IMPORT_MUST_BE_OFF"
        }
        check(leasePayload.optBoolean("kill_switch_closed", false)) { "SNAPSHOT_LEASE_KILL_SWITCH_REQUIRED" }

        /**
         * Hash and signature are computed over the exact UTF-8 bytes of the signed string, before
         * any JSON parsing.
         */
        val payloadRaw = envelope.optString("signed_payload_json")
        val payloadBytes = payloadRaw.toByteArray(Charsets.UTF_8)
        /**
         * An empty payload fails, as does one longer in bytes than the contract limit, before any
         * hashing or signature work.
         */
        check(payloadBytes.isNotEmpty() && payloadBytes.size <= PosOfflineSnapshotContractR617A5.MAX_PAYLOAD_BYTES) { "SNAPSHOT_PAYLOAD_SIZE_INVALID" }
        check(sha256(payloadBytes).equals(envelope.optString("payload_hash"), true)) {
            "SNAPSHOT_PAYLOAD_HASH_MISMATCH"
        }
        /**
         * A malformed Base64 value makes decode throw, which ends as a failure code through the
         * catch.
         */
        val signature = Base64.decode(envelope.optString("signature_base64"), Base64.DEFAULT)
        check(signature.isNotEmpty()) { "SNAPSHOT_SIGNATURE_MISSING" }
        /**
         * X509EncodedKeySpec expects a DER SubjectPublicKeyInfo; a key that is malformed or not
         * RSA throws here and becomes a failure code.
         */
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(key))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(payloadBytes) }
        check(verifier.verify(signature)) { "SNAPSHOT_SIGNATURE_INVALID" }

        /**
         * The very string that was signed is parsed, so every field read from here on is covered
         * by the signature.
         */
        val payload = JSONObject(payloadRaw)
        /**
         * The payload must name this installation and this device key; the fingerprint comparison
         * ignores case.
         */
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        check(payload.optString("type") == "YOREN_POS_READ_ONLY_SNAPSHOT") { "SNAPSHOT_TYPE_INVALID" }
        check(payload.optString("contract") == "YOREN_POS_OFFLINE_CONTRACT_V1") { "SNAPSHOT_CONTRACT_INVALID" }
        check(payload.optString("stage") == "R617-A5" && payload.optInt("schema_version") == 5) {
            "SNAPSHOT_STAGE_OR_SCHEMA_INVALID"
        }
        check(payload.optString("installation_id") == descriptor.installationId) {
            "SNAPSHOT_INSTALLATION_MISMATCH"
        }
        check(payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) {
            "SNAPSHOT_DEVICE_KEY_MISMATCH"
        }
        /**
         * The snapshot must name the same lease, device, store and sale point as the stored lease
         * payload.
         */
        check(payload.optString("lease_id") == leasePayload.optString("lease_id")) {
            "SNAPSHOT_LEASE_ID_MISMATCH"
        }
        check(payload.optLong("device_id") == leasePayload.optLong("device_id")) {
            "SNAPSHOT_DEVICE_ID_MISMATCH"
        }
        check(payload.optLong("store_id") == leasePayload.optLong("store_id")) {
            "SNAPSHOT_STORE_MISMATCH"
        }
        check(payload.optLong("sale_point_id") == leasePayload.optLong("sale_point_id")) {
            "SNAPSHOT_SALE_POINT_MISMATCH"
        }
        /**
         * The unsigned envelope ids must agree with the signed ones, so the envelope cannot
         * relabel a payload.
         */
        check(payload.optString("snapshot_id") == envelope.optString("snapshot_id")) {
            "SNAPSHOT_ID_MISMATCH"
        }
        check(payload.optString("request_uuid") == envelope.optString("request_uuid")) {
            "SNAPSHOT_REQUEST_ID_MISMATCH"
        }
        check(payload.optLong("snapshot_version") == envelope.optLong("snapshot_version")) {
            "SNAPSHOT_VERSION_MISMATCH"
        }
        check(payload.optBoolean("read_only", false)) { "SNAPSHOT_READ_ONLY_REQUIRED" }
        check(!payload.optBoolean("business_write_allowed", true)) { "SNAPSHOT_BUSINESS_WRITE_MUST_BE_OFF" }
        check(payload.optBoolean("offline_order_create_allowed", false)) {
            "SNAPSHOT_LOCAL_ORDER_CREATE_REQUIRED"
        }
        check(payload.optBoolean("local_order_journal_only", false)) {
            "SNAPSHOT_LOCAL_JOURNAL_SCOPE_REQUIRED"
        }
        check(!payload.optBoolean("import_accept_allowed", true)) { "SNAPSHOT_IMPORT_MUST_BE_OFF" }
        check(!payload.optBoolean("live_order_import_allowed", true)) { "SNAPSHOT_LIVE_IMPORT_MUST_BE_OFF" }
        check(!payload.optBoolean("payment_offline_allowed", true)) { "SNAPSHOT_PAYMENT_MUST_BE_OFF" }
        check(payload.optBoolean("kill_switch_closed", false)) { "SNAPSHOT_KILL_SWITCH_MUST_BE_CLOSED" }
        val generated = payload.optLong("generated_at_epoch", 0L)
        val validUntil = payload.optLong("valid_until_epoch", 0L)
        // The snapshot may not outlive the lease's offline deadline or the subscription.
        check(generated > 0 && validUntil >= generated && validUntil <= leasePayload.optLong("offline_deadline_epoch", 0L) &&
            validUntil <= leasePayload.optLong("subscription_valid_to_epoch", 0L)) { "SNAPSHOT_TIME_RANGE_INVALID" }

        /**
         * If any one of the six contract conditions fails, the else branch applies and the dataset
         * must state that it has no customer data; a missing flag defaults to true there and
         * fails.
         */
        val dataset = payload.optJSONObject("dataset") ?: error("SNAPSHOT_DATASET_MISSING")
        // Both the payload and the dataset must declare the FIX9 contract to enable customer data.
        val fix9DatasetRequested =
            payload.optString("dataset_contract") == "YOREN_POS_OFFLINE_DATASET_V2_FIX9" &&
                payload.optInt("dataset_schema_version") == 2 &&
                payload.optBoolean("data_parity_fix9", false) &&
                dataset.optString("dataset_contract") == "YOREN_POS_OFFLINE_DATASET_V2_FIX9" &&
                dataset.optInt("dataset_schema_version") == 2 &&
                dataset.optBoolean("data_parity_fix9", false)

        if (fix9DatasetRequested) {
            check(dataset.optBoolean("contains_customer_data", false)) {
                "FIX9_CUSTOMER_DATA_REQUIRED"
            }
            check(!dataset.optBoolean("contains_customer_sensitive_fields", true)) {
                "FIX9_CUSTOMER_SENSITIVE_FIELDS_FORBIDDEN"
            }
            check(dataset.optBoolean("catalog_complete", false)) {
                "FIX9_CATALOG_COMPLETENESS_REQUIRED"
            }
            check(dataset.optBoolean("customers_complete", false)) {
                "FIX9_CUSTOMER_COMPLETENESS_REQUIRED"
            }
            check(dataset.optBoolean("atomic_replace_required", false)) {
                "FIX9_ATOMIC_REPLACE_REQUIRED"
            }
            check(dataset.optString("customer_data_scope") == "POS_MINIMAL_V1") {
                "FIX9_CUSTOMER_SCOPE_INVALID"
            }
            check(dataset.optString("customer_retention") == "LEASE_BOUND_ENCRYPTED_DEVICE_ONLY") {
                "FIX9_CUSTOMER_RETENTION_INVALID"
            }
            // The declared field list must match in both content and order; the same seven names
            // in a different order fail, and an absent array counts as empty and fails.
            val fields = dataset.optJSONArray("customer_fields") ?: JSONArray()
            val customerFields = listOf("id", "user_id", "type", "name", "phone", "selectable", "updated_at")
            check(fields.length() == customerFields.size &&
                customerFields.indices.all { fields.optString(it) == customerFields[it] }
            ) {
                "FIX9_CUSTOMER_FIELD_CONTRACT_INVALID"
            }
        } else {
            check(!dataset.optBoolean("contains_customer_data", true)) {
                "SNAPSHOT_CUSTOMER_DATA_FORBIDDEN"
            }
        }
        /**
         * Order and driver data are refused on both paths; a missing flag defaults to true and
         * fails.
         */
        check(!dataset.optBoolean("contains_order_data", true)) { "SNAPSHOT_ORDER_DATA_FORBIDDEN" }
        check(!dataset.optBoolean("contains_driver_data", true)) { "SNAPSHOT_DRIVER_DATA_FORBIDDEN" }

        /**
         * An absent array is treated as empty, with length 0, so it passes the limits but must
         * still match its declared count.
         */
        val products = dataset.optJSONArray("products") ?: JSONArray()
        val categories = dataset.optJSONArray("categories") ?: JSONArray()
        val tables = dataset.optJSONArray("tables") ?: JSONArray()
        val customers = dataset.optJSONArray("customers") ?: JSONArray()
        /**
         * A counts object is required. Each count read with a default of -1 can never equal an
         * array length, so a missing count fails; for example, 3 products with no counts.products
         * gives -1 ≠ 3.
         */
        val counts = dataset.optJSONObject("counts") ?: error("SNAPSHOT_COUNTS_MISSING")
        check(products.length() <= PosOfflineSnapshotContractR617A5.MAX_PRODUCTS) { "SNAPSHOT_PRODUCT_LIMIT_EXCEEDED" }
        check(customers.length() <= PosOfflineSnapshotContractR617A5.MAX_CUSTOMERS) {
            "SNAPSHOT_CUSTOMER_LIMIT_EXCEEDED"
        }
        check(counts.optInt("products", -1) == products.length()) { "SNAPSHOT_PRODUCT_COUNT_MISMATCH" }
        check(counts.optInt("categories", -1) == categories.length()) { "SNAPSHOT_CATEGORY_COUNT_MISMATCH" }
        check(counts.optInt("tables", -1) == tables.length()) { "SNAPSHOT_TABLE_COUNT_MISMATCH" }
        /**
         * The FIX9 path also requires the source counts and the customer counts to equal the array
         * lengths.
         */
        if (fix9DatasetRequested) {
            check(counts.optInt("source_products", -1) == products.length()) {
                "FIX9_SOURCE_PRODUCT_COUNT_MISMATCH"
            }
            check(counts.optInt("source_categories", -1) == categories.length()) {
                "FIX9_SOURCE_CATEGORY_COUNT_MISMATCH"
            }
            check(counts.optInt("source_tables", -1) == tables.length()) {
                "FIX9_SOURCE_TABLE_COUNT_MISMATCH"
            }
            check(counts.optInt("customers", -1) == customers.length()) {
                "FIX9_CUSTOMER_COUNT_MISMATCH"
            }
            check(counts.optInt("source_customers", -1) == customers.length()) {
                "FIX9_SOURCE_CUSTOMER_COUNT_MISMATCH"
            }
        }
        /**
         * Each product needs a positive id, a non-blank name and a price ≥ 0; a missing price
         * defaults to -1.0 and fails.
         */
        for (index in 0 until products.length()) {
            val product = products.optJSONObject(index) ?: error("SNAPSHOT_PRODUCT_INVALID")
            check(product.optLong("id", 0L) > 0 && product.optString("name").isNotBlank()) {
                "SNAPSHOT_PRODUCT_IDENTITY_INVALID"
            }
            check(product.optDouble("price", -1.0) >= 0) { "SNAPSHOT_PRODUCT_PRICE_INVALID" }
        }
        if (fix9DatasetRequested) {
            for (index in 0 until customers.length()) {
                val customer = customers.optJSONObject(index) ?: error("FIX9_CUSTOMER_INVALID")
                val expectedFields = setOf("id", "user_id", "type", "name", "phone", "selectable", "updated_at")
                // The record's keys are gathered into a set and compared with the expected set, so
                // order does not matter here, but any extra or missing key fails.
                val keys = buildSet {
                    val iterator = customer.keys()
                    while (iterator.hasNext()) add(iterator.next())
                }
                // Customer records must carry exactly the minimal field set, nothing more.
                check(keys == expectedFields) { "FIX9_CUSTOMER_FIELDS_INVALID" }
                check(customer.optLong("id", 0L) > 0 && customer.optString("name").isNotBlank()) {
                    "FIX9_CUSTOMER_IDENTITY_INVALID"
                }
                check(customer.has("selectable")) { "FIX9_CUSTOMER_SELECTABLE_MISSING" }
                // A phone of at most 32 characters passes; the key set check above already
                // requires the key to be present.
                check(customer.optString("phone").length <= 32) { "FIX9_CUSTOMER_PHONE_INVALID" }
            }
        }

        /**
         * Stores the original envelope and the parsed payload together with the key id, the key
         * hash, and both wall-clock and elapsed-realtime timestamps of verification.
         */
        val verifiedRecord = JSONObject()
            .put("release", "YOREN_POS_OFFLINE_LOCAL_ORDER_JOURNAL_R617_A5")
            .put("snapshot", envelope)
            .put("signing_key_id", keyId)
            .put("signing_key_sha256", keyHash)
            .put("verified_payload", payload)
            .put("cryptographically_verified", true)
            .put("read_only", true)
            .put("business_write_allowed", false)
            .put("local_order_journal_authorized", true)
            .put("verified_at_wall_ms", System.currentTimeMillis())
            .put("verified_at_elapsed_ms", SystemClock.elapsedRealtime())
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            context,
            "verified_snapshot_local_journal_r617a5",
            verifiedRecord,
        )
        /**
         * The event carries only the snapshot id, the counts and the flags, not the product or
         * customer records.
         */
        PosOfflineSecureDatabaseR617A3.recordEvent(
            context,
            "LOCAL_JOURNAL_SNAPSHOT_VERIFIED",
            JSONObject()
                .put("snapshot_id", payload.optString("snapshot_id"))
                .put("product_count", products.length())
                .put("customer_count", customers.length())
                .put("data_parity_fix9", fix9DatasetRequested)
                .put("contains_business_payload", true)
                .put("business_write_allowed", false),
        )
        /**
         * The code distinguishes the FIX9 path from the plain path; validUntil is the signed
         * valid_until_epoch value checked above.
         */
        Verification(
            true,
            if (fix9DatasetRequested) "FIX9_DATA_PARITY_SNAPSHOT_VERIFIED" else "LOCAL_JOURNAL_SNAPSHOT_VERIFIED",
            payload.optString("snapshot_id"),
            products.length(),
            customers.length(),
            validUntil,
        )
    } catch (failure: Throwable) {
        // A message such as "R617_A5_CONTRACT_NOT_SAFE" passes through unchanged; an exception
        // with no message is reported by its class name, for example "NullPointerException"
        // becomes "NULLPOINTEREXCEPTION".
        Verification(false, sanitize(failure.message ?: failure.javaClass.simpleName))
    }

    /**
     * Returns null when the read throws, when there is no record, or when any of the three flags
     * differs from what verifyAndStore writes.
     */
    fun verifiedRecord(context: Context): JSONObject? = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_snapshot_local_journal_r617a5")
            ?.takeIf {
                it.optBoolean("cryptographically_verified", false) &&
                    it.optBoolean("read_only", false) &&
                    !it.optBoolean("business_write_allowed", true)
            }
    }.getOrNull()

    fun verifiedPayload(context: Context): JSONObject? =
        verifiedRecord(context)?.optJSONObject("verified_payload")

    /**
     * Only type and stage are checked here, not expiry or lease binding; snapshot() evaluates
     * those.
     */
    fun hasVerifiedSnapshot(context: Context): Boolean {
        val payload = verifiedPayload(context) ?: return false
        return payload.optString("type") == "YOREN_POS_READ_ONLY_SNAPSHOT" &&
            payload.optString("stage") == "R617-A5"
    }

    /**
     * Always returns a summary. With no verified record, cryptographically_verified is false,
     * numbers are 0, ids and names are JSON null, and stale is false.
     */
    fun snapshot(context: Context): JSONObject {
        val payload = verifiedPayload(context)
        val dataset = payload?.optJSONObject("dataset")
        val counts = dataset?.optJSONObject("counts")
        val validUntil = payload?.optLong("valid_until_epoch", 0L) ?: 0L
        // Expiry is judged against the clock guard's estimated server time, not
        // System.currentTimeMillis.
        val clock = PosOfflineClockGuardR617A3.evaluate(context)
        val clockEpoch = clock.estimatedServerEpoch
        val currentLease = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
                ?.optJSONObject("verified_payload")
        }.getOrNull()
        // The snapshot stays usable only while it is bound to the current lease and the clock is trusted.
        val leaseMatch = payload != null && currentLease != null &&
            payload.optString("lease_id").isNotBlank() &&
            payload.optString("lease_id") == currentLease.optString("lease_id") &&
            payload.optString("lease_id") == clock.leaseId
        // For example, with validUntil 1000 a clockEpoch of 1000 is stale because the test is ≥. A
        // clockEpoch of 999 is fresh only if the clock is trusted, needs no revalidation and the
        // lease matches.
        val stale = payload != null && (
            !leaseMatch || validUntil <= 0 || !clock.trusted ||
                clock.revalidationRequired || clockEpoch <= 0 || clockEpoch >= validUntil
            )
        // The permission fields are constants, except offline_order_create_allowed, which needs
        // both the signed payload flag and a non-stale snapshot.
        return JSONObject()
            .put("release", "YOREN_POS_OFFLINE_LOCAL_ORDER_JOURNAL_R617_A5")
            .put("safe_local_journal_state", PosOfflineSnapshotContractR617A5.safeLocalJournalState())
            .put("cryptographically_verified", payload != null)
            .put("snapshot_id", payload?.optString("snapshot_id") ?: JSONObject.NULL)
            .put("snapshot_version", payload?.optLong("snapshot_version", 0L) ?: 0L)
            .put("store_id", payload?.optLong("store_id", 0L) ?: 0L)
            .put("sale_point_id", payload?.optLong("sale_point_id", 0L) ?: 0L)
            .put("store_name", dataset?.optJSONObject("store")?.optString("name") ?: JSONObject.NULL)
            .put("product_count", counts?.optInt("products", 0) ?: 0)
            .put("category_count", counts?.optInt("categories", 0) ?: 0)
            .put("table_count", counts?.optInt("tables", 0) ?: 0)
            .put("customer_count", counts?.optInt("customers", 0) ?: 0)
            .put("dataset_contract", payload?.optString("dataset_contract") ?: JSONObject.NULL)
            .put("data_parity_fix9", payload?.optBoolean("data_parity_fix9", false) == true)
            .put("generated_at_epoch", payload?.optLong("generated_at_epoch", 0L) ?: 0L)
            .put("valid_until_epoch", validUntil)
            .put("clock_guard_state", clock.state)
            .put("estimated_server_epoch", clockEpoch)
            .put("revalidation_required", clock.revalidationRequired)
            .put("lease_binding_matches", leaseMatch)
            .put("stale", stale)
            .put("read_only", true)
            .put(
                "offline_order_create_allowed",
                payload?.optBoolean("offline_order_create_allowed", false) == true && !stale,
            )
            .put("local_order_journal_only", true)
            .put("import_accept_allowed", false)
            .put("payment_offline_allowed", false)
            .put("business_write_allowed", false)
            .put("kill_switch_enabled", true)
            .put("contains_customer_data", dataset?.optBoolean("contains_customer_data", false) == true)
            .put("contains_order_data", false)
            .put("contains_driver_data", false)
    }

    /**
     * The page is built from snapshot(), so staleness and verification show up in its text.
     */
    fun offlineFallbackHtml(context: Context, failedUrl: String?): String {
        val snapshot = snapshot(context)
        val verified = snapshot.optBoolean("cryptographically_verified", false)
        // store_name is JSON null when there is no record or no store object, and a fixed label is
        // used instead; the name comes from server data, so it is escaped.
        val store = escapeHtml(if (snapshot.isNull("store_name")) "Cửa hàng" else snapshot.optString("store_name", "Cửa hàng"))
        val products = snapshot.optInt("product_count", 0)
        val stale = snapshot.optBoolean("stale", false)
        // The card variant depends only on verification; staleness changes only the sentence
        // inside the verified card.
        val snapshotBlock = if (verified) {
            """<div class=card><b>$store</b><p>Snapshot đã xác minh: $products sản phẩm · ${
                if (stale) "đã quá hạn, chỉ dùng tham khảo" else "còn hiệu lực để tạo journal đơn cục bộ"
            }.</p><a class=primary href="yoren-pos-offline://open">Mở POS ngoại tuyến</a></div>"""
        } else {
            """<div class=card><b>Chưa có snapshot đã xác minh</b><p>Hãy kết nối Internet, nhận lease R617-A5 và tải snapshot trước khi mất mạng.</p></div>"""
        }
        // The failed URL is cut to 180 characters and HTML-escaped before it is shown.
        return """
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{font-family:sans-serif;background:#f6f7fb;color:#1f2937;padding:28px;margin:0}.wrap{max-width:520px;margin:auto;text-align:center}.card{background:#fff;border:1px solid #e5e7eb;border-radius:16px;padding:18px;margin:18px 0;text-align:left}.primary,button{display:inline-block;padding:12px 16px;border-radius:10px;background:#b91c1c;color:#fff;text-decoration:none;border:0}p{line-height:1.5;color:#4b5563}.muted{font-size:12px;color:#6b7280}</style>
            </head><body><div class=wrap><h2>Đang ngoại tuyến</h2><p>Không thể tải trang từ máy chủ. Có thể tạo journal đơn cục bộ khi lease/snapshot còn hiệu lực; thanh toán và import lên server vẫn bị khóa.</p>$snapshotBlock<button onclick="${retryScript(failedUrl)}">Thử kết nối lại</button><p class=muted>${escapeHtml(failedUrl.orEmpty().take(180))}</p></div></body></html>
        """.trimIndent()
    }

    /**
     * For example, "-----BEGIN PUBLIC KEY-----\nMIIB...\n-----END PUBLIC KEY-----" leaves
     * "MIIB..." to decode. A decode failure yields an empty array, which the caller rejects with
     * SNAPSHOT_SIGNING_KEY_INVALID.
     */
    private fun pemDer(pem: String): ByteArray {
        val body = pem.lineSequence().filterNot { it.startsWith("-----") }
            .joinToString(separator = "").replace(Regex("\\s"), "")
        return runCatching { Base64.decode(body, Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned, so
     * the result is always 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString(separator = "") { "%02x".format(it) }

    /**
     * For example, "Failed: bad key!" becomes "FAILED_BAD_KEY_" and then, after trimming,
     * "FAILED_BAD_KEY". Results are capped at 96 characters, and a message with no letters or
     * digits falls back to the default code.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "SNAPSHOT_VERIFICATION_FAILED" }

    /**
     * "&" is replaced first, so the entities added by the later replacements are not escaped a
     * second time.
     */
    private fun escapeHtml(value: String): String = value.replace("&", "&amp;")
        .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}
