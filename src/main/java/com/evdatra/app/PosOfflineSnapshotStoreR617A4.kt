/*
 * Checks a server-sent read-only catalogue snapshot against an RSA signature, a lease verified
 * earlier and this device's identity, then stores the accepted result in the secure database and
 * reports on it. verifyAndStore runs a fixed chain of checks. Any failure throws and becomes a
 * short error code inside a Verification, and the record under VERIFIED_SNAPSHOT_KEY is written
 * only after every check has passed. verifiedRecord, verifiedPayload and hasVerifiedSnapshot read
 * that record back and re-check its flags. snapshot combines the record with the clock guard into
 * a status object, and offlineFallbackHtml renders that status as an offline page. A lease must
 * already be stored under verified_lease_shadow before verifyAndStore can succeed.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable fields. The only shared state is the record under VERIFIED_SNAPSHOT_KEY, which
 * verifyAndStore writes and the other public methods read, directly or through one another.
 */
object PosOfflineSnapshotStoreR617A4 {
    /**
     * Result of verifyAndStore. On failure only ok and code are set, so snapshotId, productCount
     * and validUntilEpoch keep their empty or zero defaults and carry no data.
     */
    data class Verification(
        val ok: Boolean,
        val code: String,
        val snapshotId: String = "",
        val productCount: Int = 0,
        val validUntilEpoch: Long = 0
    )

    /**
     * Secure-database key shared by the writer in verifyAndStore and the reader in verifiedRecord.
     * Changing it on one side only makes stored snapshots unreachable.
     */
    private const val VERIFIED_SNAPSHOT_KEY =
        "verified_snapshot_readonly_r617a4"

    /**
     * Every rule uses check or error, which throw IllegalStateException with the given text. The
     * first failing rule ends the chain, and the catch turns its text into the result code.
     * Nothing is written before putSecureJson near the end, so a rejected response causes no
     * database write.
     */
    fun verifyAndStore(
        context: Context,
        response: JSONObject
    ): Verification {
        return try {
            // The contract must report its read-only state before any part of the response is
            // examined. Otherwise verification fails with the contract code.
            check(
                PosOfflineSnapshotContractR617A4
                    .safeReadOnlyState()
            ) {
                "R617_A4_CONTRACT_NOT_SAFE"
            }

            // optJSONObject gives null for a missing or non-object value, so both the key object
            // and the envelope object are mandatory.
            val signingKey =
                response.optJSONObject("signing_key")
                    ?: error(
                        "SNAPSHOT_SIGNING_KEY_MISSING"
                    )

            val snapshotEnvelope =
                response.optJSONObject("snapshot")
                    ?: error(
                        "SNAPSHOT_ENVELOPE_MISSING"
                    )

            // Only RS256 is accepted, matching the SHA256withRSA verifier built further down. Any
            // other or absent algorithm string fails here.
            check(
                signingKey.optString("algorithm") == "RS256"
            ) {
                "SNAPSHOT_SIGNING_ALGORITHM_INVALID"
            }

            // A missing public_key_pem reads as an empty string, which decodes to an empty array.
            // That case therefore stops at the emptiness check below, not at key parsing.
            val publicKeyDer =
                pemDer(
                    signingKey.optString(
                        "public_key_pem"
                    )
                )

            check(publicKeyDer.isNotEmpty()) {
                "SNAPSHOT_SIGNING_KEY_INVALID"
            }

            // Lowercase hex of the DER bytes, 64 characters long. It is compared to the declared
            // hash ignoring case, and it also feeds the key id check and the stored record.
            val publicKeyHash =
                sha256(publicKeyDer)

            check(
                publicKeyHash.equals(
                    signingKey.optString(
                        "public_key_sha256"
                    ),
                    ignoreCase = true
                )
            ) {
                "SNAPSHOT_SIGNING_KEY_HASH_MISMATCH"
            }

            val keyId =
                signingKey.optString("key_id")

            // The key id is derived, not taken on trust. It must be the literal prefix followed by
            // the first 24 hex characters of the hash, for example a hash beginning 0a1b2c gives
            // an id of 5 + 24 = 29 characters.
            check(
                keyId ==
                    "r617-" + publicKeyHash.take(24)
            ) {
                "SNAPSHOT_SIGNING_KEY_ID_MISMATCH"
            }

            // Other code must already have verified and stored the lease under this key. Without
            // it every snapshot is rejected, so a lease has to be obtained before a snapshot is
            // downloaded.
            val verifiedLease =
                PosOfflineSecureDatabaseR617A3
                    .readSecureJson(
                        context,
                        "verified_lease_shadow"
                    )
                    ?: error(
                        "SNAPSHOT_REQUIRES_VERIFIED_LEASE"
                    )

            check(
                verifiedLease.optBoolean(
                    "cryptographically_verified",
                    false
                )
            ) {
                "SNAPSHOT_LEASE_NOT_VERIFIED"
            }

            // Binds the snapshot signer to the lease: the derived key id must equal the
            // signing_key_id saved with the lease.
            check(
                verifiedLease.optString(
                    "signing_key_id"
                ) == keyId
            ) {
                "SNAPSHOT_KEY_DOES_NOT_MATCH_LEASE"
            }

            val leasePayload =
                verifiedLease.optJSONObject(
                    "verified_payload"
                ) ?: error(
                    "SNAPSHOT_LEASE_PAYLOAD_MISSING"
                )

            // The lease payload must carry the same stage string and schema version 4 that the
            // snapshot payload is checked against later.
            check(
                leasePayload.optString("stage") ==
                    "R617-A4" &&
                    leasePayload.optInt(
                        "schema_version"
                    ) == 4
            ) {
                "SNAPSHOT_REQUIRES_A4_LEASE"
            }

            // The two required capabilities default to false, so a lease that omits either key is
            // treated as lacking that permission.
            check(
                leasePayload.optBoolean(
                    "snapshot_download_allowed",
                    false
                )
            ) {
                "SNAPSHOT_LEASE_CAPABILITY_MISSING"
            }

            check(
                leasePayload.optBoolean(
                    "snapshot_read_only",
                    false
                )
            ) {
                "SNAPSHOT_LEASE_READ_ONLY_MISSING"
            }

            // Negated with a default of true, so a lease that omits business_write_allowed fails
            // just like one that sets it to true.
            check(
                !leasePayload.optBoolean(
                    "business_write_allowed",
                    true
                )
            ) {
                "SNAPSHOT_LEASE_BUSINESS_WRITE_ON"
            }

            // A missing field gives an empty string and zero bytes, which the size check below
            // rejects.
            val signedPayloadJson =
                snapshotEnvelope.optString(
                    "signed_payload_json"
                )

            // These exact UTF-8 bytes are hashed and signature-checked. The JSON is parsed only
            // afterwards, from the same string, so every field read below is covered by the
            // signature.
            val payloadBytes =
                signedPayloadJson.toByteArray(
                    Charsets.UTF_8
                )

            // Signed payload must be non-empty and at most 8 MiB.
            check(
                payloadBytes.isNotEmpty() &&
                    payloadBytes.size <=
                    PosOfflineSnapshotContractR617A4.MAX_PAYLOAD_BYTES
            ) {
                "SNAPSHOT_PAYLOAD_SIZE_INVALID"
            }

            // The declared payload_hash is compared to the lowercase hex digest ignoring case, so
            // an upper-case hex value still matches.
            check(
                sha256(payloadBytes).equals(
                    snapshotEnvelope.optString(
                        "payload_hash"
                    ),
                    ignoreCase = true
                )
            ) {
                "SNAPSHOT_PAYLOAD_HASH_MISMATCH"
            }

            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // turns that into a code built from the exception's message. An absent field decodes
            // to an empty array and fails the next check.
            val signature =
                Base64.decode(
                    snapshotEnvelope.optString(
                        "signature_base64"
                    ),
                    Base64.DEFAULT
                )

            check(signature.isNotEmpty()) {
                "SNAPSHOT_SIGNATURE_MISSING"
            }

            // The decoded DER must be an X.509 SubjectPublicKeyInfo for an RSA key. Other key
            // material throws here and is reported through the catch.
            val publicKey =
                KeyFactory.getInstance("RSA")
                    .generatePublic(
                        X509EncodedKeySpec(
                            publicKeyDer
                        )
                    )

            // initVerify must run before update, and update must receive the same bytes hashed
            // above. A wrong signature makes verify return false. Malformed signature data can
            // throw instead, which also lands in the catch.
            val verifier =
                Signature.getInstance(
                    "SHA256withRSA"
                ).apply {
                    initVerify(publicKey)
                    update(payloadBytes)
                }

            check(
                verifier.verify(signature)
            ) {
                "SNAPSHOT_SIGNATURE_INVALID"
            }

            // Text that is not a JSON object throws JSONException here, and it is reported like
            // any other failure.
            val payload =
                JSONObject(signedPayloadJson)

            // Identity of this device. The payload must name it, so a correctly signed snapshot
            // issued for another installation is still rejected.
            val descriptor =
                PosOfflineDeviceKeyStoreR617A2
                    .descriptor(context)

            // The type, contract and stage/schema literals must match exactly. The stage and
            // schema version are the same ones already required of the lease.
            check(
                payload.optString("type") ==
                    "YOREN_POS_READ_ONLY_SNAPSHOT"
            ) {
                "SNAPSHOT_TYPE_INVALID"
            }

            check(
                payload.optString("contract") ==
                    "YOREN_POS_OFFLINE_CONTRACT_V1"
            ) {
                "SNAPSHOT_CONTRACT_INVALID"
            }

            check(
                payload.optString("stage") ==
                    "R617-A4" &&
                    payload.optInt("schema_version") ==
                    4
            ) {
                "SNAPSHOT_STAGE_OR_SCHEMA_INVALID"
            }

            // The installation id must match exactly. The device key fingerprint at the next check
            // is compared ignoring case.
            check(
                payload.optString(
                    "installation_id"
                ) == descriptor.installationId
            ) {
                "SNAPSHOT_INSTALLATION_MISMATCH"
            }

            check(
                payload.optString(
                    "device_public_key_fingerprint"
                ).equals(
                    descriptor
                        .publicKeyFingerprint,
                    ignoreCase = true
                )
            ) {
                "SNAPSHOT_DEVICE_KEY_MISMATCH"
            }

            // Lease id, device id, store id and sale point id must all equal the values in the
            // verified lease, tying the snapshot to that one lease.
            check(
                payload.optString(
                    "lease_id"
                ) == leasePayload.optString(
                    "lease_id"
                )
            ) {
                "SNAPSHOT_LEASE_ID_MISMATCH"
            }

            check(
                payload.optLong(
                    "device_id"
                ) == leasePayload.optLong(
                    "device_id"
                )
            ) {
                "SNAPSHOT_DEVICE_ID_MISMATCH"
            }

            check(
                payload.optLong(
                    "store_id"
                ) == leasePayload.optLong(
                    "store_id"
                )
            ) {
                "SNAPSHOT_STORE_MISMATCH"
            }

            check(
                payload.optLong(
                    "sale_point_id"
                ) == leasePayload.optLong(
                    "sale_point_id"
                )
            ) {
                "SNAPSHOT_SALE_POINT_MISMATCH"
            }

            // Snapshot id, request UUID and version appear in both the signed payload and the
            // unsigned envelope and must agree. This keeps the envelope stored next to the payload
            // consistent with what was signed.
            check(
                payload.optString(
                    "snapshot_id"
                ) == snapshotEnvelope.optString(
                    "snapshot_id"
                )
            ) {
                "SNAPSHOT_ID_MISMATCH"
            }

            check(
                payload.optString(
                    "request_uuid"
                ) == snapshotEnvelope.optString(
                    "request_uuid"
                )
            ) {
                "SNAPSHOT_REQUEST_ID_MISMATCH"
            }

            check(
                payload.optLong(
                    "snapshot_version"
                ) == snapshotEnvelope.optLong(
                    "snapshot_version"
                )
            ) {
                "SNAPSHOT_VERSION_MISMATCH"
            }

            // read_only here and kill_switch_closed below default to false and must be true. The
            // five permission flags between them default to true and must be false, so leaving any
            // of these keys out fails verification.
            check(
                payload.optBoolean(
                    "read_only",
                    false
                )
            ) {
                "SNAPSHOT_READ_ONLY_REQUIRED"
            }

            check(
                !payload.optBoolean(
                    "business_write_allowed",
                    true
                )
            ) {
                "SNAPSHOT_BUSINESS_WRITE_MUST_BE_OFF"
            }

            check(
                !payload.optBoolean(
                    "offline_order_create_allowed",
                    true
                )
            ) {
                "SNAPSHOT_ORDER_CREATE_MUST_BE_OFF"
            }

            check(
                !payload.optBoolean(
                    "import_accept_allowed",
                    true
                )
            ) {
                "SNAPSHOT_IMPORT_MUST_BE_OFF"
            }

            check(
                !payload.optBoolean(
                    "live_order_import_allowed",
                    true
                )
            ) {
                "SNAPSHOT_LIVE_IMPORT_MUST_BE_OFF"
            }

            check(
                !payload.optBoolean(
                    "payment_offline_allowed",
                    true
                )
            ) {
                "SNAPSHOT_PAYMENT_MUST_BE_OFF"
            }

            check(
                payload.optBoolean(
                    "kill_switch_closed",
                    false
                )
            ) {
                "SNAPSHOT_KILL_SWITCH_MUST_BE_CLOSED"
            }

            // Missing timestamps default to 0, which the range check below rejects.
            val generatedAt =
                payload.optLong(
                    "generated_at_epoch",
                    0
                )

            val validUntil =
                payload.optLong(
                    "valid_until_epoch",
                    0
                )

            val leaseDeadline =
                leasePayload.optLong(
                    "offline_deadline_epoch",
                    0
                )

            val subscriptionValidUntil =
                leasePayload.optLong(
                    "subscription_valid_to_epoch",
                    0
                )

            // Requires 0 < generatedAt <= validUntil, and validUntil no later than both the
            // lease's offline deadline and its subscription end. For example, generated 1000,
            // valid until 5000 and a lease deadline of 4000 fails, because 5000 exceeds 4000. A
            // lease with no deadline reads as 0 and rejects every snapshot.
            check(
                generatedAt > 0 &&
                    validUntil >= generatedAt &&
                    validUntil <= leaseDeadline &&
                    validUntil <=
                    subscriptionValidUntil
            ) {
                "SNAPSHOT_TIME_RANGE_INVALID"
            }

            // The dataset object is mandatory. Its three contains_* flags default to true, so each
            // must be present and set to false.
            val dataset =
                payload.optJSONObject("dataset")
                    ?: error(
                        "SNAPSHOT_DATASET_MISSING"
                    )

            check(
                !dataset.optBoolean(
                    "contains_customer_data",
                    true
                )
            ) {
                "SNAPSHOT_CUSTOMER_DATA_FORBIDDEN"
            }

            check(
                !dataset.optBoolean(
                    "contains_order_data",
                    true
                )
            ) {
                "SNAPSHOT_ORDER_DATA_FORBIDDEN"
            }

            check(
                !dataset.optBoolean(
                    "contains_driver_data",
                    true
                )
            ) {
                "SNAPSHOT_DRIVER_DATA_FORBIDDEN"
            }

            // Missing arrays become empty ones, so the matching declared count must then be 0.
            val products =
                dataset.optJSONArray("products")
                    ?: JSONArray()

            val categories =
                dataset.optJSONArray(
                    "categories"
                ) ?: JSONArray()

            val tables =
                dataset.optJSONArray(
                    "tables"
                ) ?: JSONArray()

            // The counts object is mandatory. Each count defaults to -1, which never equals an
            // array length, so a missing count always fails.
            val counts =
                dataset.optJSONObject("counts")
                    ?: error(
                        "SNAPSHOT_COUNTS_MISSING"
                    )

            // The product limit is checked before the counts and before the per-product loop, so
            // an oversized list is rejected without walking it.
            check(
                products.length() <=
                    PosOfflineSnapshotContractR617A4.MAX_PRODUCTS
            ) {
                "SNAPSHOT_PRODUCT_LIMIT_EXCEEDED"
            }

            check(
                counts.optInt(
                    "products",
                    -1
                ) == products.length()
            ) {
                "SNAPSHOT_PRODUCT_COUNT_MISMATCH"
            }

            check(
                counts.optInt(
                    "categories",
                    -1
                ) == categories.length()
            ) {
                "SNAPSHOT_CATEGORY_COUNT_MISMATCH"
            }

            check(
                counts.optInt(
                    "tables",
                    -1
                ) == tables.length()
            ) {
                "SNAPSHOT_TABLE_COUNT_MISMATCH"
            }

            // Each product entry must be a JSON object with a positive id, a non-blank name and a
            // price of at least 0. The price defaults to -1.0, so a missing price fails.
            // Categories and tables are only counted, not inspected.
            for (i in 0 until products.length()) {
                val product =
                    products.optJSONObject(i)
                        ?: error(
                            "SNAPSHOT_PRODUCT_INVALID"
                        )

                check(
                    product.optLong(
                        "id",
                        0
                    ) > 0 &&
                        product.optString(
                            "name"
                        ).isNotBlank()
                ) {
                    "SNAPSHOT_PRODUCT_IDENTITY_INVALID"
                }

                check(
                    product.optDouble(
                        "price",
                        -1.0
                    ) >= 0.0
                ) {
                    "SNAPSHOT_PRODUCT_PRICE_INVALID"
                }
            }

            // Reached only after every check has passed. Stores the unsigned envelope, the parsed
            // signed payload, the derived key id and hash, fixed flags and both a wall-clock and
            // an elapsed-time stamp. verifiedRecord accepts the record only with
            // cryptographically_verified and read_only true and business_write_allowed false, so
            // these three puts must stay in step with it.
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context,
                VERIFIED_SNAPSHOT_KEY,
                JSONObject()
                    .put(
                        "release",
                        "YOREN_POS_OFFLINE_SIGNED_READ_ONLY_SNAPSHOT_R617_A4"
                    )
                    .put(
                        "snapshot",
                        snapshotEnvelope
                    )
                    .put(
                        "signing_key_id",
                        keyId
                    )
                    .put(
                        "signing_key_sha256",
                        publicKeyHash
                    )
                    .put(
                        "verified_payload",
                        payload
                    )
                    .put(
                        "cryptographically_verified",
                        true
                    )
                    .put(
                        "read_only",
                        true
                    )
                    .put(
                        "business_write_allowed",
                        false
                    )
                    .put(
                        "verified_at_wall_ms",
                        System
                            .currentTimeMillis()
                    )
                    .put(
                        "verified_at_elapsed_ms",
                        SystemClock
                            .elapsedRealtime()
                    )
            )

            // The event carries only the snapshot id, the product count and fixed flags, not the
            // dataset itself.
            PosOfflineSecureDatabaseR617A3
                .recordEvent(
                    context,
                    "READ_ONLY_SNAPSHOT_VERIFIED",
                    JSONObject()
                        .put(
                            "snapshot_id",
                            payload.optString(
                                "snapshot_id"
                            )
                        )
                        .put(
                            "product_count",
                            products.length()
                        )
                        .put(
                            "contains_business_payload",
                            true
                        )
                        .put(
                            "business_write_allowed",
                            false
                        )
                )

            // snapshotId comes from the signed payload, already checked equal to the envelope's
            // id. validUntilEpoch is the value that passed the range check.
            Verification(
                ok = true,
                code =
                    "READ_ONLY_SNAPSHOT_VERIFIED",
                snapshotId =
                    payload.optString(
                        "snapshot_id"
                    ),
                productCount =
                    products.length(),
                validUntilEpoch = validUntil
            )
        } catch (e: Throwable) {
            // Any Throwable, including errors from the key, signature and JSON APIs, becomes a
            // failure result instead of propagating. The code is the message, or the class simple
            // name when the message is null, passed through sanitize. For example, a message "bad
            // base-64" becomes BAD_BASE_64.
            Verification(
                ok = false,
                code = sanitize(
                    e.message
                        ?: e.javaClass
                            .simpleName
                )
            )
        }
    }

    /**
     * Returns the stored record only while its three flags still hold the values verifyAndStore
     * writes. A missing record, other flag values or any read error all yield null.
     */
    fun verifiedRecord(
        context: Context
    ): JSONObject? {
        return try {
            // The return null inside the try exits verifiedRecord directly when nothing is stored.
            val record =
                PosOfflineSecureDatabaseR617A3.readSecureJson(
                    context,
                    VERIFIED_SNAPSHOT_KEY
                ) ?: return null

            // The defaults are chosen so a missing flag counts as not verified, not read-only or
            // write-allowed, and each of these rejects the record.
            if (
                !record.optBoolean(
                    "cryptographically_verified",
                    false
                ) ||
                !record.optBoolean(
                    "read_only",
                    false
                ) ||
                record.optBoolean(
                    "business_write_allowed",
                    true
                )
            ) {
                null
            } else {
                record
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Null when verifiedRecord is null or the record has no verified_payload object.
     */
    fun verifiedPayload(
        context: Context
    ): JSONObject? {
        return verifiedRecord(context)
            ?.optJSONObject(
                "verified_payload"
            )
    }

    /**
     * True only when a record passes verifiedRecord and its payload still has the expected type
     * and stage literals. It ignores expiry and the clock, which snapshot evaluates.
     */
    fun hasVerifiedSnapshot(
        context: Context
    ): Boolean {
        val payload =
            verifiedPayload(context)
                ?: return false

        return payload.optString("type") ==
            "YOREN_POS_READ_ONLY_SNAPSHOT" &&
            payload.optString("stage") ==
            "R617-A4"
    }

    /**
     * Builds a display status from the stored payload and the clock guard. With no stored
     * snapshot, each payload-derived field falls back to 0, false or JSONObject.NULL. The
     * permission and data flags near the end are fixed values, not copies of the payload.
     */
    fun snapshot(
        context: Context
    ): JSONObject {
        val payload =
            verifiedPayload(context)

        val dataset =
            payload?.optJSONObject(
                "dataset"
            )

        val counts =
            dataset?.optJSONObject(
                "counts"
            )

        // Zero when there is no payload or no valid_until_epoch, and a zero value makes a present
        // snapshot stale.
        val validUntil =
            payload?.optLong(
                "valid_until_epoch",
                0
            ) ?: 0L

        // The guard's trusted flag, revalidationRequired and estimatedServerEpoch drive stale.
        // stale is always false without a payload. With a payload it is true when validUntil is 0,
        // the clock is untrusted, needs revalidation or has no estimate, or the estimate has
        // reached expiry: validUntil 5000 with an estimate of 5000 is stale.
        val clock =
            PosOfflineClockGuardR617A3
                .evaluate(context)

        // A verified snapshot is stale once the trusted server clock reaches its expiry.
        val stale =
            payload != null &&
                (
                    validUntil <= 0 ||
                        !clock.trusted ||
                        clock.revalidationRequired ||
                        clock.estimatedServerEpoch <= 0 ||
                        clock.estimatedServerEpoch >=
                            validUntil
                    )

        // Here cryptographically_verified only means a payload passed verifiedRecord, and
        // offlineFallbackHtml uses it to decide whether to show snapshot details. The counts come
        // from the declared counts object, which verifyAndStore matched against the array lengths.
        return JSONObject()
            .put(
                "release",
                "YOREN_POS_OFFLINE_SIGNED_READ_ONLY_SNAPSHOT_R617_A4"
            )
            .put(
                "safe_read_only_state",
                PosOfflineSnapshotContractR617A4
                    .safeReadOnlyState()
            )
            .put(
                "cryptographically_verified",
                payload != null
            )
            .put(
                "snapshot_id",
                payload?.optString(
                    "snapshot_id"
                ) ?: JSONObject.NULL
            )
            .put(
                "snapshot_version",
                payload?.optLong(
                    "snapshot_version",
                    0
                ) ?: 0L
            )
            .put(
                "store_id",
                payload?.optLong(
                    "store_id",
                    0
                ) ?: 0L
            )
            .put(
                "sale_point_id",
                payload?.optLong(
                    "sale_point_id",
                    0
                ) ?: 0L
            )
            .put(
                "store_name",
                dataset?.optJSONObject(
                    "store"
                )?.optString(
                    "name"
                ) ?: JSONObject.NULL
            )
            .put(
                "product_count",
                counts?.optInt(
                    "products",
                    0
                ) ?: 0
            )
            .put(
                "category_count",
                counts?.optInt(
                    "categories",
                    0
                ) ?: 0
            )
            .put(
                "table_count",
                counts?.optInt(
                    "tables",
                    0
                ) ?: 0
            )
            .put(
                "generated_at_epoch",
                payload?.optLong(
                    "generated_at_epoch",
                    0
                ) ?: 0L
            )
            .put(
                "valid_until_epoch",
                validUntil
            )
            .put(
                "clock_guard_state",
                clock.state
            )
            .put(
                "estimated_server_epoch",
                clock.estimatedServerEpoch
            )
            .put(
                "revalidation_required",
                clock.revalidationRequired
            )
            .put(
                "stale",
                stale
            )
            .put(
                "read_only",
                true
            )
            .put(
                "offline_order_create_allowed",
                false
            )
            .put(
                "import_accept_allowed",
                false
            )
            .put(
                "payment_offline_allowed",
                false
            )
            .put(
                "business_write_allowed",
                false
            )
            .put(
                "kill_switch_enabled",
                true
            )
            .put(
                "contains_customer_data",
                false
            )
            .put(
                "contains_order_data",
                false
            )
            .put(
                "contains_driver_data",
                false
            )
    }

    /**
     * Builds a standalone HTML page for a failed page load, using snapshot for the store name,
     * product count and staleness. Store name and failed URL go through escapeHtml before
     * insertion, while the product count is an Int inserted as is. The retry button's onclick
     * comes from retryScript(failedUrl).
     */
    fun offlineFallbackHtml(
        context: Context,
        failedUrl: String?
    ): String {
        val state =
            snapshot(context)

        val hasSnapshot =
            state.optBoolean(
                "cryptographically_verified",
                false
            )

        // snapshot stores JSONObject.NULL when there is no store object, so isNull is tested first
        // and the default label is used. An empty name string stays empty.
        val storeName =
            escapeHtml(
                if (state.isNull("store_name")) "Cửa hàng"
                else state.optString(
                    "store_name",
                    "Cửa hàng"
                )
            )

        val productCount =
            state.optInt(
                "product_count",
                0
            )

        val stale =
            state.optBoolean(
                "stale",
                false
            )

        // The link to the read-only scheme appears only when a verified payload exists. Stale
        // snapshots still get the link, with different wording for the stale and current cases.
        val snapshotSection = if (hasSnapshot) {
            "<div class=card><b>$storeName</b><p>Snapshot đã xác minh: " +
                productCount + " sản phẩm · " +
                (if (stale) "đã quá hạn, chỉ dùng tham khảo"
                else "còn hiệu lực đọc-only") +
                ".</p><a class=primary href=\"yoren-pos-readonly://open\">Mở POS chỉ đọc</a></div>"
        } else {
            "<div class=card><b>Chưa có snapshot đã xác minh</b><p>Hãy kết nối Internet, nhận lease R617-A4 và tải snapshot trước khi mất mạng.</p></div>"
        }

        // The failed URL is cut to 180 characters before escaping, so the cut never splits an
        // entity. The trailing newline and spaces leave a blank last line, which trimIndent drops
        // together with the blank first line of the raw string.
        return (
            """
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>body{font-family:sans-serif;background:#f6f7fb;color:#1f2937;padding:28px;margin:0}.wrap{max-width:520px;margin:auto;text-align:center}.card{background:#fff;border:1px solid #e5e7eb;border-radius:16px;padding:18px;margin:18px 0;text-align:left}.primary,button{display:inline-block;padding:12px 16px;border-radius:10px;background:#b91c1c;color:#fff;text-decoration:none;border:0}p{line-height:1.5;color:#4b5563}.muted{font-size:12px;color:#6b7280}</style>
            </head><body><div class=wrap><h2>Đang ngoại tuyến</h2><p>Không thể tải trang từ máy chủ. Dữ liệu cục bộ không thể tạo đơn hoặc thanh toán.</p>""" +
                snapshotSection +
                "<button onclick=\"" + retryScript(failedUrl) + "\">Thử kết nối lại</button><p class=muted>" +
                escapeHtml(failedUrl?.take(180).orEmpty()) +
                "</p></div></body></html>\n        "
            ).trimIndent()
    }

    // Strips the PEM armour lines and whitespace; yields an empty array if the body is not valid Base64.
    private fun pemDer(
        value: String
    ): ByteArray =
        try {
            // A bare Base64 body with no armour lines also passes through unchanged, so both
            // single-line and multi-line PEM forms are accepted.
            Base64.decode(
                value.lineSequence()
                    .filterNot {
                        it.startsWith("-----")
                    }
                    .joinToString("")
                    .replace(
                        Regex("\\s"),
                        ""
                    ),
                Base64.DEFAULT
            )
        } catch (_: Throwable) {
            // verifyAndStore's emptiness check turns this empty result into the invalid-key code.
            ByteArray(0)
        }

    /**
     * Each byte becomes two lowercase hex digits, and a negative byte is formatted as unsigned, so
     * -1 gives ff. The result is always 64 characters.
     */
    private fun sha256(
        bytes: ByteArray
    ): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") {
                "%02x".format(it)
            }

    // Reduces an error message to an upper-case code of at most 96 characters.
    private fun sanitize(
        value: String
    ): String =
        value
            .uppercase()
            .replace(
                Regex("[^A-Z0-9_]+"),
                "_"
            )
            .trim('_')
            .take(96)
            .ifBlank {
                "SNAPSHOT_VERIFICATION_FAILED"
            }

    /**
     * The ampersand is replaced first so the & in entities added by the later replacements is not
     * escaped again. For example, <a> becomes &lt;a&gt;.
     */
    private fun escapeHtml(
        value: String
    ): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
}
