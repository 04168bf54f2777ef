/*
 * Reads the active tenant's verified offline order journal records and either compares them with
 * the local shadow copy or imports them into it. Both public entry points resolve the user, store
 * and sale point through the tenant guard, export the records twice with journal-state checks
 * around each pass, and fingerprint the result. They then hand off to a private helper that runs
 * validateSourceScope before counting missing hashes or calling the import. Any exception is
 * caught by runCatching and becomes a not-ready or not-ok result whose code is the sanitized
 * exception message.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import java.util.LinkedHashSet
import java.util.Locale

object UserPosLosslessJournalShadowMigrationR617Fix66 {
    const val RELEASE = "YOREN_APP_POS_LOSSLESS_JOURNAL_SHADOW_MIGRATION_R617_FIX66"
    const val SCHEMA_VERSION = 66
    const val STAGE = "R617-FIX66"
    /**
     * Upper bound on exported records per read; validateSourceScope rejects a larger export
     * outright, so 501 records fail the whole call instead of being partly processed.
     */
    private const val MAX_ORDERS = 500

    /**
     * On failure only ready=false and code are set, so the counts, fingerprint and timestamp stay
     * at their zero or empty defaults.
     */
    data class Summary(
        val ready: Boolean,
        val code: String,
        val sourceOrders: Int = 0,
        val shadowOrders: Int = 0,
        val verifiedShadowVersions: Int = 0,
        val missingSourceVersions: Int = 0,
        val sourceFingerprintSha256: String = "",
        val latestVerifiedWallMs: Long = 0L,
    )

    /**
     * As with Summary, a failed call fills only ok=false and code; the counts are meaningful only
     * when the import itself returned them.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val sourceOrders: Int = 0,
        val insertedVersions: Int = 0,
        val exactReplays: Int = 0,
        val verifiedReadbacks: Int = 0,
        val shadowOrders: Int = 0,
        val sourceFingerprintSha256: String = "",
    )

    /**
     * Read-only check: it reports how many exported source versions are absent from the shadow
     * hash set, without writing anything.
     */
    fun summary(context: Context, userId: Long): Summary = runCatching {
        val app = context.applicationContext
        /**
         * A failed require throws with this message, which getOrElse below turns into the returned
         * code.
         */
        require(app != null && userId > 0L) { "FIX66_APP_OR_USER_INVALID" }
        TenantIsolationGuardR617Fix7.requireActiveTenant(app, userId, scope = "pos_lossless_journal_shadow_migration_r617_fix66")
        val store = TenantIsolationGuardR617Fix7.activeStoreId(app)
        val point = TenantIsolationGuardR617Fix7.activeSalePointId(app)
        /**
         * Overwritten on each pass, so only the records from the second export are validated and
         * fingerprinted.
         */
        var records = JSONArray()
        // The journal state must be unchanged around each export of the source records.
        repeat(2) {
            val before = PosOfflineJournalEngineR617Fix53.stateSummary(app, userId, store, point)
            records = PosOfflineJournalEngineR617Fix53.exportEncryptedOrderVerifiedRecordsForCloudMigration(
                context = app,
                userId = userId,
                storeId = store,
                salePointId = point,
            )
            val after = PosOfflineJournalEngineR617Fix53.stateSummary(app, userId, store, point)
            require(before.ready == after.ready &&
                before.activeLeaseId == after.activeLeaseId &&
                before.latestSequence == after.latestSequence &&
                before.latestRecordHashSha256 == after.latestRecordHashSha256 &&
                before.verifiedOrders == after.verifiedOrders &&
                before.encryptedOrders == after.encryptedOrders
            ) { "FIX66_SOURCE_CHANGED_DURING_READ" }
        }
        /**
         * Unlike migrateManual, the fingerprint is taken once, after the loop, so the two exports'
         * contents are never compared with each other here.
         */
        val fingerprint = PosOfflineJournalEngineR617Fix53.cloudMigrationSourceFingerprintSha256(records)
        summaryFromSource(userId, store, point, UserLocalDataCoreR617Fix18.legacyJournalShadowHashesFix66(app, userId), UserLocalDataCoreR617Fix18.legacyJournalShadowStatsFix66(app, userId), records, fingerprint)
    }.getOrElse { error ->
        Summary(ready = false, code = sanitize(error.message ?: "FIX66_SHADOW_SUMMARY_FAILED"))
    }

    /**
     * Import path: it runs only after both exports agree, so a journal that changes mid-read never
     * reaches the shadow store.
     */
    fun migrateManual(context: Context, userId: Long): Result = runCatching {
        val app = context.applicationContext
        require(app != null && userId > 0L) { "FIX66_APP_OR_USER_INVALID" }
        TenantIsolationGuardR617Fix7.requireActiveTenant(app, userId, scope = "pos_lossless_journal_shadow_migration_r617_fix66")
        val store = TenantIsolationGuardR617Fix7.activeStoreId(app)
        val point = TenantIsolationGuardR617Fix7.activeSalePointId(app)
        var records = JSONArray()
        // Empty until the first pass completes, so the first candidate is always accepted and the
        // second must equal it.
        var fingerprint = ""
        // Both exports must see the same journal state and yield the same fingerprint.
        repeat(2) {
            val before = PosOfflineJournalEngineR617Fix53.stateSummary(app, userId, store, point)
            records = PosOfflineJournalEngineR617Fix53.exportEncryptedOrderVerifiedRecordsForCloudMigration(context = app, userId = userId, storeId = store, salePointId = point)
            val after = PosOfflineJournalEngineR617Fix53.stateSummary(app, userId, store, point)
            val candidate = PosOfflineJournalEngineR617Fix53.cloudMigrationSourceFingerprintSha256(records)
            require(before.ready == after.ready &&
                before.activeLeaseId == after.activeLeaseId &&
                before.latestSequence == after.latestSequence &&
                before.latestRecordHashSha256 == after.latestRecordHashSha256 &&
                before.verifiedOrders == after.verifiedOrders &&
                before.encryptedOrders == after.encryptedOrders &&
                (fingerprint.isEmpty() || fingerprint == candidate)
            ) { "FIX66_SOURCE_CHANGED_DURING_READ" }
            // Records from the second pass are kept; they are the ones that passed the fingerprint
            // match.
            fingerprint = candidate
        }
        val imported = migrateManualFromSource(
            userId = userId,
            storeId = store,
            salePointId = point,
            app = app,
            records = records,
            fingerprint = fingerprint,
        )
        // ok and the counts come straight from the import result; this method adds nothing beyond
        // the checks that must pass before the import.
        Result(
            ok = imported.ok,
            code = imported.code,
            sourceOrders = imported.sourceOrders,
            insertedVersions = imported.insertedVersions,
            exactReplays = imported.exactReplays,
            verifiedReadbacks = imported.verifiedReadbacks,
            shadowOrders = imported.shadowOrders,
            sourceFingerprintSha256 = imported.sourceFingerprintSha256,
        )
    }.getOrElse { error ->
        Result(ok = false, code = sanitize(error.message ?: "FIX66_SHADOW_MIGRATION_FAILED"))
    }

    /**
     * Example: three source records whose lowercased hashes are a, b and c, against a shadow set
     * of {a, b}, give missing=1 and code FIX66_SHADOW_COPY_AVAILABLE.
     */
    private fun summaryFromSource(
        userId: Long,
        store: Long,
        point: Long,
        hashes: Set<String>,
        stats: UserLocalDataCoreR617Fix18.LegacyJournalShadowStatsFix66,
        records: JSONArray,
        fingerprint: String,
    ): Summary {
        validateSourceScope(records, userId, store, point)
        var missing = 0
        repeat(records.length()) { index ->
            val hash = records.getJSONObject(index).getString("source_record_sha256").lowercase(Locale.ROOT)
            if (hash !in hashes) missing++
        }
        // ready is true even when versions are missing; only the code and missingSourceVersions
        // show the gap.
        return Summary(
            ready = true,
            code = if (missing == 0) "FIX66_SHADOW_CURRENT_SOURCE_VERIFIED" else "FIX66_SHADOW_COPY_AVAILABLE",
            sourceOrders = records.length(),
            shadowOrders = stats.distinctOrders,
            verifiedShadowVersions = stats.verifiedVersions,
            missingSourceVersions = missing,
            sourceFingerprintSha256 = fingerprint,
            latestVerifiedWallMs = stats.latestVerifiedWallMs,
        )
    }

    private fun migrateManualFromSource(
        userId: Long,
        storeId: Long,
        salePointId: Long,
        app: Context,
        records: JSONArray,
        fingerprint: String,
    ): UserLocalDataCoreR617Fix18.LegacyJournalShadowImportResultFix66 {
        // Validation runs before the import, so a scope or duplicate error stops the call before
        // anything is handed to the import.
        validateSourceScope(records, userId, storeId, salePointId)
        return UserLocalDataCoreR617Fix18.importLegacyJournalShadowFix66(
            app,
            userId,
            storeId,
            salePointId,
            records,
            fingerprint,
        )
    }

    /**
     * Throws on the first bad record; callers rely on the exception to abort, not on a return
     * value.
     */
    private fun validateSourceScope(records: JSONArray, userId: Long, storeId: Long, salePointId: Long) {
        if (records.length() > MAX_ORDERS) throw IllegalStateException("FIX66_SOURCE_LIMIT_EXCEEDED")
        val uuids = LinkedHashSet<String>()
        val sequences = LinkedHashSet<Long>()
        repeat(records.length()) { index ->
            val record = records.optJSONObject(index) ?: throw IllegalStateException("FIX66_SOURCE_RECORD_INVALID")
            val envelope = record.optJSONObject("order_envelope") ?: throw IllegalStateException("FIX66_SOURCE_PAYLOAD_REQUIRED")
            val payload = envelope.optJSONObject("payload") ?: throw IllegalStateException("FIX66_SOURCE_PAYLOAD_REQUIRED")
            // The user id is read from the nested payload, but the store and sale point come from
            // the outer record, so both levels must match the active tenant.
            check(payload.optLong("user_id") == userId &&
                record.optLong("store_id") == storeId &&
                record.optLong("sale_point_id") == salePointId
            ) { "FIX66_SOURCE_SCOPE_MISMATCH" }
            // optBoolean defaults mean a record must say cryptographically_verified=true and
            // explicitly set both allow flags to false; a missing flag fails the check.
            check(record.optBoolean("cryptographically_verified") &&
                !record.optBoolean("source_delete_allowed", true) &&
                !record.optBoolean("source_update_allowed", true)
            ) { "FIX66_SOURCE_NOT_VERIFIED_READ_ONLY" }
            // UUIDs are lowercased so ids that differ only in case count as duplicates. A missing
            // device_sequence reads as 0, so two such records collide.
            check(uuids.add(record.optString("offline_order_uuid").lowercase(Locale.ROOT)) &&
                sequences.add(record.optLong("device_sequence"))
            ) { "FIX66_SOURCE_DUPLICATE_IDENTITY" }
        }
    }

    /**
     * Example: "fix66 bad-id!" becomes "FIX66 BAD-ID!", then "FIX66_BAD_ID_", then "FIX66_BAD_ID"
     * after the trim, capped at 120 characters.
     */
    private fun sanitize(value: String): String {
        val cleaned = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
        // Input made only of replaced characters, such as "!!!", trims to blank and falls back to
        // the generic failure code.
        return cleaned.ifBlank { "FIX66_SHADOW_MIGRATION_FAILED" }
    }
}
