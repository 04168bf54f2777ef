/*
 * Holds compile-time constants for stages 651 to 700: a locked runtime state, report-only and
 * dry-run modes on, and expansion, release, delete and purge all off.
 */
package com.dorlavio.offline.data

object DataLifecycleStage651To700Config {
    const val DB_VERSION = 65
    const val VERSION_CODE = 523
    const val VERSION_NAME = "523.0-offline-data-lifecycle-stage651-to-stage700-final-release-governance-locked-r1"
    const val RUNTIME_STATE = "LOCKED/OFF"
    const val REPORT_ONLY = true
    const val DRY_RUN_ONLY = true
    const val PRODUCTION_EXPANSION_ALLOWED = false
    const val PRODUCTION_RELEASE_ALLOWED = false
    const val ACTUAL_DELETE = false
    const val ACTUAL_PURGE = false
}
