/*
 * Gathers a read-only snapshot of offline history for one account and device from three
 * independent sources: local device data readiness with restore certification, the POS offline
 * order journal with receipt and print records, and driver offline jobs with their recovery state.
 * Each source is read inside runCatching, so one failing source gives a zero or unavailable
 * summary without stopping the others. The device summary must be built before the gate, because
 * the gate takes its restore-pass flag. evidence then flattens a snapshot into a flat JSON record.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object YorenUnifiedOfflineHistoryR617Build45 {
    data class PosSummary(
        val totalOrders: Int,
        val verifiedReceipts: Int,
        val deviceOnly: Int,
        val serverAcked: Int,
        val printAttempts: Int,
        val printSuccess: Int,
        val incompleteRelations: Int,
        val protectedRelations: Int,
        val interruptedPrints: Int
    )
    data class DriverSummary(
        val verifiedJobs: Int,
        val blockedJobs: Int,
        val workflowReady: Int,
        val workflowProtected: Int,
        val completionPending: Int,
        val evidencePending: Int
    )
    data class DeviceSummary(
        val ready: Boolean,
        val code: String,
        val totalRecords: Long,
        val dataBytes: Long,
        val datasetRows: Long,
        val mediaRows: Long,
        val restorePass: Boolean,
        val restoreCreatedAt: String
    )
    data class Snapshot(
        val accountId: Long,
        val deviceId: String,
        val gate: YorenUnifiedOfflineHistoryPolicyR617Build45.Gate,
        val pos: PosSummary,
        val driver: DriverSummary,
        val device: DeviceSummary,
        val serverMutation: Boolean = false,
        val automaticUpload: Boolean = false
    )

    fun load(context: Context): Snapshot {
        val app = context.applicationContext
        /**
         * A negative stored id is clamped to 0, and any id of 0 counts as no account, which yields
         * ACCOUNT_NOT_READY without opening the database.
         */
        val accountId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
            .coerceAtLeast(0L)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        val device = runCatching {
            if (accountId <= 0L) DeviceSummary(false,"ACCOUNT_NOT_READY",0,0,0,0,false,"")
            else OfflineBridgeStore(app).use { store ->
                val db = store.writableDatabase
                val base = YorenDeviceBackupRestoreR617Build29.readiness(app, db, accountId, deviceId)
                val augmented = YorenDatasetGenerationR617Build34.augmentReadiness(app, db, accountId, deviceId, base)
                val local = YorenRestoreCertificationR617Build36(app, store).latestCertification(accountId, deviceId)
                DeviceSummary(
                    ready = augmented.optBoolean("ready", false),
                    code = augmented.optString("code", "LOCAL_DATA_UNAVAILABLE"),
                    totalRecords = augmented.optLong("total_records", 0),
                    dataBytes = augmented.optLong("data_bytes", 0),
                    datasetRows = augmented.optLong("dataset_rows", 0),
                    mediaRows = augmented.optLong("media_rows", 0),
                    restorePass = local?.optString("verification_state") == "VERIFIED_RESTORE_PASS",
                    restoreCreatedAt = local?.optString("created_at")?.orEmpty().orEmpty()
                )
            }
        }.getOrElse { DeviceSummary(false,"LOCAL_DATA_UNAVAILABLE",0,0,0,0,false,"") }
        val pos = runCatching {
            // totalOrders later uses rows.length(), which includes rows skipped below. For
            // example, three rows where one has a blank uuid and one is acked give total 3, acked
            // 1 and device-only 1.
            val rows = PosOfflineOrderJournalR617A5.list(app, 500)
            var verified = 0
            var device = 0
            var acked = 0
            var prints = 0
            var printOk = 0
            for (index in 0 until rows.length()) {
                val row = rows.optJSONObject(index) ?: continue
                val uuid = row.optString("offline_order_uuid")
                if (uuid.isBlank()) continue
                // A receipt counts as verified when its parity record holds a payload object.
                if (PosOfflineReceiptParityR617A18.read(app, uuid)?.optJSONObject("payload") != null) verified++
                if (row.optBoolean("server_ack_trusted", false)) acked++ else device++
                val ledger = PosOfflinePrintLedgerR617Build40.aggregateSummary(app, uuid)
                prints += ledger.optInt("attempt_count", 0)
                printOk += ledger.optInt("success_count", 0)
            }
            val recovery = PosOfflineCrashRecoveryR617Build41.snapshot(app)
            PosSummary(
                rows.length(), verified, device, acked, prints, printOk,
                recovery.optInt("incomplete_relations", 0),
                recovery.optInt("blocked_protected", 0),
                recovery.optInt("interrupted_print_requires_explicit_reprint", 0)
            )
        }.getOrElse { PosSummary(0,0,0,0,0,0,0,0,0) }
        val driver = runCatching {
            val repository = YorenDriverOfflineRepositoryR617Build43(app)
            // The finally block closes the repository even when load throws.
            val jobs = try { repository.load() } finally { repository.close() }
            val recovery = YorenDriverOfflineRecoveryR617Build44.snapshot(app)
            DriverSummary(
                jobs.jobs.size,
                jobs.blockedRecords,
                recovery.optInt("workflow_ready", 0),
                recovery.optInt("workflow_protected", 0),
                recovery.optInt("completion_pending_reconciliation", 0),
                recovery.optInt("evidence_notes_pending", 0)
            )
        }.getOrElse { DriverSummary(0,0,0,0,0,0) }
        /**
         * If the device summary fell back, restorePass is false when it reaches the gate.
         */
        val gate = YorenUnifiedOfflineHistoryPolicyR617Build45.gate(accountId, deviceId, device.restorePass)
        return Snapshot(accountId, deviceId, gate, pos, driver, device)
    }

    /**
     * Exports only a subset of the snapshot. Server-acked, print and relation counts are left out.
     */
    @Throws(JSONException::class)
    fun evidence(snapshot: Snapshot): JSONObject = JSONObject()
        .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX45_UNIFIED_OFFLINE_HISTORY_DEVICE_ARCHIVE")
        .put("account_id", snapshot.accountId)
        .put("device_id", snapshot.deviceId)
        .put("gate_code", snapshot.gate.code)
        .put("pos_orders", snapshot.pos.totalOrders)
        .put("pos_verified_receipts", snapshot.pos.verifiedReceipts)
        .put("pos_device_only", snapshot.pos.deviceOnly)
        .put("driver_jobs", snapshot.driver.verifiedJobs)
        .put("driver_completion_pending_reconciliation", snapshot.driver.completionPending)
        .put("driver_evidence_pending", snapshot.driver.evidencePending)
        .put("device_data_ready", snapshot.device.ready)
        .put("device_data_code", snapshot.device.code)
        .put("restore_pass", snapshot.device.restorePass)
        .put("server_mutation", false)
        .put("automatic_upload", false)
}
