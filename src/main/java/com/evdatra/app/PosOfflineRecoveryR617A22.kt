/*
 * Keeps a signed, crash-safe checkpoint for each offline point-of-sale checkout so that an attempt
 * cut short by a crash, reboot or storage fault can be finished or set aside later. safetyGate
 * combines profile capabilities, free storage, the clock guard, snapshot verification, journal
 * readability and checkpoint health into one pass/fail report, and beginAttempt refuses to start
 * unless that report passes. Each attempt is stored as an envelope whose canonical payload is
 * hashed and signed with the device key, and its UUID is added to a bounded index. markStage
 * advances the stage as the base, tender, receipt and queue records are committed. recover walks
 * the index and fills in whatever committed records are missing.
 */
package com.evdatra.app

import android.content.Context
import android.os.StatFs
import android.os.SystemClock
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineRecoveryR617A22 {
    /**
     * Release tag copied into every report and summary this object returns.
     */
    const val RELEASE="YOREN_POS_OFFLINE_CRASH_REBOOT_CLOCK_STORAGE_RECOVERY_R617_A22"
    /**
     * Written into every payload and the index wrapper; readAttempt and readIndexStrict reject any
     * other value.
     */
    const val SCHEMA_VERSION=22
    /**
     * Stage names stored in checkout_stage. markStage accepts only these eight, and
     * recoverySnapshot counts one bucket per name.
     */
    const val STAGE_STARTED="STARTED"
    const val STAGE_BASE_COMMITTED="BASE_COMMITTED"
    const val STAGE_TENDER_COMMITTED="TENDER_COMMITTED"
    const val STAGE_RECEIPT_COMMITTED="RECEIPT_COMMITTED"
    const val STAGE_QUEUE_COMMITTED="QUEUE_COMMITTED"
    const val STAGE_COMPLETED="COMPLETED"
    const val STAGE_ABORTED_NO_BASE="ABORTED_NO_BASE"
    const val STAGE_BLOCKED_PROTECTED="BLOCKED_PROTECTED"
    /**
     * Each checkpoint is stored under PREFIX plus the lowercase UUID, and the list of UUIDs is
     * stored under INDEX_KEY.
     */
    private const val PREFIX="a22.checkout."; private const val INDEX_KEY="a22.checkout.index"
    /**
     * Domain string placed before the hash and canonical payload in every signed and verified
     * message, so a signature made for other data does not verify here.
     */
    private const val SIGN_INPUT="YOREN_POS_OFFLINE_RECOVERY_CHECKPOINT_V1"
    /**
     * Default free-space floor of 64 MiB; safetyGate never lets a policy value fall below 16 MiB.
     */
    private const val DEFAULT_MIN_FREE_BYTES=64L*1024L*1024L
    /**
     * Hard cap on indexed attempts. No attempt is ever evicted automatically: beginAttempt and
     * addIndex refuse new ones at the cap, and readIndexStrict rejects a larger index.
     */
    private const val MAX_ATTEMPTS=500

    /**
     * On failure, code holds the sanitized exception message and offlineOrderUuid is empty.
     */
    data class BeginResult(val ok:Boolean,val code:String,val offlineOrderUuid:String="")

    /**
     * All eight capability flags must be true. A missing profile payload, a missing capabilities
     * object or any missing flag returns false.
     */
    fun checkoutAuthorized(context: Context): Boolean {
        val c=context.applicationContext; val p=PosOfflineOperationalProfileStoreR617A17.payload(c) ?: return false; val caps=p.optJSONObject("capabilities") ?: return false
        return caps.optBoolean("recovery_a22_installed",false) && caps.optBoolean("recovery_a22_enabled",false) &&
            caps.optBoolean("crash_recovery_a22_enabled",false) && caps.optBoolean("storage_guard_a22_enabled",false) &&
            caps.optBoolean("journal_integrity_a22_required",false) && caps.optBoolean("checkpoint_integrity_a22_required",false) &&
            caps.optBoolean("reboot_revalidation_a22_required",false) && caps.optBoolean("clock_rollback_fail_closed_a22_required",false)
    }

    /**
     * Builds the go/no-go report that beginAttempt relies on. Every check must pass for ok to be
     * true; the extra fields are there for display and diagnostics.
     */
    fun safetyGate(context: Context): JSONObject {
        val c=context.applicationContext; val p=PosOfflineOperationalProfileStoreR617A17.payload(c); val policy=p?.optJSONObject("recovery_a22") ?: JSONObject()
        // Example: a policy of 8 MiB is raised to 16 MiB, and an absent policy gives 64 MiB.
        val minFree=policy.optLong("storage_min_free_bytes",DEFAULT_MIN_FREE_BYTES).coerceAtLeast(16L*1024L*1024L)
        // If StatFs fails, available becomes 0, so the storage check fails rather than passing.
        val available=try { StatFs(c.noBackupFilesDir.absolutePath).availableBytes } catch (_:Throwable) { 0L }
        val storageOk=available>=minFree
        val clock=PosOfflineClockGuardR617A3.evaluate(c); val snap=PosOfflineSnapshotStoreR617A5.snapshot(c)
        // The journal counts as healthy only if listing up to 500 entries throws nothing; the
        // entries themselves are thrown away.
        val journalOk=try { PosOfflineOrderJournalR617A5.list(c,500); true } catch (_:Throwable) { false }
        // An unreadable checkpoint index, or any attempt counted as blocked (including ones whose
        // checkpoint fails verification), closes the gate until operator recovery.
        val recovery=recoverySnapshot(c); val checkpointIndexOk=recovery.optBoolean("checkpoint_index_integrity_ok",false); val blockedProtected=recovery.optInt("blocked_protected",0)>0 || !checkpointIndexOk
        // Missing snapshot flags default toward closing: stale defaults to true, and verified and
        // lease-match default to false.
        val ok=checkoutAuthorized(c) && storageOk && clock.trusted && !clock.revalidationRequired && clock.remainingSeconds>0L &&
            snap.optBoolean("cryptographically_verified",false) && !snap.optBoolean("stale",true) && snap.optBoolean("lease_binding_matches",false) &&
            journalOk && checkpointIndexOk && !blockedProtected
        // The reboot, rollback and auto-delete fields are fixed constants that state policy; they
        // are not measured.
        return JSONObject().put("release",RELEASE).put("schema_version",SCHEMA_VERSION).put("ok",ok).put("authorized",checkoutAuthorized(c))
            .put("available_bytes",available).put("storage_min_free_bytes",minFree).put("storage_ok",storageOk)
            .put("clock_state",clock.state).put("clock_trusted",clock.trusted).put("revalidation_required",clock.revalidationRequired).put("remaining_seconds",clock.remainingSeconds)
            .put("reboot_revalidation_required",true).put("clock_rollback_fail_closed",true)
            .put("snapshot_verified",snap.optBoolean("cryptographically_verified",false)).put("snapshot_stale",snap.optBoolean("stale",true))
            .put("journal_integrity_ok",journalOk).put("checkpoint_index_integrity_ok",checkpointIndexOk)
            .put("blocked_protected",recovery.optInt("blocked_protected",0)).put("pending_auto_delete_allowed",false).put("paid_local_auto_delete_allowed",false)
    }

    /**
     * Runs the safety gate and input checks, then writes the first checkpoint at stage STARTED and
     * indexes it. Any exception, including a closed gate, becomes BeginResult(false, sanitized
     * message) rather than propagating.
     */
    @Synchronized
    fun beginAttempt(
        context: Context,
        requestedItems: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>,
        tableId: Long,
        storeCustomerId: Long,
        paymentMethod: String,
        cashReceivedInput: String,
        manualDiscountType: String,
        manualDiscountValue: String,
        manualDiscountNote: String,
        orderNoteFix59: String,
        voucherIntentCodeFix60: String,
        fulfillmentModeFix60: String,
        shippingAddressFix60: String
    ): BeginResult = try {
        // The gate is run again here, under the object lock, so a caller cannot start a checkout
        // on a report it fetched earlier.
        val c=context.applicationContext; val safety=safetyGate(c); if (!safety.optBoolean("ok",false)) throw IllegalStateException("A22_CHECKOUT_SAFETY_GATE_CLOSED")
        if (requestedItems.isEmpty()) throw IllegalStateException("A22_CART_EMPTY")
        // Only "cash" and "transfer" are accepted, after trimming and lowercasing. For example, "
        // CASH " is stored as "cash".
        val method=paymentMethod.trim().lowercase(Locale.ROOT); if (method!="cash" && method!="transfer") throw IllegalStateException("A22_PAYMENT_METHOD_INVALID")
        val profileRecord=PosOfflineOperationalProfileStoreR617A17.record(c) ?: throw IllegalStateException("A22_PROFILE_RECORD_MISSING")
        // A SHA-256 hex digest is 64 characters. readAttempt later checks the stored profile
        // record against this hash.
        val profileHash=profileRecord.optString("payload_hash").lowercase(Locale.ROOT); if (profileHash.length!=64) throw IllegalStateException("A22_PROFILE_HASH_INVALID")
        val snapshot=PosOfflineSnapshotStoreR617A5.verifiedPayload(c) ?: throw IllegalStateException("A22_SNAPSHOT_MISSING")
        // The commercial intent is validated against the verified snapshot's user, store and sale
        // point. The voucher, fulfillment and shipping values stored below come from this result,
        // not from the raw arguments.
        val fix60Intent=UserPosCommercialIntentPolicyR617Fix60.validateIntent(c, snapshot.optLong("user_id"), snapshot.optLong("store_id"), snapshot.optLong("sale_point_id"), voucherIntentCodeFix60, fulfillmentModeFix60, shippingAddressFix60)

        // The clock state itself is thrown as the result code, so the caller sees which clock
        // condition blocked the checkout.
        val clock=PosOfflineClockGuardR617A3.evaluate(c); if (!clock.trusted || clock.revalidationRequired || clock.remainingSeconds<=0L) throw IllegalStateException(clock.state.toString())
        // Activation (A25) and certification (A31) proofs are never attached when a checkout starts.
        val a25Required=false; val a25Proof: JSONObject?=null; val a31Required=false; val a31Proof: JSONObject?=null
        // Capacity is checked before anything is written. addIndex checks it again under the same
        // lock.
        if (readIndexStrict(c).length()>=MAX_ATTEMPTS) throw IllegalStateException("A22_CHECKPOINT_CAPACITY_REACHED_NO_AUTO_EVICTION")
        val uuid=UUID.randomUUID().toString().lowercase(Locale.ROOT)
        // Custom values go in by sorted key. Each line note is trimmed and cut to 240 characters.
        val cart=JSONArray(); for (r in requestedItems) { val opts=JSONArray(); for (id in r.selectedOptionIds) opts.put(id); val custom=JSONObject(); for ((k,v) in r.customValues.toSortedMap()) custom.put(k.toString(),v); cart.put(JSONObject().put("product_id",r.productId).put("quantity",r.quantity).put("variant_id",r.variantId).put("selected_option_ids",opts).put("custom_values",custom).put("line_note",r.lineNote.trim().take(240))) }
        // Every committed flag starts false. markStage is the only code here that sets them, and
        // it only ever sets them to true.
        val payload=JSONObject().put("type","YOREN_POS_OFFLINE_RECOVERY_CHECKPOINT").put("contract","YOREN_POS_OFFLINE_CONTRACT_V1").put("stage","R617-A22").put("schema_version",SCHEMA_VERSION)
            .put("offline_order_uuid",uuid).put("checkout_stage",STAGE_STARTED).put("last_result_code","A22_CHECKOUT_STARTED")
            .put("store_id",snapshot.optLong("store_id")).put("sale_point_id",snapshot.optLong("sale_point_id")).put("user_id",snapshot.optLong("user_id"))
            .put("lease_id",snapshot.optString("lease_id")).put("snapshot_id",snapshot.optString("snapshot_id")).put("snapshot_version",snapshot.optLong("snapshot_version"))
            .put("profile_payload_hash",profileHash).put("created_estimated_server_epoch",clock.estimatedServerEpoch).put("offline_deadline_epoch",clock.offlineDeadlineEpoch)
            .put("created_elapsed_ms",SystemClock.elapsedRealtime()).put("created_wall_ms",System.currentTimeMillis())
            .put("table_id",tableId).put("store_customer_id",storeCustomerId).put("payment_method",method).put("cash_received_input",cashReceivedInput.trim().take(48))
            .put("manual_discount_type",manualDiscountType.trim().lowercase(Locale.ROOT).take(16)).put("manual_discount_value",manualDiscountValue.trim().take(48)).put("manual_discount_note",manualDiscountNote.trim().take(160)).put("order_note",orderNoteFix59.trim().take(200)).put("local_draft_policy_stage","R617-FIX59").put("voucher_intent_code",fix60Intent.voucherCode).put("voucher_intent_state",fix60Intent.voucherState).put("fulfillment_intent",fix60Intent.fulfillmentMode).put("shipping_address",fix60Intent.shippingAddress).put("shipping_intent_state",fix60Intent.shippingState).put("commercial_intent_stage","R617-FIX60").put("commercial_intent_server_revalidation_required",true).put("cart",cart)
            .put("base_committed",false).put("tender_committed",false).put("receipt_committed",false).put("queue_committed",false).put("server_business_write",false).put("auto_delete_allowed",false)
            .put("app_version_code",689).put("production_activation_required_a25",a25Required)
            .put("production_activation_id_a25",a25Proof?.optString("production_activation_id_a25") ?: "")
            .put("production_activation_member_id_a25",a25Proof?.optLong("production_activation_member_id_a25") ?: 0L)
            .put("production_activation_grant_id_a25",a25Proof?.optString("production_activation_grant_id_a25") ?: "")
            .put("production_activation_grant_payload_hash_a25",a25Proof?.optString("production_activation_grant_payload_hash_a25") ?: "")
            .put("final_live_certification_required_a31",a31Required)
            .put("final_live_certification_session_id_a31",a31Proof?.optString("final_live_certification_session_id_a31") ?: "")
            .put("final_live_certification_grant_payload_hash_a31",a31Proof?.optString("final_live_certification_grant_payload_hash_a31") ?: "")
        // The checkpoint record is written before the index entry. recover and recoverySnapshot
        // find attempts only through the index.
        writeAttempt(c,payload,profileRecord,a25Proof,a31Proof); addIndex(c,uuid)
        // Audit event holding only the UUID and profile hash, not the cart or payment details.
        PosOfflineSecureDatabaseR617A3.recordEvent(c,"A22_CHECKOUT_CHECKPOINT_STARTED",JSONObject().put("offline_order_uuid",uuid).put("profile_payload_hash",profileHash))
        BeginResult(true,"A22_CHECKOUT_CHECKPOINT_READY",uuid)
    } catch (t: Throwable) { BeginResult(false,(t.message ?: t.javaClass.simpleName).sanitize()) }

    /**
     * Rewrites and re-signs the checkpoint with a new stage and result code. It returns false on
     * an unknown stage, a checkpoint that is missing or fails verification, or any write error.
     */
    @Synchronized
    fun markStage(context: Context, uuid: String, stage: String, code: String): Boolean = try {
        if (stage !in setOf(STAGE_STARTED,STAGE_BASE_COMMITTED,STAGE_TENDER_COMMITTED,STAGE_RECEIPT_COMMITTED,STAGE_QUEUE_COMMITTED,STAGE_COMPLETED,STAGE_ABORTED_NO_BASE,STAGE_BLOCKED_PROTECTED)) throw IllegalStateException("A22_STAGE_INVALID")
        val c=context.applicationContext; val envelope=readAttempt(c,uuid) ?: throw IllegalStateException("A22_CHECKPOINT_MISSING")
        // The payload is reparsed from text so the verified envelope is not changed in place. The
        // result code is cut to 96 characters.
        val payload=JSONObject(envelope.getJSONObject("payload").toString()).put("checkout_stage",stage).put("last_result_code",code.take(96)).put("updated_elapsed_ms",SystemClock.elapsedRealtime()).put("updated_wall_ms",System.currentTimeMillis())
        // Later stages also set the flags of every earlier stage. BLOCKED_PROTECTED, STARTED and
        // ABORTED_NO_BASE leave the existing flags as they were.
        when(stage){STAGE_TENDER_COMMITTED->{payload.put("base_committed",true).put("tender_committed",true)};STAGE_RECEIPT_COMMITTED->{payload.put("base_committed",true).put("tender_committed",true).put("receipt_committed",true)};STAGE_QUEUE_COMMITTED->{payload.put("base_committed",true).put("tender_committed",true).put("receipt_committed",true).put("queue_committed",true)};STAGE_COMPLETED->{payload.put("base_committed",true).put("tender_committed",true).put("receipt_committed",true).put("queue_committed",true)};STAGE_BASE_COMMITTED->{payload.put("base_committed",true)}}
        // The stored profile record and proofs are carried over unchanged, so the profile-hash
        // check in readAttempt still holds after each rewrite.
        writeAttempt(c,payload,envelope.optJSONObject("profile_record"),envelope.optJSONObject("production_activation_proof_a25"),envelope.optJSONObject("final_live_certification_proof_a31")); true
    } catch (_:Throwable) { false }

    /**
     * For each indexed attempt that is neither COMPLETED nor ABORTED_NO_BASE, it checks base, then
     * tender, then receipt, then queue, creating whatever is missing in that order. It then marks
     * the attempt COMPLETED, or BLOCKED_PROTECTED at the first step that fails. A corrupt index
     * makes readIndexStrict throw out of this method to the caller.
     */
    @Synchronized
    fun recover(context: Context): JSONObject {
        // Counters for the summary. tender, receipt and queue count only records created during
        // this run.
        val c=context.applicationContext; val ids=readIndexStrict(c); var completed=0; var aborted=0; var blocked=0; var tender=0; var receipt=0; var queue=0; var paidProtected=0
        for (i in 0 until ids.length()) {
            val uuid=ids.optString(i).lowercase(Locale.ROOT); if (uuid.isBlank()) continue
            // A checkpoint that is missing or fails verification is counted as blocked but left
            // untouched, since markStage could not rewrite it either.
            val envelope=readAttempt(c,uuid); if (envelope==null) { blocked++; continue }
            val p=envelope.optJSONObject("payload"); if (p==null) { blocked++; continue }
            val stage=p.optString("checkout_stage")
            if (stage==STAGE_COMPLETED) { completed++; continue }
            if (stage==STAGE_ABORTED_NO_BASE) { aborted++; continue }
            // An error while looking up the base record marks the attempt BLOCKED_PROTECTED, so a
            // later run looks it up again.
            val base=try { PosOfflineOperationalTenderR617A17.findBaseRecord(c,uuid) } catch (_:Throwable) { markStage(c,uuid,STAGE_BLOCKED_PROTECTED,"A22_BASE_LOOKUP_FAILED"); blocked++; continue }
            // With no base record, the sale never committed locally, so the attempt is closed as
            // ABORTED_NO_BASE and nothing further is attached.
            if (base==null) { markStage(c,uuid,STAGE_ABORTED_NO_BASE,"A22_BASE_TRANSACTION_NOT_COMMITTED"); aborted++; continue }
            // This also runs for attempts already at later stages, briefly setting the stage back
            // to BASE_COMMITTED before the steps below move it forward. The Boolean results of
            // markStage are not checked anywhere in this loop.
            markStage(c,uuid,STAGE_BASE_COMMITTED,"A22_BASE_FOUND_AFTER_RECOVERY")
            var tr=PosOfflineOperationalTenderR617A17.read(c,uuid)
            if (tr==null) {
                // The tender is rebuilt from the checkpoint's payment method, cash input, customer
                // and stored proofs, and their required flags.
                val at=PosOfflineOperationalTenderR617A17.attachFromRecoveryA22(c,uuid,p.optString("payment_method"),p.optString("cash_received_input"),p.optLong("store_customer_id"),envelope.optJSONObject("profile_record"),envelope.optJSONObject("production_activation_proof_a25"),p.optBoolean("production_activation_required_a25",false),envelope.optJSONObject("final_live_certification_proof_a31"),p.optBoolean("final_live_certification_required_a31",false))
                if (!at.ok) { markStage(c,uuid,STAGE_BLOCKED_PROTECTED,at.code); blocked++; continue }
                tender++; markStage(c,uuid,STAGE_TENDER_COMMITTED,at.code); tr=PosOfflineOperationalTenderR617A17.read(c,uuid)
            }
            // Counts paid_local attempts whether their tender already existed or was attached in
            // this run.
            if (tr?.optJSONObject("payload")?.optString("payment_local_status")=="paid_local") paidProtected++
            var rp=PosOfflineReceiptParityR617A18.read(c,uuid)
            // After creating a receipt, it is read back. The next check blocks the attempt if that
            // read-back returns nothing.
            if (rp==null) { val r=PosOfflineReceiptParityR617A18.create(c,uuid); if (!r.ok) { markStage(c,uuid,STAGE_BLOCKED_PROTECTED,r.code); blocked++; continue }; receipt++; markStage(c,uuid,STAGE_RECEIPT_COMMITTED,r.code); rp=PosOfflineReceiptParityR617A18.read(c,uuid) }
            if (rp==null) { markStage(c,uuid,STAGE_BLOCKED_PROTECTED,"A22_RECEIPT_VERIFY_FAILED"); blocked++; continue }
            val q=PosOfflineDurableUploadQueueR617A19.entry(c,uuid)
            // A missing queue result code falls back to a local code for both the failure and the
            // success marker.
            if (q==null) { val qr=PosOfflineDurableUploadQueueR617A19.register(c,uuid); if (!qr.optBoolean("ok",false)) { markStage(c,uuid,STAGE_BLOCKED_PROTECTED,qr.optString("code","A22_QUEUE_REGISTER_FAILED")); blocked++; continue }; queue++; markStage(c,uuid,STAGE_QUEUE_COMMITTED,qr.optString("code","A22_QUEUE_REGISTERED")) }
            // Reached only after base, tender, receipt and queue records are all present.
            markStage(c,uuid,STAGE_COMPLETED,"A22_RECOVERY_COMPLETE"); completed++
        }
        // Reconcile errors are swallowed so the summary is still returned.
        try { PosOfflineDurableUploadQueueR617A19.reconcile(c) } catch (_:Throwable) {}
        // The summary is also saved under a22.recovery.last, and a failure to save it is ignored.
        return JSONObject().put("release",RELEASE).put("schema_version",SCHEMA_VERSION).put("completed",completed).put("aborted_no_base",aborted).put("blocked_protected",blocked).put("recovered_tender",tender).put("recovered_receipt",receipt).put("recovered_queue",queue)
            .put("paid_local_protected",paidProtected).put("pending_auto_delete_allowed",false).put("paid_local_auto_delete_allowed",false)
            .put("reboot_revalidation_required_for_new_checkout",true).put("recovery_may_finish_committed_local_artifacts_after_reboot",true)
            .also { out -> try { PosOfflineSecureDatabaseR617A3.putSecureJson(c,"a22.recovery.last",out) } catch (_:Throwable) {} }
    }

    /**
     * Counts attempts by stage without changing anything. Any exception, which in practice means
     * an index failure, produces a report with attempt_count -1, blocked_protected 1 and index
     * integrity false, which closes safetyGate.
     */
    fun recoverySnapshot(context: Context): JSONObject = try {
        val c=context.applicationContext; val ids=readIndexStrict(c); var started=0; var base=0; var tender=0; var receipt=0; var queue=0; var completed=0; var aborted=0; var blocked=0
        for (i in 0 until ids.length()) {
            // Checkpoints that are unreadable or fail verification are counted as
            // blocked_protected, the same as attempts marked BLOCKED_PROTECTED.
            val envelope=readAttempt(c,ids.optString(i)); if (envelope==null) { blocked++; continue }
            // An envelope without a payload is skipped and counted in no bucket. A stage name
            // outside the eight constants is also uncounted.
            val stage=envelope.optJSONObject("payload")?.optString("checkout_stage") ?: continue
            when(stage){STAGE_STARTED->started++;STAGE_BASE_COMMITTED->base++;STAGE_TENDER_COMMITTED->tender++;STAGE_RECEIPT_COMMITTED->receipt++;STAGE_QUEUE_COMMITTED->queue++;STAGE_COMPLETED->completed++;STAGE_ABORTED_NO_BASE->aborted++;STAGE_BLOCKED_PROTECTED->blocked++}
        }
        // Integrity is reported true only on this success path. The policy strings are fixed
        // labels, not results of checks.
        JSONObject().put("release",RELEASE).put("schema_version",SCHEMA_VERSION).put("attempt_count",ids.length()).put("started",started).put("base_committed",base).put("tender_committed",tender).put("receipt_committed",receipt).put("queue_committed",queue).put("completed",completed).put("aborted_no_base",aborted).put("blocked_protected",blocked).put("checkpoint_index_integrity_ok",true)
            .put("journal_partial_write_policy","SQLITE_TRANSACTION_SYNCHRONOUS_FULL_FAIL_CLOSED").put("snapshot_corruption_policy","BLOCK_NEW_CHECKOUT_REQUIRE_ONLINE_REFRESH")
            .put("checkpoint_corruption_policy","BLOCK_NEW_CHECKOUT_REQUIRE_OPERATOR_RECOVERY").put("storage_pressure_policy","BLOCK_NEW_CHECKOUT_NEVER_DELETE_PENDING")
    } catch (t: Throwable) { JSONObject().put("release",RELEASE).put("schema_version",SCHEMA_VERSION).put("attempt_count",-1).put("blocked_protected",1).put("checkpoint_index_integrity_ok",false).put("error",(t.message ?: t.javaClass.simpleName).sanitize()).put("checkpoint_corruption_policy","BLOCK_NEW_CHECKOUT_REQUIRE_OPERATOR_RECOVERY").put("storage_pressure_policy","BLOCK_NEW_CHECKOUT_NEVER_DELETE_PENDING") }

    /**
     * Answers whether lifecycle cleanup may touch this UUID. It returns true when the UUID is not
     * indexed, true when its verified checkpoint is COMPLETED, and false in every other case,
     * including errors.
     */
    fun lifecycleCleanupSafeA28(context: Context, uuid: String): Boolean = runCatching {
        val c=context.applicationContext; val target=uuid.lowercase(Locale.ROOT); val ids=readIndexStrict(c)
        var present=false
        for (i in 0 until ids.length()) { if (ids.optString(i).lowercase(Locale.ROOT)==target) { present=true; break } }
        // When the UUID is indexed but its checkpoint cannot be read or verified, the result is
        // false, so cleanup stays blocked.
        if (!present) true else {
            val envelope=readAttempt(c,target) ?: return@runCatching false
            envelope.optJSONObject("payload")?.optString("checkout_stage")==STAGE_COMPLETED
        }
    }.getOrDefault(false)

    /**
     * Drops one COMPLETED attempt from the index. If the UUID is absent, it returns true without
     * writing. Only the index is rewritten; the checkpoint record under its own key stays in
     * place.
     */
    @Synchronized
    fun removeCompletedCheckpointIndexForLifecycleA28(context: Context, uuid: String): Boolean = runCatching {
        val c=context.applicationContext; val target=uuid.lowercase(Locale.ROOT); val ids=readIndexStrict(c); var removed=false; val next=JSONArray()
        for (i in 0 until ids.length()) { val value=ids.optString(i).lowercase(Locale.ROOT); if (value==target) removed=true else next.put(value) }
        // Matching is case-insensitive, and the rebuilt index stores every remaining UUID in
        // lowercase.
        if (!removed) true else {
            val envelope=readAttempt(c,target) ?: return@runCatching false
            // An attempt that is not COMPLETED keeps its index entry and the method returns false.
            if (envelope.optJSONObject("payload")?.optString("checkout_stage")!=STAGE_COMPLETED) return@runCatching false
            PosOfflineSecureDatabaseR617A3.putSecureJson(c,INDEX_KEY,JSONObject().put("schema_version",SCHEMA_VERSION).put("uuids",next)); true
        }
    }.getOrDefault(false)

    /**
     * Returns a separate copy of the stored activation proof, but only when the verified payload
     * marks activation as required. Otherwise, or on any failure, it returns null.
     */
    fun productionActivationProofForAttemptA25(context: Context, uuid: String): JSONObject? = runCatching {
        val c=context.applicationContext; val envelope=readAttempt(c,uuid) ?: return@runCatching null
        val payload=envelope.optJSONObject("payload") ?: return@runCatching null
        if (!payload.optBoolean("production_activation_required_a25",false)) null
        else envelope.optJSONObject("production_activation_proof_a25")?.let { JSONObject(it.toString()) }
    }.getOrNull()

    /**
     * The envelope holds the payload, its SHA-256, a device signature over SIGN_INPUT, hash and
     * canonical text, and the unsigned profile record and proofs. Null records are stored as JSON
     * null.
     */
    private fun writeAttempt(context: Context, payload: JSONObject, profileRecord: JSONObject?, productionActivationProofA25: JSONObject? = null, finalLiveCertificationProofA31: JSONObject? = null) {
        // Hashing the canonical form rather than toString keeps the hash independent of key order.
        // readAttempt recomputes it the same way.
        val canonical=canonicalJson(payload); val hash=sha256(canonical.toByteArray(StandardCharsets.UTF_8))
        val signature=PosOfflineDeviceKeyStoreR617A2.sign(context,"$SIGN_INPUT\n$hash\n$canonical")
        val envelope=JSONObject().put("payload",payload).put("payload_hash",hash).put("device_signature_base64",signature).put("profile_record",profileRecord ?: JSONObject.NULL).put("production_activation_proof_a25",productionActivationProofA25 ?: JSONObject.NULL).put("final_live_certification_proof_a31",finalLiveCertificationProofA31 ?: JSONObject.NULL).put("written_elapsed_ms",SystemClock.elapsedRealtime()).put("written_wall_ms",System.currentTimeMillis())
        // The key is built from the payload's own UUID, so readAttempt's UUID-match check ties the
        // key to the signed content.
        PosOfflineSecureDatabaseR617A3.putSecureJson(context,PREFIX+payload.optString("offline_order_uuid").lowercase(Locale.ROOT),envelope)
    }

    /**
     * Returns null both for a missing record and for any failed check. Callers therefore treat an
     * absent checkpoint and a tampered one the same way.
     */
    private fun readAttempt(context: Context, uuid: String): JSONObject? = runCatching {
        val key=uuid.lowercase(Locale.ROOT); val wrapper=PosOfflineSecureDatabaseR617A3.readSecureJson(context,PREFIX+key) ?: return@runCatching null
        // Checks run in order: payload present, stage tag and schema, UUID match ignoring case,
        // hash, signature, profile hash, then the A25 and A31 proofs.
        val p=wrapper.optJSONObject("payload") ?: throw IllegalStateException("A22_CHECKPOINT_PAYLOAD_MISSING"); if (p.optString("stage")!="R617-A22" || p.optInt("schema_version")!=SCHEMA_VERSION) throw IllegalStateException("A22_CHECKPOINT_CONTRACT_INVALID"); if (!p.optString("offline_order_uuid").equals(uuid,true)) throw IllegalStateException("A22_CHECKPOINT_UUID_MISMATCH")
        val canonical=canonicalJson(p); val hash=sha256(canonical.toByteArray(StandardCharsets.UTF_8)); if (!hash.equals(wrapper.optString("payload_hash"),true)) throw IllegalStateException("A22_CHECKPOINT_HASH_INVALID")
        // Verification uses the device public key, so only payloads signed by this device's key
        // pass.
        if (!verifyDeviceSignature(context,"$SIGN_INPUT\n$hash\n$canonical",wrapper.optString("device_signature_base64"))) throw IllegalStateException("A22_CHECKPOINT_SIGNATURE_INVALID")
        // The profile record is outside the signature. Tying its payload_hash to the signed
        // profile_payload_hash keeps it bound to this attempt.
        wrapper.optJSONObject("profile_record")?.let { if (!it.optString("payload_hash").equals(p.optString("profile_payload_hash"),true)) throw IllegalStateException("A22_CHECKPOINT_PROFILE_HASH_MISMATCH") }
        // This block runs only when the signed payload requires activation. It then requires a
        // fixed app version code and a proof whose hash and claims match the signed fields.
        if (p.optBoolean("production_activation_required_a25",false)) {
            if (p.optInt("app_version_code",0)!=662) throw IllegalStateException("A25_CHECKPOINT_APP_VERSION_INVALID")
            val pa=wrapper.optJSONObject("production_activation_proof_a25") ?: throw IllegalStateException("A25_CHECKPOINT_ACTIVATION_PROOF_MISSING")
            val gh=p.optString("production_activation_grant_payload_hash_a25").lowercase(Locale.ROOT)
            if (gh.length!=64 || !pa.optString("payload_hash").equals(gh,true)) throw IllegalStateException("A25_CHECKPOINT_ACTIVATION_PROOF_HASH_MISMATCH")
            val c=PosOfflineProductionActivationR617A25.tenderClaimsFromProof(context,pa,p.optLong("created_estimated_server_epoch",0L),p) ?: throw IllegalStateException("A25_CHECKPOINT_ACTIVATION_PROOF_INVALID")
            if (!c.optString("production_activation_id_a25").equals(p.optString("production_activation_id_a25"),true)) throw IllegalStateException("A25_CHECKPOINT_ACTIVATION_ID_MISMATCH")
            if (c.optLong("production_activation_member_id_a25")!=p.optLong("production_activation_member_id_a25")) throw IllegalStateException("A25_CHECKPOINT_ACTIVATION_MEMBER_MISMATCH")
            if (!c.optString("production_activation_grant_id_a25").equals(p.optString("production_activation_grant_id_a25"),true)) throw IllegalStateException("A25_CHECKPOINT_GRANT_ID_MISMATCH")
        }
        // Same pattern for certification: a fixed app version code, the proof hash, and the
        // session ID from the proof's claims must all match the signed payload.
        if (p.optBoolean("final_live_certification_required_a31",false)) {
            if (p.optInt("app_version_code",0)!=670) throw IllegalStateException("A31_CHECKPOINT_APP_VERSION_INVALID")
            val pf=wrapper.optJSONObject("final_live_certification_proof_a31") ?: throw IllegalStateException("A31_CHECKPOINT_CERTIFICATION_PROOF_MISSING")
            val fh=p.optString("final_live_certification_grant_payload_hash_a31").lowercase(Locale.ROOT)
            if (fh.length!=64 || !pf.optString("payload_hash").equals(fh,true)) throw IllegalStateException("A31_CHECKPOINT_CERTIFICATION_PROOF_HASH_MISMATCH")
            val fc=PosOfflineFinalLiveCertificationR617A31.tenderClaimsFromProof(context,pf,p.optLong("created_estimated_server_epoch",0L),p) ?: throw IllegalStateException("A31_CHECKPOINT_CERTIFICATION_PROOF_INVALID")
            if (!fc.optString("final_live_certification_session_id_a31").equals(p.optString("final_live_certification_session_id_a31"),true)) throw IllegalStateException("A31_CHECKPOINT_SESSION_MISMATCH")
        }
        wrapper
    }.getOrNull()

    /**
     * Adding a UUID that is already present, in any letter case, just rewrites the same list. A
     * new UUID at the cap throws instead of evicting an older one.
     */
    private fun addIndex(context: Context, uuid: String) {
        val ids=readIndexStrict(context); var exists=false; for (i in 0 until ids.length()) if (ids.optString(i).equals(uuid,true)) { exists=true; break }; if (!exists) { if (ids.length()>=MAX_ATTEMPTS) throw IllegalStateException("A22_CHECKPOINT_CAPACITY_REACHED_NO_AUTO_EVICTION"); ids.put(uuid) }
        PosOfflineSecureDatabaseR617A3.putSecureJson(context,INDEX_KEY,JSONObject().put("schema_version",SCHEMA_VERSION).put("uuids",ids))
    }

    /**
     * A missing index counts as empty. A wrong schema, missing list, more than MAX_ATTEMPTS
     * entries, an invalid UUID or a duplicate all throw, and that is what marks the index as
     * failed for safetyGate.
     */
    private fun readIndexStrict(context: Context): JSONArray {
        val wrapper=PosOfflineSecureDatabaseR617A3.readSecureJson(context,INDEX_KEY) ?: return JSONArray()
        if (wrapper.optInt("schema_version",-1)!=SCHEMA_VERSION) throw IllegalStateException("A22_CHECKPOINT_INDEX_SCHEMA_INVALID")
        val source=wrapper.optJSONArray("uuids") ?: throw IllegalStateException("A22_CHECKPOINT_INDEX_UUIDS_MISSING")
        if (source.length()>MAX_ATTEMPTS) throw IllegalStateException("A22_CHECKPOINT_INDEX_CAPACITY_INVALID")
        val out=JSONArray(); val seen=HashSet<String>()
        for (i in 0 until source.length()) {
            val id=source.optString(i).lowercase(Locale.ROOT)
            // Java's UUID.fromString also accepts short forms, so the round trip rejects them. For
            // example, "1-2-3-4-5" parses to "00000001-0002-0003-0004-000000000005", which does
            // not match the input.
            if (runCatching { UUID.fromString(id).toString().equals(id,true) }.getOrDefault(false).not()) throw IllegalStateException("A22_CHECKPOINT_INDEX_UUID_INVALID")
            // Duplicates are detected after lowercasing, so IDs that differ only in case count as
            // the same.
            if (!seen.add(id)) throw IllegalStateException("A22_CHECKPOINT_INDEX_DUPLICATE_UUID")
            out.put(id)
        }
        return out
    }

    /**
     * Any error, such as a bad key, bad Base64 or an unsupported algorithm, returns false, and
     * readAttempt treats that as a signature failure.
     */
    private fun verifyDeviceSignature(context: Context, input: String, signatureBase64: String): Boolean = try {
        val descriptor=PosOfflineDeviceKeyStoreR617A2.descriptor(context); val der=pemDer(descriptor.publicKeyPem)
        val key=KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        Signature.getInstance("SHA256withECDSA").apply { initVerify(key); update(input.toByteArray(StandardCharsets.UTF_8)) }.verify(Base64.decode(signatureBase64,Base64.DEFAULT))
    } catch (_:Throwable) { false }

    /**
     * Removes the PEM header and footer lines and all whitespace, then Base64-decodes the rest
     * into the DER bytes for X509EncodedKeySpec.
     */
    private fun pemDer(pem: String): ByteArray = Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"),""),Base64.DEFAULT)
    /**
     * Produces lowercase hex, 64 characters for SHA-256, which matches the length checks applied
     * to stored hashes.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    // Sorted-key JSON serialization so the payload hash and signature are stable.
    private fun canonicalJson(value: Any?): String = when(value){null,JSONObject.NULL->"null";is JSONObject->value.keys().asSequence().map { it.toString() }.toList().sorted().joinToString(",","{","}") { JSONObject.quote(it)+":"+canonicalJson(value.opt(it)) };is JSONArray->(0 until value.length()).joinToString(",","[","]") { canonicalJson(value.opt(it)) };is String->JSONObject.quote(value);is Boolean->if(value)"true" else "false";is Number->value.toString();else->JSONObject.quote(value.toString())}
    /**
     * Turns exception text into a result code. For example, "A22 cart: empty" becomes
     * "A22_CART__EMPTY", and the result is cut to 96 characters.
     */
    private fun String.sanitize(): String = uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"),"_").take(96)
}
