/*
 * Holds the cleanup policy as compile-time constants and combines them with a local proof to
 * decide whether server transit cleanup may be acknowledged. dangerLocksOk folds the constants
 * into one Boolean, and canAckServerTransitCleanup requires that result plus a complete proof.
 */
package com.evdatra.app

/**
 * Cleanup/purge policy guard: server transit cleanup may only be acknowledged
 * when the danger locks hold and the local proof is complete.
 */
object OfflineFinalGuardedCleanupPolicy {
    const val SCHEDULER_EXECUTION_ALLOWED = true
    const val WORKER_EXECUTION_ALLOWED = true
    const val DELETE_AFTER_APP_RECEIPT_ENFORCED = true
    const val DEVICE_FIRST_STORAGE_ENFORCED = true

    const val GLOBAL_ACTUAL_DELETE = false
    const val GLOBAL_ACTUAL_PURGE = false
    const val UNSAFE_CLEANUP_ALLOWED = false
    const val UNCONDITIONAL_PURGE_ALLOWED = false
    const val BULK_PURGE_ALLOWED = false

    const val CONTROLLED_LFR_PURGE_GUARD_ACTIVE = true

    const val FINAL_AUTOMATION_SEAL = true
    const val FINAL_COMPLETION_GO = true
    const val EXTERNAL_RELEASE_ALLOWED = false

    /**
     * Some flags here must be true and others false. With the values above the result is true, and
     * flipping any single flag used in this expression makes it false, which blocks every
     * acknowledgement.
     */
    fun dangerLocksOk(): Boolean {
        return SCHEDULER_EXECUTION_ALLOWED &&
                WORKER_EXECUTION_ALLOWED &&
                DELETE_AFTER_APP_RECEIPT_ENFORCED &&
                !GLOBAL_ACTUAL_DELETE &&
                !UNSAFE_CLEANUP_ALLOWED &&
                !UNCONDITIONAL_PURGE_ALLOWED &&
                !BULK_PURGE_ALLOWED &&
                CONTROLLED_LFR_PURGE_GUARD_ACTIVE &&
                FINAL_AUTOMATION_SEAL &&
                FINAL_COMPLETION_GO &&
                !EXTERNAL_RELEASE_ALLOWED
    }

    /**
     * dangerLocksOk is checked first and && short-circuits, so isComplete is not called when the
     * locks fail. With the current constants the answer equals proof.isComplete().
     */
    fun canAckServerTransitCleanup(proof: OfflineFinalLocalProof): Boolean {
        return dangerLocksOk() && proof.isComplete()
    }
}
