/*
 * Holds compile-time constants for the stage 801-850 build. Alongside version identifiers, only
 * REPORT_ONLY and DRY_RUN_ONLY are true; the canary, delete, purge, plan-signing, token, approval
 * and release flags are all false.
 */
package com.dorlavio.offline.data

object DataLifecycleStage801To850Config {
    const val VERSION_CODE: Int = 526
    const val VERSION_NAME: String = "526.0-offline-data-lifecycle-stage801-to-stage850-controlled-canary-dryrun-rehearsal-locked-r1"
    /**
     * Equals the DB_VERSION in the 851-1050 config, so both stages share schema version 65.
     */
    const val DB_VERSION: Int = 65
    const val REPORT_ONLY: Boolean = true
    const val DRY_RUN_ONLY: Boolean = true
    const val CONTROLLED_CANARY_ALLOWED: Boolean = false
    const val CONTROLLED_CANARY_EXECUTED: Boolean = false
    const val ACTUAL_DELETE: Boolean = false
    const val ACTUAL_PURGE: Boolean = false
    const val CANARY_EXECUTION_PLAN_SIGNED: Boolean = false
    const val ONE_TIME_ARM_TOKEN_ISSUED: Boolean = false
    const val ARM_TOKEN_CONSUMED: Boolean = false
    const val DUAL_CONTROL_SATISFIED: Boolean = false
    const val OWNER_APPROVAL_ISSUED: Boolean = false
    const val PRODUCTION_RELEASE_ALLOWED: Boolean = false
    /**
     * Being const, these values are inlined into callers at compile time, so a change needs
     * callers rebuilt.
     */
    const val RUNTIME_STATE: String = "LOCKED/OFF"
}
