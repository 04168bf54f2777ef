/*
 * Holds the pure decision rules for offline recovery plus their limits. Each check function turns
 * a set of facts already measured by its caller into a Gate: whether the step is permitted, a
 * report code, and the Action to take. The constants set how long staging and partial files must
 * sit before they count as stale, caps on how much one run may delete, and the free-space
 * thresholds. Every *_ALLOWED flag is false.
 */
package com.evdatra.app

object YorenOfflineRecoveryPolicyR617Build46 {
    const val SCHEMA_VERSION = 46
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX46_OFFLINE_RECOVERY_SELF_HEALING"
    /**
     * 30 × 60,000 ms = 1,800,000 ms, i.e. 30 minutes.
     */
    const val STAGING_STALE_MS = 30 * 60_000L
    const val PARTIAL_STALE_MS = 30 * 60_000L
    const val MAX_PARTIAL_FILES_PER_RUN = 100
    /**
     * 128 × 1024 × 1024 = 134,217,728 bytes per run.
     */
    const val MAX_PARTIAL_BYTES_PER_RUN = 128L * 1024 * 1024
    const val MAX_STAGING_GENERATIONS_PER_RUN = 32
    const val DISK_PRESSURE_BYTES = 128L * 1024 * 1024
    const val DISK_CRITICAL_BYTES = 64L * 1024 * 1024
    const val SIGNED_PAYLOAD_REWRITE_ALLOWED = false
    const val ACTIVE_VERIFIED_GENERATION_DELETE_ALLOWED = false
    const val POS_AUTO_UPLOAD_ALLOWED = false
    const val DRIVER_AUTO_UPLOAD_ALLOWED = false
    const val AUTO_PRINT_ALLOWED = false
    const val SERVER_MUTATION_ALLOWED = false
    enum class Action { KEEP_READY, REBUILD_DERIVED_GENERATION_STATE, QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD, DISCARD_UNACTIVATED_STAGING, QUARANTINE_MEDIA_REQUEST_REDOWNLOAD, DELETE_STALE_PARTIAL, PRESERVE_PROTECTED, NO_ACTION }
    /**
     * allowed is false for failures and for protected cases; code is the string shown in reports.
     */
    data class Gate(val allowed:Boolean,val code:String,val action:Action)
    /**
     * Checks run in a fixed order and the first failure wins. For example, a page that parses but
     * has both a bad hash and a bad count reports HASH_MISMATCH. Every failure maps to quarantine
     * plus redownload.
     */
    fun activeDataset(payloadParses:Boolean,pageHashMatches:Boolean,recordCountMatches:Boolean,aggregateMatches:Boolean,indexMatches:Boolean)= when { !payloadParses -> Gate(false,"BUILD46_ACTIVE_PAGE_JSON_INVALID",Action.QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD); !pageHashMatches -> Gate(false,"BUILD46_ACTIVE_PAGE_HASH_MISMATCH",Action.QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD); !recordCountMatches -> Gate(false,"BUILD46_ACTIVE_PAGE_COUNT_MISMATCH",Action.QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD); !aggregateMatches -> Gate(false,"BUILD46_ACTIVE_AGGREGATE_MISMATCH",Action.QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD); !indexMatches -> Gate(false,"BUILD46_ACTIVE_INDEX_MISMATCH",Action.QUARANTINE_ACTIVE_METADATA_REQUEST_REDOWNLOAD); else -> Gate(true,"BUILD46_ACTIVE_DATASET_READY",Action.KEEP_READY) }
    /**
     * Derived state is rebuilt only when both the index and the pages are verified; otherwise it
     * is left untouched.
     */
    fun missingDerivedState(indexVerified:Boolean,pagesVerified:Boolean)= if(indexVerified&&pagesVerified)Gate(true,"BUILD46_REBUILD_DERIVED_STATE_ALLOWED",Action.REBUILD_DERIVED_GENERATION_STATE) else Gate(false,"BUILD46_REBUILD_DERIVED_STATE_BLOCKED",Action.PRESERVE_PROTECTED)
    /**
     * Applies only when a verified active generation exists and is a different snapshot; otherwise
     * the result is PRESERVE_PROTECTED. FAILED staging is discarded at any age, while DOWNLOADING,
     * STAGED or VERIFYING only once 30 minutes old. For example, STAGED at 10 minutes is kept and
     * at 45 minutes is discarded. Any other state is kept.
     */
    fun staging(hasVerifiedActive:Boolean,activeSameSnapshot:Boolean,state:String,ageMs:Long)= if(hasVerifiedActive&&!activeSameSnapshot){val old=ageMs>=STAGING_STALE_MS;val discard=state=="FAILED"||(old&&state in setOf("DOWNLOADING","STAGED","VERIFYING"));if(discard)Gate(true,"BUILD46_UNACTIVATED_STAGING_DISCARD_ALLOWED",Action.DISCARD_UNACTIVATED_STAGING) else Gate(true,"BUILD46_UNACTIVATED_STAGING_PRESERVED",Action.NO_ACTION)} else Gate(false,"BUILD46_STAGING_PRESERVE_NO_LKG",Action.PRESERVE_PROTECTED)
    /**
     * The first failing check wins: missing file, then size, then hash.
     */
    fun media(fileExists:Boolean,sizeMatches:Boolean,hashMatches:Boolean)= when { !fileExists -> Gate(false,"BUILD46_MEDIA_FILE_MISSING",Action.QUARANTINE_MEDIA_REQUEST_REDOWNLOAD); !sizeMatches -> Gate(false,"BUILD46_MEDIA_SIZE_MISMATCH",Action.QUARANTINE_MEDIA_REQUEST_REDOWNLOAD); !hashMatches -> Gate(false,"BUILD46_MEDIA_HASH_MISMATCH",Action.QUARANTINE_MEDIA_REQUEST_REDOWNLOAD); else -> Gate(true,"BUILD46_MEDIA_READY",Action.KEEP_READY) }
    /**
     * The caller must pass running totals for this run. Example: with 120 MiB already deleted, a
     * 10 MiB file exceeds 128 MiB and is kept. Negative sizes and young files are kept too, still
     * with allowed=true.
     */
    fun partialFile(ageMs:Long,bytes:Long,filesAlreadyDeleted:Int,bytesAlreadyDeleted:Long)= if(ageMs>=PARTIAL_STALE_MS&&filesAlreadyDeleted<MAX_PARTIAL_FILES_PER_RUN&&bytes>=0&&bytesAlreadyDeleted+bytes<=MAX_PARTIAL_BYTES_PER_RUN)Gate(true,"BUILD46_STALE_PARTIAL_DELETE_ALLOWED",Action.DELETE_STALE_PARTIAL) else Gate(true,"BUILD46_PARTIAL_PRESERVED",Action.NO_ACTION)
    /**
     * The bounds are strict: exactly 64 MiB free reports PRESSURE and exactly 128 MiB reports OK.
     */
    fun diskCode(usableBytes:Long)=when{usableBytes<DISK_CRITICAL_BYTES->"BUILD46_DISK_CRITICAL";usableBytes<DISK_PRESSURE_BYTES->"BUILD46_DISK_PRESSURE";else->"BUILD46_DISK_OK"}
}
