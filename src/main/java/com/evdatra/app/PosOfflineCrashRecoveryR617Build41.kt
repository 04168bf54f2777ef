/*
 * Runs and records a local crash-recovery pass over offline POS orders and table drafts. recover
 * takes an audit, runs the A22 recovery and then the upload-queue reconcile, audits again, and
 * stores the combined before/after evidence under one secure key and as an event. Each step is
 * wrapped so that a failure becomes an error object instead of throwing. snapshot returns a fresh
 * audit with the last stored evidence attached. audit classifies each operational journal order by
 * its tender, receipt and upload records and by its print ledger, then adds a draft audit; every
 * report sets the automatic print and upload flags to false.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineCrashRecoveryR617Build41 {
    const val SCHEMA_VERSION = 41
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX41_POS_OFFLINE_HISTORY_CRASH_RECOVERY"
    private const val LAST_EVIDENCE_KEY = "build41.pos.recovery.last"

    /**
     * Callers of recover are serialized on this object's monitor, so two passes cannot interleave
     * their audits and evidence writes.
     */
    @Synchronized
    fun recover(context: Context): JSONObject {
        val app = context.applicationContext
        // This audit is taken before any recovery step runs, so the stored evidence can compare
        // incomplete counts before and after.
        val before = audit(app)
        // A thrown error becomes a code through safeCode; for example, the message "disk full"
        // becomes "DISK_FULL".
        val a22 = runCatching { PosOfflineRecoveryR617A22.recover(app) }
            .getOrElse { JSONObject().put("error", safeCode(it.message ?: it.javaClass.simpleName)) }
        // The queue reconcile runs after the A22 recovery, and it still runs if that recovery
        // failed.
        val queue = runCatching { PosOfflineDurableUploadQueueR617A19.reconcile(app) }
            .getOrElse { JSONObject().put("ok", false).put("code", safeCode(it.message ?: it.javaClass.simpleName)) }
        val after = audit(app)
        val result = JSONObject()
            .put("release", RELEASE)
            .put("schema_version", SCHEMA_VERSION)
            .put("before", before)
            .put("a22_recovery", a22)
            .put("queue_reconcile", queue)
            .put("after", after)
            .put("automatic_print_allowed", false)
            .put("automatic_server_upload_allowed", false)
            .put("pending_auto_delete_allowed", false)
            .put("paid_local_auto_delete_allowed", false)
            .put("completed_wall_ms", System.currentTimeMillis())
        // A failed evidence write is ignored, and the result is still returned. This key is the
        // one that snapshot reads back.
        runCatching { PosOfflineSecureDatabaseR617A3.putSecureJson(app, LAST_EVIDENCE_KEY, result) }
        runCatching {
            // The counts fall back to -1 when the audit lacks them. For example, the error branch
            // of audit has no incomplete_relations, so before_incomplete is recorded as -1.
            PosOfflineSecureDatabaseR617A3.recordEvent(
                app,
                "BUILD41_POS_RECOVERY_FINISHED",
                JSONObject()
                    .put("before_incomplete", before.optInt("incomplete_relations", -1))
                    .put("after_incomplete", after.optInt("incomplete_relations", -1))
                    .put("after_blocked", after.optInt("blocked_protected", -1))
                    .put("automatic_server_upload_allowed", false)
                    .put("automatic_print_allowed", false)
            )
        }
        return result
    }

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val current = audit(app)
        // A read failure or missing evidence yields null, and then last_recovery is simply left
        // out.
        val previous = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, LAST_EVIDENCE_KEY) }.getOrNull()
        if (previous != null) current.put("last_recovery", previous)
        return current
    }

    fun audit(context: Context): JSONObject {
        // If anything in the audit throws, the fallback object reports audit_ok false and
        // blocked_protected 1. A failed audit therefore counts as blocked rather than clean.
        return runCatching {
            val app = context.applicationContext
            // Only the orders returned by the journal list with limit 500 are examined.
            val orders = PosOfflineOrderJournalR617A5.list(app, 500)
            var operational = 0
            var complete = 0
            var incomplete = 0
            var blocked = 0
            var base = 0
            var tender = 0
            var receipt = 0
            var interruptedPrint = 0
            val recentOrders = JSONArray()
            for (index in 0 until orders.length()) {
                val order = orders.optJSONObject(index) ?: continue
                val payload = order.optJSONObject("payload") ?: continue
                // Orders without the operational_required_a17 flag, or entries lacking an object
                // or payload, add to no count.
                if (!payload.optBoolean("operational_required_a17", false)) continue
                operational += 1
                // The uuid is lowercased with Locale.ROOT, so the tender, receipt and queue
                // lookups use one case form on any device locale.
                val uuid = order.optString("offline_order_uuid").lowercase(Locale.ROOT)
                val tenderResult = PosOfflineOperationalTenderR617A17.read(app, uuid)
                val receiptResult = PosOfflineReceiptParityR617A18.read(app, uuid)
                val uploadEntry = PosOfflineDurableUploadQueueR617A19.entry(app, uuid)
                // The first argument is true because the order itself exists in the journal. The
                // other three flags are whether each related record was found.
                val state = PosOfflineRecoveryPolicyR617Build41.relationState(true, tenderResult != null, receiptResult != null, uploadEntry != null)
                when (state) {
                    PosOfflineRecoveryPolicyR617Build41.RelationState.COMPLETE -> complete += 1
                    // Every non-complete state increments incomplete and exactly one bucket, so
                    // incomplete equals blocked + base + tender + receipt over these orders.
                    PosOfflineRecoveryPolicyR617Build41.RelationState.BLOCKED_PROTECTED -> { incomplete += 1; blocked += 1 }
                    PosOfflineRecoveryPolicyR617Build41.RelationState.RECOVERABLE_AFTER_BASE -> { incomplete += 1; base += 1 }
                    PosOfflineRecoveryPolicyR617Build41.RelationState.RECOVERABLE_AFTER_TENDER -> { incomplete += 1; tender += 1 }
                    PosOfflineRecoveryPolicyR617Build41.RelationState.RECOVERABLE_AFTER_RECEIPT -> { incomplete += 1; receipt += 1 }
                }
                val ledger = PosOfflinePrintLedgerR617Build40.aggregateSummary(app, uuid)
                val printArray = JSONArray()
                // return@forEach skips a paper with no summary and moves on to the next paper; it
                // does not end the loop.
                listOf("k58", "k80").forEach { paper ->
                    val summary = ledger.optJSONObject(paper) ?: return@forEach
                    val printState = summary.optString("state")
                    val action = PosOfflineRecoveryPolicyR617Build41.printRecoveryAction(printState, summary.optInt("success_count", 0))
                    // Counting is per paper, so one order interrupted on both k58 and k80 adds 2.
                    if (action == "INTERRUPTED_PRINT_REQUIRE_EXPLICIT_REPRINT") interruptedPrint += 1
                    printArray.put(JSONObject().put("paper", paper.uppercase(Locale.ROOT)).put("state", printState).put("action", action))
                }
                // The recent list stops at 50 entries, but the counters keep covering every order.
                if (recentOrders.length() < 50) {
                    recentOrders.put(JSONObject()
                        .put("offline_order_uuid", uuid)
                        .put("device_sequence", order.optLong("device_sequence"))
                        .put("relation_state", state.name)
                        .put("server_ack_trusted", order.optBoolean("server_ack_trusted", false))
                        .put("payment_local_status", tenderResult?.optJSONObject("payload")?.optString("payment_local_status").orEmpty())
                        .put("print", printArray))
                }
            }
            // The A22 blocked count is added only to blocked_protected. For example, 2 local + 3
            // from A22 gives 5, while incomplete_relations stays local.
            val a22 = PosOfflineRecoveryR617A22.recoverySnapshot(app)
            JSONObject()
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
                .put("app_version_code", 689)
                .put("operational_orders", operational)
                .put("complete_relations", complete)
                .put("incomplete_relations", incomplete)
                .put("blocked_protected", blocked + a22.optInt("blocked_protected", 0))
                .put("recoverable_after_base", base)
                .put("recoverable_after_tender", tender)
                .put("recoverable_after_receipt", receipt)
                .put("interrupted_print_requires_explicit_reprint", interruptedPrint)
                .put("a22", a22)
                .put("drafts", draftAudit(app))
                .put("recent", recentOrders)
                .put("automatic_print_allowed", false)
                .put("automatic_server_upload_allowed", false)
                .put("pending_auto_delete_allowed", false)
                .put("paid_local_auto_delete_allowed", false)
                .put("reboot_recovery_scheduler", "BUILD41_WORKMANAGER_PERSISTED_LOCAL_ONLY")
        }.getOrElse { error ->
            JSONObject()
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
                .put("audit_ok", false)
                .put("blocked_protected", 1)
                .put("error", safeCode(error.message ?: error.javaClass.simpleName))
                .put("automatic_print_allowed", false)
                .put("automatic_server_upload_allowed", false)
        }
    }

    private fun draftAudit(context: Context): JSONObject {
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: return JSONObject().put("state", "NO_VERIFIED_SNAPSHOT")
        val storeId = snapshot.optLong("store_id", 0L)
        val salePointId = snapshot.optLong("sale_point_id", 0L)
        // Both ids must be positive; a missing id defaults to 0 and is reported as an invalid
        // scope.
        if (storeId <= 0L || salePointId <= 0L) return JSONObject().put("state", "SNAPSHOT_SCOPE_INVALID")
        val index = PosOfflineParityDraftR617Build38.loadIndex(context, storeId, salePointId)
        // Table ids come from dataset.pos_tables, falling back to a top-level pos_tables. Missing
        // ids (-1) are dropped, and 0 is always added, so table 0 always counts as known.
        val knownTables = sortedSetOf<Long>().apply {
            val dataset = snapshot.optJSONObject("dataset")
            val tables = dataset?.optJSONArray("pos_tables") ?: snapshot.optJSONArray("pos_tables") ?: JSONArray()
            for (position in 0 until tables.length()) {
                val id = tables.optJSONObject(position)?.optLong("id", -1L) ?: -1L
                if (id >= 0L) add(id)
            }
            add(0L)
        }
        var recoverable = 0
        var protected = 0
        val details = JSONArray()
        // Sorting by table id keeps the details array in a stable order between runs.
        index.quantities.toSortedMap().forEach { (tableId, quantity) ->
            val draft = PosOfflineParityDraftR617Build38.load(context, PosOfflineParityDraftR617Build38.Scope(storeId, salePointId, tableId))
            // A draft that fails to load passes a null quantity count to the policy.
            val state = PosOfflineRecoveryPolicyR617Build41.draftState(quantity, draft?.quantityCount(), knownTables.contains(tableId))
            // Any state other than DRAFT_RECOVERABLE counts as protected.
            if (state == "DRAFT_RECOVERABLE") recoverable++ else protected++
            details.put(JSONObject().put("table_id", tableId).put("index_quantity", quantity).put("loaded_quantity", draft?.quantityCount() ?: JSONObject.NULL).put("state", state))
        }
        // The state is READY only when no draft is protected, so an empty index also yields READY
        // with zero counts.
        return JSONObject()
            .put("state", if (protected == 0) "READY" else "PROTECTED_REVIEW_REQUIRED")
            .put("active_table_id", index.activeTableId)
            .put("recoverable_drafts", recoverable)
            .put("protected_drafts", protected)
            .put("automatic_draft_delete_allowed", false)
            .put("details", details)
    }

    /**
     * Runs of characters outside A-Z, 0-9 and _ collapse to one underscore before trimming. For
     * example, "Queue: timeout!" becomes "QUEUE_TIMEOUT". The result is cut to 96 chars, and input
     * with nothing left, such as "!!!", gets the fallback code.
     */
    private fun safeCode(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "BUILD41_RECOVERY_FAILED" }
}
