/*
 * Declares compile-time flags, an ordered list of inherited table names and data types for dataset
 * identity, generations and per-dataset status. Its one function, projectReadiness, turns a
 * Build28Projection of flags, state strings and counts into a Readiness value. The function reads
 * only its argument, so it does not depend on call order or on state held elsewhere.
 */
package com.evdatra.app

// R617 Build 31 is the common repository boundary over the inherited Build 27-29
// coverage/backup/dataset/media tables. Downloaded ≠ Ready.

object YorenCommonDeviceDataRepositoryR617Build31 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX31_COMMON_DEVICE_DATA_REPOSITORY"
    const val LOCAL_DB_VERSION = 80

    /**
     * These are const vals, so code compiled against them inlines the values, and changing one
     * means recompiling callers.
     */
    const val ONLINE_DATABASE_CREATED = false
    const val OFFLINE_DATABASE_CREATED = false
    const val BACKUP_DATABASE_CREATED = false
    const val BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ENABLED = false
    const val DOWNLOADED_EQUALS_READY = false
    const val ATOMIC_ACTIVE_STAGING_GENERATIONS = true
    const val OPERATIONAL_ARCHIVE_PARTITION = true

    const val FORMAL_GENERATION_AUTHORITY = "YorenDatasetGenerationR617Build34"

    /**
     * linkedSetOf keeps insertion order, so iteration lists the Build 27 tables, then Build 28,
     * then Build 29.
     */
    val inheritedFoundationTables: Set<String> = linkedSetOf(
        "yoren_device_entity_coverage_b27",
        "yoren_device_backup_index_b27",
        "yoren_device_dataset_pages_b28",
        "yoren_device_dataset_index_b28",
        "yoren_device_media_index_b28",
        "yoren_device_backup_sets_b29",
        "yoren_device_backup_items_b29",
        "yoren_device_restore_receipts_b29",
    )

    enum class DataClass { OPERATIONAL, ARCHIVE }

    enum class Readiness {
        MISSING, STALE, DOWNLOADING, STAGED, VERIFYING, READY, FAILED_KEEPING_LAST_GOOD,
    }

    data class DatasetIdentity(
        val accountUserId: Long,
        val deviceId: String,
        val domain: String,
        val datasetKey: String,
    )

    data class Generation(
        val generationId: String,
        val snapshotId: String,
        val revisionEpoch: Long,
        val recordCount: Long,
        val aggregateSha256: String,
        val verifiedAt: String?,
        val active: Boolean,
    )

    data class DatasetStatus(
        val identity: DatasetIdentity,
        val dataClass: DataClass,
        val readiness: Readiness,
        val activeGeneration: Generation?,
        val stagingGeneration: Generation?,
        val backupReady: Boolean,
        val mediaReady: Boolean,
        val lastKnownGoodPreserved: Boolean,
    )

    // Projects inherited Build 28 evidence into Build 31 readiness;
    // a failed refresh keeps last-known-good, and a merely downloaded
    // generation is never marked Ready.

    data class Build28Projection(
        val coverageState: String?,
        val backupEligibility: String?,
        val snapshotId: String?,
        val serverCount: Long,
        val localCount: Long,
        val downloadInProgress: Boolean = false,
        val staged: Boolean = false,
        val verifying: Boolean = false,
        val refreshFailed: Boolean = false,
        val lastKnownGoodPresent: Boolean = false,
    )

    /**
     * Branches are tried top to bottom and the first match wins, so progress flags outrank the
     * evidence check: staged=true with every READY condition met still returns STAGED.
     */
    fun projectReadiness(p: Build28Projection): Readiness = when {
        /**
         * refreshFailed without lastKnownGoodPresent does not stop here and falls through to the
         * later branches.
         */
        p.refreshFailed && p.lastKnownGoodPresent -> Readiness.FAILED_KEEPING_LAST_GOOD
        p.verifying -> Readiness.VERIFYING
        p.staged -> Readiness.STAGED
        p.downloadInProgress -> Readiness.DOWNLOADING
        /**
         * All four must hold: exact state strings, a non-blank snapshot, and equal counts. With
         * serverCount 100 and localCount 99 this fails, giving STALE if a last-known-good exists,
         * else MISSING.
         */
        p.coverageState == "GLOBAL_DATASET_VERIFIED" &&
            p.backupEligibility == "DATASET_BACKUP_READY" &&
            !p.snapshotId.isNullOrBlank() &&
            p.localCount == p.serverCount -> Readiness.READY
        p.lastKnownGoodPresent -> Readiness.STALE
        else -> Readiness.MISSING
    }
}
