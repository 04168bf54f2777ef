/*
 * Holds compile-time constants for stages 401 to 450. These are the same locked-off, report-only
 * flags the probes place in their maps, along with a database version and an app version code and
 * name.
 */
package com.dorlavio.offline.data

object DataLifecycleStage401To450Config {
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
    /**
     * const values are inlined where they are used, so dependent code sees a change only after it
     * is recompiled.
     */
    const val DB_VERSION = 65

    const val versionCode = 518
    const val versionName = "518.0-offline-data-lifecycle-stage401-to-stage450-finalization-rehearsal-locked-r1"
}
