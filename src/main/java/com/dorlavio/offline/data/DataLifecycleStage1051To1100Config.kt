/*
 * Holds compile-time constants read by DataLifecycleStage1051To1100Companion.status(), which puts
 * them into its report. Because they are const vals, their values are inlined where they are used.
 * The flags keep the stage report-only and dry-run, with deletion, purge and production release
 * turned off.
 */
package com.dorlavio.offline.data

object DataLifecycleStage1051To1100Config {
    const val STAGE_START: Int = 1051
    const val STAGE_END: Int = 1100
    const val VERSION_CODE: Int = 528
    const val VERSION_NAME: String = "528.0-offline-data-lifecycle-stage1051-to-stage1100-real-canary-companion-sync-gated-r1"
    const val DB_VERSION: Int = 65
    const val RUNTIME_STATE: String = "GATED/LOCKED"
    const val REPORT_ONLY: Boolean = true
    const val DRY_RUN_ONLY: Boolean = true
    const val ACTUAL_DELETE: Boolean = false
    const val ACTUAL_PURGE: Boolean = false
    const val PRODUCTION_RELEASE_ALLOWED: Boolean = false
    const val CANARY_SCOPE: String = "0.001_percent_gated_not_executed"
}
