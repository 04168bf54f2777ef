/*
 * Carries nine Boolean evidence flags as immutable values and reduces them to a single answer for
 * the cleanup policy.
 */
package com.evdatra.app

/**
 * Local evidence flags that must all hold before server transit cleanup is acknowledged.
 */
data class OfflineFinalLocalProof(
    val appReceived: Boolean,
    val localCommitOk: Boolean,
    val readbackOk: Boolean,
    val checksumOk: Boolean,
    val idempotencyOk: Boolean,
    val noConflict: Boolean,
    val notInDispute: Boolean,
    val rollbackSnapshotReady: Boolean,
    val killSwitchReady: Boolean,
) {
    /**
     * True only when all nine flags are true. A single false flag, such as readbackOk, makes the
     * whole proof incomplete.
     */
    fun isComplete(): Boolean {
        return appReceived &&
                localCommitOk &&
                readbackOk &&
                checksumOk &&
                idempotencyOk &&
                noConflict &&
                notInDispute &&
                rollbackSnapshotReady &&
                killSwitchReady
    }
}
