/*
 * Holds compile-time constants for stages 301–350: the runtime is locked off and report-only, and
 * cleanup, delete, purge and release are disabled. DataLifecycleStage301To350Probes.base writes
 * the same values as literals instead of reading these, so a change here does not reach the probe
 * maps.
 */
package com.dorlavio.offline.data

object DataLifecycleStage301To350Config {
    const val versionCode: Int = 516
    const val versionName: String = "516.0-offline-data-lifecycle-stage301-to-stage350-controlled-production-readiness-locked-r1"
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
