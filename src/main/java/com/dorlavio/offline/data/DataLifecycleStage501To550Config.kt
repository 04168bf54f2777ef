/*
 * Holds compile-time constants for the stage 501 to 550 build: identifiers, a database version,
 * and flags that keep the lifecycle locked with every canary, cleanup, purge and release action
 * disallowed.
 */
package com.dorlavio.offline.data

object DataLifecycleStage501To550Config {
    const val versionName = "520.0-offline-data-lifecycle-stage501-to-stage550-owner-data-gate-controlled-canary-activation-locked-r1"
    /**
     * Equals the leading number in versionName, so change both together.
     */
    const val versionCode = 520
    const val DB_VERSION = 65
    const val runtimeState = "LOCKED/OFF"
    const val reportOnly = true
    const val dryRunOnly = true
    const val controlledCanaryAllowed = false
    const val controlledCanaryExecuted = false
    const val serverCleanupAllowed = false
    const val actualDelete = false
    const val dataLfrPurgeAllowed = false
    const val actualPurge = false
    const val productionExpansionAllowed = false
    const val productionReleaseAllowed = false
    const val releaseBlocked = true
    const val ownerApprovalIssued = false
    const val oneTimeArmTokenIssued = false
    const val armTokenConsumed = false
    const val dualControlSatisfied = false
    const val finalNoGo = true
}
