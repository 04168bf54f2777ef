/*
 * Builds the offline point-of-sale operations status for this stage and decides when periodic
 * background jobs are due. reconcileLocal and runSafeCleanup delegate to the queue, sync, recovery
 * and lifecycle components, then call snapshot to gather state. snapshot merges readiness, clock,
 * parity, queue, sync, storage and health results into one flat JSON report, and falls back to a
 * fail-closed report if any step throws. The periodicXDue and markXRun pairs share one secure
 * coordinator record that holds the boot count and elapsed-realtime marks, so run timing survives
 * process restarts but resets across reboots.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PosOfflineOperationsCenterR617Fix14 {
    /**
     * Release and stage labels written into every snapshot and coordinator record, including the
     * failure fallback.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_READINESS_SYNC_PERFORMANCE_OPERATIONAL_CLOSURE_R617_FIX14"
    const val STAGE = "R617-FIX14"
    const val SCHEMA_VERSION = 14
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Secure-storage key of the single coordinator record that all three periodic jobs read and
     * write.
     */
    private const val RECORD_COORDINATOR = "fix14.operations.coordinator"

    /**
     * Minimum elapsed-realtime gaps between job runs, in milliseconds; A29 picks the shorter or
     * longer gap from the upload queue state.
     */
    private val A27_MIN_KICK_MS = TimeUnit.HOURS.toMillis(1)
    private val A28_MIN_KICK_MS = TimeUnit.HOURS.toMillis(12)
    private val A29_ACTIVE_QUEUE_MIN_KICK_MS = TimeUnit.MINUTES.toMillis(30)
    private val A29_IDLE_MIN_KICK_MS = TimeUnit.HOURS.toMillis(6)
    private val A30_MIN_KICK_MS = TimeUnit.HOURS.toMillis(1)

    /**
     * Outcome of a refresh: a pass flag, a status code and optional JSON details, which default to
     * an empty object.
     */
    data class RefreshResult(
        val ok: Boolean,
        val code: String,
        val details: JSONObject = JSONObject()
    )

    /**
     * Switches to the IO dispatcher and returns a failed result with the app-version-mismatch
     * code; it reads or writes no stores.
     */
    suspend fun refreshAll(context: Context): RefreshResult = withContext(Dispatchers.IO) {
        context.applicationContext
        RefreshResult(false, "FIX14_APP_VERSION_MISMATCH")
    }

    /**
     * Runs queue, sync and recovery reconciliation in that order; any exception they throw is
     * caught by runCatching and turned into a failed result.
     */
    @Throws(JSONException::class)
    fun reconcileLocal(context: Context): JSONObject {
        return runCatching {
            val app = context.applicationContext
            val queue = PosOfflineDurableUploadQueueR617A19.reconcile(app)
            val sync = PosOfflineReconnectSyncR617A20.reconcileLocal(app)
            val recovery = PosOfflineSyncRecoveryR617A29.reconcileMetadata(app)
            JSONObject()
                .put("ok", queue.optBoolean("ok", true) && sync.optBoolean("ok", true) && recovery.optBoolean("ok", false))
                .put("code", if (recovery.optBoolean("ok", false)) "FIX14_LOCAL_RECONCILE_PASS" else "FIX14_LOCAL_RECONCILE_REVIEW_REQUIRED")
                .put("queue_code", queue.optString("code"))
                .put("sync_code", sync.optString("code"))
                .put("recovery_code", recovery.optString("code"))
                .put("pending_auto_delete_allowed", false)
                .put("production_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
                .also { snapshot(app) }
        }.getOrElse { error ->
            JSONObject().put("ok", false).put("code", sanitize(error.message ?: "FIX14_LOCAL_RECONCILE_FAILED")).put("production_import_enabled", false).put("automatic_sync_enabled", false)
        }
    }

    /**
     * Not wrapped in runCatching: an exception from the lifecycle run or from building the JSON
     * reaches the caller.
     */
    fun runSafeCleanup(context: Context): JSONObject {
        val app = context.applicationContext
        val result = PosOfflineLifecycleR617A28.runLifecycle(app)
        // The snapshot is taken after cleanup so that it reflects the deleted orders; its return
        // value is unused.
        snapshot(app)
        return JSONObject()
            .put("ok", result.ok)
            .put("code", result.code)
            .put("deleted_acked_orders", result.deletedOrders)
            .put("protected_orders", result.protectedOrders)
            .put("pending_auto_delete_allowed", false)
            .put("sequence_reset_allowed", false)
    }

    /**
     * Reads every component in sequence and flattens the results into one report; if any read
     * throws, the getOrElse branch returns a minimal fail-closed report with checkout disabled.
     */
    fun snapshot(context: Context): JSONObject {
        return runCatching {
            val app = context.applicationContext
            val snapshot = PosOfflineStartupGateR617Fix6.inspectLocal(app)
            val status = PosOfflineClockGuardR617A3.evaluate(app)
            val continuity = PosOfflineAuthorityContinuityR617Fix13.evaluate(app, status)
            val parity = PosOfflineSnapshotDataParityR617Fix9.evaluate(app)
            val functional = PosOfflineFunctionalAuthorityR617Fix8.evaluate(app)
            val queue = PosOfflineDurableUploadQueueR617A19.snapshot(app)
            val sync = PosOfflineReconnectSyncR617A20.snapshot(app)
            val recovery = PosOfflineSyncRecoveryR617A29.snapshot(app, false)
            val storage = PosOfflineLifecycleR617A28.storageSnapshot(app)
            val a30 = PosOfflineObservabilityR617A30.latestHealth(app)
            val a30Payload = a30.optJSONObject("payload") ?: JSONObject()
            val metrics = a30Payload.optJSONObject("metrics") ?: JSONObject()
            val a26 = PosOfflineReadinessR617A26.status(app)
            val fix12 = PosOfflineExactUuidSyncR617Fix12.status(app)
            val fix15 = PosOfflineFinalFreezeR617Fix15.status(app)
            val autoStopLatched = PosOfflineObservabilityR617A30.autoAbortLatched(app)
            // Offline checkout needs the startup gate, functional authority, data parity and
            // continuity all to pass, and the auto-abort latch to be clear.
            val checkoutAllowed = snapshot.checkoutAuthorized && functional.ok && parity.ok && continuity.ok && !autoStopLatched
            val pending = queue.optInt("pending", 0)
            val syncing = queue.optInt("syncing", 0)
            val expired = queue.optInt("expired_not_imported", 0)
            val protectedPaid = queue.optInt("paid_local_not_acked_protected", 0)
            val syncWaiting = sync.optInt("waiting", 0)
            val transferPending = sync.optInt("transfer_pending_reconciliation", 0)
            val authRequired = sync.optInt("auth_required", 0)
            val syncManual = sync.optInt("manual_review", 0)
            val recoveryCounts = recovery.optJSONObject("classification_counts") ?: JSONObject()
            // Counts of absent classification keys default to 0, so a missing
            // classification_counts object gives a total of 0.
            val recoveryReview = recoveryCounts.optInt("MANUAL_REVIEW") +
                recoveryCounts.optInt("RETENTION_EXPIRED_MANUAL_REVIEW") +
                recoveryCounts.optInt("ATTEMPT_LIMIT_MANUAL_REVIEW") +
                recoveryCounts.optInt("PROTECTED_UNKNOWN")
            // paid_local_not_acked_protected is not in this sum. For example pending 0, syncing 0
            // and manual_review 1 give true, which selects the pending-protected state unless
            // certification sync is authorized.
            val pendingProtected = pending + syncing + expired + syncWaiting + transferPending + authRequired + syncManual > 0
            val state = "APP_VERSION_MISMATCH"
            // Certification authorization takes precedence over the pending check, so the armed
            // state is reported even while protected work is waiting.
            val syncState = if (fix12.optBoolean("certification_sync_authorized", false)) "CERTIFICATION_EXACT_UUID_ARMED" else if (pendingProtected) "PENDING_PROTECTED_DISARMED" else "NO_PENDING_WORK_DISARMED"
            // Only the first 12 startup-gate blockers are copied, which keeps the report size
            // bounded.
            val blockers = JSONArray().also { list ->
                snapshot.blockers.take(12).forEach { list.put(it) }
            }
            // Any failure in the storage admission check is read as not ready, not as a snapshot
            // failure.
            val storageReady = runCatching { PosOfflineLifecycleR617A28.storageAdmissionReady(app) }.getOrDefault(false)
            JSONObject()
                .put("release", RELEASE)
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("app_version_code", 689)
                .put("readiness_state", state)
                .put("sync_state", syncState)
                .put("offline_checkout_ready", checkoutAllowed)
                .put("read_only_local_data_ready", snapshot.ready)
                .put("fix8_authority_ready", functional.ok)
                .put("fix8_code", functional.code)
                .put("fix9_dataset_ready", parity.ok)
                .put("fix9_code", parity.code)
                .put("fix13_continuity_ready", continuity.ok)
                .put("fix13_code", continuity.code)
                .put("fix15_final_freeze_ready", fix15.optBoolean("ok", false))
                .put("fix15_code", fix15.optString("code"))
                .put("clock_state", status.state)
                .put("clock_trusted", status.trusted)
                .put("clock_revalidation_required", status.revalidationRequired)
                .put("offline_remaining_seconds", status.remainingSeconds.coerceAtLeast(0))
                .put("offline_deadline_epoch", status.offlineDeadlineEpoch.coerceAtLeast(0))
                .put("store_id", snapshot.storeId)
                .put("sale_point_id", snapshot.salePointId)
                .put("product_count", snapshot.productCount)
                .put("category_count", snapshot.categoryCount)
                .put("table_count", snapshot.tableCount)
                .put("snapshot_generated_at_epoch", snapshot.generatedAtEpoch)
                .put("pending_queue", pending)
                .put("syncing_queue", syncing)
                .put("expired_not_imported", expired)
                .put("paid_local_not_acked_protected", protectedPaid)
                .put("sync_waiting", syncWaiting)
                .put("transfer_pending_reconciliation", transferPending)
                .put("auth_required", authRequired)
                .put("manual_review", syncManual)
                .put("recovery_manual_or_protected", recoveryReview)
                .put("a30_health_state", a30Payload.optString("health_state", "NO_HEALTH_SNAPSHOT"))
                .put("a30_auto_abort_latched", autoStopLatched)
                .put("storage_local_bytes", storage.optLong("pos_local_bytes", -1))
                .put("storage_free_bytes", storage.optLong("filesystem_available_bytes", -1))
                .put("storage_protected_workflow_entries", storage.optLong("protected_workflow_entries", 0L))
                .put("storage_admission_ready", storageReady)
                .put("secure_db_ready", metrics.optBoolean("secure_db_ready", false))
                .put("readiness_status_code", a26.optString("code"))
                .put("readiness_status_state", a26.optString("state"))
                .put("normal_app_670_production_sync", false)
                .put("production_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
                .put("voucher_offline_enabled", false)
                .put("tracked_variant_stock_offline_enabled", false)
                .put("transfer_auto_confirm_enabled", false)
                .put("pending_auto_delete_allowed", false)
                .put("sequence_reset_allowed", false)
                .put("blockers", blockers)
                .put("contains_customer_data", false)
                .put("contains_driver_data", false)
                .put("contains_product_rows", false)
                .put("contains_order_uuid", false)
                .put("contains_order_amount", false)
                .put("captured_elapsed_ms", SystemClock.elapsedRealtime())
                .put("captured_wall_ms_observational", System.currentTimeMillis())
        }.getOrElse { error ->
            JSONObject()
                .put("release", RELEASE)
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("readiness_state", "SNAPSHOT_FAILED")
                .put("sync_state", "FAIL_CLOSED")
                .put("offline_checkout_ready", false)
                .put("code", sanitize(error.message ?: error.javaClass.simpleName))
                .put("production_import_enabled", false)
                .put("automatic_sync_enabled", false)
        }
    }

    @Synchronized
    fun afterReadinessRefresh(context: Context) {
        // Intentionally does nothing beyond resolving the application context.
        context.applicationContext
    }

    fun periodicA27Due(context: Context): Boolean {
        val app = context.applicationContext
        return periodicDue(app, "a27_run_elapsed_ms", A27_MIN_KICK_MS)
    }

    /**
     * A job is due sooner when upload work is outstanding. For example pending 2 gives the
     * 30-minute gap and all counts at 0 give the 6-hour gap.
     */
    fun periodicA29Due(context: Context): Boolean {
        val app = context.applicationContext
        // If the queue snapshot throws, the empty object gives 0 work, so the longer idle gap is
        // used.
        val queue = runCatching { PosOfflineDurableUploadQueueR617A19.snapshot(app) }.getOrDefault(JSONObject())
        val protectedWork = queue.optInt("pending", 0) + queue.optInt("syncing", 0) + queue.optInt("expired_not_imported", 0) + queue.optInt("paid_local_not_acked_protected", 0)
        val minimum = if (protectedWork > 0) A29_ACTIVE_QUEUE_MIN_KICK_MS else A29_IDLE_MIN_KICK_MS
        return periodicDue(app, "a29_run_elapsed_ms", minimum)
    }

    fun periodicA30Due(context: Context): Boolean {
        val app = context.applicationContext
        return periodicDue(app, "a30_run_elapsed_ms", A30_MIN_KICK_MS)
    }

    /**
     * The mark functions record a job run under its own key and return a failed Result if the
     * secure read or write throws.
     */
    fun markA27Run(context: Context): Result<Unit> {
        val app = context.applicationContext
        return markRun(app, "a27_run_elapsed_ms")
    }

    fun markA29Run(context: Context): Result<Unit> {
        val app = context.applicationContext
        return markRun(app, "a29_run_elapsed_ms")
    }

    fun markA30Run(context: Context): Result<Unit> {
        val app = context.applicationContext
        return markRun(app, "a30_run_elapsed_ms")
    }

    // A missing record, another boot, or elapsed time going backwards makes the run due.
    private fun periodicDue(context: Context, key: String, minimum: Long): Boolean = runCatching {
        // elapsedRealtime is monotonic within one boot, which is why the record also stores the
        // boot count to check against.
        val now = SystemClock.elapsedRealtime()
        val boot = PosOfflineClockGuardR617A3.bootCount(context)
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context, RECORD_COORDINATOR) ?: return@runCatching true
        if (record.optInt("boot_count", Int.MIN_VALUE) != boot || now < record.optLong("last_elapsed_ms", 0L)) return@runCatching true
        val last = record.optLong(key, 0L)
        // A key with no mark is due. Example: last 1,000,000, now 4,600,000 and a one-hour minimum
        // give a gap of 3,600,000, which equals the minimum, so the job is due.
        last <= 0L || now - last >= minimum
    }.getOrDefault(true)

    @Synchronized
    private fun markRun(context: Context, key: String): Result<Unit> {
        return runCatching {
        val now = SystemClock.elapsedRealtime()
        val old = PosOfflineSecureDatabaseR617A3.readSecureJson(context, RECORD_COORDINATOR) ?: JSONObject()
        // Copying through toString keeps the other jobs' keys. boot_count and last_elapsed_ms are
        // rewritten on every mark, so they come from whichever job marked most recently.
        val next = JSONObject(old.toString())
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("boot_count", PosOfflineClockGuardR617A3.bootCount(context))
            .put("last_elapsed_ms", now)
            .put(key, now)
            .put("contains_customer_data", false)
            .put("contains_driver_data", false)
            .put("contains_order_uuid", false)
            .put("business_write_allowed", false)
            .put("production_import_enabled", false)
            .put("automatic_sync_enabled", false)
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD_COORDINATOR, next)
        }
    }

    private fun lastRun(sameBoot: Boolean, old: JSONObject, key: String): Long = if (sameBoot) old.optLong(key, 0L) else 0L
    private fun isDue(now: Long, sameBoot: Boolean, old: JSONObject, key: String, min: Long): Boolean = lastRun(sameBoot, old, key) <= 0L || now - lastRun(sameBoot, old, key) >= min

    /**
     * Builds a Vietnamese duration label that shows only the two largest units. For example 90,061
     * seconds gives 1 day and 1 hour (ngày, giờ) and omits the 1 minute.
     */
    fun formatRemaining(seconds: Long): String {
        if (seconds <= 0L) return "0 phút"
        val days = seconds / 86_400L
        val hours = (seconds % 86_400L) / 3_600L
        val minutes = (seconds % 3_600L) / 60L
        return when {
            days > 0L -> "$days ngày $hours giờ"
            hours > 0L -> "$hours giờ $minutes phút"
            else -> "${minutes.coerceAtLeast(1L)} phút"
        }
    }

    /**
     * The input is in epoch seconds and is converted to milliseconds; formatting uses the device's
     * default locale and time zone, and any error gives "-".
     */
    fun formatEpoch(epochSeconds: Long): String {
        if (epochSeconds <= 0L) return "-"
        return runCatching {
            val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
            formatter.format(Date(epochSeconds * 1000L))
        }.getOrDefault("-")
    }

    /**
     * Turns free text into a status code. For example "disk full: io" becomes DISK_FULL_IO,
     * because each run of other characters, non-ASCII letters included, collapses to one
     * underscore; edge underscores are then trimmed and the result is cut to 96 characters.
     */
    private fun sanitize(value: String): String = value
        .uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9_]+"), "_")
        .trim('_')
        .take(96)
        .ifBlank { "FIX14_FAILED" }
}
