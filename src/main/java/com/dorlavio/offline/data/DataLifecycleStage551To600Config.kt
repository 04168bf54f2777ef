/*
 * Publishes the ladder's fixed build and safety settings as compile-time constants; nothing is
 * computed, and there is no state or call order.
 */
package com.dorlavio.offline.data

object DataLifecycleStage551To600Config {
    const val DB_VERSION: Int = 65

    /**
     * versionName begins with the same 521 as versionCode, so change both together. As const vals
     * these are inlined into callers, so an edit only takes effect where callers are recompiled.
     */
    const val versionCode: Int = 521
    const val versionName: String =
        "521.0-offline-data-lifecycle-stage551-to-stage600-production-rollout-ladder-locked-r1"

    const val runtimeState: String = "LOCKED/OFF"

    const val reportOnly: Boolean = true
    const val dryRunOnly: Boolean = true

    const val productionReleaseAllowed: Boolean = false
    const val controlledCanaryAllowed: Boolean = false
    const val controlledCanaryExecuted: Boolean = false
    /**
     * productionExpansionAllowed has no matching key in the stage 501 to 550 probe maps, which
     * carry owner_data_gate_allowed instead.
     */
    const val productionExpansionAllowed: Boolean = false

    const val serverCleanupAllowed: Boolean = false
    const val actualDelete: Boolean = false

    const val dataLfrPurgeAllowed: Boolean = false
    const val actualPurge: Boolean = false

    const val ownerApprovalIssued: Boolean = false
    const val oneTimeArmTokenIssued: Boolean = false
    const val armTokenConsumed: Boolean = false
    const val dualControlSatisfied: Boolean = false

    const val finalNoGo: Boolean = true
    const val releaseBlocked: Boolean = true
}
