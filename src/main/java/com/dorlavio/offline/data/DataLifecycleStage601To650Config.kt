/*
 * Holds build version values and fixed lock flags as compile-time constants. Because const val is
 * inlined at each use site, changing a value needs its callers recompiled to take effect.
 */
package com.dorlavio.offline.data

object DataLifecycleStage601To650Config {
    const val versionCode = 522
    const val versionName = "522.0-offline-data-lifecycle-stage601-to-stage650-final-operational-readiness-locked-r1"
    const val DB_VERSION = 65
    const val runtimeState = "LOCKED/OFF"
    /**
     * From here on, only reportOnly, dryRunOnly, releaseBlocked and finalNoGo are true, and every
     * other flag is false.
     */
    const val reportOnly = true
    const val dryRunOnly = true
    const val controlledCanaryAllowed = false
    const val controlledCanaryExecuted = false
    const val productionExpansionAllowed = false
    const val actualDelete = false
    const val actualPurge = false
    const val dataLfrPurgeAllowed = false
    const val serverCleanupAllowed = false
    const val productionReleaseAllowed = false
    const val releaseBlocked = true
    const val finalNoGo = true
    const val ownerApprovalIssued = false
    const val oneTimeArmTokenIssued = false
    const val armTokenConsumed = false
    const val dualControlSatisfied = false
}
