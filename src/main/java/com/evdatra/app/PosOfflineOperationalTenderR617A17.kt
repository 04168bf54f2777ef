/*
 * Attaches a local payment, either cash or a transfer pending reconciliation, to an offline order
 * that is already in the order journal. The result is a signed, hash-protected tender envelope
 * stored under a per-order key, which is later read back for receipt printing and server import.
 * Both public entry points, live checkout and process-loss recovery, resolve the base journal
 * record and a verified profile and then pass into attachInternal. attachInternal checks scope,
 * time and capability rules, computes amounts, builds the payload, hashes its canonical JSON and
 * signs it with the device key. read recomputes that hash and verifies the signature before
 * returning an envelope, so buildPrintPayload and wireForImport only work on envelopes that pass
 * that check.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineOperationalTenderR617A17 {
    /**
     * Key prefix in the secure database. The full key is this prefix plus the lowercased order
     * UUID, so the write in attachInternal and the lookup in read agree whatever casing the caller
     * used.
     */
    private const val PREFIX = "a17.tender."

    /**
     * Outcome of an attach. On failure only ok=false and a sanitized code are set, and the UUID,
     * sequence and total keep their defaults. On success, total is the base order total with two
     * decimals as a plain string.
     */
    data class AttachResult(
        val ok: Boolean,
        val code: String,
        val offlineOrderUuid: String = "",
        val deviceSequence: Long = 0L,
        val total: String = "0.00"
    )

    /**
     * Live checkout path. It requires the profile store to report ready, a journal record with a
     * payload for the UUID, and a stored profile with a verified payload. It also requires a
     * clock-guard status that is trusted, not awaiting revalidation, with seconds remaining and a
     * positive estimated server time. That estimated server epoch becomes the authority time for
     * the profile validity and retention checks. Every thrown error, including the error(...)
     * calls here, is caught and mapped through sanitize into the result code.
     */
    fun attach(
        context: Context,
        offlineOrderUuid: String,
        paymentMethod: String,
        cashReceivedInput: String,
        storeCustomerId: Long = 0L
    ): AttachResult = try {
        if (!PosOfflineOperationalProfileStoreR617A17.ready(context, true)) error("A17_LOCAL_CHECKOUT_DISARMED")
        val record = findBaseRecord(context, offlineOrderUuid) ?: error("A17_BASE_ORDER_NOT_FOUND")
        val base = record.optJSONObject("payload") ?: error("A17_BASE_PAYLOAD_MISSING")
        val profileRecord = PosOfflineOperationalProfileStoreR617A17.record(context) ?: error("A17_PROFILE_MISSING")
        val profile = profileRecord.optJSONObject("verified_payload") ?: error("A17_PROFILE_PAYLOAD_MISSING")
        val status = PosOfflineClockGuardR617A3.evaluate(context)
        /**
         * The clock guard's own state string is used as the error code, so after sanitize the
         * caller sees which clock condition failed.
         */
        if (!status.trusted || status.revalidationRequired || status.remainingSeconds <= 0L || status.estimatedServerEpoch <= 0L) error(status.state)
        attachInternal(
            context = context,
            offlineOrderUuid = offlineOrderUuid,
            paymentMethod = paymentMethod,
            cashReceivedInput = cashReceivedInput,
            storeCustomerId = storeCustomerId,
            record = record,
            base = base,
            profileRecord = profileRecord,
            profile = profile,
            authorityEpoch = status.estimatedServerEpoch,
            recoveryA22 = false,
            productionActivationProofA25Override = null,
            productionActivationRequiredA25Override = null,
            finalLiveCertificationProofA31Override = null,
            finalLiveCertificationRequiredA31Override = null
        )
    } catch (error: Throwable) { AttachResult(false, sanitize(error.message ?: error.javaClass.simpleName)) }

    /**
     * Recovery path for an order whose tender was lost with the process. The profile comes from
     * the caller's historical record, verified against the base payload, instead of the currently
     * stored profile. The authority time is the order's own created estimated server epoch, not
     * the clock now. The base must carry operational_required_a17, and the historical profile must
     * enable local checkout.
     */
    fun attachFromRecoveryA22(context: Context, offlineOrderUuid: String, paymentMethod: String, cashReceivedInput: String, storeCustomerId: Long = 0L, profileRecordOverride: JSONObject?, productionActivationProofA25Override: JSONObject? = null, productionActivationRequiredA25: Boolean = false, finalLiveCertificationProofA31Override: JSONObject? = null, finalLiveCertificationRequiredA31: Boolean = false): AttachResult = try {
        val record = findBaseRecord(context, offlineOrderUuid) ?: error("A22_BASE_ORDER_NOT_FOUND")
        val base = record.optJSONObject("payload") ?: error("A22_BASE_PAYLOAD_MISSING")
        if (!base.optBoolean("operational_required_a17", false)) error("A22_BASE_NOT_OPERATIONAL")
        val historical = profileRecordOverride ?: error("A22_HISTORICAL_PROFILE_RECORD_MISSING")
        // The stored hash is lowercased before verification, matching the lowercase hex form the
        // sha256 helper produces.
        val profile = PosOfflineOperationalProfileStoreR617A17.verifyHistoricalRecordA22(context, historical, historical.optString("payload_hash").lowercase(), base) ?: error("A22_HISTORICAL_PROFILE_VERIFY_FAILED")
        val capabilities = profile.optJSONObject("capabilities")
        if (capabilities == null || !capabilities.optBoolean("local_checkout_enabled", false)) error("A22_HISTORICAL_CHECKOUT_NOT_AUTHORIZED")
        val created = base.optLong("created_estimated_server_epoch", 0L)
        // Needs a positive creation time and an offline deadline strictly after it. For example,
        // created 1000 with deadline 1000 is rejected, while deadline 1001 passes.
        if (created <= 0L || base.optLong("offline_deadline_epoch", 0L) <= created) error("A22_BASE_TIME_INVALID")
        val recoveryProofInput = productionActivationProofA25Override
        val recoveryProofRequired = productionActivationRequiredA25
        if (recoveryProofRequired) error("A25_HISTORICAL_ACTIVATION_PROOF_MISSING")
        val certRequiredA31Input = finalLiveCertificationRequiredA31
        val certProofA31Input = finalLiveCertificationProofA31Override
        if (certRequiredA31Input) error("A31_HISTORICAL_CERTIFICATION_PROOF_MISSING")
        attachInternal(
            context = context,
            offlineOrderUuid = offlineOrderUuid,
            paymentMethod = paymentMethod,
            cashReceivedInput = cashReceivedInput,
            storeCustomerId = storeCustomerId,
            record = record,
            base = base,
            profileRecord = historical,
            profile = profile,
            authorityEpoch = created,
            recoveryA22 = true,
            productionActivationProofA25Override = recoveryProofInput,
            productionActivationRequiredA25Override = recoveryProofRequired,
            finalLiveCertificationProofA31Override = certProofA31Input,
            finalLiveCertificationRequiredA31Override = certRequiredA31Input
        )
    } catch (error: Throwable) { AttachResult(false, sanitize(error.message ?: error.javaClass.simpleName)) }

    /**
     * Shared core for both entry points. Checks run in this order: base status, base identity,
     * profile hash, scope and snapshot match, profile validity at authorityEpoch, payment method
     * and capability, cash amounts, customer, discount authority, the A23 gate, A25 and A31
     * claims, and retention. Only after all of them pass is the payload built, signed and stored,
     * so a failure before the store writes no envelope. Exceptions are not caught here; they reach
     * the public callers' catch blocks.
     */
    private fun attachInternal(
        context: Context,
        offlineOrderUuid: String,
        paymentMethod: String,
        cashReceivedInput: String,
        storeCustomerId: Long,
        record: JSONObject,
        base: JSONObject,
        profileRecord: JSONObject,
        profile: JSONObject,
        authorityEpoch: Long,
        recoveryA22: Boolean,
        productionActivationProofA25Override: JSONObject? = null,
        productionActivationRequiredA25Override: Boolean? = null,
        finalLiveCertificationProofA31Override: JSONObject? = null,
        finalLiveCertificationRequiredA31Override: Boolean? = null
    ): AttachResult {
        // Only orders still pending local-only can receive a tender. Any other local status is
        // refused.
        if (base.optString("local_status") != "PENDING_LOCAL_ONLY") error("A17_BASE_STATUS_INVALID")
        val deviceSequence = record.optLong("device_sequence")
        val basePayloadHash = record.optString("payload_hash").lowercase()
        // The order identity needs a positive journal sequence and a 64-character payload hash,
        // which is the length of a hex SHA-256.
        if (deviceSequence <= 0L || basePayloadHash.length != 64) error("A17_BASE_IDENTITY_INVALID")
        val profileHash = profileRecord.optString("payload_hash")
        // The profile hash is checked by length only and is stamped into the payload and envelope
        // as-is.
        if (profileHash.length != 64) error("A17_PROFILE_HASH_INVALID")
        // The profile must cover the same store, sale point and user as the order. optLong returns
        // 0 for a missing field, so two missing values compare equal.
        if (profile.optLong("store_id") != base.optLong("store_id") || profile.optLong("sale_point_id") != base.optLong("sale_point_id") || profile.optLong("user_id") != base.optLong("user_id")) error("A17_PROFILE_BASE_SCOPE_MISMATCH")
        if (profile.optString("lease_id") != base.optString("lease_id") || profile.optString("snapshot_id") != base.optString("snapshot_id")) error("A17_PROFILE_BASE_SNAPSHOT_MISMATCH")
        // The validity window is inclusive at both ends: with generated 100 and valid until 200,
        // authority epochs 100 through 200 pass. A missing valid_until reads as 0 and fails for
        // any positive authority time.
        if (profile.optLong("generated_at_epoch", 0L) > authorityEpoch || profile.optLong("valid_until_epoch", 0L) < authorityEpoch) error("A17_PROFILE_NOT_VALID_AT_ORDER_TIME")

        // money falls back to 0.00 when total_price does not parse.
        val total = money(base.optString("total_price", "0"))
        val method = paymentMethod.trim().lowercase()
        // The method is trimmed and lowercased, so " Cash " counts as cash. Anything other than
        // cash or transfer is rejected.
        if (method !in setOf("cash", "transfer")) error("A17_PAYMENT_METHOD_INVALID")
        val caps = profile.optJSONObject("capabilities") ?: JSONObject()
        PosOfflineLiveCertificationR617A24.payload(context)?.optJSONObject("capabilities")
        PosOfflineProductionActivationR617A25.payload(context)?.optJSONObject("capabilities")
        PosOfflineFinalLiveCertificationR617A31.payload(context)?.optJSONObject("capabilities")
        // Each method needs its own capability flag in the profile. A missing capabilities object
        // or missing flag counts as disabled.
        when (method) {
            "cash" -> if (!caps.optBoolean("cash_offline_enabled", false)) error("A17_CASH_OFFLINE_DISABLED")
            "transfer" -> if (!caps.optBoolean("transfer_pending_enabled", false)) error("A17_TRANSFER_OFFLINE_DISABLED")
        }
        // Transfer leaves all three amounts at zero with status pending_reconciliation. Only cash
        // fills them in.
        var paid = BigDecimal.ZERO
        var received = BigDecimal.ZERO
        var change = BigDecimal.ZERO
        val paymentStatus = when (method) {
            "cash" -> {
                // A blank input means exact cash and takes the total. Unparseable input becomes 0,
                // which then fails the below-total check for any positive total. Example: total
                // 45.00 with input "50" gives received 50.00, paid 45.00 and change 5.00.
                received = runCatching { BigDecimal(cashReceivedInput.trim().ifBlank { total.toPlainString() }) }.getOrDefault(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
                if (received < total) error("A17_CASH_RECEIVED_BELOW_TOTAL")
                paid = total
                change = received.subtract(total).max(BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)
                "paid_local"
            }
            else -> "pending_reconciliation"
        }

        // Customer lookup first uses the snapshot dataset. Only in recovery does it fall back to
        // the customers list embedded in the historical profile, matched by id, taking the first
        // match.
        var customer = if (storeCustomerId > 0L) PosOfflineSnapshotDataParityR617Fix9.customer(context, storeCustomerId) else null
        if (storeCustomerId > 0L && customer == null && recoveryA22) {
            val historicalCustomers = profile.optJSONArray("customers") ?: JSONArray()
            for (index in 0 until historicalCustomers.length()) {
                val candidate = historicalCustomers.optJSONObject(index) ?: continue
                if (candidate.optLong("id") == storeCustomerId) {
                    customer = candidate
                    break
                }
            }
        }
        // A positive customer id requires a found customer whose selectable flag is true. An id of
        // 0 or below means a walk-in customer and skips this check.
        if (storeCustomerId > 0L && customer?.optBoolean("selectable", false) != true) error("A17_CUSTOMER_NOT_IN_FIX9_DATASET")
        val conflict = profile.optJSONObject("conflict_a21") ?: JSONObject()
        val discountAuthorityHash = conflict.optString("discount_authority_hash").lowercase()
        // The profile must carry a 64-character discount authority hash. Its lowercased form is
        // stamped into the payload as the hash at creation.
        if (discountAuthorityHash.length != 64) error("A21_DISCOUNT_AUTHORITY_PROFILE_REQUIRED")

        // Recovered tenders created before the A23 policy existed skip the multi-device gate.
        val multiDevice = profile.optJSONObject("multi_device_a23") ?: JSONObject()
        // This is false only when recovering with a policy hash that is not 64 characters. In
        // every other case, the safety gate below must report ok and the profile must carry a
        // 64-character policy hash.
        val multiDeviceRequired = !(recoveryA22 && multiDevice.optString("policy_hash").length != 64)
        if (multiDeviceRequired) {
            val gate = PosOfflineMultiDeviceHardeningR617A23.safetyGate(context)
            // The gate's own code becomes the error, with a fixed fallback when the gate gives
            // none.
            if (!gate.optBoolean("ok", false)) error(gate.optString("code", "A23_HARDENING_NOT_READY"))
            if (multiDevice.optString("policy_hash").length != 64) error("A23_POLICY_PROFILE_REQUIRED")
        }

        // Outside recovery this is always false, so the activation branch can only run for a
        // recovery call whose override is true.
        val productionActivationRequired = if (recoveryA22) productionActivationRequiredA25Override == true else false
        // The caller's proof is copied through a string round trip, so the object stored in the
        // envelope is a separate instance from the one passed in.
        val productionActivationProof: JSONObject? = productionActivationProofA25Override?.let { JSONObject(it.toString()) }
        val activationTenderClaims = if (productionActivationRequired) {
            if (!recoveryA22) {
                val gate = PosOfflineProductionActivationR617A25.safetyGate(context)
                if (!gate.optBoolean("ok", false)) error(gate.optString("code", "A25_PRODUCTION_ACTIVATION_NOT_READY"))
                if (productionActivationProof == null) error("A25_CHECKPOINT_ACTIVATION_PROOF_MISSING")
            }
            productionActivationProof ?: error("A25_HISTORICAL_ACTIVATION_PROOF_MISSING")
            // Claims are derived from the proof, the authority time and the base order, then
            // merged into the payload below. A null result rejects the tender.
            PosOfflineProductionActivationR617A25.tenderClaimsFromProof(context, productionActivationProof, authorityEpoch, base)
                ?: error("A25_PRODUCTION_ACTIVATION_PROOF_INVALID")
        } else null

        // Follows the same rule as activation: only a recovery call with a true override requires
        // certification.
        val certificationRequiredA31 = if (recoveryA22) finalLiveCertificationRequiredA31Override == true else false
        var finalCertificationProofA31: JSONObject? = finalLiveCertificationProofA31Override?.let { JSONObject(it.toString()) }
        val certificationTenderClaimsA31 = if (certificationRequiredA31) {
            if (!recoveryA22) {
                val gate = PosOfflineFinalLiveCertificationR617A31.safetyGate(context)
                if (!gate.optBoolean("ok", false)) error(gate.optString("code", "A31_FINAL_LIVE_CERTIFICATION_NOT_READY"))
                // If no proof was passed, one is fetched from the certification module before the
                // null check.
                if (finalCertificationProofA31 == null) finalCertificationProofA31 = PosOfflineFinalLiveCertificationR617A31.proofForImport(context)
            }
            finalCertificationProofA31 ?: error("A31_HISTORICAL_CERTIFICATION_PROOF_MISSING")
            PosOfflineFinalLiveCertificationR617A31.tenderClaimsFromProof(context, finalCertificationProofA31, authorityEpoch, base)
                ?: error("A31_FINAL_LIVE_CERTIFICATION_PROOF_INVALID")
        } else null

        // A missing retention object rejects the tender, but a null day count inside it is
        // allowed.
        val retention = profile.optJSONObject("retention") ?: error("A17_RETENTION_PROFILE_MISSING")
        // A null or non-positive day count means no deadline.
        val effectiveDays = if (retention.isNull("effective_retention_days")) null else retention.optInt("effective_retention_days", 0).takeIf { it > 0 }
        // The deadline is the order's creation epoch plus whole days in seconds. For example,
        // created 1,700,000,000 with 3 days gives 1,700,259,200.
        val deadline = effectiveDays?.let { base.optLong("created_estimated_server_epoch") + it.toLong() * 86_400L } ?: 0L
        // Reaching an authority time after the deadline refuses the tender. A deadline of 0 stands
        // for none and never refuses.
        if (deadline > 0L && authorityEpoch > deadline) error("A17_RETENTION_EXPIRED_AT_CREATE")
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
        // A missing verified snapshot or sale point leaves the name empty.
        val salePointName = snapshot?.optJSONObject("dataset")?.optJSONObject("sale_point")?.optString("name", "").orEmpty()
        // This payload is what gets hashed and signed. Every field, including the claims merged in
        // below, becomes part of the canonical form that read verifies. Stored envelopes keep
        // their own payloads, so changing keys here affects new tenders only.
        val payload = JSONObject()
            .put("type", "YOREN_POS_OFFLINE_OPERATIONAL_TENDER")
            .put("contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .put("stage", "R617-A17")
            .put("schema_version", 17)
            .put("offline_order_uuid", offlineOrderUuid.lowercase())
            .put("device_sequence", deviceSequence)
            .put("base_payload_hash", basePayloadHash)
            .put("device_id", base.optLong("device_id"))
            .put("store_id", base.optLong("store_id"))
            .put("sale_point_id", base.optLong("sale_point_id"))
            .put("user_id", base.optLong("user_id"))
            .put("profile_id", profile.optString("profile_id"))
            .put("profile_payload_hash", profileHash)
            .put("created_estimated_server_epoch", base.optLong("created_estimated_server_epoch"))
            .put("customer_type", if (customer != null) "store_customer" else "walk_in")
            .put("store_customer_id", if (customer != null) storeCustomerId else 0L)
            .put("customer_label_snapshot", customer?.optString("name") ?: "Khách lẻ")
            .put("customer_phone_snapshot", customer?.optString("phone") ?: "")
            .put("customer_updated_at_snapshot", customer?.optString("updated_at") ?: "")
            .put("conflict_authority_required_a21", true)
            .put("discount_authority_hash_at_create", discountAuthorityHash)
            .put("recovery_authority_a22", true)
            .put("recovered_after_process_loss_a22", recoveryA22)
            .also { tenderPayload ->
                if (multiDeviceRequired) {
                    // Hardening claims are copied key by key into the payload, overwriting any key
                    // of the same name set earlier. The activation and certification merges below
                    // do the same.
                    val claims = PosOfflineMultiDeviceHardeningR617A23.tenderClaims(context, base, profile)
                    val keys = claims.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        tenderPayload.put(key, claims.opt(key))
                    }
                } else tenderPayload.put("multi_device_hardening_required_a23", false)
            }
            .put("live_certification_required_a24", false)
            .also { tenderPayload ->
                if (productionActivationRequired) {
                    // This error is raised if the required branch above left no claims.
                    val claims = activationTenderClaims ?: error("A25_PRODUCTION_ACTIVATION_CLAIMS_MISSING")
                    val keys = claims.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        tenderPayload.put(key, claims.opt(key))
                    }
                } else tenderPayload.put("production_activation_required_a25", false)
            }
            .also { tenderPayload ->
                if (certificationRequiredA31) {
                    // Same guard for certification claims.
                    val claims = certificationTenderClaimsA31 ?: error("A31_FINAL_LIVE_CERTIFICATION_CLAIMS_MISSING")
                    val keys = claims.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        tenderPayload.put(key, claims.opt(key))
                    }
                } else tenderPayload.put("final_live_certification_required_a31", false)
            }
            .put("functional_offline_fix8", false)
            .put("payment_method", method)
            .put("payment_local_status", paymentStatus)
            .put("amount_paid", paid.toPlainString())
            .put("cash_received_amount", received.toPlainString())
            .put("cash_change_amount", change.toPlainString())
            .put("voucher_code", "")
            .put("retention_authority", retention.optString("authority", "ADMIN_STORE_DRIVER_SINGLE_AUTHORITY"))
            .put("retention_policy_hash", retention.optString("policy_hash"))
            .put("retention_effective_code", retention.optString("effective_retention_code"))
            .put("retention_effective_days", effectiveDays ?: JSONObject.NULL)
            .put("sync_deadline_epoch", if (deadline > 0L) deadline else JSONObject.NULL)
            .put("server_revalidate_retention_on_import", true)
            .put("sale_point_name_snapshot", salePointName)
            .put("seller_display_name_snapshot", profile.optJSONObject("operator")?.optString("display_name", "Yoren POS") ?: "Yoren POS")
            .put("seller_role_code_snapshot", profile.optJSONObject("operator")?.optString("role_code", "") ?: "")
            .put("store_print_snapshot", profile.optJSONObject("store") ?: JSONObject())
            .put("native_order_success", true)
            .put("native_print", true)
            .put("offline_receipt_label", "ĐƠN NGOẠI TUYẾN")
            .put("voucher_offline_policy", "SAFE_DEFERRED")
            .put("tracked_variant_stock_policy", "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE")
            .put("transfer_bank_confirmation_offline", false)

        // The canonical JSON is hashed as UTF-8. The signed message is a fixed domain string, the
        // hash and the canonical text joined by newlines, and read rebuilds exactly this message.
        val canonical = canonicalJson(payload)
        val payloadHash = sha256(canonical.toByteArray(Charsets.UTF_8))
        val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, "YOREN_POS_OFFLINE_OPERATIONAL_TENDER_V1\n$payloadHash\n$canonical")
        // The envelope also carries data outside the signed payload: the full base journal record,
        // the profile proof used at import, any activation or certification proofs, and the
        // wall-clock creation time. The device signature does not cover these.
        val envelope = JSONObject()
            .put("payload", payload)
            .put("payload_hash", payloadHash)
            .put("device_signature_base64", signature)
            .put("base_order", record)
            .put("profile_payload_hash", profileHash)
            .put("profile_proof", JSONObject().put("signed_payload_json", profileRecord.optString("signed_payload_json")).put("payload_hash", profileHash).put("signature_base64", profileRecord.optString("signature_base64")).put("key_id", profileRecord.optJSONObject("signing_key")?.optString("key_id") ?: "").put("signing_key", profileRecord.optJSONObject("signing_key") ?: JSONObject.NULL))
            .put("production_activation_proof_a25", productionActivationProof ?: JSONObject.NULL)
            .put("final_live_certification_proof_a31", finalCertificationProofA31 ?: JSONObject.NULL)
            .put("created_wall_ms", System.currentTimeMillis())
        // The same lowercased key is used for every attach of a given order, whether fresh or
        // recovered.
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, PREFIX + offlineOrderUuid.lowercase(), envelope)
        // The event name tells recovered attaches apart from fresh ones. The event data holds only
        // the UUID, method and payment status.
        PosOfflineSecureDatabaseR617A3.recordEvent(context, if (recoveryA22) "A22_OPERATIONAL_TENDER_RECOVERED" else "A17_OPERATIONAL_TENDER_ATTACHED", JSONObject().put("offline_order_uuid", offlineOrderUuid).put("payment_method", method).put("payment_local_status", paymentStatus))
        // Certification evidence is written only when certification was required. A recovery also
        // adds a crash-recovery record for the same order and sequence.
        if (certificationRequiredA31) {
            PosOfflineFinalLiveCertificationR617A31.recordEvidence(context, "LOCAL_TENDER_ATTACHED", JSONObject().put("payment_method", method).put("payment_local_status", paymentStatus).put("recovered_after_process_loss", recoveryA22), offlineOrderUuid, deviceSequence)
            if (recoveryA22) PosOfflineFinalLiveCertificationR617A31.recordEvidence(context, "CRASH_RECOVERY_VERIFIED", JSONObject().put("recovery_stage", "TENDER_COMMITTED").put("recovered_after_process_loss", true).put("proof_source", "A22_TENDER_RECOVERY"), offlineOrderUuid, deviceSequence)
        }
        // Result codes are chosen in precedence order: recovery first, then certification, then
        // production activation, otherwise the plain A17 ready code.
        return AttachResult(true, if (recoveryA22) "A22_TENDER_RECOVERED" else if (certificationRequiredA31) "A31_CERTIFICATION_ORDER_READY" else if (productionActivationRequired) "A25_PRODUCTION_ORDER_READY" else "A17_OPERATIONAL_ORDER_READY", offlineOrderUuid, deviceSequence, total.toPlainString())
    }

    /**
     * Loads the envelope and returns it only if the recomputed canonical hash matches the stored
     * one, ignoring case. The device's current public key must also verify the signature over the
     * same domain-prefixed message built at attach. A missing envelope gives null, and any
     * mismatch or parse error is thrown inside runCatching and also gives null, so callers cannot
     * tell absence from a failed check.
     */
    fun read(context: Context, uuid: String): JSONObject? = runCatching {
        val key = uuid.lowercase()
        val envelope = PosOfflineSecureDatabaseR617A3.readSecureJson(context, PREFIX + key) ?: return@runCatching null
        val payload = envelope.optJSONObject("payload") ?: error("A17_TENDER_PAYLOAD_MISSING")
        // The hash is recomputed from the stored payload, not taken from the envelope, so editing
        // any payload field breaks the comparison below.
        val canonical = canonicalJson(payload)
        val hash = sha256(canonical.toByteArray(Charsets.UTF_8))
        if (!hash.equals(envelope.optString("payload_hash"), ignoreCase = true)) error("A17_TENDER_HASH_INVALID")
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // The PEM is reduced to DER and parsed as an X.509 EC public key, matching the
        // SHA256withECDSA verifier below.
        val public = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pemDer(descriptor.publicKeyPem)))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(public)
        verifier.update("YOREN_POS_OFFLINE_OPERATIONAL_TENDER_V1\n$hash\n$canonical".toByteArray(Charsets.UTF_8))
        // The stored signature is decoded from standard Base64 before verification.
        if (!verifier.verify(Base64.decode(envelope.optString("device_signature_base64"), Base64.DEFAULT))) error("A17_TENDER_SIGNATURE_INVALID")
        envelope
    }.getOrNull()

    /**
     * Scans the journal list fetched with a limit of 500 and returns the first record whose UUID
     * matches, ignoring case. An order missing from the returned list yields null.
     */
    fun findBaseRecord(context: Context, uuid: String): JSONObject? {
        val orders = PosOfflineOrderJournalR617A5.list(context, 500)
        for (index in 0 until orders.length()) {
            val record = orders.optJSONObject(index) ?: continue
            if (record.optString("offline_order_uuid").equals(uuid, ignoreCase = true)) return record
        }
        return null
    }

    /**
     * Builds receipt data for a verified tender: store fields merged with print settings, order
     * totals and payment fields, item lines, layout settings and an offline block, for k58 paper.
     * The base order comes from the envelope's embedded copy, with the journal as a fallback. Any
     * failure gives null.
     */
    fun buildPrintPayload(context: Context, uuid: String): JSONObject? = runCatching {
        val tender = read(context, uuid) ?: error("A17_TENDER_NOT_FOUND")
        val payload = tender.optJSONObject("payload") ?: error("A17_TENDER_PAYLOAD_MISSING")
        val base = tender.optJSONObject("base_order")?.optJSONObject("payload") ?: findBaseRecord(context, uuid)?.optJSONObject("payload") ?: error("A17_BASE_PAYLOAD_MISSING")
        val storeSnapshot = payload.optJSONObject("store_print_snapshot") ?: error("A17_PRINT_STORE_SNAPSHOT_MISSING")
        val printSettings = storeSnapshot.optJSONObject("print") ?: JSONObject()
        // Store snapshot keys are copied except print, and then the print settings are laid over
        // them. A print setting with the same name as a store field therefore wins.
        val store = JSONObject()
        val storeKeys = storeSnapshot.keys()
        while (storeKeys.hasNext()) {
            val key = storeKeys.next()
            if (key != "print") store.put(key, storeSnapshot.opt(key))
        }
        val printKeys = printSettings.keys()
        while (printKeys.hasNext()) {
            val key = printKeys.next()
            store.put(key, printSettings.opt(key))
        }
        // Both invoice titles are replaced with the fixed offline label, whatever the store
        // settings say.
        store.put("invoice_title", "ĐƠN NGOẠI TUYẾN")
        store.put("thermal_invoice_title", "ĐƠN NGOẠI TUYẾN")
        val items = JSONArray()
        val baseItems = base.optJSONArray("items") ?: JSONArray()
        for (index in 0 until baseItems.length()) {
            val item = baseItems.optJSONObject(index) ?: continue
            // Each item is written under two key spellings, product_name/name and quantity/qty. A
            // missing quantity defaults to 1, and options and custom values are stored as JSON
            // text.
            items.put(JSONObject().put("product_name", item.optString("product_name_snapshot", "Sản phẩm")).put("name", item.optString("product_name_snapshot", "Sản phẩm")).put("quantity", item.optInt("quantity", 1)).put("qty", item.optInt("quantity", 1)).put("unit_price", item.optString("unit_price", "0")).put("line_total", item.optString("line_total", "0")).put("variant_label", item.optString("variant_label", "")).put("selected_options_json", item.optJSONArray("selected_options")?.toString() ?: "[]").put("custom_values_json", item.optJSONObject("custom_values")?.toString() ?: "{}").put("note", item.optString("note", "")))
        }
        val method = payload.optString("payment_method")
        // Cash counts as paid and any other method as unpaid, which sets amount_due to 0.00 or to
        // the full base total.
        val paymentStatus = if (method == "cash") "paid" else "unpaid"
        // The code pads the device sequence to six digits: sequence 42 gives OFFLINE-000042.
        // Longer sequences are kept whole, not truncated.
        val orderCode = "OFFLINE-" + payload.optLong("device_sequence").toString().padStart(6, '0')
        val order = JSONObject()
            .put("code", orderCode)
            .put("order_code", orderCode)
            .put("recipient_name", payload.optString("customer_label_snapshot", "Khách lẻ"))
            .put("receiver_phone", payload.optString("customer_phone_snapshot", ""))
            .put("table_name", base.optString("table_name_snapshot", ""))
            .put("sale_point_name", payload.optString("sale_point_name_snapshot", ""))
            .put("seller_display_name", payload.optString("seller_display_name_snapshot", "Yoren POS Offline"))
            .put("subtotal", base.optString("subtotal", "0"))
            .put("discount_total", base.optString("discount_total", "0"))
            .put("discount_amount", base.optString("discount_total", "0"))
            .put("total_price", base.optString("total_price", "0"))
            .put("total", base.optString("total_price", "0"))
            .put("payment_method", method)
            .put("payment_status", paymentStatus)
            .put("amount_paid", payload.optString("amount_paid", "0"))
            .put("amount_due", if (paymentStatus == "paid") "0.00" else base.optString("total_price", "0"))
            .put("cash_received_amount", payload.optString("cash_received_amount", "0"))
            .put("cash_change_amount", payload.optString("cash_change_amount", "0"))
            .put("created_at_display", "Ngoại tuyến · #${payload.optLong("device_sequence")}")
            .put("customer_note", if (method == "transfer") "Chuyển khoản: CHỜ ĐỐI SOÁT KHI CÓ MẠNG" else "Đã thu tiền mặt trên thiết bị")
            .put("order_note", base.optString("order_note", ""))
            .put("offline_order_uuid", uuid)
        // The fix60 intent fields are copied from the base with neutral defaults. Shipping fee and
        // voucher discount are fixed at 0.00 on the receipt.
        order
            .put("voucher_intent_code_fix60", base.optString("voucher_intent_code_fix60", ""))
            .put("voucher_intent_state_fix60", base.optString("voucher_intent_state_fix60", "NONE"))
            .put("fulfillment_mode_fix60", base.optString("fulfillment_mode_fix60", "pickup"))
            .put("shipping_address_fix60", base.optString("shipping_address_fix60", ""))
            .put("shipping_intent_state_fix60", base.optString("shipping_intent_state_fix60", "NOT_REQUIRED"))
            .put("shipping_fee", "0.00")
            .put("voucher_discount_amount", "0.00")
            .put("commercial_intent_server_revalidation_required_fix60", base.optBoolean("commercial_intent_server_revalidation_required_fix60", false))
        // The QR is shown only for transfer. The layout profile and tail feed lines come from the
        // print settings, with the feed defaulting to 1.
        val settings = JSONObject()
            .put("show_qr", method == "transfer")
            .put("payment_print_mode", "both")
            .put("receipt_layout_profile", printSettings.optString("invoice_print_profile_name", "order_success_webmatch"))
            .put("tail_feed_lines", printSettings.optInt("invoice_tail_feed_lines", 1))
        // The offline block marks the receipt as pending server import and repeats the UUID and
        // device sequence.
        JSONObject().put("paper", "k58").put("store", store).put("order", order).put("items", items).put("settings", settings).put("offline", JSONObject().put("stage", "R617-A17").put("label", "ĐƠN NGOẠI TUYẾN").put("offline_order_uuid", uuid).put("device_sequence", payload.optLong("device_sequence")).put("sync_state", "PENDING_SERVER_IMPORT"))
    }.getOrNull()

    /**
     * Returns a copy of the base record with an operational_a17 transport block added. It returns
     * null when read finds no verified tender or no usable profile proof can be supplied.
     */
    fun wireForImport(context: Context, baseRecord: JSONObject): JSONObject? {
        val uuid = baseRecord.optString("offline_order_uuid")
        val tender = read(context, uuid) ?: return null
        // The envelope's stored proof is used only when its hash matches the tender's profile
        // hash. Otherwise a proof is rebuilt from the currently stored profile record.
        val proof = tender.optJSONObject("profile_proof")?.takeIf { it.optString("payload_hash").equals(tender.optString("profile_payload_hash"), ignoreCase = true) }?.let { JSONObject(it.toString()) }
            ?: run {
                val current = PosOfflineOperationalProfileStoreR617A17.record(context) ?: return null
                val currentPayload = current.optString("signed_payload_json")
                val currentHash = current.optString("payload_hash").lowercase()
                val currentSignature = current.optString("signature_base64")
                val currentKeyId = current.optJSONObject("signing_key")?.optString("key_id").orEmpty()
                // A rebuilt proof needs a non-blank payload, signature and key id, plus a
                // 64-character hash. If any is missing, nothing is wired.
                if (currentPayload.isBlank() || currentHash.length != 64 || currentSignature.isBlank() || currentKeyId.isBlank()) return null
                JSONObject().put("signed_payload_json", currentPayload).put("payload_hash", currentHash).put("signature_base64", currentSignature).put("key_id", currentKeyId)
            }
        val tenderPayload = tender.optJSONObject("payload")
        // Tenders flagged for conflict authority or multi-device hardening require the proof hash
        // to equal the tender's profile hash, so a rebuilt proof from a different profile is
        // refused.
        if (tenderPayload?.optBoolean("conflict_authority_required_a21", false) == true && !proof.optString("payload_hash").equals(tender.optString("profile_payload_hash"), ignoreCase = true)) return null
        if (tenderPayload?.optBoolean("multi_device_hardening_required_a23", false) == true && !proof.optString("payload_hash").equals(tender.optString("profile_payload_hash"), ignoreCase = true)) return null
        val liveCertRequiredA24 = tender.optJSONObject("payload")?.optBoolean("live_certification_required_a24", false) == true
        val liveCertProofA24 = if (liveCertRequiredA24) PosOfflineLiveCertificationR617A24.proofForImport(context) else null
        val liveCertRequiredA31 = tender.optJSONObject("payload")?.optBoolean("final_live_certification_required_a31", false) == true
        val liveCertProofA31 = if (liveCertRequiredA31) tender.optJSONObject("final_live_certification_proof_a31")?.let { JSONObject(it.toString()) } else null
        val productionRequired = tender.optJSONObject("payload")?.optBoolean("production_activation_required_a25", false) == true
        val productionProof = if (productionRequired) tender.optJSONObject("production_activation_proof_a25")?.let { JSONObject(it.toString()) } else null
        // Tenders that need A24, A31 or A25 proofs are never wired for import.
        if (liveCertRequiredA24) return null
        if (liveCertRequiredA31) return null
        if (productionRequired) return null
        val operational = JSONObject()
            .put("payload", tender.optJSONObject("payload"))
            .put("payload_hash", tender.optString("payload_hash"))
            .put("device_signature_base64", tender.optString("device_signature_base64"))
            .put("profile_proof", proof)
            .also { transport -> liveCertProofA24?.let { transport.put("certification_proof_a24", it) } }
            .also { transport ->
                liveCertProofA31?.let { proofA31 ->
                    transport.put("certification_proof_a31", proofA31)
                    val planProofA31 = PosOfflineSyncRecoveryR617A29.certificationPlanProof(context, uuid) ?: return null
                    transport.put("sync_plan_a29", planProofA31)
                }
            }
            .also { transport -> productionProof?.let { transport.put("production_activation_proof_a25", it) } }
        // The base record is copied through a string before the transport block is added, so the
        // caller's object is not modified.
        return JSONObject(baseRecord.toString()).put("operational_a17", operational)
    }

    /**
     * Parses the value and rounds half up to two places, so 12.345 becomes 12.35. Unparseable
     * input gives 0.00.
     */
    private fun money(value: String): BigDecimal = runCatching { BigDecimal(value).setScale(2, RoundingMode.HALF_UP) }.getOrDefault(BigDecimal.ZERO.setScale(2))
    /**
     * Drops the header and footer lines that start with dashes, removes all whitespace, then
     * decodes the rest as Base64.
     */
    private fun pemDer(pem: String): ByteArray = Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace("\\s".toRegex(), ""), Base64.DEFAULT)
    /**
     * Produces lowercase hex with two digits per byte, which is 64 characters for SHA-256. That is
     * the length the hash checks above expect.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // Deterministic JSON with sorted object keys, used for hashing and signing.
    private fun canonicalJson(value: Any?): String = when (value) { null, JSONObject.NULL -> "null"; is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { "\"${JSONObject.quote(it).drop(1).dropLast(1)}\":${canonicalJson(value.opt(it))}" }; is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }; is String -> JSONObject.quote(value); is Boolean -> if (value) "true" else "false"; is Number -> JSONObject.numberToString(value); else -> JSONObject.quote(value.toString()) }
    /**
     * Uppercases using the root locale, replaces every character outside A-Z, 0-9 and underscore
     * with an underscore, and keeps at most 96 characters. For example, "bad: x" becomes "BAD__X".
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
