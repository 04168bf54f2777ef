/*
 * Holds compile-time constants for stages 351–400 with the same flag values as
 * DataLifecycleStage301To350Config. Only versionCode 517 and versionName differ, while DB_VERSION
 * stays 65. Because they are const, their values are inlined wherever they are read.
 */
package com.dorlavio.offline.data

object DataLifecycleStage351To400Config {
    const val versionCode: Int = 517
    const val versionName: String = "517.0-offline-data-lifecycle-stage351-to-stage400-finalization-rehearsal-locked-r1"
    const val DB_VERSION: Int = 65
    const val runtimeState: String = "LOCKED/OFF"
    const val reportOnly: Boolean = true
    const val dryRunOnly: Boolean = true
    const val serverCleanupAllowed: Boolean = false
    const val actualDelete: Boolean = false
    const val dataLfrPurgeAllowed: Boolean = false
    const val actualPurge: Boolean = false
    const val productionReleaseAllowed: Boolean = false
    const val releaseBlocked: Boolean = true
    const val finalNoGo: Boolean = true
}
