/*
 * Holds compile-time constants for stages 451 to 500: a version name and code, a database version,
 * and the same locked, report-only, no-delete, no-purge, no-release flags the probe reports carry.
 */
package com.dorlavio.offline.data

object DataLifecycleStage451To500Config {
    const val versionName = "519.0-offline-data-lifecycle-stage451-to-stage500-final-completion-locked-r1"
    const val versionCode = 519
    const val DB_VERSION = 65
    const val runtimeState = "LOCKED/OFF"
    const val reportOnly = true
    const val dryRunOnly = true
    const val serverCleanupAllowed = false
    const val actualDelete = false
    const val dataLfrPurgeAllowed = false
    const val actualPurge = false
    const val productionReleaseAllowed = false
    const val releaseBlocked = true
    const val finalNoGo = true
}
