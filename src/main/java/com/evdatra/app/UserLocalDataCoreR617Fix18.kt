/*
 * Keeps one user's device-local data in a single SQLite database, and every table is keyed or
 * filtered by user id. Server bundles are staged under a bundle id and switched in by commit,
 * which repoints the user's head and drops the previous bundle's rows. Reads see the active bundle
 * plus the store-public auxiliary bundle, and an overlay edit of a key takes precedence in
 * effectiveRecord. Journaled mutations land in outbound_ops; a POS cash order also gets a
 * pos_orders row, a durable history row and, when its contract builds, an import envelope, which
 * later verified acks and dry-run receipts update. Cloud history is fetched page by page under a
 * checkpoint, then completed, bound to a manifest and published into durable_history, after which
 * deltas are merged; multi-row writes go through tx so each call commits or rolls back whole.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617 FIX18 local data core: the SQLite store of the signed-in user's own data on this device.
 *
 * Holds the active local bundle (records staged per bundle and switched in by one commit), the
 * page's local overlay edits, the preprocessed outbound journal, local POS orders with their
 * server-import state, the durable order/trip history and its cloud sync checkpoints. Every row
 * is scoped by user id. Nothing here talks to the server.
 */
object UserLocalDataCoreR617Fix18 {
    const val RELEASE = "YOREN_APP_LOCAL_DATA_CORE_R617_FIX18"
    const val DB_NAME = "yoren_user_local_core_fix18.db"
    /**
     * The helper opens the file at this version and runtimeRecoverySchemaProbeFix71 compares the
     * open database's version with it; raising it makes Helper.onUpgrade re-run the CREATE IF NOT
     * EXISTS list.
     */
    const val DB_VERSION = 17
    /**
     * Tag put on LocalRecord values read from local_records by bundleRecord, so callers can tell
     * bundle rows from overlay and history rows.
     */
    const val SOURCE_BUNDLE = "LOCAL_BUNDLE"
    /**
     * Tag put on LocalRecord values read from local_overlay by overlayRecord.
     */
    const val SOURCE_OVERLAY = "LOCAL_OVERLAY"
    /**
     * Value written into durable_history.source for server history; publishVerifiedHistorySync
     * deletes only rows carrying it, so POS history rows written under another source survive a
     * publish.
     */
    const val SOURCE_CLOUD_HISTORY = "FIX24_CLOUD_HISTORY"
    /**
     * Row cap of activeRecords when the caller gives none.
     */
    private const val DEFAULT_LIMIT = 500
    /**
     * Bundle id reserved for the store-public snapshot: beginOrResumeStaging refuses it, so it can
     * never become the active bundle and commit never deletes its rows.
     */
    private const val STORE_PUBLIC_AUX_BUNDLE = "fix81-store-public-snapshot-v1"
    /**
     * Used at once as transport domain, domain and canonical key of the single snapshot row, so
     * the snapshot always replaces itself.
     */
    private const val STORE_PUBLIC_SNAPSHOT_KEY = "fix81:store_public_snapshot"
    /**
     * Every id here is merged into active reads by activeWhere, behind the active bundle's own
     * rows.
     */
    private val AUX_BUNDLES = listOf(STORE_PUBLIC_AUX_BUNDLE)
    /**
     * Only lowercase hex matches, so every caller lowercases a hash before testing it; sha256
     * below produces exactly this form.
     */
    private val SHA256 = Regex("[0-9a-f]{64}")
    /**
     * Ack states that applyVerifiedPosImportAck never overwrites with a different result and that
     * the import queue skips; SERVER_IMPORT_RETRY_WAIT is left out so a retried order can still
     * move on.
     */
    private val TERMINAL_IMPORT_ACK_STATES = setOf("SERVER_IMPORT_ACKED", "SERVER_IMPORT_REJECTED", "SERVER_IMPORT_CONFLICT_REVIEW", "SERVER_IMPORT_STALE_AUTHORITY")

    /**
     * One row shape for three sources: bundle rows (bundleRecord), overlay edits (overlayRecord)
     * and durable history (historyRecord). deleted is true only for bundle rows with a positive
     * deleted_epoch, and localState is empty for bundle rows.
     */
    data class LocalRecord(
        val transportDomain: String,
        val domain: String,
        val canonicalKey: String,
        val entityId: String,
        val storeId: Long,
        val payloadJson: String,
        val payloadHash: String,
        val deleted: Boolean,
        val serverUpdatedEpoch: Long,
        val source: String,
        val localState: String = "",
    )

    /**
     * ready is true exactly when the stored head names a non-blank bundle; recordCount is counted
     * afresh from the visible rows rather than taken from the stored record_count.
     */
    data class Head(
        val userId: Long,
        val activeBundleId: String,
        val bundleFingerprint: String,
        val manifestHash: String,
        val recordCount: Long,
        val ready: Boolean,
    )

    /**
     * ready is always true on a returned result; a failed commit throws instead of returning.
     */
    data class CommitResult(val ready: Boolean, val bundleFingerprint: String, val recordCount: Int)

    /**
     * eventUuid is a fresh random id per call, and localState follows the authority class given to
     * applyLocalMutation.
     */
    data class LocalMutationResult(val eventUuid: String, val canonicalKey: String, val localState: String, val syncState: String)

    /**
     * The wire fields are empty and "NO_WIRE_ENVELOPE" when no outbound wire envelope could be
     * built for the mutation.
     */
    data class PreprocessedMutationResult(
        val operationUuid: String,
        val deviceSequence: Long,
        val payloadSha256: String,
        val envelopeSha256: String,
        val localState: String,
        val syncState: String,
        val eligibilityState: String,
        val wireEnvelopeSha256: String,
        val wireState: String,
    )

    /**
     * retentionMissing counts history rows of either domain whose retention_state is empty.
     */
    data class DurableHistoryStats(val orders: Long, val trips: Long, val retentionMissing: Long)

    /**
     * Counts are per history domain; the ...EncryptedBytes fields are filled with the summed byte
     * length of stored payload_json, and the key lists hold up to five newest canonical keys.
     */
    data class CloudHistoryDeviceEvidence(
        val ordersActive: Long,
        val ordersEncryptedBytes: Long,
        val ordersRecentKeys: List<String>,
        val tripsActive: Long,
        val tripsEncryptedBytes: Long,
        val tripsRecentKeys: List<String>,
    )

    /**
     * Mirrors one history_sync row. The states this object writes are IN_PROGRESS,
     * COMPLETE_PENDING_VERIFY, COMPLETE and INVALIDATED.
     */
    data class HistorySyncCheckpoint(
        val domain: String,
        val snapshotId: String,
        val maxEntityId: Long,
        val expectedCount: Long,
        val snapshotRevisionEpoch: Long,
        val manifestHash: String,
        val fetchedCount: Long,
        val nextCursor: Long,
        val pageCount: Long,
        val state: String,
    )

    /** One published domain, handed to the progress callback of [publishVerifiedHistorySync]. */
    data class HistoryPublishStep(val domain: String, val rows: Long, val expected: Long)

    /**
     * state is "FAILED" with an error code, or "COMPLETE" with code "OK" and the published row
     * count of each domain.
     */
    data class HistoryPublishResult(val state: String, val code: String, val orders: Long = 0L, val trips: Long = 0L)

    /**
     * A snapshot of one outbound_ops row as peekBoundedDispatchCandidate reads it; attemptCount is
     * narrowed from the stored integer.
     */
    data class BoundedDispatchCandidate(
        val operationUuid: String,
        val operation: String,
        val deviceSequence: Long,
        val requestEnvelopeSha256: String,
        val wireState: String,
        val receiptState: String,
        val attemptCount: Int,
        val nextEligibleEpoch: Long,
    )

    /**
     * Counts of each recovery_state value over wire-ready operations; expiredLeasesCleaned is
     * non-zero only from recoverOutboundFoundation.
     */
    data class OutboundRecoveryStats(
        val readyDisarmed: Int,
        val signedRetryWait: Int,
        val signedRetryDueDisarmed: Int,
        val lostAckUncertainHeld: Int,
        val terminalReceiptHeld: Int,
        val expiredLeasesCleaned: Int = 0,
    )

    /**
     * Counts of reconciliation_state values; reviewRequired adds up both the same-device and
     * cross-device review states.
     */
    data class MultiDeviceReconciliationStats(
        val localPendingHeld: Int,
        val signedRetryHeld: Int,
        val lostAckHeld: Int,
        val terminalEvidenceHeld: Int,
        val reviewRequired: Int,
    )

    /**
     * One local POS order as the sync center shows it; transportState is not stored but derived on
     * every read from the envelope hash, ack state and retry time.
     */
    data class PosSyncCenterRow(
        val operationUuid: String,
        val clientRequestUuid: String,
        val storeId: Long,
        val deviceSequence: Long,
        val offlineOrderCode: String,
        val totalMinor: Long,
        val createdWallMs: Long,
        val syncState: String,
        val importState: String,
        val ackState: String,
        val lastAckResult: String,
        val lastAckServerEpoch: Long,
        val nextEligibleEpoch: Long,
        val userReviewRequired: Boolean,
        val transportState: String,
    )

    /**
     * acked plus pending equals all of the user's POS orders; retryWait and reviewRequired count
     * only among pending ones.
     */
    data class PosFinalSyncStats(val acked: Int, val pending: Int, val retryWait: Int, val reviewRequired: Int)
    /**
     * The first count is every local POS order of the user, the second those without an ACKED
     * server import.
     */
    data class PosOfflineCommitStats(val committedCashUntracked: Int, val pendingServerImport: Int)
    /**
     * Compares committed POS orders with their history rows, so a gap shows orders that
     * ensurePosOfflineHistoryBackfill still has to fill.
     */
    data class PosLocalHistoryStats(val committedPosOrders: Int, val durableLocalPosOrders: Int)
    /**
     * Compares committed POS orders with those holding an import envelope, so a gap shows orders
     * that still lack one.
     */
    data class PosServerImportStats(val committedPosOrders: Int, val importEnvelopes: Int)

    /**
     * Counted only over orders that already hold an import envelope; readyDisarmed (no ack yet)
     * plus signedReceipts (any ack) equals that total.
     */
    data class PosImportTransportStats(
        val readyDisarmed: Int,
        val retryWait: Int,
        val retryDueDisarmed: Int,
        val acked: Int,
        val rejected: Int,
        val conflictReview: Int,
        val staleAuthority: Int,
        val signedReceipts: Int,
    )

    /**
     * Counted only over orders with an import envelope; signedReceipts is every such order whose
     * dry-run state moved past NEVER_TESTED.
     */
    data class PosImportDryRunStats(
        val neverTested: Int,
        val valid: Int,
        val replayExact: Int,
        val conflict: Int,
        val rejected: Int,
        val staleAuthority: Int,
        val signedReceipts: Int,
    )

    /**
     * productionAckReceipts is 0 or 1, from whether an ack wrapper is stored; dryRunReceipts
     * counts every filed dry-run receipt, replays included.
     */
    data class PosImportCertificationGuard(
        val importState: String,
        val ackState: String,
        val dryRunState: String,
        val importEnvelopeSha256: String,
        val durableHistoryRows: Int,
        val productionAckReceipts: Int,
        val dryRunReceipts: Int,
    )

    /**
     * failed is derived as total minus passed, so a run is either passed or failed.
     */
    data class PosImportCertificationStats(val total: Int, val passed: Int, val failed: Int)

    /**
     * reportJson is the canonical form of the saved report and reportSha256 its hash, as written
     * by savePosImportCertificationRun.
     */
    data class PosImportCertificationEvidence(
        val runUuid: String,
        val operationUuid: String,
        val installationId: String,
        val deviceSequence: Long,
        val importEnvelopeSha256: String,
        val reportSha256: String,
        val reportJson: String,
    )

    /**
     * exact holds only when every input order matched; rows carries only the matched orders and
     * evidenceSha256 hashes them with their scope.
     */
    data class CanonicalDisplayRowsFix70(
        val exact: Boolean,
        val rows: JSONArray,
        val exactRows: Int,
        val mismatchCodes: List<String>,
        val evidenceSha256: String,
    )

    /**
     * On any read failure the probe reports version 0 and an empty fingerprint rather than
     * throwing.
     */
    data class RuntimeRecoverySchemaProbeFix71(
        val currentSchemaReady: Boolean,
        val code: String,
        val dbVersion: Int,
        val schemaFingerprintSha256: String,
    )

    /**
     * distinctOrders counts offline order uuids, verifiedVersions counts stored records (one per
     * source hash), and latestVerifiedWallMs is 0 when none exist.
     */
    data class LegacyJournalShadowStatsFix66(val distinctOrders: Int, val verifiedVersions: Int, val latestVerifiedWallMs: Long)

    /**
     * The defaults apply to failure results; a successful import fills every field.
     */
    data class LegacyJournalShadowImportResultFix66(
        val ok: Boolean,
        val code: String,
        val sourceOrders: Int = 0,
        val insertedVersions: Int = 0,
        val exactReplays: Int = 0,
        val verifiedReadbacks: Int = 0,
        val shadowOrders: Int = 0,
        val sourceFingerprintSha256: String = "",
    )

    // ---------------------------------------------------------------- database

    private val SCHEMA = listOf(
        """CREATE TABLE IF NOT EXISTS local_records (
            user_id INTEGER NOT NULL, bundle_id TEXT NOT NULL, transport_domain TEXT NOT NULL, domain TEXT NOT NULL,
            canonical_key TEXT NOT NULL, entity_id TEXT NOT NULL, store_id INTEGER NOT NULL,
            payload_json TEXT NOT NULL, payload_sha256 TEXT NOT NULL, deleted_epoch INTEGER NOT NULL, updated_epoch INTEGER NOT NULL,
            PRIMARY KEY(user_id, bundle_id, transport_domain, canonical_key))""",
        "CREATE INDEX IF NOT EXISTS idx_fix18_records_domain ON local_records(user_id, bundle_id, domain)",
        """CREATE TABLE IF NOT EXISTS local_heads (
            user_id INTEGER NOT NULL PRIMARY KEY, active_bundle_id TEXT NOT NULL, bundle_fingerprint TEXT NOT NULL,
            manifest_hash TEXT NOT NULL, record_count INTEGER NOT NULL, committed_wall_ms INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS local_staging (
            user_id INTEGER NOT NULL, bundle_id TEXT NOT NULL, started_wall_ms INTEGER NOT NULL,
            PRIMARY KEY(user_id, bundle_id))""",
        """CREATE TABLE IF NOT EXISTS local_overlay (
            user_id INTEGER NOT NULL, canonical_key TEXT NOT NULL, domain TEXT NOT NULL, operation TEXT NOT NULL,
            entity_id TEXT NOT NULL, base_revision TEXT NOT NULL, authority_class TEXT NOT NULL, payload_json TEXT NOT NULL,
            payload_sha256 TEXT NOT NULL, local_state TEXT NOT NULL, sync_state TEXT NOT NULL, event_uuid TEXT NOT NULL,
            updated_wall_ms INTEGER NOT NULL, PRIMARY KEY(user_id, canonical_key))""",
        """CREATE TABLE IF NOT EXISTS device_sequences (
            user_id INTEGER NOT NULL, installation_id TEXT NOT NULL, last_sequence INTEGER NOT NULL,
            PRIMARY KEY(user_id, installation_id))""",
        """CREATE TABLE IF NOT EXISTS outbound_ops (
            operation_uuid TEXT NOT NULL PRIMARY KEY, user_id INTEGER NOT NULL, installation_id TEXT NOT NULL,
            device_sequence INTEGER NOT NULL, client_request_uuid TEXT NOT NULL, canonical_key TEXT NOT NULL, domain TEXT NOT NULL,
            operation TEXT NOT NULL, authority_class TEXT NOT NULL, payload_sha256 TEXT NOT NULL, envelope_json TEXT NOT NULL,
            envelope_sha256 TEXT NOT NULL, wire_json TEXT NOT NULL, wire_sha256 TEXT NOT NULL, wire_state TEXT NOT NULL,
            receipt_state TEXT NOT NULL, attempt_count INTEGER NOT NULL, next_eligible_epoch INTEGER NOT NULL,
            attempt_unresolved INTEGER NOT NULL, attempt_wire_sha256 TEXT NOT NULL, lease_until_epoch INTEGER NOT NULL,
            base_server_revision INTEGER NOT NULL, observed_server_revision INTEGER NOT NULL, source_installation_id TEXT NOT NULL,
            recovery_state TEXT NOT NULL, reconciliation_state TEXT NOT NULL, local_state TEXT NOT NULL, sync_state TEXT NOT NULL,
            eligibility_state TEXT NOT NULL, created_wall_ms INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS pos_orders (
            operation_uuid TEXT NOT NULL PRIMARY KEY, user_id INTEGER NOT NULL, client_request_uuid TEXT NOT NULL,
            store_id INTEGER NOT NULL, device_sequence INTEGER NOT NULL, offline_order_code TEXT NOT NULL, total_minor INTEGER NOT NULL,
            receipt_json TEXT NOT NULL, receipt_sha256 TEXT NOT NULL, import_envelope_json TEXT NOT NULL, import_envelope_sha256 TEXT NOT NULL,
            import_state TEXT NOT NULL, ack_state TEXT NOT NULL, ack_json TEXT NOT NULL, last_ack_result TEXT NOT NULL,
            last_ack_server_epoch INTEGER NOT NULL, next_eligible_epoch INTEGER NOT NULL, user_review_required INTEGER NOT NULL,
            dry_run_state TEXT NOT NULL, dry_run_json TEXT NOT NULL, dry_run_receipts INTEGER NOT NULL, sync_state TEXT NOT NULL,
            created_wall_ms INTEGER NOT NULL)""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_fix18_pos_client ON pos_orders(user_id, client_request_uuid)",
        """CREATE TABLE IF NOT EXISTS durable_history (
            user_id INTEGER NOT NULL, domain TEXT NOT NULL, canonical_key TEXT NOT NULL, entity_id TEXT NOT NULL,
            store_id INTEGER NOT NULL, payload_json TEXT NOT NULL, payload_sha256 TEXT NOT NULL, updated_epoch INTEGER NOT NULL,
            source TEXT NOT NULL, retention_state TEXT NOT NULL, stored_wall_ms INTEGER NOT NULL,
            PRIMARY KEY(user_id, domain, canonical_key))""",
        """CREATE TABLE IF NOT EXISTS history_sync (
            user_id INTEGER NOT NULL, domain TEXT NOT NULL, snapshot_id TEXT NOT NULL, max_entity_id INTEGER NOT NULL,
            expected_count INTEGER NOT NULL, revision_epoch INTEGER NOT NULL, manifest_hash TEXT NOT NULL,
            fetched_count INTEGER NOT NULL, next_cursor INTEGER NOT NULL, page_count INTEGER NOT NULL, state TEXT NOT NULL,
            PRIMARY KEY(user_id, domain))""",
        """CREATE TABLE IF NOT EXISTS history_sync_pages (
            user_id INTEGER NOT NULL, domain TEXT NOT NULL, snapshot_id TEXT NOT NULL, canonical_key TEXT NOT NULL,
            entity_id TEXT NOT NULL, store_id INTEGER NOT NULL, payload_json TEXT NOT NULL, payload_sha256 TEXT NOT NULL,
            updated_epoch INTEGER NOT NULL, PRIMARY KEY(user_id, domain, canonical_key))""",
        """CREATE TABLE IF NOT EXISTS history_sync_manifest (
            user_id INTEGER NOT NULL PRIMARY KEY, manifest_hash TEXT NOT NULL, published_manifest_hash TEXT NOT NULL,
            published_wall_ms INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS pos_import_cert_runs (
            run_uuid TEXT NOT NULL PRIMARY KEY, user_id INTEGER NOT NULL, operation_uuid TEXT NOT NULL, installation_id TEXT NOT NULL,
            device_sequence INTEGER NOT NULL, import_envelope_sha256 TEXT NOT NULL, passed INTEGER NOT NULL, report_json TEXT NOT NULL,
            report_sha256 TEXT NOT NULL, completed_wall_ms INTEGER NOT NULL)""",
        """CREATE TABLE IF NOT EXISTS legacy_journal_shadow (
            user_id INTEGER NOT NULL, source_record_sha256 TEXT NOT NULL, offline_order_uuid TEXT NOT NULL, store_id INTEGER NOT NULL,
            sale_point_id INTEGER NOT NULL, device_sequence INTEGER NOT NULL, record_json TEXT NOT NULL, source_fingerprint TEXT NOT NULL,
            verified_wall_ms INTEGER NOT NULL, PRIMARY KEY(user_id, source_record_sha256))""",
    )

    /**
     * onCreate and onUpgrade run the same idempotent statement list, so an upgrade creates any
     * missing table or index and leaves tables that already exist as they are.
     */
    private class Helper(val app: Context) : SQLiteOpenHelper(app, DB_NAME, null, DB_VERSION) {
        override fun onConfigure(db: SQLiteDatabase) { db.setForeignKeyConstraintsEnabled(true) }
        override fun onCreate(db: SQLiteDatabase) { SCHEMA.forEach(db::execSQL) }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) { SCHEMA.forEach(db::execSQL) }
    }

    /**
     * Volatile so the lock-free path in db sees a helper another thread published.
     */
    @Volatile private var helper: Helper? = null

    /** One open helper per application; a new application instance gets its own. */
    private fun db(context: Context): SQLiteDatabase {
        // The application context keys the cache; a context without one is used as it is.
        val app = context.applicationContext ?: context
        // Fast path without the lock when the cached helper belongs to this application object.
        val existing = helper
        if (existing != null && existing.app === app) return existing.writableDatabase
        // Re-checks under the lock so two threads racing here do not each build a helper; a
        // different application object replaces the cached one.
        return synchronized(this) {
            val current = helper
            (if (current != null && current.app === app) current else Helper(app).also { helper = it }).writableDatabase
        }
    }

    /**
     * Runs block inside one transaction: if block throws, setTransactionSuccessful is skipped and
     * endTransaction rolls every write back. Being inline lets block leave early with return@tx
     * and still commit.
     */
    private inline fun <T> tx(context: Context, block: (SQLiteDatabase) -> T): T {
        val db = db(context)
        db.beginTransaction()
        try {
            val out = block(db)
            db.setTransactionSuccessful()
            return out
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Writers call this and throw for a missing user, while readers instead return an empty or
     * zero result for userId <= 0.
     */
    private fun requireUser(userId: Long) = require(userId > 0L) { "FIX18_LOCAL_USER_REQUIRED" }

    /**
     * Every argument is bound as text (null stays SQL NULL); SQLite applies the column's numeric
     * affinity when comparing, so user ids and epochs still match INTEGER columns. No row reads as
     * 0.
     */
    private fun longQuery(db: SQLiteDatabase, sql: String, vararg args: Any?): Long =
        db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { if (it.moveToFirst()) it.getLong(0) else 0L }

    /**
     * map runs once per row while the cursor is open; use closes the cursor even if map throws.
     */
    private fun <T> rows(db: SQLiteDatabase, sql: String, args: List<Any?>, map: (Cursor) -> T): List<T> =
        db.rawQuery(sql, args.map { it?.toString() }.toTypedArray()).use { c ->
            val out = ArrayList<T>(c.count.coerceAtLeast(0))
            while (c.moveToNext()) out.add(map(c))
            out
        }

    /**
     * A NULL column reads as an empty string, and an unknown column name throws.
     */
    private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name)).orEmpty()
    private fun Cursor.lng(name: String): Long = getLong(getColumnIndexOrThrow(name))

    // ---------------------------------------------------------------- bundle and records

    private fun activeBundleId(db: SQLiteDatabase, userId: Long): String =
        db.rawQuery("SELECT active_bundle_id FROM local_heads WHERE user_id=?", arrayOf(userId.toString())).use { if (it.moveToFirst()) it.getString(0) else "" }

    /**
     * Rows of the active bundle, plus auxiliary bundles whose keys the active bundle does not
     * hold. Extra conditions and their values come in as SQL fragments with bound arguments.
     */
    private fun activeWhere(db: SQLiteDatabase, userId: Long, extra: List<Pair<String, List<Any>>>): Pair<String, List<Any?>> {
        // Empty when the user has no head; no bundle id accepted by beginOrResumeStaging is empty,
        // so then only auxiliary rows match.
        val active = activeBundleId(db, userId)
        // One placeholder per auxiliary bundle id.
        val aux = AUX_BUNDLES.joinToString(",") { "?" }
        // An auxiliary row is shown only when the active bundle has no row of the same transport
        // domain and canonical key, so an active row always shadows the auxiliary one.
        val where = StringBuilder("r.user_id=? AND (r.bundle_id=? OR (r.bundle_id IN ($aux) AND NOT EXISTS (SELECT 1 FROM local_records a WHERE a.user_id=r.user_id AND a.bundle_id=? AND a.transport_domain=r.transport_domain AND a.canonical_key=r.canonical_key)))")
        val args = ArrayList<Any?>()
        // Values must follow the placeholder order: user, active bundle, each auxiliary id, then
        // the active bundle again for the NOT EXISTS subquery.
        args.add(userId); args.add(active); args.addAll(AUX_BUNDLES); args.add(active)
        // Extra clauses are ANDed after the base condition, so their values come last; callers
        // append any LIMIT value after these.
        extra.forEach { (clause, values) -> where.append(" AND ").append(clause); args.addAll(values) }
        return where.toString() to args
    }

    /**
     * A domain matches a record's own domain or the transport domain it arrived in (policy and
     * store-scoped records carry the same name in both); a transport domain matches only the
     * latter.
     */
    private fun recordFilters(domain: String?, transportDomain: String?): List<Pair<String, List<Any>>> = buildList {
        // The same domain string is bound twice, once for each side of the OR.
        if (domain != null) add("(r.domain=? OR r.transport_domain=?)" to listOf(domain, domain))
        if (transportDomain != null) add("r.transport_domain=?" to listOf(transportDomain))
    }

    /**
     * Carries deleted rows through with deleted set rather than dropping them; localState is left
     * empty.
     */
    private fun bundleRecord(c: Cursor): LocalRecord = LocalRecord(
        transportDomain = c.str("transport_domain"),
        domain = c.str("domain"),
        canonicalKey = c.str("canonical_key"),
        entityId = c.str("entity_id"),
        storeId = c.lng("store_id"),
        payloadJson = c.str("payload_json"),
        payloadHash = c.str("payload_sha256"),
        deleted = c.lng("deleted_epoch") > 0L,
        serverUpdatedEpoch = c.lng("updated_epoch"),
        source = SOURCE_BUNDLE,
    )

    /**
     * Sorted by transport domain then canonical key, so paging is stable; a limit below 1 is
     * raised to 1, and tombstoned rows are returned with deleted set.
     */
    fun activeRecords(context: Context, userId: Long, domain: String? = null, transportDomain: String? = null, limit: Int = DEFAULT_LIMIT): List<LocalRecord> {
        if (userId <= 0L) return emptyList()
        val db = db(context)
        val (where, args) = activeWhere(db, userId, recordFilters(domain, transportDomain))
        // The limit is appended last to line up with the trailing LIMIT placeholder.
        return rows(db, "SELECT r.* FROM local_records r WHERE $where ORDER BY r.transport_domain, r.canonical_key LIMIT ?", args + limit.coerceAtLeast(1), ::bundleRecord)
    }

    /**
     * Counts tombstoned and auxiliary rows alike, since it shares activeWhere with activeRecords.
     */
    fun activeRecordCount(context: Context, userId: Long, transportDomain: String? = null): Long {
        if (userId <= 0L) return 0L
        val db = db(context)
        val (where, args) = activeWhere(db, userId, recordFilters(null, transportDomain))
        return longQuery(db, "SELECT COUNT(*) FROM local_records r WHERE $where", *args.toTypedArray())
    }

    /**
     * A user with no head but a stored store-public snapshot gets a Head with recordCount 1 and
     * ready false.
     */
    fun head(context: Context, userId: Long): Head {
        if (userId <= 0L) return Head(userId, "", "", "", 0L, false)
        val db = db(context)
        // The cursor yields the three head strings; a missing head row falls to the not-ready Head
        // below.
        val row = db.rawQuery("SELECT * FROM local_heads WHERE user_id=?", arrayOf(userId.toString())).use { c ->
            if (c.moveToFirst()) Triple(c.str("active_bundle_id"), c.str("bundle_fingerprint"), c.str("manifest_hash")) else null
        } ?: return Head(userId, "", "", "", activeRecordCount(context, userId), false)
        // recordCount is a fresh count that includes auxiliary rows, not the record_count saved at
        // commit.
        return Head(userId, row.first, row.second, row.third, activeRecordCount(context, userId), row.first.isNotBlank())
    }

    /**
     * Must precede stageRecords and commit for the same bundle id, which both require its staging
     * row.
     */
    fun beginOrResumeStaging(context: Context, userId: Long, bundleId: String) {
        requireUser(userId)
        // Ids are 4 to 96 characters of letters, digits and . _ : -, and the reserved auxiliary id
        // is refused.
        require(bundleId.matches(Regex("[A-Za-z0-9._:-]{4,96}")) && bundleId !in AUX_BUNDLES) { "FIX18_BUNDLE_ID_INVALID" }
        tx(context) { db ->
            check(activeBundleId(db, userId) != bundleId) { "FIX18_BUNDLE_ALREADY_ACTIVE" }
            // CONFLICT_IGNORE makes a repeat call a resume: the original start time and any rows
            // already staged are kept.
            db.insertWithOnConflict("local_staging", null, ContentValues().apply {
                put("user_id", userId); put("bundle_id", bundleId); put("started_wall_ms", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** Writes one transport domain's rows into a staged bundle; each row must carry its own payload hash. */
    fun stageRecords(context: Context, userId: Long, bundleId: String, transportDomain: String, records: JSONArray): Int {
        // Each staged bundle is filled one transport domain at a time; commit later checks the
        // counts per domain.
        requireUser(userId)
        require(transportDomain.isNotBlank()) { "FIX18_TRANSPORT_DOMAIN_INVALID" }
        return tx(context) { db ->
            check(longQuery(db, "SELECT COUNT(*) FROM local_staging WHERE user_id=? AND bundle_id=?", userId, bundleId) == 1L) { "FIX18_STAGING_NOT_STARTED" }
            for (i in 0 until records.length()) {
                // A non-object entry aborts the call, and the transaction drops every row of this
                // batch.
                val r = records.optJSONObject(i) ?: error("FIX18_RECORD_INVALID")
                val key = r.optString("canonical_key").trim()
                val payload = r.optString("payload_json")
                // Lowercased so a server hash in upper case still matches the SHA256 pattern and
                // sha256's output.
                val hash = r.optString("payload_sha256").lowercase(Locale.ROOT)
                check(key.isNotBlank() && r.optString("domain").isNotBlank()) { "FIX18_RECORD_KEY_INVALID" }
                // The stated hash must be the SHA-256 of the payload text's UTF-8 bytes; one bad
                // row rolls back the whole batch.
                check(hash.matches(SHA256) && sha256(payload) == hash) { "FIX18_RECORD_INTEGRITY_FAILED" }
                val values = ContentValues().apply {
                    put("user_id", userId); put("bundle_id", bundleId); put("transport_domain", transportDomain)
                    put("domain", r.optString("domain")); put("canonical_key", key); put("entity_id", r.optString("entity_id"))
                    put("store_id", r.optLong("store_id", 0L)); put("payload_json", payload); put("payload_sha256", hash)
                    put("deleted_epoch", r.optLong("deleted_epoch", 0L)); put("updated_epoch", r.optLong("updated_epoch", 0L))
                }
                // CONFLICT_REPLACE on (user, bundle, transport domain, key) lets an interrupted
                // page be staged again without duplicates; rows sharing a key within a batch
                // collapse to the last one.
                db.insertWithOnConflict("local_records", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Returns the number of input entries, not distinct rows: three records where two
            // share a key return 3 but stage 2 rows, and commit must then expect 2 for that
            // domain.
            records.length()
        }
    }

    /**
     * Switches the user's head to a fully staged bundle in one transaction. The staged rows must
     * match the expected count of every transport domain, and no other domain may be staged.
     */
    fun commit(context: Context, userId: Long, bundleId: String, bundleFingerprint: String, manifestHash: String, expected: Map<String, Int>): CommitResult {
        // Bundle fingerprint and manifest hash are accepted in any case but stored lowercase.
        requireUser(userId)
        require(bundleFingerprint.lowercase(Locale.ROOT).matches(SHA256) && manifestHash.lowercase(Locale.ROOT).matches(SHA256)) { "FIX18_COMMIT_HASH_INVALID" }
        return tx(context) { db ->
            check(longQuery(db, "SELECT COUNT(*) FROM local_staging WHERE user_id=? AND bundle_id=?", userId, bundleId) == 1L) { "FIX18_STAGING_NOT_STARTED" }
            val staged = LinkedHashMap<String, Int>()
            // Counts staged rows per transport domain; a domain with no rows produces no group at
            // all.
            db.rawQuery("SELECT transport_domain, COUNT(*) FROM local_records WHERE user_id=? AND bundle_id=? GROUP BY transport_domain", arrayOf(userId.toString(), bundleId)).use { c ->
                while (c.moveToNext()) staged[c.getString(0)] = c.getInt(1)
            }
            // Zero-count expectations are dropped to match the missing groups: expected {a:2, b:0}
            // equals staged {a:2}, while staged {a:2, c:1} or {a:1} fails and nothing is switched.
            check(staged == expected.filterValues { it > 0 }) { "FIX18_COMMIT_COUNT_MISMATCH" }
            // Read before the head is replaced, because afterwards it would return the new bundle
            // id.
            val previous = activeBundleId(db, userId)
            // The whole head row is replaced, so a re-commit leaves no field of the previous head
            // behind.
            db.insertWithOnConflict("local_heads", null, ContentValues().apply {
                put("user_id", userId); put("active_bundle_id", bundleId); put("bundle_fingerprint", bundleFingerprint.lowercase(Locale.ROOT))
                put("manifest_hash", manifestHash.lowercase(Locale.ROOT)); put("record_count", staged.values.sum())
                put("committed_wall_ms", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // The previous bundle's rows are deleted only after the head points at the new one,
            // inside the same transaction; auxiliary bundles are never the previous one, so they
            // stay.
            if (previous.isNotBlank() && previous != bundleId) db.delete("local_records", "user_id=? AND bundle_id=?", arrayOf(userId.toString(), previous))
            // Removing the staging row ends this bundle's staging; a repeat commit then fails with
            // FIX18_STAGING_NOT_STARTED.
            db.delete("local_staging", "user_id=? AND bundle_id=?", arrayOf(userId.toString(), bundleId))
            CommitResult(true, bundleFingerprint.lowercase(Locale.ROOT), staged.values.sum())
        }
    }

    /** Keeps the store-public snapshot in its own auxiliary bundle; the active head is left as it is. */
    fun putStorePublicSnapshotFix81(context: Context, userId: Long, contentJson: String, contentHash: String, fetchedWallMs: Long) {
        // Unlike stageRecords, no staging or commit step is involved; the row is written straight
        // into the auxiliary bundle and is visible at once.
        requireUser(userId)
        // The hash must be lowercase-hex SHA-256 of contentJson's UTF-8 bytes; the check throws
        // IllegalStateException before any write.
        check(contentHash.lowercase(Locale.ROOT).matches(SHA256) && sha256(contentJson) == contentHash.lowercase(Locale.ROOT)) { "FIX81_SNAPSHOT_HASH_MISMATCH" }
        tx(context) { db ->
            db.insertWithOnConflict("local_records", null, ContentValues().apply {
                // Transport domain, domain and canonical key share the snapshot key, so each call
                // overwrites the previous snapshot under CONFLICT_REPLACE.
                put("user_id", userId); put("bundle_id", STORE_PUBLIC_AUX_BUNDLE); put("transport_domain", STORE_PUBLIC_SNAPSHOT_KEY)
                put("domain", STORE_PUBLIC_SNAPSHOT_KEY); put("canonical_key", STORE_PUBLIC_SNAPSHOT_KEY); put("entity_id", userId.toString())
                put("store_id", 0L); put("payload_json", contentJson); put("payload_sha256", contentHash.lowercase(Locale.ROOT))
                // Milliseconds become whole seconds to match the epoch-seconds column, e.g.
                // 12345678 ms is stored as 12345.
                put("deleted_epoch", 0L); put("updated_epoch", fetchedWallMs / 1000L)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    // ---------------------------------------------------------------- local overlay

    private fun overlayRecord(c: Cursor): LocalRecord = LocalRecord(
        transportDomain = c.str("domain"),
        domain = c.str("domain"),
        canonicalKey = c.str("canonical_key"),
        entityId = c.str("entity_id"),
        storeId = 0L,
        payloadJson = c.str("payload_json"),
        payloadHash = c.str("payload_sha256"),
        deleted = false,
        serverUpdatedEpoch = c.lng("updated_wall_ms") / 1000L,
        source = SOURCE_OVERLAY,
        localState = c.str("local_state"),
    )

    /** Newest first. */
    fun overlayRecords(context: Context, userId: Long, domain: String? = null, limit: Int = 100): List<LocalRecord> {
        // Readers return an empty list for a missing user instead of throwing.
        if (userId <= 0L) return emptyList()
        // Argument order follows the SQL: user, optional domain, then the limit (at least 1).
        val args = ArrayList<Any?>().apply { add(userId); if (domain != null) add(domain); add(limit.coerceAtLeast(1)) }
        // Rows with the same update time are ordered by canonical key so results are stable.
        return rows(db(context), "SELECT * FROM local_overlay WHERE user_id=?" + (if (domain != null) " AND domain=?" else "") + " ORDER BY updated_wall_ms DESC, canonical_key LIMIT ?", args, ::overlayRecord)
    }

    /** The local overlay edit of a key when there is one, else the key's record in the active bundle. */
    fun effectiveRecord(context: Context, userId: Long, canonicalKey: String): LocalRecord? {
        // A missing user yields null rather than an exception.
        if (userId <= 0L) return null
        val db = db(context)
        // An overlay row wins whatever its local or sync state; the early return skips the bundle
        // lookup.
        rows(db, "SELECT * FROM local_overlay WHERE user_id=? AND canonical_key=?", listOf(userId, canonicalKey), ::overlayRecord).firstOrNull()?.let { return it }
        val (where, args) = activeWhere(db, userId, listOf("r.canonical_key=?" to listOf(canonicalKey)))
        // If the key exists under several transport domains, the alphabetically first transport
        // domain's row is returned.
        return rows(db, "SELECT r.* FROM local_records r WHERE $where ORDER BY r.transport_domain LIMIT 1", args, ::bundleRecord).firstOrNull()
    }

    /**
     * Counts every overlay row of the user whose sync state is anything other than
     * SERVER_CONFIRMED.
     */
    fun pendingMutationCount(context: Context, userId: Long): Long =
        if (userId <= 0L) 0L else longQuery(db(context), "SELECT COUNT(*) FROM local_overlay WHERE user_id=? AND sync_state<>'SERVER_CONFIRMED'", userId)

    fun applyLocalMutation(
        context: Context,
        userId: Long,
        canonicalKey: String,
        domain: String,
        operation: String,
        entityId: String,
        baseRevision: String?,
        authorityClass: String,
        payload: JSONObject,
    ): LocalMutationResult {
        // Writes only the overlay; no outbound_ops row is created here, unlike
        // applyPreprocessedMutation.
        requireUser(userId)
        require(canonicalKey.isNotBlank() && domain.isNotBlank()) { "FIX18_MUTATION_KEY_INVALID" }
        // Only these two authority classes are accepted; any other throws before anything is
        // written.
        require(authorityClass == "LOCAL_FIRST" || authorityClass == "LOCAL_FIRST_SERVER_CONFIRM") { "FIX18_AUTHORITY_CLASS_INVALID" }
        // LOCAL_FIRST edits count as applied, while LOCAL_FIRST_SERVER_CONFIRM edits wait for
        // server confirmation.
        val localState = if (authorityClass == "LOCAL_FIRST") "LOCAL_APPLIED" else "LOCAL_PENDING_SERVER_CONFIRM"
        // Always the disarmed pending state, so the row counts in pendingMutationCount.
        val syncState = "PENDING_SYNC_DISARMED"
        // A fresh event id per call, even for repeated edits of the same key.
        val eventUuid = UUID.randomUUID().toString().lowercase(Locale.ROOT)
        val payloadJson = payload.toString()
        // The overlay keeps one row per (user, canonical key): a later edit replaces the earlier
        // one entirely, including its event id and timestamp.
        tx(context) { db ->
            db.insertWithOnConflict("local_overlay", null, ContentValues().apply {
                put("user_id", userId); put("canonical_key", canonicalKey); put("domain", domain); put("operation", operation)
                put("entity_id", entityId); put("base_revision", baseRevision.orEmpty()); put("authority_class", authorityClass)
                put("payload_json", payloadJson); put("payload_sha256", sha256(payloadJson)); put("local_state", localState)
                put("sync_state", syncState); put("event_uuid", eventUuid); put("updated_wall_ms", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return LocalMutationResult(eventUuid, canonicalKey, localState, syncState)
    }

    // ---------------------------------------------------------------- preprocessed outbound journal

    fun reserveDeviceSequence(context: Context, userId: Long, installationId: String): Long {
        // Each call consumes a number even if the caller never journals it.
        requireUser(userId)
        require(installationId.isNotBlank()) { "FIX18_INSTALLATION_REQUIRED" }
        return tx(context) { db ->
            val next = longQuery(db, "SELECT last_sequence FROM device_sequences WHERE user_id=? AND installation_id=?", userId, installationId) + 1L
            db.insertWithOnConflict("device_sequences", null, ContentValues().apply {
                put("user_id", userId); put("installation_id", installationId); put("last_sequence", next)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            next
        }
    }

    /**
     * Journals a validated, preprocessed mutation. Requests and drafts also become overlay rows
     * the page reads back; a POS cash order (with its receipt) becomes a local POS order with its
     * local history row and, when the server-import contract accepts it, its import envelope.
     */
    fun applyPreprocessedMutation(
        context: Context,
        userId: Long,
        prepared: UserCanonicalPreprocessorR617Fix25.Prepared,
        receipt: JSONObject? = null,
    ): PreprocessedMutationResult {
        // Everything below runs in one transaction, so the journal row, overlay or POS rows are
        // stored together or not at all.
        requireUser(userId)
        // The prepared envelope must belong to this user, checked before any wire envelope is
        // built.
        check(prepared.envelope.optLong("user_id") == userId) { "FIX18_PREPARED_USER_MISMATCH" }
        // A failure to build the wire envelope is swallowed: the mutation is still journaled, just
        // with no wire envelope and state NO_WIRE_ENVELOPE.
        val wire = runCatching { UserOutboundEnvelopeContractR617Fix26.buildIfEligible(context, userId, prepared) }.getOrNull()
        // A receipt marks a committed POS sale waiting for server import; without one the mutation
        // keeps its preprocessed eligibility state.
        val localState = if (receipt != null) "LOCAL_COMMITTED" else "LOCAL_PREPROCESSED"
        val syncState = if (receipt != null) "PENDING_SERVER_IMPORT" else prepared.eligibilityState
        // Stored both as the journaling installation and as source installation, which
        // reconcileMultiDeviceFoundation later compares.
        val installationId = prepared.envelope.optString("installation_id")
        tx(context) { db ->
            db.insertOrThrow("outbound_ops", null, ContentValues().apply {
                put("operation_uuid", prepared.operationUuid); put("user_id", userId); put("installation_id", installationId)
                put("device_sequence", prepared.deviceSequence); put("client_request_uuid", prepared.clientRequestUuid)
                put("canonical_key", prepared.canonicalKey); put("domain", prepared.domain); put("operation", prepared.operation)
                put("authority_class", prepared.authorityClass); put("payload_sha256", prepared.payloadSha256)
                put("envelope_json", prepared.envelope.toString()); put("envelope_sha256", prepared.envelopeSha256)
                put("wire_json", wire?.json?.toString().orEmpty()); put("wire_sha256", wire?.requestEnvelopeSha256.orEmpty())
                put("wire_state", if (wire != null) UserOutboundEnvelopeContractR617Fix26.WIRE_STATE_DISARMED else "NO_WIRE_ENVELOPE")
                // Dispatch bookkeeping starts empty: no receipt, no attempts, no lease, no known
                // server revision.
                put("receipt_state", "NO_RECEIPT"); put("attempt_count", 0); put("next_eligible_epoch", 0L); put("attempt_unresolved", 0)
                put("attempt_wire_sha256", ""); put("lease_until_epoch", 0L); put("base_server_revision", 0L); put("observed_server_revision", 0L)
                put("source_installation_id", installationId); put("recovery_state", ""); put("reconciliation_state", "")
                put("local_state", localState); put("sync_state", syncState); put("eligibility_state", prepared.eligibilityState)
                put("created_wall_ms", System.currentTimeMillis())
            })
            // Non-POS mutations become overlay rows so the page reads its own edit back at once.
            if (receipt == null) {
                val payloadJson = prepared.payload.toString()
                // The overlay row uses the operation uuid as entity and event id and replaces any
                // earlier overlay edit of the same key.
                db.insertWithOnConflict("local_overlay", null, ContentValues().apply {
                    put("user_id", userId); put("canonical_key", prepared.canonicalKey); put("domain", prepared.domain)
                    put("operation", prepared.operation); put("entity_id", prepared.operationUuid); put("base_revision", "")
                    put("authority_class", prepared.authorityClass); put("payload_json", payloadJson); put("payload_sha256", sha256(payloadJson))
                    put("local_state", localState); put("sync_state", syncState); put("event_uuid", prepared.operationUuid)
                    put("updated_wall_ms", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            } else {
                // Checked inside the transaction, so a receipt bound to another operation rolls
                // back the journal row as well.
                check(receipt.optString("operation_uuid") == prepared.operationUuid) { "FIX18_RECEIPT_BINDING_INVALID" }
                // Besides the operation uuid key, the unique (user_id, client_request_uuid) index
                // makes a second order with the same client request uuid fail.
                db.insertOrThrow("pos_orders", null, ContentValues().apply {
                    put("operation_uuid", prepared.operationUuid); put("user_id", userId); put("client_request_uuid", prepared.clientRequestUuid)
                    put("store_id", receipt.optLong("store_id")); put("device_sequence", prepared.deviceSequence)
                    put("offline_order_code", receipt.optString("offline_order_code")); put("total_minor", receipt.optLong("total_minor"))
                    put("receipt_json", receipt.toString()); put("receipt_sha256", receipt.optString("receipt_snapshot_sha256"))
                    // Starts without an import envelope; putImportEnvelope below or the backfill
                    // fills it in and moves the state to ready.
                    put("import_envelope_json", ""); put("import_envelope_sha256", ""); put("import_state", "IMPORT_ENVELOPE_PENDING")
                    put("ack_state", ""); put("ack_json", ""); put("last_ack_result", ""); put("last_ack_server_epoch", 0L)
                    put("next_eligible_epoch", 0L); put("user_review_required", 0); put("dry_run_state", "NEVER_TESTED")
                    put("dry_run_json", ""); put("dry_run_receipts", 0); put("sync_state", syncState); put("created_wall_ms", System.currentTimeMillis())
                })
                // Not wrapped in runCatching, so a history build failure aborts the whole
                // mutation.
                putPosHistory(db, userId, UserPosLocalHistoryR617Fix33.build(receipt, userId))
                // Unlike the history row, an import-contract failure is swallowed; the order stays
                // IMPORT_ENVELOPE_PENDING until ensurePosServerImportEnvelopeBackfill retries it.
                runCatching { UserPosServerImportContractR617Fix34.build(prepared.envelope, prepared.envelopeSha256, receipt) }
                    .getOrNull()?.let { putImportEnvelope(db, prepared.operationUuid, it) }
            }
        }
        // Built from the same values as the stored row, so the result matches what was journaled.
        return PreprocessedMutationResult(
            prepared.operationUuid, prepared.deviceSequence, prepared.payloadSha256, prepared.envelopeSha256, localState, syncState,
            prepared.eligibilityState, wire?.requestEnvelopeSha256.orEmpty(), if (wire != null) UserOutboundEnvelopeContractR617Fix26.WIRE_STATE_DISARMED else "NO_WIRE_ENVELOPE",
        )
    }

    fun preprocessedEnvelopeCount(context: Context, userId: Long): Long = longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=?", userId)

    /**
     * "Exact" here means the operation has a stored wire envelope hash.
     */
    fun exactWireEnvelopeCount(context: Context, userId: Long): Long = longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=? AND wire_sha256<>''", userId)

    /**
     * Any operation whose receipt state moved past NO_RECEIPT counts.
     */
    fun signedReceiptCount(context: Context, userId: Long): Long = longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=? AND receipt_state<>'NO_RECEIPT'", userId)

    fun unresolvedDispatchAttemptCount(context: Context, userId: Long): Long = longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=? AND attempt_unresolved=1", userId)

    /**
     * Unlike peekBoundedDispatchCandidate, this also requires the disarmed wire state and ignores
     * leases, so the two can differ.
     */
    fun boundedDispatchCandidateCount(context: Context, userId: Long): Long =
        longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=? AND wire_sha256<>'' AND wire_state=? AND receipt_state IN ('NO_RECEIPT','SERVER_RETRY_LATER') AND attempt_unresolved=0", userId, UserOutboundEnvelopeContractR617Fix26.WIRE_STATE_DISARMED)

    /**
     * A lease counts as active only while its end lies strictly after nowEpoch.
     */
    fun activeDispatchLeaseCount(context: Context, userId: Long, nowEpoch: Long): Long =
        longQuery(db(context), "SELECT COUNT(*) FROM outbound_ops WHERE user_id=? AND lease_until_epoch>?", userId, nowEpoch)

    /** The oldest wire-ready operation whose receipt still allows a send; the dispatcher decides whether it is due. */
    fun peekBoundedDispatchCandidate(context: Context, userId: Long, nowEpoch: Long): BoundedDispatchCandidate? {
        // A missing user yields null.
        if (userId <= 0L) return null
        // Picks the lowest device sequence whose lease has ended (a lease of 0 counts as ended),
        // with creation time breaking ties; the wire state is not filtered here.
        return rows(db(context), "SELECT * FROM outbound_ops WHERE user_id=? AND wire_sha256<>'' AND receipt_state IN ('NO_RECEIPT','SERVER_RETRY_LATER') AND attempt_unresolved=0 AND lease_until_epoch<=? ORDER BY device_sequence, created_wall_ms LIMIT 1", listOf(userId, nowEpoch)) { c ->
            BoundedDispatchCandidate(c.str("operation_uuid"), c.str("operation"), c.lng("device_sequence"), c.str("wire_sha256"), c.str("wire_state"), c.str("receipt_state"), c.lng("attempt_count").toInt(), c.lng("next_eligible_epoch"))
        }.firstOrNull()
    }

    /** Clears expired dispatch leases and files every wire envelope under its FIX29 recovery state. */
    fun recoverOutboundFoundation(context: Context, userId: Long, nowEpoch: Long): OutboundRecoveryStats {
        // Lease cleanup and reclassification share one transaction.
        requireUser(userId)
        return tx(context) { db ->
            val expired = db.update("outbound_ops", ContentValues().apply { put("lease_until_epoch", 0L) }, "user_id=? AND lease_until_epoch>0 AND lease_until_epoch<=?", arrayOf(userId.toString(), nowEpoch.toString()))
            // Each wire-ready operation is classified from its receipt, retry time,
            // unresolved-attempt flag and the wire hash of its last attempt against the current
            // one.
            val ops = rows(db, "SELECT operation_uuid, receipt_state, next_eligible_epoch, attempt_unresolved, attempt_wire_sha256, wire_sha256 FROM outbound_ops WHERE user_id=? AND wire_sha256<>''", listOf(userId)) { c ->
                c.str("operation_uuid") to UserOutboundRecoveryR617Fix29.classify(c.str("receipt_state"), c.lng("next_eligible_epoch"), c.lng("attempt_unresolved") == 1L, c.str("attempt_wire_sha256"), c.str("wire_sha256"), nowEpoch)
            }
            // Every state is written back, overwriting the previous run's classification.
            ops.forEach { (uuid, state) -> db.update("outbound_ops", ContentValues().apply { put("recovery_state", state) }, "operation_uuid=?", arrayOf(uuid)) }
            // Counts the freshly computed states, not a later re-read.
            recoveryStats(ops.map { it.second }, expired)
        }
    }

    /**
     * Reads stored states, so the result reflects the last recoverOutboundFoundation run; rows
     * never classified hold "" and fall into no bucket, and expiredLeasesCleaned is 0.
     */
    fun outboundRecoveryStats(context: Context, userId: Long): OutboundRecoveryStats =
        recoveryStats(rows(db(context), "SELECT recovery_state FROM outbound_ops WHERE user_id=? AND wire_sha256<>''", listOf(userId)) { it.getString(0).orEmpty() }, 0)

    /**
     * States other than these five are counted nowhere.
     */
    private fun recoveryStats(states: List<String>, expired: Int) = OutboundRecoveryStats(
        readyDisarmed = states.count { it == "READY_DISARMED" },
        signedRetryWait = states.count { it == "SIGNED_RETRY_WAIT" },
        signedRetryDueDisarmed = states.count { it == "SIGNED_RETRY_DUE_DISARMED" },
        lostAckUncertainHeld = states.count { it == "LOST_ACK_UNCERTAIN_HELD" },
        terminalReceiptHeld = states.count { it == "TERMINAL_RECEIPT_HELD" },
        expiredLeasesCleaned = expired,
    )

    /** Files every journaled operation under its FIX30 reconciliation state; nothing is overwritten silently. */
    fun reconcileMultiDeviceFoundation(context: Context, userId: Long, nowEpoch: Long): MultiDeviceReconciliationStats {
        // All of the user's operations are read first, because each classification compares an
        // operation with the others.
        requireUser(userId)
        return tx(context) { db ->
            val ops = rows(db, "SELECT * FROM outbound_ops WHERE user_id=?", listOf(userId)) { c ->
                Op(c.str("operation_uuid"), c.str("installation_id"), c.str("source_installation_id"), c.str("client_request_uuid"), c.str("wire_sha256"), c.str("receipt_state"), c.str("recovery_state"), c.lng("base_server_revision"), c.lng("observed_server_revision"))
            }
            // Each operation is compared with every other one, so the work grows with the square
            // of the journal size.
            val states = ops.map { op ->
                val sameClient = op.client.isNotBlank() && ops.any { it.uuid != op.uuid && it.client == op.client }
                // True when every operation with the same client uuid, itself included, carries
                // the same wire hash: hashes h and h give true, h and an empty hash give false.
                val sameEnvelope = ops.filter { it.client == op.client }.all { it.wire == op.wire }
                val state = UserMultiDeviceReconciliationR617Fix30.classify(op.installation, op.source, op.receipt == "NO_RECEIPT", op.base, op.observed, op.receipt, op.recovery, sameClient, sameEnvelope)
                // Written inside the same transaction as the read, so the stored states match the
                // snapshot they were computed from.
                db.update("outbound_ops", ContentValues().apply { put("reconciliation_state", state) }, "operation_uuid=?", arrayOf(op.uuid))
                state
            }
            reconciliationStats(states)
        }
    }

    /**
     * Only the columns the reconciliation classifier needs.
     */
    private data class Op(val uuid: String, val installation: String, val source: String, val client: String, val wire: String, val receipt: String, val recovery: String, val base: Long, val observed: Long)

    /**
     * Reads the stored states; operations never reconciled hold "" and count nowhere.
     */
    fun multiDeviceReconciliationStats(context: Context, userId: Long): MultiDeviceReconciliationStats =
        reconciliationStats(rows(db(context), "SELECT reconciliation_state FROM outbound_ops WHERE user_id=?", listOf(userId)) { it.getString(0).orEmpty() })

    /**
     * States outside these six are not counted.
     */
    private fun reconciliationStats(states: List<String>) = MultiDeviceReconciliationStats(
        localPendingHeld = states.count { it == "LOCAL_PENDING_HELD" },
        signedRetryHeld = states.count { it == "SIGNED_RETRY_HELD" },
        lostAckHeld = states.count { it == "LOST_ACK_HELD" },
        terminalEvidenceHeld = states.count { it == "TERMINAL_SERVER_EVIDENCE_HELD" },
        reviewRequired = states.count { it == "SERVER_ADVANCED_REVIEW_REQUIRED" || it == "CROSS_DEVICE_SERVER_ADVANCED_REVIEW_REQUIRED" },
    )

    // ---------------------------------------------------------------- local POS orders

    private fun putPosHistory(db: SQLiteDatabase, userId: Long, s: UserPosLocalHistoryR617Fix33.Snapshot) {
        // CONFLICT_REPLACE on (user, domain, key) makes a repeated write, e.g. from the backfill,
        // overwrite the same history row.
        db.insertWithOnConflict("durable_history", null, ContentValues().apply {
            put("user_id", userId); put("domain", "order"); put("canonical_key", s.canonicalKey); put("entity_id", s.entityId)
            put("store_id", s.storeId); put("payload_json", s.payloadJson); put("payload_sha256", s.payloadSha256)
            put("updated_epoch", s.updatedEpoch); put("source", UserPosLocalHistoryR617Fix33.SOURCE)
            put("retention_state", UserPosLocalHistoryR617Fix33.RETENTION_STATE); put("stored_wall_ms", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only the named order's row is touched; an unknown uuid updates nothing and raises no error.
     */
    private fun putImportEnvelope(db: SQLiteDatabase, operationUuid: String, e: UserPosServerImportContractR617Fix34.ImportEnvelope) {
        db.update("pos_orders", ContentValues().apply {
            // The envelope hash is stored lowercase, the form the ack and dry-run bindings are
            // compared against.
            put("import_envelope_json", e.json.toString()); put("import_envelope_sha256", e.importEnvelopeSha256.lowercase(Locale.ROOT))
            put("import_state", UserPosServerImportContractR617Fix34.STATE_READY_DISARMED)
        }, "operation_uuid=?", arrayOf(operationUuid))
    }

    /**
     * column and where are spliced into the SQL text, so only the fixed column names passed by the
     * callers below belong there; the value itself is bound.
     */
    private fun posJson(context: Context, userId: Long, column: String, where: String, value: String): JSONObject? {
        if (userId <= 0L) return null
        // The value is lowercased before the lookup, so it matches only rows whose key was stored
        // in lowercase.
        val raw = rows(db(context), "SELECT $column FROM pos_orders WHERE user_id=? AND $where=? LIMIT 1", listOf(userId, value.lowercase(Locale.ROOT))) { it.getString(0).orEmpty() }.firstOrNull()
        // A blank or unparsable stored JSON yields null, the same as a missing order.
        return raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /**
     * Looks up the stored receipt JSON by operation uuid.
     */
    fun posOfflineReceipt(context: Context, userId: Long, operationUuid: String): JSONObject? = posJson(context, userId, "receipt_json", "operation_uuid", operationUuid)

    /**
     * Looks up the stored receipt JSON by client request uuid, unique per user by index.
     */
    fun posOfflineReceiptByClientRequestUuid(context: Context, userId: Long, clientRequestUuid: String): JSONObject? = posJson(context, userId, "receipt_json", "client_request_uuid", clientRequestUuid)

    /**
     * Null until an import envelope has been built for the order.
     */
    fun posServerImportEnvelope(context: Context, userId: Long, operationUuid: String): JSONObject? = posJson(context, userId, "import_envelope_json", "operation_uuid", operationUuid)

    /** The stored server-import ack state; "" before any ack, null for an unknown operation. */
    fun posServerImportAckState(context: Context, userId: Long, operationUuid: String): String? =
        if (userId <= 0L) null else rows(db(context), "SELECT ack_state FROM pos_orders WHERE user_id=? AND operation_uuid=?", listOf(userId, operationUuid.lowercase(Locale.ROOT))) { it.getString(0).orEmpty() }.firstOrNull()

    /** Writes the FIX33 history row of every committed POS order that lacks one. */
    fun ensurePosOfflineHistoryBackfill(context: Context, userId: Long): Int {
        // Safe to run repeatedly: only orders without a history row are written, and the count
        // returned is how many were written.
        requireUser(userId)
        return tx(context) { db ->
            val missing = rows(db, "SELECT p.receipt_json FROM pos_orders p WHERE p.user_id=? AND NOT EXISTS (SELECT 1 FROM durable_history h WHERE h.user_id=p.user_id AND h.domain='order' AND h.source=? AND h.entity_id=p.operation_uuid)", listOf(userId, UserPosLocalHistoryR617Fix33.SOURCE)) { it.getString(0) }
            // A receipt that fails to parse or build throws and rolls back every history row of
            // this run.
            missing.forEach { putPosHistory(db, userId, UserPosLocalHistoryR617Fix33.build(JSONObject(it), userId)) }
            // Returns 0 when nothing was missing.
            missing.size
        }
    }

    /** Builds the FIX34 import envelope of every committed POS order that lacks one; the first contract failure is thrown. */
    fun ensurePosServerImportEnvelopeBackfill(context: Context, userId: Long): Int {
        // Safe to run repeatedly; only orders still holding an empty import envelope are built.
        requireUser(userId)
        return tx(context) { db ->
            val missing = rows(db, "SELECT p.operation_uuid, p.receipt_json, o.envelope_json, o.envelope_sha256 FROM pos_orders p JOIN outbound_ops o ON o.operation_uuid=p.operation_uuid WHERE p.user_id=? AND p.import_envelope_json=''", listOf(userId)) { c ->
                listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
            }
            // A build failure on any order throws and rolls back the envelopes of every order
            // built before it in this run.
            missing.forEach { (uuid, receipt, envelope, envelopeSha) ->
                putImportEnvelope(db, uuid, UserPosServerImportContractR617Fix34.build(JSONObject(envelope), envelopeSha, JSONObject(receipt)))
            }
            // The number of envelopes written.
            missing.size
        }
    }

    /**
     * transportState is recomputed on every read, so a retry wait turns due as the clock passes
     * without any write.
     */
    private fun syncRow(c: Cursor) = PosSyncCenterRow(
        operationUuid = c.str("operation_uuid"),
        clientRequestUuid = c.str("client_request_uuid"),
        storeId = c.lng("store_id"),
        deviceSequence = c.lng("device_sequence"),
        offlineOrderCode = c.str("offline_order_code"),
        totalMinor = c.lng("total_minor"),
        createdWallMs = c.lng("created_wall_ms"),
        syncState = c.str("sync_state"),
        importState = c.str("import_state"),
        ackState = c.str("ack_state"),
        lastAckResult = c.str("last_ack_result"),
        lastAckServerEpoch = c.lng("last_ack_server_epoch"),
        nextEligibleEpoch = c.lng("next_eligible_epoch"),
        userReviewRequired = c.lng("user_review_required") == 1L,
        transportState = transportState(c.str("import_envelope_sha256"), c.str("ack_state"), c.lng("next_eligible_epoch")),
    )

    /** The FIX35 transport state of a local POS order, from its ack state and retry time. */
    private fun transportState(importEnvelopeSha256: String, ackState: String, nextEligibleEpoch: Long): String = when {
        // Without an envelope hash nothing can be sent, whatever the ack state.
        importEnvelopeSha256.isBlank() -> "IMPORT_ENVELOPE_PENDING"
        ackState == "SERVER_IMPORT_ACKED" || ackState == "SERVER_IMPORT_REJECTED" -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_TERMINAL_HELD
        ackState == "SERVER_IMPORT_CONFLICT_REVIEW" -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_CONFLICT_REVIEW
        ackState == "SERVER_IMPORT_STALE_AUTHORITY" -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_STALE_AUTHORITY
        // Compares with the current time in seconds: next eligible 1000 at now 900 is still
        // waiting, while at now 1000 the strict > fails and the next branch makes it due.
        ackState == "SERVER_IMPORT_RETRY_WAIT" && nextEligibleEpoch > System.currentTimeMillis() / 1000L -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_RETRY_WAIT
        ackState == "SERVER_IMPORT_RETRY_WAIT" -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_RETRY_DUE_DISARMED
        else -> UserPosImportTransportR617Fix35.TRANSPORT_STATE_READY_DISARMED
    }

    /** Oldest first, so the head of the line comes first. */
    fun posSyncCenterRows(context: Context, userId: Long, limit: Int): List<PosSyncCenterRow> =
        if (userId <= 0L) emptyList() else rows(db(context), "SELECT * FROM pos_orders WHERE user_id=? ORDER BY device_sequence, created_wall_ms LIMIT ?", listOf(userId, limit.coerceAtLeast(1)), ::syncRow)

    /**
     * Only ACKED counts as resolved here, so a rejected, conflicting or stale order can still be
     * the first row.
     */
    fun posFirstUnresolvedSyncCenterRow(context: Context, userId: Long): PosSyncCenterRow? =
        if (userId <= 0L) null else rows(db(context), "SELECT * FROM pos_orders WHERE user_id=? AND ack_state<>'SERVER_IMPORT_ACKED' ORDER BY device_sequence, created_wall_ms LIMIT 1", listOf(userId), ::syncRow).firstOrNull()

    /**
     * Reads every order of the user and counts in memory; nowEpoch defaults to the current time in
     * seconds.
     */
    fun posFinalSyncStats(context: Context, userId: Long, nowEpoch: Long = System.currentTimeMillis() / 1000L): PosFinalSyncStats {
        val all = if (userId <= 0L) emptyList() else rows(db(context), "SELECT * FROM pos_orders WHERE user_id=?", listOf(userId), ::syncRow)
        // Anything not ACKED is pending, terminal rejections included.
        val pending = all.filter { it.ackState != "SERVER_IMPORT_ACKED" }
        return PosFinalSyncStats(
            acked = all.size - pending.size,
            pending = pending.size,
            retryWait = pending.count { it.nextEligibleEpoch > nowEpoch },
            reviewRequired = pending.count { it.userReviewRequired || it.ackState == "SERVER_IMPORT_CONFLICT_REVIEW" },
        )
    }

    /** Orders with an import envelope and no terminal ack whose retry time has come, oldest first. */
    private const val IMPORT_QUEUE = "FROM pos_orders p WHERE p.user_id=? AND p.import_envelope_sha256<>'' AND p.ack_state NOT IN ('SERVER_IMPORT_ACKED','SERVER_IMPORT_REJECTED','SERVER_IMPORT_CONFLICT_REVIEW','SERVER_IMPORT_STALE_AUTHORITY') AND p.next_eligible_epoch<=? ORDER BY p.device_sequence, p.created_wall_ms"

    /**
     * Takes the head of the import queue, returning null when nothing is due.
     */
    fun nextPosImportCandidate(context: Context, userId: Long, nowEpoch: Long): UserPosImportTransportR617Fix35.Candidate? {
        if (userId <= 0L) return null
        // The installation id comes from the journal row by subquery; without one it reads as "".
        // Arguments follow the queue's placeholders: user, then now.
        return rows(db(context), "SELECT p.*, (SELECT o.installation_id FROM outbound_ops o WHERE o.operation_uuid=p.operation_uuid) AS installation_id $IMPORT_QUEUE LIMIT 1", listOf(userId, nowEpoch)) { c ->
            UserPosImportTransportR617Fix35.Candidate(c.str("operation_uuid"), c.str("client_request_uuid"), c.str("installation_id"), c.lng("device_sequence"), c.str("import_envelope_sha256"), c.str("import_state"), c.str("ack_state"), c.lng("next_eligible_epoch"))
        }.firstOrNull()
    }

    /**
     * Same queue and order as nextPosImportCandidate, capped at limit (at least 1).
     */
    fun posPendingImportOperationUuids(context: Context, userId: Long, nowEpoch: Long, limit: Int): List<String> =
        if (userId <= 0L) emptyList() else rows(db(context), "SELECT p.operation_uuid $IMPORT_QUEUE LIMIT ?", listOf(userId, nowEpoch, limit.coerceAtLeast(1))) { it.getString(0) }

    /** Files a signature-verified FIX34 ack on its local POS order and returns the stored state. */
    fun applyVerifiedPosImportAck(context: Context, userId: Long, verified: UserPosImportSignedAckR617Fix35.VerifiedAck): String {
        // Call only with an ack whose signature was already verified; only the local binding is
        // checked here.
        requireUser(userId)
        val ack = verified.payload
        // Lowercased because the lookup below compares it with the stored uuid exactly.
        val uuid = ack.optString("operation_uuid").lowercase(Locale.ROOT)
        // Unknown results throw before the database is touched.
        val state = when (ack.optString("result")) {
            "ACK" -> "SERVER_IMPORT_ACKED"
            "REJECT" -> "SERVER_IMPORT_REJECTED"
            "CONFLICT" -> "SERVER_IMPORT_CONFLICT_REVIEW"
            "RETRY_LATER" -> "SERVER_IMPORT_RETRY_WAIT"
            "STALE_AUTHORITY" -> "SERVER_IMPORT_STALE_AUTHORITY"
            else -> error("FIX35_ACK_RESULT_INVALID")
        }
        return tx(context) { db ->
            val current = rows(db, "SELECT ack_state, import_envelope_sha256 FROM pos_orders WHERE user_id=? AND operation_uuid=?", listOf(userId, uuid)) { it.getString(0).orEmpty() to it.getString(1).orEmpty() }.firstOrNull()
                ?: error("FIX35_LOCAL_IMPORT_NOT_FOUND")
            // The ack must name the envelope stored for this order; case is ignored.
            check(current.second.equals(ack.optString("import_envelope_sha256"), true)) { "FIX35_ACK_LOCAL_BINDING_INVALID" }
            // A terminal state already on file is kept; only the same result may be replayed onto it.
            if (current.first in TERMINAL_IMPORT_ACK_STATES) {
                // Replaying the same terminal result returns it again without writing; a different
                // result throws.
                check(current.first == state) { "FIX35_TERMINAL_ACK_ALREADY_RECORDED" }
                return@tx current.first
            }
            // Missing server time reads as 0.
            val serverEpoch = ack.optLong("server_time_epoch")
            db.update("pos_orders", ContentValues().apply {
                // The ack wrapper and result code are kept as evidence for certification.
                put("ack_state", state); put("ack_json", verified.wrapperJson); put("last_ack_result", ack.optString("result_code"))
                put("last_ack_server_epoch", serverEpoch)
                // Only a retry sets a retry time, server epoch plus the stated delay: 1000 plus 30
                // seconds gives 1030. Every other result resets it to 0.
                put("next_eligible_epoch", if (state == "SERVER_IMPORT_RETRY_WAIT") serverEpoch + ack.optLong("retry_after_seconds") else 0L)
                // Only a conflict asks the user for review; any later result clears the flag.
                put("user_review_required", if (state == "SERVER_IMPORT_CONFLICT_REVIEW") 1 else 0)
                // Only an acknowledged import leaves the pending-import sync state.
                put("sync_state", if (state == "SERVER_IMPORT_ACKED") "SERVER_IMPORT_ACKED" else "PENDING_SERVER_IMPORT")
            }, "user_id=? AND operation_uuid=?", arrayOf(userId.toString(), uuid))
            // Returns the newly stored state.
            state
        }
    }

    /** Files a signature-verified FIX36 dry-run receipt; no business state changes. */
    fun applyVerifiedPosImportDryRun(context: Context, userId: Long, dry: UserPosImportDryRunR617Fix36.VerifiedDryRun): String {
        // Only dry-run columns change here; ack, import and sync state stay as they are.
        requireUser(userId)
        val receipt = dry.payload
        val uuid = receipt.optString("operation_uuid").lowercase(Locale.ROOT)
        // Unknown results throw before the database is touched.
        val state = when (receipt.optString("result")) {
            "VALID" -> "DRY_RUN_VALID"
            "REPLAY_EXACT" -> "DRY_RUN_REPLAY_EXACT"
            "CONFLICT" -> "DRY_RUN_CONFLICT"
            "REJECT" -> "DRY_RUN_REJECTED"
            "STALE_AUTHORITY" -> "DRY_RUN_STALE_AUTHORITY"
            else -> error("FIX36_RECEIPT_RESULT")
        }
        return tx(context) { db ->
            val updated = db.update("pos_orders", ContentValues().apply {
                put("dry_run_state", state); put("dry_run_json", dry.wrapperJson)
            }, "user_id=? AND operation_uuid=? AND import_envelope_sha256=?", arrayOf(userId.toString(), uuid, receipt.optString("import_envelope_sha256").lowercase(Locale.ROOT)))
            check(updated == 1) { "FIX36_LOCAL_IMPORT_NOT_FOUND" }
            // Counted separately from the state, so every filed receipt, replays included, raises
            // dry_run_receipts.
            db.execSQL("UPDATE pos_orders SET dry_run_receipts=dry_run_receipts+1 WHERE user_id=? AND operation_uuid=?", arrayOf<Any>(userId, uuid))
            state
        }
    }

    /**
     * Throws for a missing user or an unknown order rather than returning an empty guard.
     */
    fun posImportCertificationGuard(context: Context, userId: Long, operationUuid: String): PosImportCertificationGuard {
        requireUser(userId)
        val db = db(context)
        // Lowercased because the stored uuid is compared exactly.
        val uuid = operationUuid.lowercase(Locale.ROOT)
        return rows(db, "SELECT * FROM pos_orders WHERE user_id=? AND operation_uuid=?", listOf(userId, uuid)) { c ->
            PosImportCertificationGuard(
                importState = c.str("import_state"),
                ackState = c.str("ack_state"),
                dryRunState = c.str("dry_run_state"),
                importEnvelopeSha256 = c.str("import_envelope_sha256"),
                durableHistoryRows = longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain='order' AND entity_id=?", userId, uuid).toInt(),
                productionAckReceipts = if (c.str("ack_json").isBlank()) 0 else 1,
                dryRunReceipts = c.lng("dry_run_receipts").toInt(),
            )
        }.firstOrNull() ?: error("FIX37_LOCAL_IMPORT_NOT_FOUND")
    }

    /**
     * Writes one certification run, which must belong to this user.
     */
    fun savePosImportCertificationRun(context: Context, userId: Long, report: JSONObject) {
        requireUser(userId)
        check(report.optLong("user_id") == userId) { "FIX37_REPORT_USER_MISMATCH" }
        // Stored and hashed in canonical form, so the same report always yields the same
        // report_sha256.
        val canonical = UserCanonicalPreprocessorR617Fix25.canonicalJson(report)
        tx(context) { db ->
            db.insertOrThrow("pos_import_cert_runs", null, ContentValues().apply {
                put("run_uuid", report.optString("run_uuid")); put("user_id", userId); put("operation_uuid", report.optString("operation_uuid"))
                put("installation_id", report.optString("installation_id")); put("device_sequence", report.optLong("device_sequence"))
                put("import_envelope_sha256", report.optString("import_envelope_sha256").lowercase(Locale.ROOT))
                // Only the exact result "PASS" counts as passed; any other value is stored as
                // failed.
                put("passed", if (report.optString("result") == "PASS") 1 else 0); put("report_json", canonical)
                // Falls back to the current time when the report carries no completion time.
                put("report_sha256", sha256(canonical)); put("completed_wall_ms", report.optLong("completed_wall_ms", System.currentTimeMillis()))
            })
        }
    }

    /**
     * Does not check the user id; a non-positive id simply matches no rows.
     */
    fun posImportCertificationStats(context: Context, userId: Long): PosImportCertificationStats {
        val db = db(context)
        val total = longQuery(db, "SELECT COUNT(*) FROM pos_import_cert_runs WHERE user_id=?", userId).toInt()
        val passed = longQuery(db, "SELECT COUNT(*) FROM pos_import_cert_runs WHERE user_id=? AND passed=1", userId).toInt()
        return PosImportCertificationStats(total, passed, total - passed)
    }

    /**
     * The most recently completed passing run, by the stored completion time.
     */
    fun latestPassedPosImportCertificationEvidence(context: Context, userId: Long): PosImportCertificationEvidence? =
        if (userId <= 0L) null else rows(db(context), "SELECT * FROM pos_import_cert_runs WHERE user_id=? AND passed=1 ORDER BY completed_wall_ms DESC LIMIT 1", listOf(userId)) { c ->
            PosImportCertificationEvidence(c.str("run_uuid"), c.str("operation_uuid"), c.str("installation_id"), c.lng("device_sequence"), c.str("import_envelope_sha256"), c.str("report_sha256"), c.str("report_json"))
        }.firstOrNull()

    /**
     * Both counts come straight from pos_orders; the second is orders without an ACKED import.
     */
    fun posOfflineCommitStats(context: Context, userId: Long): PosOfflineCommitStats {
        val db = db(context)
        return PosOfflineCommitStats(
            longQuery(db, "SELECT COUNT(*) FROM pos_orders WHERE user_id=?", userId).toInt(),
            longQuery(db, "SELECT COUNT(*) FROM pos_orders WHERE user_id=? AND ack_state<>'SERVER_IMPORT_ACKED'", userId).toInt(),
        )
    }

    /**
     * History rows are counted only for the POS history source.
     */
    fun posLocalHistoryStats(context: Context, userId: Long): PosLocalHistoryStats {
        val db = db(context)
        return PosLocalHistoryStats(
            longQuery(db, "SELECT COUNT(*) FROM pos_orders WHERE user_id=?", userId).toInt(),
            longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain='order' AND source=?", userId, UserPosLocalHistoryR617Fix33.SOURCE).toInt(),
        )
    }

    /**
     * An order counts as having an import envelope once its envelope hash is non-empty.
     */
    fun posServerImportStats(context: Context, userId: Long): PosServerImportStats {
        val db = db(context)
        return PosServerImportStats(
            longQuery(db, "SELECT COUNT(*) FROM pos_orders WHERE user_id=?", userId).toInt(),
            longQuery(db, "SELECT COUNT(*) FROM pos_orders WHERE user_id=? AND import_envelope_sha256<>''", userId).toInt(),
        )
    }

    /**
     * now is taken once so every bucket uses the same instant.
     */
    fun posImportTransportStats(context: Context, userId: Long): PosImportTransportStats {
        val now = System.currentTimeMillis() / 1000L
        val all = if (userId <= 0L) emptyList() else rows(db(context), "SELECT * FROM pos_orders WHERE user_id=? AND import_envelope_sha256<>''", listOf(userId), ::syncRow)
        return PosImportTransportStats(
            readyDisarmed = all.count { it.ackState.isBlank() },
            retryWait = all.count { it.ackState == "SERVER_IMPORT_RETRY_WAIT" && it.nextEligibleEpoch > now },
            retryDueDisarmed = all.count { it.ackState == "SERVER_IMPORT_RETRY_WAIT" && it.nextEligibleEpoch <= now },
            acked = all.count { it.ackState == "SERVER_IMPORT_ACKED" },
            rejected = all.count { it.ackState == "SERVER_IMPORT_REJECTED" },
            conflictReview = all.count { it.ackState == "SERVER_IMPORT_CONFLICT_REVIEW" },
            staleAuthority = all.count { it.ackState == "SERVER_IMPORT_STALE_AUTHORITY" },
            signedReceipts = all.count { it.ackState.isNotBlank() },
        )
    }

    /**
     * Only orders with an import envelope are counted.
     */
    fun posImportDryRunStats(context: Context, userId: Long): PosImportDryRunStats {
        val states = if (userId <= 0L) emptyList() else rows(db(context), "SELECT dry_run_state FROM pos_orders WHERE user_id=? AND import_envelope_sha256<>''", listOf(userId)) { it.getString(0).orEmpty() }
        return PosImportDryRunStats(
            neverTested = states.count { it == "NEVER_TESTED" },
            valid = states.count { it == "DRY_RUN_VALID" },
            replayExact = states.count { it == "DRY_RUN_REPLAY_EXACT" },
            conflict = states.count { it == "DRY_RUN_CONFLICT" },
            rejected = states.count { it == "DRY_RUN_REJECTED" },
            staleAuthority = states.count { it == "DRY_RUN_STALE_AUTHORITY" },
            signedReceipts = states.count { it != "NEVER_TESTED" },
        )
    }

    /**
     * Matches each journal order with this store's locally committed POS order of the same
     * offline uuid and checks totals and device sequence; a row is exact only when all agree.
     */
    fun prepareCanonicalDisplayRowsFix70(context: Context, userId: Long, storeId: Long, salePointId: Long, orders: JSONArray, maximumRows: Int): CanonicalDisplayRowsFix70 {
        // Every input order is checked against the committed POS order of the same uuid.
        requireUser(userId)
        val mismatches = LinkedHashSet<String>()
        val out = JSONArray()
        var exactRows = 0
        // Exceeding the cap is recorded, but the first maximumRows orders are still checked; with
        // 3 orders and a cap of 2 the result cannot be exact even if both checked rows match.
        if (orders.length() > maximumRows) mismatches.add("FIX70_ROW_LIMIT_EXCEEDED")
        // A negative cap is treated as 0, so no row is checked.
        for (i in 0 until minOf(orders.length(), maximumRows.coerceAtLeast(0))) {
            val order = orders.optJSONObject(i)
            // Uses offline_order_uuid, or operation_uuid when that is blank, lowercased for the
            // receipt lookup.
            val uuid = order?.optString("offline_order_uuid")?.ifBlank { order.optString("operation_uuid") }.orEmpty().lowercase(Locale.ROOT)
            // A blank uuid skips the lookup and counts as a missing model.
            val receipt = uuid.takeIf { it.isNotBlank() }?.let { posOfflineReceipt(context, userId, it) }
            when {
                order == null || receipt == null -> mismatches.add("FIX70_CANONICAL_MODEL_MISSING")
                // A missing sale point on the order defaults to the expected one, so only a stated
                // different sale point or another store's receipt is a scope mismatch.
                receipt.optLong("store_id") != storeId || order.optLong("sale_point_id", salePointId) != salePointId -> mismatches.add("FIX70_SCOPE_MISMATCH")
                // Missing total or sequence fields default to the receipt's own values and so
                // pass; only values that are present and differ are a parity mismatch.
                receipt.optLong("total_minor") != order.optLong("total_minor", receipt.optLong("total_minor")) ||
                    receipt.optLong("device_sequence") != order.optLong("device_sequence", receipt.optLong("device_sequence")) -> mismatches.add("FIX70_ROW_PARITY_MISMATCH")
                else -> {
                    // A match is copied, not changed in place, and enriched with the receipt's
                    // code and hash and the current import ack state.
                    exactRows++
                    out.put(JSONObject(order.toString())
                        .put("canonical_source", "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL")
                        .put("offline_order_code", receipt.optString("offline_order_code"))
                        .put("receipt_snapshot_sha256", receipt.optString("receipt_snapshot_sha256"))
                        .put("server_import_state", posServerImportAckState(context, userId, uuid).orEmpty()))
                }
            }
        }
        // The evidence hash covers user, store, sale point and the matched rows in canonical JSON,
        // so the same input and data reproduce it.
        val evidence = sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(JSONObject().put("user_id", userId).put("store_id", storeId).put("sale_point_id", salePointId).put("rows", out)))
        // Exact requires no mismatch and a match for every input order, not only those within the
        // cap.
        return CanonicalDisplayRowsFix70(mismatches.isEmpty() && exactRows == orders.length(), out, exactRows, mismatches.toList(), evidence)
    }

    /** Reads the open database's version and table set and fingerprints the schema. */
    fun runtimeRecoverySchemaProbeFix71(context: Context, userId: Long): RuntimeRecoverySchemaProbeFix71 = runCatching {
        // An invalid user also ends in the UNREADABLE result, because the whole probe runs inside
        // runCatching.
        requireUser(userId)
        val db = db(context)
        // Each table is summarised by name and CREATE text, with runs of whitespace collapsed so
        // formatting alone does not change the fingerprint.
        val tables = rows(db, "SELECT name, sql FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name<>'android_metadata' ORDER BY name", emptyList()) { it.getString(0) + "|" + it.getString(1).orEmpty().replace(Regex("\\s+"), " ") }
        // The 13 CREATE TABLE statements in SCHEMA; indexes are not counted.
        val expected = SCHEMA.count { it.startsWith("CREATE TABLE") }
        // Ready means the expected version and the same number of tables; names are not compared,
        // only fingerprinted.
        val ready = db.version == DB_VERSION && tables.size == expected
        RuntimeRecoverySchemaProbeFix71(ready, if (ready) "FIX71_LOCAL_CORE_SCHEMA_READY" else "FIX71_LOCAL_CORE_SCHEMA_MISMATCH", db.version, sha256(tables.joinToString("\n")))
    }.getOrElse { RuntimeRecoverySchemaProbeFix71(false, "FIX71_LOCAL_CORE_SCHEMA_UNREADABLE", 0, "") }

    // ---------------------------------------------------------------- legacy journal shadow (FIX66)

    fun legacyJournalShadowHashesFix66(context: Context, userId: Long): Set<String> =
        if (userId <= 0L) emptySet() else rows(db(context), "SELECT source_record_sha256 FROM legacy_journal_shadow WHERE user_id=?", listOf(userId)) { it.getString(0) }.toSet()

    /**
     * Does not check the user id; a non-positive id matches no rows and gives zeros.
     */
    fun legacyJournalShadowStatsFix66(context: Context, userId: Long): LegacyJournalShadowStatsFix66 {
        val db = db(context)
        return LegacyJournalShadowStatsFix66(
            longQuery(db, "SELECT COUNT(DISTINCT offline_order_uuid) FROM legacy_journal_shadow WHERE user_id=?", userId).toInt(),
            longQuery(db, "SELECT COUNT(*) FROM legacy_journal_shadow WHERE user_id=?", userId).toInt(),
            longQuery(db, "SELECT COALESCE(MAX(verified_wall_ms),0) FROM legacy_journal_shadow WHERE user_id=?", userId),
        )
    }

    /** Copies verified, read-only journal records into the shadow table; a known record hash is an exact replay. */
    fun importLegacyJournalShadowFix66(context: Context, userId: Long, storeId: Long, salePointId: Long, records: JSONArray, sourceFingerprintSha256: String): LegacyJournalShadowImportResultFix66 {
        requireUser(userId)
        // One timestamp for every record written in this call.
        val now = System.currentTimeMillis()
        return tx(context) { db ->
            var inserted = 0
            var replays = 0
            var readbacks = 0
            for (i in 0 until records.length()) {
                // A non-object entry throws and rolls back the whole import.
                val r = records.getJSONObject(i)
                val hash = r.optString("source_record_sha256").lowercase(Locale.ROOT)
                // After lowercasing, the source hash must be 64 hex digits or the import stops.
                check(hash.matches(SHA256)) { "FIX66_SOURCE_HASH_INVALID" }
                val json = r.toString()
                val values = ContentValues().apply {
                    put("user_id", userId); put("source_record_sha256", hash); put("offline_order_uuid", r.optString("offline_order_uuid").lowercase(Locale.ROOT))
                    put("store_id", storeId); put("sale_point_id", salePointId); put("device_sequence", r.optLong("device_sequence"))
                    put("record_json", json); put("source_fingerprint", sourceFingerprintSha256); put("verified_wall_ms", now)
                }
                // CONFLICT_IGNORE returns -1 when the hash is already stored for this user, which
                // counts as an exact replay; the stored row, with its original store, sale point
                // and JSON, is kept.
                if (db.insertWithOnConflict("legacy_journal_shadow", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) replays++ else inserted++
                val stored = rows(db, "SELECT record_json FROM legacy_journal_shadow WHERE user_id=? AND source_record_sha256=?", listOf(userId, hash)) { it.getString(0) }.firstOrNull()
                // The read-back counts only when the stored JSON names the same offline order
                // uuid, ignoring case.
                if (stored != null && JSONObject(stored).optString("offline_order_uuid").equals(r.optString("offline_order_uuid"), true)) readbacks++
            }
            // Every record must read back, otherwise the whole import rolls back.
            check(readbacks == records.length()) { "FIX66_SHADOW_READBACK_FAILED" }
            // Counts distinct orders for this store and sale point only, not the user's whole
            // shadow table.
            val shadowOrders = longQuery(db, "SELECT COUNT(DISTINCT offline_order_uuid) FROM legacy_journal_shadow WHERE user_id=? AND store_id=? AND sale_point_id=?", userId, storeId, salePointId).toInt()
            // With no new insert the run is a pure replay and gets the replay code.
            LegacyJournalShadowImportResultFix66(true, if (inserted == 0) "FIX66_SHADOW_EXACT_REPLAY" else "FIX66_SHADOW_MIGRATED", records.length(), inserted, replays, readbacks, shadowOrders, sourceFingerprintSha256)
        }
    }

    // ---------------------------------------------------------------- durable history and cloud sync

    private fun historyRecord(c: Cursor): LocalRecord = LocalRecord(
        transportDomain = if (c.str("domain") == "order") "orders" else "trips",
        domain = c.str("domain"),
        canonicalKey = c.str("canonical_key"),
        entityId = c.str("entity_id"),
        storeId = c.lng("store_id"),
        payloadJson = c.str("payload_json"),
        payloadHash = c.str("payload_sha256"),
        deleted = false,
        serverUpdatedEpoch = c.lng("updated_epoch"),
        source = c.str("source"),
        localState = c.str("retention_state"),
    )

    /** Newest first; [domain] is "order" or "trip". */
    fun durableHistoryRecords(context: Context, userId: Long, domain: String, limit: Int): List<LocalRecord> =
        if (userId <= 0L) emptyList() else rows(db(context), "SELECT * FROM durable_history WHERE user_id=? AND domain=? ORDER BY updated_epoch DESC, canonical_key LIMIT ?", listOf(userId, domain, limit.coerceAtLeast(1)), ::historyRecord)

    /**
     * Does not check the user id; a non-positive id yields zeros.
     */
    fun durableHistoryStats(context: Context, userId: Long): DurableHistoryStats {
        val db = db(context)
        return DurableHistoryStats(
            longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain='order'", userId),
            longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain='trip'", userId),
            longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND retention_state=''", userId),
        )
    }

    /**
     * Maps the plural sync domain to the singular history domain and doubles as validation: any
     * other name throws.
     */
    private fun historyDomain(syncDomain: String): String = when (syncDomain) {
        "orders" -> "order"
        "trips" -> "trip"
        else -> throw IllegalArgumentException("FIX24_DOMAIN_INVALID")
    }

    /** Rows that came from the server history of a sync domain ("orders" or "trips"). */
    fun cloudServerActiveHistoryCount(context: Context, userId: Long, syncDomain: String): Long =
        longQuery(db(context), "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain=? AND source=?", userId, historyDomain(syncDomain), SOURCE_CLOUD_HISTORY)

    /**
     * Order and trip figures cover every source, local POS history included.
     */
    fun cloudHistoryDeviceEvidence(context: Context, userId: Long): CloudHistoryDeviceEvidence {
        val db = db(context)
        fun count(d: String) = longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain=?", userId, d)
        // CAST to BLOB makes LENGTH count bytes rather than characters; an empty domain sums to 0.
        fun bytes(d: String) = longQuery(db, "SELECT COALESCE(SUM(LENGTH(CAST(payload_json AS BLOB))),0) FROM durable_history WHERE user_id=? AND domain=?", userId, d)
        // The five newest keys, ties broken by key.
        fun recent(d: String) = rows(db, "SELECT canonical_key FROM durable_history WHERE user_id=? AND domain=? ORDER BY updated_epoch DESC, canonical_key LIMIT 5", listOf(userId, d)) { it.getString(0) }
        return CloudHistoryDeviceEvidence(count("order"), bytes("order"), recent("order"), count("trip"), bytes("trip"), recent("trip"))
    }

    /**
     * At most one checkpoint per user and sync domain, by primary key.
     */
    private fun checkpoint(db: SQLiteDatabase, userId: Long, syncDomain: String): HistorySyncCheckpoint? =
        rows(db, "SELECT * FROM history_sync WHERE user_id=? AND domain=?", listOf(userId, syncDomain)) { c ->
            HistorySyncCheckpoint(c.str("domain"), c.str("snapshot_id"), c.lng("max_entity_id"), c.lng("expected_count"), c.lng("revision_epoch"), c.str("manifest_hash"), c.lng("fetched_count"), c.lng("next_cursor"), c.lng("page_count"), c.str("state"))
        }.firstOrNull()

    /**
     * Reads the stored checkpoint as it is; null when the domain was never started.
     */
    fun historySyncCheckpoint(context: Context, userId: Long, syncDomain: String): HistorySyncCheckpoint? = checkpoint(db(context), userId, syncDomain)

    /** Resumes the checkpoint of the same snapshot, or restarts the domain's download for a new one. */
    fun startHistorySyncSnapshot(context: Context, userId: Long, syncDomain: String, snapshotId: String, maxEntityId: Long, expectedCount: Long, revisionEpoch: Long, manifestHash: String): HistorySyncCheckpoint {
        // Only one snapshot per domain is tracked; starting another discards the earlier one's
        // pages.
        requireUser(userId)
        // Called only to reject unknown sync domains.
        historyDomain(syncDomain)
        // The snapshot id must already be lowercase 64-digit hex; it is not lowercased here.
        require(snapshotId.matches(SHA256) && expectedCount >= 0L && maxEntityId >= 0L) { "FIX24_SNAPSHOT_SPEC_INVALID" }
        return tx(context) { db ->
            val existing = checkpoint(db, userId, syncDomain)
            // Same snapshot, id range and count resumes where it stopped; revision epoch is not
            // compared, and an invalidated snapshot always restarts.
            if (existing != null && existing.snapshotId == snapshotId && existing.maxEntityId == maxEntityId && existing.expectedCount == expectedCount && existing.state != "INVALIDATED") {
                // On resume only the manifest hash is refreshed, so progress is kept under a newly
                // bound manifest.
                if (existing.manifestHash != manifestHash) db.update("history_sync", ContentValues().apply { put("manifest_hash", manifestHash) }, "user_id=? AND domain=?", arrayOf(userId.toString(), syncDomain))
                // Re-read so the refreshed manifest hash is returned.
                return@tx checkpoint(db, userId, syncDomain)!!
            }
            // Restarting drops every fetched page of the domain, from any snapshot.
            db.delete("history_sync_pages", "user_id=? AND domain=?", arrayOf(userId.toString(), syncDomain))
            db.insertWithOnConflict("history_sync", null, ContentValues().apply {
                put("user_id", userId); put("domain", syncDomain); put("snapshot_id", snapshotId); put("max_entity_id", maxEntityId)
                put("expected_count", expectedCount); put("revision_epoch", revisionEpoch); put("manifest_hash", manifestHash)
                // An empty snapshot starts COMPLETE_PENDING_VERIFY and accepts no pages, since
                // merging requires IN_PROGRESS; completing it passes because 0 equals 0.
                put("fetched_count", 0L); put("next_cursor", 0L); put("page_count", 0L); put("state", if (expectedCount == 0L) "COMPLETE_PENDING_VERIFY" else "IN_PROGRESS")
            }, SQLiteDatabase.CONFLICT_REPLACE)
            checkpoint(db, userId, syncDomain)!!
        }
    }

    /**
     * Pages must arrive in order, each starting at the checkpoint's stored cursor.
     */
    fun mergeHistorySyncPage(context: Context, userId: Long, syncDomain: String, snapshotId: String, cursor: Long, nextCursor: Long, records: JSONArray): HistorySyncCheckpoint {
        requireUser(userId)
        // The singular domain every record must carry.
        val domain = historyDomain(syncDomain)
        return tx(context) { db ->
            val cp = checkpoint(db, userId, syncDomain) ?: error("FIX24_CHECKPOINT_LOST")
            // Pages of an old, completed or invalidated snapshot are refused.
            check(cp.snapshotId == snapshotId && cp.state == "IN_PROGRESS") { "FIX24_CHECKPOINT_SNAPSHOT_MISMATCH" }
            // A page is accepted only at the stored cursor: with cursor 0 and next 100, the stored
            // cursor becomes 100, so sending the cursor-0 page again fails.
            check(cp.nextCursor == cursor) { "FIX24_CHECKPOINT_CURSOR_MISMATCH" }
            for (i in 0 until records.length()) {
                val r = records.getJSONObject(i)
                // A record of the other domain aborts the page, and the transaction drops its
                // rows.
                check(r.optString("domain") == domain) { "FIX24_RECORD_BINDING_INVALID" }
                // CONFLICT_REPLACE by key means overlapping pages do not inflate the fetched
                // count.
                db.insertWithOnConflict("history_sync_pages", null, ContentValues().apply {
                    put("user_id", userId); put("domain", syncDomain); put("snapshot_id", snapshotId); put("canonical_key", r.optString("canonical_key"))
                    put("entity_id", r.optString("entity_id")); put("store_id", r.optLong("store_id", 0L)); put("payload_json", r.optString("payload_json"))
                    put("payload_sha256", r.optString("payload_sha256").lowercase(Locale.ROOT)); put("updated_epoch", r.optLong("updated_epoch", 0L))
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // Fetched is recounted from the stored pages, so it counts distinct keys rather than
            // records received.
            val fetched = longQuery(db, "SELECT COUNT(*) FROM history_sync_pages WHERE user_id=? AND domain=? AND snapshot_id=?", userId, syncDomain, snapshotId)
            db.update("history_sync", ContentValues().apply {
                // Cursor and page count advance only with a successfully merged page.
                put("fetched_count", fetched); put("next_cursor", nextCursor); put("page_count", cp.pageCount + 1)
            }, "user_id=? AND domain=?", arrayOf(userId.toString(), syncDomain))
            // Returns the updated checkpoint for the caller's next request.
            checkpoint(db, userId, syncDomain)!!
        }
    }

    fun invalidateHistorySyncSnapshot(context: Context, userId: Long, syncDomain: String, snapshotId: String) {
        // Only when the stored checkpoint names this snapshot are its state and counters reset;
        // its pages are deleted by snapshot id.
        tx(context) { db ->
            db.delete("history_sync_pages", "user_id=? AND domain=? AND snapshot_id=?", arrayOf(userId.toString(), syncDomain, snapshotId))
            db.update("history_sync", ContentValues().apply { put("state", "INVALIDATED"); put("fetched_count", 0L); put("next_cursor", 0L) }, "user_id=? AND domain=? AND snapshot_id=?", arrayOf(userId.toString(), syncDomain, snapshotId))
        }
    }

    /** Marks a server-verified, fully fetched snapshot complete; it becomes visible only on publish. */
    fun completeHistorySyncSnapshot(context: Context, userId: Long, syncDomain: String, snapshotId: String) {
        // Completion moves the checkpoint to COMPLETE, which publishVerifiedHistorySync requires.
        tx(context) { db ->
            val cp = checkpoint(db, userId, syncDomain) ?: error("FIX24_CHECKPOINT_LOST")
            // Every expected row must be fetched; the checkpoint's prior state is not checked
            // here.
            check(cp.snapshotId == snapshotId && cp.fetchedCount == cp.expectedCount) { "FIX24_COMPLETENESS_${syncDomain.uppercase(Locale.ROOT)}" }
            db.update("history_sync", ContentValues().apply { put("state", "COMPLETE") }, "user_id=? AND domain=?", arrayOf(userId.toString(), syncDomain))
        }
    }

    /**
     * Records the manifest the next publish must match.
     */
    fun bindHistorySyncManifest(context: Context, userId: Long, manifestHash: String) {
        requireUser(userId)
        tx(context) { db ->
            val published = rows(db, "SELECT published_manifest_hash, published_wall_ms FROM history_sync_manifest WHERE user_id=?", listOf(userId)) { it.getString(0).orEmpty() to it.getLong(1) }.firstOrNull()
            // Binding a new manifest makes historySyncReady false until that manifest is
            // published.
            db.insertWithOnConflict("history_sync_manifest", null, ContentValues().apply {
                put("user_id", userId); put("manifest_hash", manifestHash.lowercase(Locale.ROOT))
                put("published_manifest_hash", published?.first.orEmpty()); put("published_wall_ms", published?.second ?: 0L)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    /**
     * Null when no manifest was ever bound.
     */
    fun fetchedHistoryManifestHash(context: Context, userId: Long): String? =
        rows(db(context), "SELECT manifest_hash FROM history_sync_manifest WHERE user_id=?", listOf(userId)) { it.getString(0) }.firstOrNull()

    /**
     * Ready only when a manifest was published and it is still the bound one.
     */
    fun historySyncReady(context: Context, userId: Long): Boolean =
        longQuery(db(context), "SELECT COUNT(*) FROM history_sync_manifest WHERE user_id=? AND published_manifest_hash<>'' AND published_manifest_hash=manifest_hash", userId) == 1L

    /**
     * Replaces the server history of both domains with their completed snapshots of the bound
     * manifest, one domain per transaction, and reports each published domain. The fetched pages
     * stay until the domain's next snapshot starts, so publishing the same snapshot again gives the
     * same rows.
     */
    suspend fun publishVerifiedHistorySync(
        context: Context,
        userId: Long,
        manifestHash: String,
        progress: suspend (HistoryPublishStep, Int, String, String) -> Unit,
    ): HistoryPublishResult {
        // An invalid user returns a FAILED result instead of throwing.
        if (userId <= 0L) return HistoryPublishResult("FAILED", "FIX24_USER_INVALID")
        val hash = manifestHash.lowercase(Locale.ROOT)
        // The manifest passed in must equal the bound one, compared in lowercase.
        if (fetchedHistoryManifestHash(context, userId) != hash) return HistoryPublishResult("FAILED", "FIX24_MANIFEST_NOT_BOUND")
        val counts = LinkedHashMap<String, Long>()
        // Orders publish before trips; the index drives the progress percentage.
        for ((index, syncDomain) in listOf("orders", "trips").withIndex()) {
            val cp = historySyncCheckpoint(context, userId, syncDomain)
            // A domain that is not complete for this manifest stops the run; if trips fail, orders
            // already replaced stay replaced and the manifest is not marked published.
            if (cp == null || cp.state != "COMPLETE" || cp.manifestHash.lowercase(Locale.ROOT) != hash || cp.fetchedCount != cp.expectedCount) {
                return HistoryPublishResult("FAILED", "FIX24_${syncDomain.uppercase(Locale.ROOT)}_SNAPSHOT_NOT_COMPLETE")
            }
            // Each domain is replaced in its own transaction, so a crash leaves any domain either
            // fully old or fully new.
            val rowsPublished = tx(context) { db ->
                val domain = historyDomain(syncDomain)
                // Only cloud-sourced rows are removed; local POS history rows of the domain stay.
                db.delete("durable_history", "user_id=? AND domain=? AND source=?", arrayOf(userId.toString(), domain, SOURCE_CLOUD_HISTORY))
                // INSERT OR REPLACE copies the snapshot's pages; a page whose key matches a local
                // POS history row replaces that row.
                db.execSQL(
                    "INSERT OR REPLACE INTO durable_history (user_id, domain, canonical_key, entity_id, store_id, payload_json, payload_sha256, updated_epoch, source, retention_state, stored_wall_ms) " +
                        "SELECT user_id, ?, canonical_key, entity_id, store_id, payload_json, payload_sha256, updated_epoch, ?, ?, ? FROM history_sync_pages WHERE user_id=? AND domain=? AND snapshot_id=?",
                    arrayOf<Any>(domain, SOURCE_CLOUD_HISTORY, "SERVER_HISTORY_VERIFIED", System.currentTimeMillis(), userId, syncDomain, cp.snapshotId),
                )
                // Counts what is now stored under the cloud source, which is reported as
                // published.
                longQuery(db, "SELECT COUNT(*) FROM durable_history WHERE user_id=? AND domain=? AND source=?", userId, domain, SOURCE_CLOUD_HISTORY)
            }
            counts[syncDomain] = rowsPublished
            // Reports 50 then 100 percent, a label per domain and a rows/expected text.
            progress(HistoryPublishStep(syncDomain, rowsPublished, cp.expectedCount), (index + 1) * 50, if (syncDomain == "orders") "Đã lưu lịch sử đơn hàng" else "Đã lưu lịch sử cuốc xe", "$rowsPublished/${cp.expectedCount}")
        }
        // The manifest is marked published only after both domains succeeded.
        tx(context) { db ->
            db.update("history_sync_manifest", ContentValues().apply { put("published_manifest_hash", hash); put("published_wall_ms", System.currentTimeMillis()) }, "user_id=?", arrayOf(userId.toString()))
        }
        // Missing counts read as 0.
        return HistoryPublishResult("COMPLETE", "OK", counts["orders"] ?: 0L, counts["trips"] ?: 0L)
    }

    /** Applies one signed page of server changes to the published history and moves the domain's revision. */
    fun mergeHistoryCloudDelta(context: Context, userId: Long, syncDomain: String, records: JSONArray, targetRevisionEpoch: Long) {
        // Applies to the published history directly; the checkpoint's pages are untouched.
        requireUser(userId)
        // The singular domain every record must carry.
        val domain = historyDomain(syncDomain)
        tx(context) { db ->
            for (i in 0 until records.length()) {
                val r = records.getJSONObject(i)
                // A record of the other domain aborts the whole page.
                check(r.optString("domain") == domain) { "FIX20_DELTA_RECORD_BINDING_INVALID" }
                // A tombstone deletes the key's history row whatever its source, local POS rows
                // included.
                if (r.optLong("deleted_epoch", 0L) > 0L) {
                    db.delete("durable_history", "user_id=? AND domain=? AND canonical_key=?", arrayOf(userId.toString(), domain, r.optString("canonical_key")))
                    continue
                }
                // Live records replace any row with the same key and are stored as verified cloud
                // history.
                db.insertWithOnConflict("durable_history", null, ContentValues().apply {
                    put("user_id", userId); put("domain", domain); put("canonical_key", r.optString("canonical_key")); put("entity_id", r.optString("entity_id"))
                    put("store_id", r.optLong("store_id", 0L)); put("payload_json", r.optString("payload_json"))
                    put("payload_sha256", r.optString("payload_sha256").lowercase(Locale.ROOT)); put("updated_epoch", r.optLong("updated_epoch", 0L))
                    put("source", SOURCE_CLOUD_HISTORY); put("retention_state", "SERVER_HISTORY_VERIFIED"); put("stored_wall_ms", System.currentTimeMillis())
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // The revision only moves forward: the update matches only a stored revision below the
            // target, so an older page leaves the revision as it is though its records are still
            // applied.
            db.update("history_sync", ContentValues().apply { put("revision_epoch", targetRevisionEpoch) }, "user_id=? AND domain=? AND revision_epoch<?", arrayOf(userId.toString(), syncDomain, targetRevisionEpoch.toString()))
        }
    }

    /**
     * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, giving 64
     * characters that fit the SHA256 pattern.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
