/*
 * Fixed release flags for offline recovery, plus three pure functions that sort a recovery case
 * into a named outcome. relationState and printRecoveryAction return a result for every
 * combination of inputs, and draftState does so for every input given its table flag. Each
 * function checks its conditions top to bottom and keeps the first that matches, so the order of
 * the branches decides the result. None of them reads or changes shared state.
 */
package com.evdatra.app

object PosOfflineRecoveryPolicyR617Build41 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX41_POS_OFFLINE_HISTORY_CRASH_RECOVERY"
    const val BUILD = 41
    const val VERSION_CODE = 670
    const val AUTO_PRINT_DURING_RECOVERY_ALLOWED = false
    const val AUTO_DELETE_PAID_LOCAL_ALLOWED = false
    const val AUTO_DELETE_PENDING_ALLOWED = false
    const val MAX_AUDIT_ORDERS = 500
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ALLOWED = false
    const val SERVER_BUSINESS_WRITE_ALLOWED = false

    enum class RelationState { COMPLETE, RECOVERABLE_AFTER_BASE, RECOVERABLE_AFTER_TENDER, RECOVERABLE_AFTER_RECEIPT, BLOCKED_PROTECTED }

    /**
     * Treats base, tender, receipt and queue as a chain in that order. A later step that is
     * present while an earlier one is missing gives BLOCKED_PROTECTED. Otherwise the result names
     * the last step present. For example, true, true, false, false gives RECOVERABLE_AFTER_TENDER,
     * but true, true, false, true is blocked.
     */
    fun relationState(base: Boolean, tender: Boolean, receipt: Boolean, queue: Boolean): RelationState = when {
        !base && (tender || receipt || queue) -> RelationState.BLOCKED_PROTECTED
        !base -> RelationState.BLOCKED_PROTECTED
        !tender && (receipt || queue) -> RelationState.BLOCKED_PROTECTED
        !tender -> RelationState.RECOVERABLE_AFTER_BASE
        !receipt && queue -> RelationState.BLOCKED_PROTECTED
        !receipt -> RelationState.RECOVERABLE_AFTER_TENDER
        !queue -> RelationState.RECOVERABLE_AFTER_RECEIPT
        else -> RelationState.COMPLETE
    }

    /**
     * Loaded quantity is null when the draft could not be read. With index 0 and loaded null, the
     * first branch still returns EMPTY. With index 3, loaded 2 and the table present, the result
     * is DRAFT_PROTECTED_INDEX_MISMATCH.
     */
    fun draftState(indexQuantity: Int, loadedQuantity: Int?, tableExistsInSnapshot: Boolean): String = when {
        indexQuantity <= 0 && (loadedQuantity ?: 0) <= 0 -> "EMPTY"
        loadedQuantity == null -> "DRAFT_PROTECTED_UNREADABLE"
        !tableExistsInSnapshot -> "DRAFT_PROTECTED_TABLE_NOT_IN_CURRENT_SNAPSHOT"
        loadedQuantity != indexQuantity -> "DRAFT_PROTECTED_INDEX_MISMATCH"
        else -> "DRAFT_RECOVERABLE"
    }

    /**
     * Any successful print count wins over the state, so successCount 1 with PRINT_FAILED gives
     * EXPLICIT_REPRINT_ONLY. Unknown states fall to NO_AUTOMATIC_PRINT.
     */
    fun printRecoveryAction(state: String, successCount: Int): String = when {
        successCount > 0 -> "EXPLICIT_REPRINT_ONLY"
        state == "REQUESTED" -> "INTERRUPTED_PRINT_REQUIRE_EXPLICIT_REPRINT"
        state == "DEFERRED_PRINTER_SETUP" -> "PRINTER_SETUP_THEN_EXPLICIT_REPRINT"
        state == "PRINT_FAILED" -> "EXPLICIT_RETRY_ALLOWED"
        else -> "NO_AUTOMATIC_PRINT"
    }
}
